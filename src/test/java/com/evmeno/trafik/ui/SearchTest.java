/*
 * Tests the search screen opened from the map's menu through SearchHost's search and choose. It
 * checks the result rows for a query, nearest first, and the result shown on the map as the SRC
 * marker. It also checks the route request sent to routeService for a chosen result, with and
 * without a fix, and the paths for no match and for no network.
 */
package com.evmeno.trafik.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.evmeno.trafik.R;
import com.evmeno.trafik.services.routeService;
import com.evmeno.trafik.services.searchService;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends SearchHost {

	@Test
	public void searchListsMatchesNearestFirstAndShowsOneOnTheMap() throws Exception {
		search("kadıköy");
		// Two places match "kadıköy", and the first row is the one nearest the fix at 41.0, 29.05.
		assertEquals(2, results().getAdapter().getCount());
		View row = results().getAdapter().getView(0, null, results());
		assertEquals("Kadıköy Belediyesi", ((TextView) row.findViewById(R.id.nameText)).getText().toString());
		assertEquals("Hasanpaşa / Kadıköy", ((TextView) row.findViewById(R.id.address_text)).getText().toString());
		assertEquals("İstanbul", ((TextView) row.findViewById(R.id.city_text)).getText().toString());
		// The distance from the fix is shown with one decimal and "km".
		assertEquals("1.6 km", ((TextView) row.findViewById(R.id.distance_text)).getText().toString());

		// Option 0 of result 0 shows it on the map, at zoom 14 with the SRC marker on the place's
		// coordinates.
		choose(0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		settle();
		MapView mapView = map(map);
		assertEquals(14, mapView.getZoomLevel());
		assertEquals(40.986, marker(mapView, "SRC").getPoint().getLatitudeE6() / 1E6, 1e-6);
		assertEquals(29.048, marker(mapView, "SRC").getPoint().getLongitudeE6() / 1E6, 1e-6);
		map.onBackPressed();
		assertNull(marker(mapView, "SRC"));
	}

	@Test
	public void routeToAResultAsksTheRouteServiceForIt() throws Exception {
		search("kadıköy");
		// Started services are cleared so that started() finds only the route request made by this
		// choice.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		// Option 1 routes to result 1. The route service gets the place's coordinates as double
		// extras lat and lng.
		choose(1, 1);
		Intent route = started(routeService.class);
		assertEquals(40.992, route.getDoubleExtra("lat", 0), 1e-6);
		assertEquals(29.023, route.getDoubleExtra("lng", 0), 1e-6);

		// with no fix yet the target is kept for a start picked on the map
		app().set_lastKnownLocation(null);
		// The same answer is delivered again after the fix is cleared. The target is kept and no
		// start is set, so the start has to be picked on the map.
		shadowOf(map).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		assertNull(app().get_routeStartLocation());
		assertEquals(40.992, app().get_routeTargetLocation().getLatitudeE6() / 1E6, 1e-6);
	}

	@Test
	public void noMatchIsToldAndNoNetworkAsksForOne() throws Exception {
		search("zzz");
		assertEquals(0, results().getAdapter().getCount());
		assertEquals("Sonuç bulunamadı.", ShadowToast.getTextOfLatestToast());
		// The progress dialog is dismissed even when the search returns nothing.
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network counts as no connection. The button then shows the connection
		// dialog and starts no search service.
		shadowOf(cm).setActiveNetworkInfo(null);
		search.findViewById(R.id.searchButton).performClick();
		assertEquals("İnternet Bağlantısı Kurmanız Gerekiyor!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(started(searchService.class));
	}
}
