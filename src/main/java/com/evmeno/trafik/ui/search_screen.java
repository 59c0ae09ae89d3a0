/*
 * Takes a query and starts searchService with it and the current position, then waits behind a
 * progress dialog for the SEARCH_SERVICE_RESULT_OK broadcast. The receiver reads the results from
 * the Application's shared search list and lists them. Tapping a result offers three options:
 * store it as a favourite place, or return it to the caller. The receiver is registered in
 * onCreate and unregistered in onDestroy, so broadcasts reach this screen only while it exists.
 */
package com.evmeno.trafik.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evmeno.trafik.R;
import com.evmeno.trafik.database.DatabaseFPoi;
import com.evmeno.trafik.parameters;
import com.evmeno.trafik.services.searchService;
import com.evmeno.trafik.utils.AppUtils;
import com.evmeno.trafik.view.SearchData;

import java.util.ArrayList;

/**
 * Searches places through searchService and hands the chosen one back to BasarMaps:
 * "coordinate" = {latitude, longitude}, "sonuc" "0" to show it, "1" to route to it.
 */
public class search_screen extends Activity {

	private parameters _app;
	private EditText _searchText;
	private ListView _searchList;
	private ProgressDialog _dialog;
	/**
	 * The receiver fills this list, and list taps index into it, so it must stay the same list the
	 * adapter shows.
	 */
	private ArrayList<SearchData> _results;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_screen);
		_app = (parameters) getApplication();
		_searchText = (EditText) findViewById(R.id.searchText);
		_searchList = (ListView) findViewById(R.id.searchList);
		findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search();
			}
		});
		_searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showOptions(_results.get(position));
			}
		});
		registerReceiver(_searchListener, new IntentFilter("SEARCH_SERVICE_RESULT_OK"));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(_searchListener);
		AppUtils.destroyDialog(_dialog);
		super.onDestroy();
	}

	private void search() {
		// Without a network the search stops here, and neither the service nor the progress dialog
		// is started.
		if (!AppUtils.isNetworkingAvailable(this)) {
			AppUtils.createAD(this, AppUtils.DialogType.NETWORK_CONNECTION).show();
			return;
		}
		// Distances are measured from the last fix, else from the map's last centre.
		double lng, lat;
		Location loc = _app.get_lastKnownLocation();
		if (loc != null) {
			lng = loc.getLongitude();
			lat = loc.getLatitude();
		} else {
			// With no known location the E6 centre is scaled to degrees, e.g. latitudeE6 41043000
			// becomes 41.043.
			lng = _app.get_lastCenterPoint().getLongitudeE6() / 1E6;
			lat = _app.get_lastCenterPoint().getLatitudeE6() / 1E6;
		}
		Intent intent = new Intent(this, searchService.class);
		intent.putExtra("str", _searchText.getText().toString());
		intent.putExtra("lng", lng);
		intent.putExtra("lat", lat);
		// The dialog is shown before the service starts. The receiver dismisses it, and onDestroy
		// dismisses it if the screen closes first.
		_dialog = AppUtils.createPD(this, AppUtils.DialogType.YER_ARAMA);
		_dialog.show();
		startService(intent);
	}

	private void showOptions(final SearchData place) {
		String[] options = { "Haritada göster", "Rota çiz", "Favorilere ekle" };
		new AlertDialog.Builder(this).setTitle(place.getName())
				.setItems(options, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The E6 coordinates are turned back into degrees, both for the stored
						// favourite and for the returned result.
						double lat = place.getCoordinate().getLatitudeE6() / 1E6;
						double lng = place.getCoordinate().getLongitudeE6() / 1E6;
						// Option 2 stores the place and leaves this screen open. Options 0 and 1
						// end the screen with a result.
						if (which == 2) {
							addFavoritePlace(place.getName(), lng, lat);
							Toast.makeText(search_screen.this, "Favorilere eklendi..", Toast.LENGTH_SHORT).show();
							return;
						}
						Intent data = new Intent();
						data.putExtra("coordinate", new double[] { lat, lng });
						// which is sent as text, so option 1 arrives in "sonuc" as "1".
						data.putExtra("sonuc", which + "");
						setResult(RESULT_OK, data);
						finish();
					}
				}).show();
	}

	private void addFavoritePlace(String name, double longitude, double latitude) {
		ContentValues datas = new ContentValues();
		datas.put("name", name);
		datas.put("longitude", longitude + "");
		datas.put("latitude", latitude + "");
		// Coordinates are stored as text. insertOrThrow throws, rather than returning -1, when the
		// row cannot be inserted.
		new DatabaseFPoi(this).getWritableDatabase().insertOrThrow("favoritepoi", null, datas);
	}

	private BroadcastReceiver _searchListener = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Clearing the field after dismissing keeps onDestroy from passing the same dialog to
			// destroyDialog again.
			AppUtils.destroyDialog(_dialog);
			_dialog = null;
			_results = _app.get_searchList();
			// A null or empty result shows the toast and an empty list, which also clears the rows
			// of an earlier search.
			if (_results == null || _results.isEmpty()) {
				Toast.makeText(search_screen.this, "Sonuç bulunamadı.", Toast.LENGTH_SHORT).show();
				_results = new ArrayList<SearchData>();
			}
			_searchList.setAdapter(new ArrayAdapter<SearchData>(search_screen.this,
					R.layout.search_list_row, _results) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null) {
						convertView = getLayoutInflater().inflate(R.layout.search_list_row, parent, false);
					}
					SearchData sd = getItem(position);
					((TextView) convertView.findViewById(R.id.nameText)).setText(sd.getName());
					((TextView) convertView.findViewById(R.id.address_text)).setText(sd.getMahalle() + " / " + sd.getIlce());
					((TextView) convertView.findViewById(R.id.city_text)).setText(sd.getIl());
					((TextView) convertView.findViewById(R.id.distance_text)).setText(String.format("%.1f km", sd.getDistance()));
					return convertView;
				}
			});
		}
	};
}
