/*
 * Drives the launched app through three flows: connectionService rounds and the toasts they cause,
 * the help menu opening help_screen, and the back button's exit dialog. Each round starts the
 * service as the app would, runs it, and waits for its new broadcast before checking what the
 * screen showed.
 */
package com.evmeno.trafik.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.evmeno.trafik.AndroidHost;
import com.evmeno.trafik.Host;
import com.evmeno.trafik.NetworkListener;
import com.evmeno.trafik.R;
import com.evmeno.trafik.services.connectionService;
import com.evmeno.trafik.services.locationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AppTest extends Host {

	/** One round of connectionService, as Android runs it, and its broadcast handled. */
	private static void connectionRound(String expected) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Broadcasts of that action are counted first, so the wait below succeeds only on one sent
		// by this round.
		int before = broadcasts(expected).size();
		app.startService(new Intent(app, connectionService.class));
		AndroidHost.runStartedServices();
		assertTrue(AndroidHost.waitFor(() -> broadcasts(expected).size() > before));
	}

	@Test
	public void connectivityChangesAreToldOnceEach() throws Exception {
		launch();
		// Waiting for the launch's CONNECTION_OK here keeps it from being counted by a later
		// round.
		assertTrue(AndroidHost.waitFor(() -> !broadcasts("CONNECTION_OK").isEmpty())); // the launch's own round
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		connectionRound("CONNECTION_OK");
		// The toast count is taken here, so the checks below count only toasts caused by state
		// changes.
		int toasts = ShadowToast.shownToastCount();
		shadowOf(cm).setActiveNetworkInfo(null);
		// With the active network removed, the next round reports NOT_CONNECTION and toasts the
		// loss.
		connectionRound("NOT_CONNECTION");
		assertEquals("İnternet bağlantısı kesildi.", ShadowToast.getTextOfLatestToast());
		// A second offline round sends the broadcast again but adds no toast, which gives toasts +
		// 1 rather than + 2.
		connectionRound("NOT_CONNECTION");
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		// Putting back the saved network brings a CONNECTION_OK round and the second toast, toasts
		// + 2.
		shadowOf(cm).setActiveNetworkInfo(network);
		connectionRound("CONNECTION_OK");
		assertEquals("İnternet bağlantısı kuruldu.", ShadowToast.getTextOfLatestToast());
		assertEquals(toasts + 2, ShadowToast.shownToastCount());

		// the system's change, relayed by the manifest's NetworkListener; true means offline
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		// Exactly one relayed status broadcast is expected for the one system broadcast.
		assertTrue(AndroidHost.waitFor(() -> broadcasts(NetworkListener.NETWORK_STATUS_ACTION).size() == 1));
		assertTrue(broadcasts(NetworkListener.NETWORK_STATUS_ACTION).get(0).getBooleanExtra(NetworkListener.NETWORK_STATUS, false));
	}

	@Test
	public void helpMenuShowsTheHelpText() throws Exception {
		BasarMaps activity = launch();
		// The menu item starts help_screen by intent. The test takes that intent and builds the
		// activity from it, because nothing starts the activity on its own here.
		shadowOf(activity).clickMenuItem(R.id.help);
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(help_screen.class.getName(), help.getComponent().getClassName());
		help_screen screen = Robolectric.buildActivity(help_screen.class, help).setup().get();
		String text = ((TextView) screen.findViewById(R.id.textView1)).getText().toString();
		assertTrue(text.startsWith("TRAFİK - YARDIM\n"));
		assertTrue(text.contains("Takip"));
	}

	// "Evet" ends the process, which is caught here before it ends the test's JVM
	@Test
	public void backWithNothingOpenAsksAndEvetStopsLocationAndExits() throws Exception {
		BasarMaps activity = launch();
		activity.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Uygulamadan çıkmak istiyor musunuz?", shadowOf(ask).getMessage().toString());
		// The negative button only closes the dialog: the activity stays and no service is
		// stopped.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());

		activity.onBackPressed();
		// The current security manager is kept so the finally block can put it back, letting later
		// tests run without the catching one.
		SecurityManager none = System.getSecurityManager();
		int[] exit = { -1 };
		System.setSecurityManager(new SecurityManager() {
			// Every other permission check is let through, so only exiting is intercepted.
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// The status is recorded before the throw, which blocks the exit and unwinds out
				// of performClick.
				exit[0] = status;
				throw new SecurityException("exit");
			}
		});
		try {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(none);
		}
		// Status 0 and the stopped locationService show that Evet stopped location tracking before
		// exiting.
		assertEquals(0, exit[0]);
		assertEquals(locationService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}
}
