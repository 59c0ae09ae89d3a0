/*
 * Drives the BasarMaps activity under Robolectric, using Host's launch and helper calls, and
 * checks what the map shows. The checks cover the starting centre, zoom and tile URL, the traffic
 * lines fetched for the visible box and their colours, the traffic toggle button, and zooming by
 * buttons and double tap. Expected counts and colours come from the roads the traffic server at
 * the trafik.server property answers with. Each test starts from a fresh launch and moves time on
 * with advance and settle before asserting on what changed.
 */
package com.evmeno.trafik.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evmeno.trafik.AndroidHost;
import com.evmeno.trafik.Host;
import com.evmeno.trafik.R;
import com.evmeno.trafik.osmdroid.BasarTileSource;
import com.evmeno.trafik.services.trafficService;
import com.evmeno.trafik.services.traffic_service;
import com.evmeno.trafik.view.TrafficData;

import java.lang.reflect.Method;
import java.util.List;
import java.util.ListIterator;

import org.junit.Test;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MapTest extends Host {

	@Test
	public void launchOpensTheMapAtTheDefaultCentreWithItsTilesAndServices() throws Exception {
		BasarMaps activity = launch();
		MapView map = map(activity);
		// getLatitudeE6 gives millionths of a degree, so dividing by 1E6 gives degrees, compared
		// within 0.001 degree.
		assertEquals(40.9977, map.getMapCenter().getLatitudeE6() / 1E6, 0.001);
		assertEquals(29.06, map.getMapCenter().getLongitudeE6() / 1E6, 0.001);
		assertEquals(11, map.getZoomLevel());
		BasarTileSource tiles = (BasarTileSource) map.getTileProvider().getTileSource();
		// The URL is the trafik.server property, then the base tile path, then the MapTile's zoom,
		// x and y in that order.
		assertEquals(System.getProperty("trafik.server") + "/wmsbase/tile21.ashx?z=11&x=1213&y=775",
				tiles.getTileURLString(new MapTile(11, 1213, 775)));
		assertTrue(map.getOverlays().contains(BasarMaps.labelsOverlay));
		// locationService listens to both providers; connectionService reports the network
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Exactly one listener per provider is expected, so registering twice on launch would fail
		// here.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
		// The connection broadcast can come after launch returns, so the test polls for it instead
		// of checking once.
		assertTrue(AndroidHost.waitFor(() -> !broadcasts("CONNECTION_OK").isEmpty()));
	}

	// What is drawn is what the traffic server has for the box the map shows
	@Test
	public void scrollingDrawsTheServersRoadsForTheVisibleBoxAndTheTimerRefreshesThem() throws Exception {
		BasarMaps activity = launch();
		MapView map = map(activity);
		// The default zoom-11 view gets 35 lines, and n below must be strictly fewer, which shows
		// that the zoom-14 box narrows the fetch.
		assertEquals(35, lines(map, 5f).size());
		map.getController().setZoom(14);
		map.getController().setCenter(new GeoPoint(41.045, 29.03));
		settle();
		// The box is rebuilt from the centre the app last recorded plus or minus half the map's
		// spans, all in E6 units and divided by 1E6. For example, a centre longitude of 29030000
		// with a span of 40000 gives "29.01" to "29.05".
		GeoPoint c = app().get_lastCenterPoint();
		// basla takes min longitude, min latitude, max longitude, max latitude and "1". Its
		// iterator is counted backwards with hasPrevious and previous, so the count is right only
		// if it starts after the last element.
		ListIterator<TrafficData> served = new traffic_service().basla(
				"" + (c.getLongitudeE6() - map.getLongitudeSpan() / 2) / 1E6, "" + (c.getLatitudeE6() - map.getLatitudeSpan() / 2) / 1E6,
				"" + (c.getLongitudeE6() + map.getLongitudeSpan() / 2) / 1E6, "" + (c.getLatitudeE6() + map.getLatitudeSpan() / 2) / 1E6, "1");
		int n = 0;
		while (served.hasPrevious()) {
			served.previous();
			n++;
		}
		assertTrue(n > 0 && n < 35);
		List<PathOverlay> thin = lines(map, 5f);
		assertEquals(n, thin.size());
		// Both widths give n lines, so every served road is drawn once at each width.
		assertEquals(n, lines(map, 8f).size());

		// 300000 ms is five minutes of clock time, enough to fire the refresh timer.
		advance(300000);
		settle();
		assertEquals("Trafik verileri güncellendi..", ShadowToast.getTextOfLatestToast());
		assertEquals(n, lines(map, 5f).size());
		// The first line object is gone after the refresh, so the timer replaces the lines rather
		// than adding to them.
		assertFalse(map.getOverlays().contains(thin.get(0)));
	}

	@Test
	public void trafficServiceFetchesTheBoxAndTheMapSaysSo() throws Exception {
		launch();
		Context app = RuntimeEnvironment.getApplication();
		Intent box = new Intent(app, trafficService.class).putExtra("lng1", "29.0").putExtra("lat1", "41.04")
				.putExtra("lng2", "29.02").putExtra("lat2", "41.05").putExtra("res", "1");
		app.startService(box);
		AndroidHost.runStartedServices();
		assertTrue(AndroidHost.waitFor(() -> "Trafik verisi alındı.".equals(ShadowToast.getTextOfLatestToast())));
		int n = 0;
		for (ListIterator<TrafficData> it = app().get_trafficDataListIterator(); it.hasPrevious(); it.previous()) {
			n++;
		}
		// The box 29.0 to 29.02 by 41.04 to 41.05 holds a point of exactly these four roads.
		assertEquals(4, n); // roads.txt: the bridge, Barbaros, Besiktas-Ortakoy, Zincirlikuyu

		// a request that fails is not told as received
		int told = broadcasts("TRAFFIC_SERVICE_RESULT_OK").size();
		String server = System.getProperty("trafik.server");
		// Appending /none points every request at a path the server does not serve.
		System.setProperty("trafik.server", server + "/none");
		try {
			// onHandleIntent is protected, so it is called by reflection on a freshly created
			// service, and the failing request runs to its end on this thread before the count is
			// compared.
			Method handle = trafficService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(Robolectric.buildService(trafficService.class, box).create().get(), box);
		} finally {
			// The property is restored even if the call throws, so later tests still reach the
			// server.
			System.setProperty("trafik.server", server);
		}
		assertEquals(told, broadcasts("TRAFFIC_SERVICE_RESULT_OK").size());
	}

	// renk / renk2: bounds limit/4, limit/2, limit/4*3 in integer division
	@Test
	public void lineColoursFollowTheSpeedBands() throws Exception {
		MapView map = map(launch());
		// roads.txt: speed/limit 8/50, 20/70, 30/50 (bounds 12, 25, 36), 75/90
		assertEquals(Color.rgb(192, 0, 0), colourAt(map, 5f, 29.0050, 41.0430));
		// The wider line starting at the same point gets a darker shade of the same band.
		assertEquals(Color.rgb(127, 0, 0), colourAt(map, 8f, 29.0050, 41.0430));
		assertEquals(Color.rgb(224, 114, 0), colourAt(map, 5f, 28.9350, 41.0180));
		assertEquals(Color.rgb(224, 224, 0), colourAt(map, 5f, 29.0500, 40.9850));
		assertEquals(Color.rgb(127, 127, 0), colourAt(map, 8f, 29.0500, 40.9850));
		assertEquals(Color.rgb(0, 192, 0), colourAt(map, 5f, 29.1400, 40.9650));
	}

	/** Draws the frames of the map's zoom animation until it has run out, as the screen would. */
	private static void animate(MapView map) throws Exception {
		// drawChild is protected on ViewGroup, so reflection is needed. Calling it on the parent
		// with the current uptime draws one frame of the animation.
		Method drawChild = ViewGroup.class.getDeclaredMethod("drawChild", Canvas.class, View.class, long.class);
		drawChild.setAccessible(true);
		Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
		// The loop stops after 5 frames of 500 ms each, so an animation that never ends cannot
		// hang the test.
		for (int frame = 0; frame < 5 && map.isAnimating(); frame++) {
			drawChild.invoke(map.getParent(), canvas, map, SystemClock.uptimeMillis());
			advance(500);
		}
	}

	/**
	 * Finds the line of the given width whose first point is at lng, lat, and returns its paint
	 * colour. Throws AssertionError when no such line exists.
	 */
	private static int colourAt(MapView map, float width, double lng, double lat) throws Exception {
		for (PathOverlay line : lines(map, width)) {
			Point p = points(line).get(0);
			// The points keep latitude E6 in x and longitude E6 in y. Rounding keeps a value such
			// as 41.0430 * 1E6 from truncating to 41042999.
			if (p.x == (int) Math.round(lat * 1E6) && p.y == (int) Math.round(lng * 1E6)) {
				return line.getPaint().getColor();
			}
		}
		throw new AssertionError("no line starts at " + lng + " " + lat);
	}

	@Test
	public void trafficButtonClearsTheLinesAndBringsThemBack() throws Exception {
		BasarMaps activity = launch();
		MapView map = map(activity);
		View button = activity.findViewById(R.id.traffic_button);
		button.performClick();
		settle();
		assertTrue(lines(map, 5f).isEmpty());
		// The button's background resource shows the toggle state: traffic_icon2 while lines are
		// hidden, traffic_icon while they are shown.
		assertEquals(R.drawable.traffic_icon2, shadowOf(button.getBackground()).getCreatedFromResId());
		button.performClick();
		settle();
		assertFalse(lines(map, 5f).isEmpty());
		assertEquals(R.drawable.traffic_icon, shadowOf(button.getBackground()).getCreatedFromResId());
	}

	@Test
	public void zoomButtonsAndDoubleTapZoomAndBelowTenOnlyTheLocationStays() throws Exception {
		BasarMaps activity = launch();
		MapView map = map(activity);
		// A fix is set first because the test ends by expecting the GPS marker to stay.
		fix(41.0, 29.05, 0);
		// button1 zooms in from 11 to 12, and button2 pressed twice brings the map back down to
		// 10.
		activity.findViewById(R.id.button1).performClick();
		animate(map);
		assertEquals(12, map.getZoomLevel());
		activity.findViewById(R.id.button2).performClick();
		animate(map);
		activity.findViewById(R.id.button2).performClick();
		animate(map);
		assertEquals(10, map.getZoomLevel());
		long t = SystemClock.uptimeMillis();
		// Two downs at the same point and time form a double tap. The zoom to 11 is asserted after
		// the second down, before its up arrives.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		animate(map);
		assertEquals(11, map.getZoomLevel());
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
		settle();
		assertFalse(lines(map, 5f).isEmpty());

		// At zoom 9, below ten, the traffic lines and the labels overlay are removed, while the
		// GPS marker remains.
		map.getController().setZoom(9);
		settle();
		assertTrue(lines(map, 5f).isEmpty());
		assertFalse(map.getOverlays().contains(BasarMaps.labelsOverlay));
		assertNotNull(marker(map, "GPS"));
	}
}
