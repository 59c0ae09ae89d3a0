/*
 * Checks favourites through the menus in two flows. A saved map area is added, listed, visited and
 * deleted. A place kept from the search screen is shown, routed to and deleted. Dialog lists are
 * reached through their shadows, and taps build a row with the adapter and pass it to
 * performItemClick.
 */
package com.evmeno.trafik.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.evmeno.trafik.R;
import com.evmeno.trafik.services.routeService;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FavouritesTest extends SearchHost {

	private static ListView listOf(AlertDialog dialog) {
		// The dialog's view is the list of items it shows.
		return (ListView) shadowOf(dialog).getView();
	}

	private static void click(ListView list, int position) {
		// The row view comes from the adapter itself, and the position is passed again as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// The main looper is run so that whatever the button's handler posted is done before the
		// next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anAreaIsAddedListedVisitedAndDeleted() throws Exception {
		BasarMaps activity = launch();
		MapView map = map(activity);
		map.getController().setZoom(13);
		map.getController().setCenter(new GeoPoint(41.043, 29.009));
		// settle lets the zoom and centre take effect before they are saved with the area.
		settle();
		shadowOf(activity).clickMenuItem(R.id.add_favorites);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Beşiktaş");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Favorilere eklendi..", ShadowToast.getTextOfLatestToast());

		// Moving away first lets the later check prove that picking the area restores zoom 13 and
		// its centre.
		map.getController().setZoom(11);
		map.getController().setCenter(new GeoPoint(40.9, 29.2));
		shadowOf(activity).clickMenuItem(R.id.favorites_list);
		ListView areas = listOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, areas.getAdapter().getCount());
		assertEquals("Beşiktaş", areas.getAdapter().getItem(0));
		click(areas, 0);
		assertEquals(13, map.getZoomLevel());
		assertEquals(41.043, map.getMapCenter().getLatitudeE6() / 1E6, 0.001);
		assertEquals(29.009, map.getMapCenter().getLongitudeE6() / 1E6, 0.001);

		shadowOf(activity).clickMenuItem(R.id.favorites_list);
		areas = listOf(ShadowAlertDialog.getLatestAlertDialog());
		// A long press asks to delete. The positive answer removes the area, so the reopened list
		// has no entries.
		areas.getOnItemLongClickListener().onItemLongClick(areas, null, 0, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		shadowOf(activity).clickMenuItem(R.id.favorites_list);
		assertEquals(0, listOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter().getCount());
	}

	/** Opens the favourite places from the map's menu and picks an option of the first place. */
	private ListView places(int option) {
		shadowOf(map).clickMenuItem(R.id.favorite_places_list);
		ListView places = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		// A negative option only opens the list. Otherwise the first place is picked, then the
		// option at that index: 0 show, 1 route, 2 delete.
		if (option >= 0) {
			click(places, 0);
			click(listOf(ShadowAlertDialog.getLatestAlertDialog()), option);
		}
		return places;
	}

	// A search result kept as a favourite place, then shown, routed to and deleted
	@Test
	public void aPlaceFromTheSearchIsShownRoutedToAndDeleted() throws Exception {
		search("moda");
		choose(0, 2);
		// This toast is the one search_screen shows when option 2 stores a place.
		assertEquals("Favorilere eklendi..", ShadowToast.getTextOfLatestToast());
		assertEquals("Moda Parkı", places(-1).getAdapter().getItem(0));

		places(0);
		settle();
		MapView mapView = map(map);
		// Showing a place moves the map to zoom 14 and puts the SRC marker on the place's point.
		assertEquals(14, mapView.getZoomLevel());
		assertEquals(new GeoPoint(40.981, 29.026), marker(mapView, "SRC").getPoint());

		// Clearing the started services lets started() find only the route start made by the next
		// pick.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		places(1);
		Intent route = started(routeService.class);
		// The place's latitude reaches routeService in "lat".
		assertEquals(40.981, route.getDoubleExtra("lat", 0), 1e-6);
		app().set_lastKnownLocation(null); // no fix yet: the target waits for a start
		places(1);
		assertNull(app().get_routeStartLocation());

		// Option 2 deletes the place, so the reopened list is empty.
		places(2);
		assertEquals(0, places(-1).getAdapter().getCount());
	}
}
