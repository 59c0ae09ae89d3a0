/*
 * Runs a location-aware search over HTTP and turns the JSON array reply into SearchData entries.
 * basla stores the caller's location, getSearchData sends the search parameters with that
 * location's longitude and latitude, JsonParse reads each object, and data converts its
 * coordinates and measures the distance from the stored location. The location must be stored
 * before parsing because data reads it for every entry.
 */
package com.evmeno.trafik.services;

import android.location.Location;

import com.evmeno.trafik.view.SearchData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class search_service {

	private String TAG_ADMIN_ID = "AdminID";
	private String TAG_F = "F";
	private static final String TAG_NAME = "Name";
	private static final String TAG_OBJECT_ID = "ObjectID";
	private static final String TAG_LONG = "Long";
	private static final String TAG_LAT = "Lat";
	private static final String TAG_O1NAME = "O1Name";
	private static final String TAG_O8NAME = "O8Name";
	private static final String TAG_O9NAME = "O9Name";
	private static final String TAG_CAT = "Cat";

	/**
	 * Results build up here and nothing clears the list, so a second basla on the same instance
	 * also returns the earlier entries. JsonParse replaces the list with null on a JSON error.
	 */
	ArrayList<SearchData> searchDataList = new ArrayList<SearchData>();

	JSONArray searchJson = null;
	private Location my_location;
	double distance;

	public ArrayList<SearchData> basla(String f, String q, String a, String s,
			Location loc) throws Exception {
		my_location = loc;
		// The coordinates become strings by concatenation, so the request gets longitude as x and
		// latitude as y.
		String searchResult = getSearchData(f, q, a, s, loc.getLongitude() + "",
				loc.getLatitude() + "");
		// A null reply covers every kind of request failure, because getSearchData swallows all
		// exceptions.
		if(searchResult == null) {
			return null;
		} else {
			JsonParse(searchResult);
			// This can be null when the reply was not a JSON array of complete entries.
			return searchDataList;
		}
	}

	private String getSearchData(String f, String q, String a, String s,
			String x, String y) throws IOException {
		try {
			
			// n is sent with the same fixed value in every request.
			String n = "30";
			// The base URL comes from the trafik.server system property, with a default. The
			// trailing ? lets the encoded parameters follow as a query string.
			String urlString = System.getProperty("trafik.server", "http://maps.search.example") + "/yb5.ashx?";
			 
			String data = URLEncoder.encode("f", "UTF-8") + "="
					+ URLEncoder.encode(f, "UTF-8");
		
			data += "&" + URLEncoder.encode("q", "UTF-8") + "="
					+ URLEncoder.encode(q, "UTF-8");
			data += "&" + URLEncoder.encode("a", "UTF-8") + "="
					+ URLEncoder.encode(a, "UTF-8");
			data += "&" + URLEncoder.encode("s", "UTF-8") + "="
					+ URLEncoder.encode(s, "UTF-8");
			data += "&" + URLEncoder.encode("n", "UTF-8") + "="
					+ URLEncoder.encode(n, "UTF-8");
			data += "&" + URLEncoder.encode("x", "UTF-8") + "="
					+ URLEncoder.encode(x, "UTF-8");
			data += "&" + URLEncoder.encode("y", "UTF-8") + "="
					+ URLEncoder.encode(y, "UTF-8");
			// The same encoded parameters go into the query string here and into the request body
			// written below.
			urlString = urlString + data;
			URL url = new URL(urlString);
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			OutputStreamWriter wr = new OutputStreamWriter(os);
			wr.write(data);
			wr.flush();
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			StringBuffer sb = new StringBuffer();
			String line = null;

			// readLine drops line breaks, so the reply is joined into one string with no
			// separators, which leaves the JSON intact.
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			String result = sb.toString();

			wr.close();
			rd.close();
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	private void JsonParse(String json) {
		try {
			searchJson = new JSONArray(json);

			for (int i = 0; i < searchJson.length(); i++) {
				JSONObject c = searchJson.getJSONObject(i);

				// If any key is missing, getString throws. That ends the loop, and the catch below
				// discards all results.
				String admin_id = c.getString(TAG_ADMIN_ID);
				String f = c.getString(TAG_F);
				String name = c.getString(TAG_NAME);
				String object_id = c.getString(TAG_OBJECT_ID);
				String lng = c.getString(TAG_LONG);
				String lat = c.getString(TAG_LAT);
				String o1name = c.getString(TAG_O1NAME);
				String o8name = c.getString(TAG_O8NAME);
				String o9name = c.getString(TAG_O9NAME);

				data(admin_id, f, name, object_id, lng, lat, o1name, o8name,
						o9name);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			searchDataList = null;
		}

	}

	private void data(String admin_id, String f, String name,
			String object_id, String lng, String lat, String o1name,String o8name,String o9name) {

		// A non-numeric coordinate throws NumberFormatException. The JSON catch in JsonParse does
		// not stop it, so it leaves basla.
		double dlng = Double.parseDouble(lng);
		double dlat = Double.parseDouble(lat);
		// GeoPoint takes latitude first, while this method receives longitude first.
		GeoPoint geo = new GeoPoint(dlat, dlng);
        Location l1 = new Location("loc");
        l1.setLatitude(dlat);
        l1.setLongitude(dlng);
        
        // distanceTo returns metres, so dividing by 1000 gives kilometres: 2500 m becomes 2.5.
        distance = my_location.distanceTo(l1) / 1000.0f;
	
		SearchData sd = new SearchData();
		sd.setAdminID(admin_id);
		sd.setF(f);
		sd.setName(name);
		sd.setObjectID(object_id);
		sd.setCoordinate(geo);
		sd.setIl(o1name);
		sd.setIlce(o8name);
		sd.setMahalle(o9name);
		sd.setDistance(distance);
		searchDataList.add(sd);
	}

}
