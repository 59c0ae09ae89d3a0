/*
 * Tests the route flow on the map. A long press opens a menu whose entry 0 sets a start and entry
 * 1 a target, as these tests use them. Once the app has a start, from the fix or picked on the
 * map, and a target, a routeService is started. The drawn route line, the ROUTE marker and
 * clearing them with back are then checked. Short presses, and presses at zoom below ten with no
 * route asked for, are expected to open no menu.
 */
package com.evmeno.trafik.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.evmeno.trafik.AndroidHost;
import com.evmeno.trafik.Host;
import com.evmeno.trafik.services.routeService;

import java.util.List;

import org.junit.Test;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RouteTest extends Host {

	/** Holds a finger on the map without moving, then picks an entry of the menu that opens. */
	static void longPress(BasarMaps activity, int x, int y, long ms, int entry) throws Exception {
		MapView map = map(activity);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The wait is a real sleep because the map times the press by the wall clock. At 700 ms a
		// menu opens, while at 100 ms none does.
		Thread.sleep(ms); // the map times the press by the wall clock
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x, y, 0));
		// getLatestAlertDialog can return a menu from an earlier press, which is why the test
		// resets ShadowAlertDialog before checking that no menu opened.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// A negative entry leaves the menu unanswered. The tests pass -1 when they expect no menu
		// at all.
		if (entry >= 0) {
			ListView list = (ListView) shadowOf(menu).getView();
			// performItemClick needs a row view, built here from the adapter with no view to
			// reuse.
			list.performItemClick(list.getAdapter().getView(entry, null, list), entry, entry);
		}
	}

	private static PathOverlay routeLine(MapView map) {
		for (PathOverlay line : lines(map, 5f)) {
			// The route is told apart from the traffic lines only by its translucent blue paint.
			// Returns null when no line has that colour.
			if (line.getPaint().getColor() == Color.argb(90, 40, 65, 200)) {
				return line;
			}
		}
		return null;
	}

	@Test
	public void aTargetDrawsTheRouteFromHereAndBackClearsIt() throws Exception {
		BasarMaps activity = launch();
		MapView map = map(activity);
		fix(41.0, 29.05, 0);
		longPress(activity, 200, 300, 700, 1);
		IGeoPoint target = app().get_routeTargetLocation();
		assertNotNull(target);
		AndroidHost.runStartedServices();
		assertTrue(AndroidHost.waitFor(() -> routeLine(map) != null));
		List<Point> path = points(routeLine(map));
		// Points hold (latitude E6, longitude E6), so the fix 41.0, 29.05 becomes (41000000,
		// 29050000), the route's first point.
		assertEquals(new Point(41000000, 29050000), path.get(0));
		assertEquals(new Point(target.getLatitudeE6(), target.getLongitudeE6()), path.get(path.size() - 1));
		assertEquals(target, marker(map, "ROUTE").getPoint());

		// Back removes the route line and the ROUTE marker, and ends the route state.
		activity.onBackPressed();
		assertNull(routeLine(map));
		assertNull(marker(map, "ROUTE"));
		assertFalse(app().is_routeState());
	}

	@Test
	public void aStartAsksForATargetAndShortOrFarPressesOpenNoMenu() throws Exception {
		BasarMaps activity = launch();
		MapView map = map(activity);
		longPress(activity, 200, 300, 700, 0);
		assertEquals("Hedef belirleyiniz.", ShadowToast.getTextOfLatestToast());
		assertNotNull(marker(map, "TCH"));
		assertNull(started(routeService.class));

		ShadowAlertDialog.reset();
		longPress(activity, 200, 300, 100, -1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		map.getController().setZoom(9); // below 10 with no route asked for yet
		settle();
		longPress(activity, 200, 300, 700, -1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	// With no fix yet a target alone asks for a start; a start and a target picked on the map draw
	@Test
	public void withNoFixTheRouteRunsBetweenPointsPickedOnTheMap() throws Exception {
		BasarMaps activity = launch();
		MapView map = map(activity);
		longPress(activity, 200, 300, 700, 1);
		assertEquals("Başlangıç noktası belirleyiniz.", ShadowToast.getTextOfLatestToast());
		// The earlier target is kept, so picking a start here and a target again is enough to
		// start the service.
		longPress(activity, 100, 150, 700, 0);
		longPress(activity, 200, 300, 700, 1);
		AndroidHost.runStartedServices();
		assertTrue(AndroidHost.waitFor(() -> routeLine(map) != null));
		assertEquals(app().get_routeTargetLocation(), marker(map, "ROUTE").getPoint());
	}
}
