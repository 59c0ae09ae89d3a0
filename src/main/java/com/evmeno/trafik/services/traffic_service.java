/*
 * Downloads traffic features for a map rectangle and turns them into TrafficData entries that
 * carry GeoPoint lines. basla posts the rectangle corners, the s value and a fixed rn to the
 * traffic endpoint. JsonParse unwraps the Features string into an object and walks its Feature
 * array. data then turns each feature's geometry, speed, limit and road type into one entry. Each
 * call returns a ListIterator over a new list.
 */
package com.evmeno.trafik.services;

import android.os.Environment;
import android.util.Log;

import com.evmeno.trafik.view.TrafficData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public final class traffic_service {

	private static final String TAG_FEATURES = "Features";
	private static final String TAG_FEATURE = "Feature";

	// fc = yol tipi
	private static final String TAG_FC = "FC";
	private static final String TAG_H = "H";
	private static final String TAG_L = "L";
	private static final String TAG_G = "G";

	JSONArray features = null;
	JSONArray feature = null;

	ArrayList<TrafficData> data_list = new ArrayList<TrafficData>();

	public ListIterator<TrafficData> basla(String lng1, String lat1,
			String lng2, String lat2, String res) throws Exception {

		// rn is always sent as "0".
		String trafficLayer = getTrafficLayer(lng1, lat1, lng2, lat2, res, "0");
		return JsonParse(trafficLayer);
	}

	private String getTrafficLayer(String X1, String Y1, String X2, String Y2,
			String s, String rn) throws IOException {

		URL url;
		URLConnection urlConnection;
		// The host comes from the trafik.server system property, with a fixed default.
		url = new URL(System.getProperty("trafik.server", "http://203.0.113.10") + "/trafficApi/getTrafficAuto.ashx");
		urlConnection = url.openConnection();
		String data = URLEncoder.encode("X1", "UTF-8") + "="
				+ URLEncoder.encode(X1, "UTF-8");
		data += "&" + URLEncoder.encode("Y1", "UTF-8") + "="
				+ URLEncoder.encode(Y1, "UTF-8");
		data += "&" + URLEncoder.encode("X2", "UTF-8") + "="
				+ URLEncoder.encode(X2, "UTF-8");
		data += "&" + URLEncoder.encode("Y2", "UTF-8") + "="
				+ URLEncoder.encode(Y2, "UTF-8");
		data += "&" + URLEncoder.encode("s", "UTF-8") + "="
				+ URLEncoder.encode(s, "UTF-8");
		data += "&" + URLEncoder.encode("rn", "UTF-8") + "="
				+ URLEncoder.encode(rn, "UTF-8");

		urlConnection.setDoOutput(true);
		// The request asks for gzip, but the reply is only decompressed below when it declares
		// that encoding.
		urlConnection.setRequestProperty("Accept-Encoding", "gzip");

		// get the output stream
		OutputStream outputStream = urlConnection.getOutputStream();
		OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
				outputStream);
		outputStreamWriter.write(data);
		outputStreamWriter.flush();

		// get the input stream
		InputStream instream = urlConnection.getInputStream();
		InputStreamReader inputReader = null;

		// The header may be absent; in that case the null check sends the reply to the plain
		// reader.
		String contentEncodingField = urlConnection
				.getHeaderField("Content-Encoding");


		if (contentEncodingField != null
				&& contentEncodingField.equalsIgnoreCase("gzip")) {

			Log.i("GZIP", "Gzip");
			GZIPInputStream gzipInputStream = new GZIPInputStream(instream);
			inputReader = new InputStreamReader(gzipInputStream);

		} else {
			inputReader = new InputStreamReader(instream);
		}

		BufferedReader rd = new BufferedReader(inputReader);
		StringBuffer sb = new StringBuffer();
		String line = null;
		// Lines are joined without separators, which keeps the JSON intact.
		while ((line = rd.readLine()) != null) {
			sb.append(line);
		}

		outputStreamWriter.close();
		rd.close();

		return sb.toString();

	}

	/**
	 * Writes the given text to test.txt at the root of external storage, only when that directory
	 * is writable. An IOException is caught and nothing more is written.
	 */
	@SuppressWarnings("unused")
	private void dosya_yaz(String json) {
		try {
			File root = Environment.getExternalStorageDirectory();
			if (root.canWrite()) {
				File fname = new File(root, "test.txt");
				FileWriter fwriter = new FileWriter(fname);
				BufferedWriter out = new BufferedWriter(fwriter);
				out.write(json);
				out.close();
			}
		} catch (IOException e) {
			e.getStackTrace();
		}
	}

	private ListIterator<TrafficData> JsonParse(String json) {
		ArrayList<TrafficData> lst = new ArrayList<TrafficData>();
		ListIterator<TrafficData> trfIterator = lst.listIterator();

		JSONObject JsonString = null;

		try {
			// The Features value is itself a JSON string, so it is read as a string and then
			// parsed a second time into an object.
			JSONObject json_str = new JSONObject(json);
			String js = json_str.getString(TAG_FEATURES);
			JsonString = new JSONObject(js);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {

			feature = JsonString.getJSONArray(TAG_FEATURE);

			// koordinatların alınması için döngü
			for (int i = 0; i < feature.length(); i++) {
				JSONObject c = feature.getJSONObject(i);

				String koordinat = c.getString(TAG_G);
				String hiz = c.getString(TAG_H);
				String hiz_limiti = c.getString(TAG_L);
				String yol_tipi = c.getString(TAG_FC);

				// ListIterator.add inserts before the cursor, so entries keep feature order. On
				// return hasNext() is false, and the entries are reached with previous().
				trfIterator.add(data(koordinat, hiz, hiz_limiti, yol_tipi));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return trfIterator;
	}

	private TrafficData data(String coor, String sp, String lm, String ty) {

		// For example, a geometry whose body is "29.01 41.05, 29.02 41.06" gives two pairs.
		String[] s = parseCoordinat(coor);
		ArrayList<GeoPoint> geos = new ArrayList<GeoPoint>();

		for (int i = 0; i < s.length; i++) {
			String[] d = s[i].split(" ");
			// Each pair is longitude then latitude, while GeoPoint takes latitude first, so "29.01
			// 41.05" becomes GeoPoint(41.05, 29.01).
			geos.add(new GeoPoint(Double.parseDouble(d[1]), Double
					.parseDouble(d[0])));

		}

		TrafficData td = new TrafficData();
		// The raw pair strings are stored next to the GeoPoints.
		td.setCoordinates(parseCoordinat(coor));
		td.setCoordinat(geos);
		td.setSpeed(sp);
		td.setLimit(lm);
		td.setRoad_type(ty);

		return td;

	}

	// drops the 12-character geometry prefix and the closing parenthesis,
	// then splits the "lng lat" pairs
	private String[] parseCoordinat(String l) {
		// An input shorter than 13 characters makes substring throw.
		String[] coor = l.substring(12, l.length() - 1).split(", ");
		return coor;
	}
}
