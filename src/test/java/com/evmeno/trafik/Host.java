package com.evmeno.trafik;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.evmeno.trafik.ui.BasarMaps;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;
import org.junit.After;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServers;

/**
 * Base of the app's tests: the app launched as Android launches it, fixes, and what the map holds.
 * Robolectric makes a new Application for each test in one JVM, where Android has one per process:
 * ACRA's once-per-process init is reset between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

	public static StandInServers servers;

	@After
	public void endProcess() throws Exception {
		Field f = ACRA.class.getDeclaredField("mApplication");
		f.setAccessible(true);
		f.set(null, null);
	}

	public static BasarMaps launch() throws Exception {
		servers = AndroidHost.servers();
		return AndroidHost.launch();
	}

	public static MapView map(BasarMaps activity) {
		return (MapView) activity.findViewById(R.id.basarMap);
	}

	public static parameters app() {
		return (parameters) RuntimeEnvironment.getApplication();
	}

	/** Lets map events, the traffic thread and then the main thread run what they were given. */
	public static void settle() throws InterruptedException {
		advance(200);
		for (Looper l : ShadowLooper.getAllLoopers()) {
			if (l.getThread().getName().equals("Trafik_Request_Thread") && l.getThread().isAlive()) {
				CountDownLatch done = new CountDownLatch(1);
				new Handler(l).post(done::countDown);
				done.await(10, TimeUnit.SECONDS);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GPS fix from the device, 2 s after the previous one, timed by the test's clock. */
	public static Location fix(double lat, double lng, float speed) {
		advance(2000);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setSpeed(speed);
		l.setAccuracy(5);
		l.setTime(1800000000000L + SystemClock.elapsedRealtime());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
		return l;
	}

	public static List<PathOverlay> lines(MapView map, float width) {
		List<PathOverlay> lines = new ArrayList<PathOverlay>();
		for (Overlay o : map.getOverlays()) {
			if (o instanceof PathOverlay && ((PathOverlay) o).getPaint().getStrokeWidth() == width) {
				lines.add((PathOverlay) o);
			}
		}
		return lines;
	}

	/** The marker whose item has this title ("GPS", "SRC", "TCH", "ROUTE"), or null. */
	@SuppressWarnings("unchecked")
	public static OverlayItem marker(MapView map, String title) {
		for (Overlay o : map.getOverlays()) {
			if (o instanceof ItemizedIconOverlay && ((ItemizedIconOverlay<OverlayItem>) o).getItem(0).getTitle().equals(title)) {
				return ((ItemizedIconOverlay<OverlayItem>) o).getItem(0);
			}
		}
		return null;
	}

	/** A line's points as {latitudeE6, longitudeE6}. */
	@SuppressWarnings("unchecked")
	public static List<Point> points(PathOverlay line) throws Exception {
		Field f = PathOverlay.class.getDeclaredField("mPoints");
		f.setAccessible(true);
		return (List<Point>) f.get(line);
	}

	/** The broadcasts sent so far with that action; services send theirs from their own threads. */
	public static List<Intent> broadcasts(String action) {
		List<Intent> sent = new ArrayList<Intent>();
		for (Object i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray()) {
			if (action.equals(((Intent) i).getAction())) {
				sent.add((Intent) i);
			}
		}
		return sent;
	}

	/** The last start of that service that is not run yet, or null. */
	public static Intent started(Class<?> service) {
		Intent found = null;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
			if (i.getComponent().getClassName().equals(service.getName())) {
				found = i;
			}
		}
		return found;
	}

	public static void advance(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}
}
