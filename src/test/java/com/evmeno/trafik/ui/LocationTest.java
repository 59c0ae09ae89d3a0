/*
 * Feeds GPS positions through Host.fix and checks their effects: the GPS marker, follow mode with
 * its wake lock and button image, the supported area, and the probes the local servers record.
 * Each fix call moves the clock on by 2 s, and the throttling checks rely on that spacing. A
 * device id is set before each test because the probes carry it.
 */
package com.evmeno.trafik.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.evmeno.trafik.AndroidHost;
import com.evmeno.trafik.Host;
import com.evmeno.trafik.R;
import com.evmeno.trafik.services.GPSLocationService;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

public class LocationTest extends Host {

	@Before
	public void device() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// The probes send this id as vehicleID, as aMovingFixReachesTheListener checks.
		shadowOf(tm).setDeviceId("358240051111110");
	}

	@Test
	public void fixesMoveTheMarkerAndFollowRecentresUntilTheMapIsDragged() throws Exception {
		BasarMaps activity = launch();
		MapView map = map(activity);
		fix(41.01, 29.02, 0);
		// The first position inside the area puts the GPS marker there.
		assertEquals(41.01, marker(map, "GPS").getPoint().getLatitudeE6() / 1E6, 1e-6);

		View follow = activity.findViewById(R.id.follow_button);
		// Follow holds a wake lock, turns the button image to btn_map and centres the map on the
		// last position, longitude 29.02.
		follow.performClick();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(R.drawable.btn_map, shadowOf(follow.getBackground()).getCreatedFromResId());
		assertEquals(29.02, map.getMapCenter().getLongitudeE6() / 1E6, 0.001);
		fix(41.02, 29.03, 0);
		assertEquals(29.03, map.getMapCenter().getLongitudeE6() / 1E6, 0.001);
		assertEquals(41.02, marker(map, "GPS").getPoint().getLatitudeE6() / 1E6, 1e-6);

		long t = SystemClock.uptimeMillis();
		// A press followed by a 50 px move counts as a drag, which ends follow: the wake lock is
		// released and the button goes back to btn_follow.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 150, 150, 0));
		assertFalse(app().is_followStatus());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(R.drawable.btn_follow, shadowOf(follow.getBackground()).getCreatedFromResId());
		// After the drag, a new position no longer recentres the map.
		fix(41.03, 29.04, 0);
		assertEquals(29.03, map.getMapCenter().getLongitudeE6() / 1E6, 0.01);
	}

	// The supported area: 26..45 E, 36..42 N
	@Test
	public void fixesOutsideTheAreaAreNotShown() throws Exception {
		MapView map = map(launch());
		// 48.85 N is north of the area, so no marker appears.
		fix(48.85, 2.35, 0);
		assertNull(marker(map, "GPS"));
		fix(41.01, 29.02, 0);
		// 42.5 N is past the 42 N limit, so both the marker and the last known location stay at
		// 41.01.
		fix(42.5, 29.02, 0);
		assertEquals(41.01, marker(map, "GPS").getPoint().getLatitudeE6() / 1E6, 1e-6);
		assertEquals(41.01, app().get_lastKnownLocation().getLatitude(), 1e-6);
	}

	@Test
	public void aMovingFixReachesTheListener() throws Exception {
		launch();
		int before = servers.probes.size();
		// getTime in ms divided by 86400000 gives days, and the added offset moves them onto the
		// scale named in the comment below.
		double days = fix(41.01, 29.02, 12.5f).getTime() / 86400000.0 + 25569;
		assertTrue(AndroidHost.waitFor(() -> servers.probes.size() > before));
		Map<String, String> probe = servers.probes.get(servers.probes.size() - 1);
		// Speed is sent as km/h: 12.5 m/s times 3.6 is 45.
		assertEquals("45", probe.get("speed"));
		assertEquals(41.01, Double.parseDouble(probe.get("latitude")), 1e-4);
		assertEquals(29.02, Double.parseDouble(probe.get("longitude")), 1e-4);
		assertEquals("358240051111110", probe.get("vehicleID"));
		assertEquals("1", probe.get("vehicleType"));
		// OLE Automation date: days since 1899-12-30 (local time)
		assertEquals(days, Double.parseDouble(probe.get("time")), 1);
	}

	// sendLocationToService: nothing at speed 0, nothing within 3 s of the last one sent, nothing
	// when both coordinates moved less than 0.0003 degrees from it
	@Test
	public void probesAreThrottled() throws Exception {
		launch();
		int before = servers.probes.size();
		// Speed 0 sends nothing. The next, moving position becomes the first probe.
		fix(41.0100, 29.0200, 0);
		fix(41.0101, 29.0200, 10);
		assertTrue(AndroidHost.waitFor(() -> servers.probes.size() == before + 1));
		// This comes within 3 s of the probe sent at 41.0101, so it is dropped despite the move.
		fix(41.0120, 29.0220, 10); // 2 s later
		// This comes 4 s after the probe, but latitude moved 0.0002 and longitude 0.0001, both
		// under 0.0003, so it is dropped.
		fix(41.0103, 29.0201, 10); // hardly moved
		// This comes 6 s after the probe and moved 0.0019 and 0.0020, so it becomes the second
		// probe.
		fix(41.0120, 29.0220, 10); // moved along both coordinates
		assertTrue(AndroidHost.waitFor(() -> servers.probes.size() == before + 2));
		// This comes 2 s after the second probe, so it is dropped.
		fix(41.0125, 29.0220, 10);
		// This comes 4 s after the second probe. Only latitude moved, by 0.0020, and that is
		// enough for the third probe.
		fix(41.0140, 29.0220, 10);
		assertTrue(AndroidHost.waitFor(() -> servers.probes.size() == before + 3));
		// The pause lets any late probe arrive, so the count proves no more were sent.
		Thread.sleep(500);
		assertEquals(before + 3, servers.probes.size());
		assertEquals(41.0120, Double.parseDouble(servers.probes.get(before + 1).get("latitude")), 1e-5);
		assertEquals(41.0140, Double.parseDouble(servers.probes.get(before + 2).get("latitude")), 1e-5);
	}

	// Follow pressed before the first fix waits for it; a rebuilt screen (a rotation) keeps
	// following, and the old one lets go of the wake lock and of the broadcasts
	@Test
	public void followBeforeAFixAndAcrossARebuiltScreen() throws Exception {
		servers = AndroidHost.servers();
		Context app = RuntimeEnvironment.getApplication();
		// The activity is built here rather than through launch, so the controller can recreate it
		// later.
		ActivityController<BasarMaps> screen = Robolectric.buildActivity(BasarMaps.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		AndroidHost.runStartedServices();
		// Follow is pressed before any position exists, and the first position then centres the
		// map.
		screen.get().findViewById(R.id.follow_button).performClick();
		fix(41.01, 29.02, 0);
		assertEquals(29.02, map(screen.get()).getMapCenter().getLongitudeE6() / 1E6, 0.001);

		PowerManager.WakeLock old = ShadowPowerManager.getLatestWakeLock();
		// recreate replaces the activity as a rotation does.
		screen.recreate();
		assertFalse(old.isHeld());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The broadcast still reaches a receiver after the rebuild and clears the app's connection
		// state.
		app.sendBroadcast(new Intent("NOT_CONNECTION"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app().is_connectionState());
	}

	@Test
	public void gpsLocationServiceSendsMovingFixes() throws Exception {
		servers = AndroidHost.servers();
		Context app = RuntimeEnvironment.getApplication();
		// The service is started with no activity, to show that it sends probes on its own.
		app.startService(new Intent(app, GPSLocationService.class));
		AndroidHost.runStartedServices();
		int before = servers.probes.size();
		fix(41.05, 29.0, 10);
		assertTrue(AndroidHost.waitFor(() -> servers.probes.size() > before));
		// 10 m/s is sent as 36 km/h, and the position is kept as the last known location.
		assertEquals("36", servers.probes.get(servers.probes.size() - 1).get("speed"));
		assertEquals(41.05, app().get_lastKnownLocation().getLatitude(), 1e-6);
	}
}
