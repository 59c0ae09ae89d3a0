package com.evmeno.trafik.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.evmeno.trafik.AndroidHost;
import com.evmeno.trafik.Host;
import com.evmeno.trafik.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The search screen opened from the map's menu, as the app joins them. */
abstract class SearchHost extends Host {

	BasarMaps map;
	ShadowActivity.IntentForResult request;
	search_screen search;

	/** Opens the search screen from the menu and searches for the text. */
	search_screen search(String text) throws Exception {
		map = launch();
		fix(41.0, 29.05, 0);
		shadowOf(map).clickMenuItem(R.id.search);
		request = shadowOf(map).getNextStartedActivityForResult();
		search = Robolectric.buildActivity(search_screen.class, request.intent).setup().get();
		((EditText) search.findViewById(R.id.searchText)).setText(text);
		search.findViewById(R.id.searchButton).performClick();
		AndroidHost.runStartedServices();
		AndroidHost.waitFor(() -> results().getAdapter() != null);
		return search;
	}

	ListView results() {
		return (ListView) search.findViewById(R.id.searchList);
	}

	/** Picks an option of a result; the screen's answer goes back to the map. */
	void choose(int result, int option) {
		shadowOf(results()).performItemClick(result);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		if (search.isFinishing()) {
			shadowOf(map).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		}
	}
}
