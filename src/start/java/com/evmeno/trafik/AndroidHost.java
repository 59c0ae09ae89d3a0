package com.evmeno.trafik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evmeno.trafik.ui.BasarMaps;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServers;

/**
 * The part of Android that Robolectric leaves out for this app: the servers' setting, pointed at
 * the stand-ins on this machine, and the services that the app started, run as Android runs them.
 */
public final class AndroidHost {

	private static StandInServers servers;

	/** Starts the stand-in servers once and points the app's "trafik.server" setting at them. */
	public static synchronized StandInServers servers() throws Exception {
		if (servers == null) {
			servers = new StandInServers(0);
			System.setProperty("trafik.server", "http://127.0.0.1:" + servers.port());
		}
		return servers;
	}

	/** Launches the manifest's launcher activity as Android would, then runs the services that it started. */
	public static BasarMaps launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		BasarMaps activity = Robolectric.buildActivity(BasarMaps.class, launch).setup().get();
		runStartedServices();
		return activity;
	}

	/** Creates and starts each service that the app asked for since the last call. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}
	}

	/** Lets the main thread run what was posted to it until the condition holds (at most ten seconds), and once more after. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				shadowOf(Looper.getMainLooper()).idle();
				return true;
			}
		}
		return false;
	}
}
