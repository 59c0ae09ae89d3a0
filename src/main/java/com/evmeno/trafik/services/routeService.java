/*
 * Requests a route from the traffic map server and stores it on the shared application object as a
 * list of GeoPoints. Each intent carries the target longitude and latitude plus the extras mt, mb,
 * mr and ml. The start point comes from the application's route start location, so that must be
 * set first. The raw JSON reply is fetched and its geometry coordinates are turned into points.
 * ROUTE_SERVICE_RESULT_OK is broadcast whether or not the fetch succeeded, and null is stored on
 * failure.
 */
package com.evmeno.trafik.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.evmeno.trafik.parameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class routeService extends IntentService
{
	private static final String			TAG_FEATURES		=	"features";
	private static final String			TAG_GEOMETRY		=	"geometry";
	private static final String			TAG_COORDINATES		=	"coordinates";
	private static final String			TAG_PROPERTIES		=	"properties";
	private static final String			ROUTE_ID			=	"routeID";

	private String						_routeID;
	private parameters 					_app;
	
	
	public routeService()
	{
		super("Route Service");
	}

    @Override
    public void onCreate()
    {
    	_app		=	(parameters)	getApplication();
        super.onCreate();
    }
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Missing extras default to 0. The doubles become URL text by string concatenation; for
		// example, 29.0 becomes 29.0 in the query.
		double lng	=	intent.getDoubleExtra("lng", 0);
		double lat	=	intent.getDoubleExtra("lat", 0);
		
		double mt	=	intent.getDoubleExtra("mt", 0);
		double mb	=	intent.getDoubleExtra("mb", 0);
		double mr	=	intent.getDoubleExtra("mr", 0);
		double ml	=	intent.getDoubleExtra("ml", 0);

		// The stored coordinates are null when no start location is set or the request fails. They
		// can be an empty or partial list when the JSON is malformed.
		_app.set_routeCoordinates(parseRouteData(getRouteData(lng + "", lat + "", mt + "", mb + "", mr + "", ml + "")));
		Intent nt = new Intent();
		nt.setAction("ROUTE_SERVICE_RESULT_OK");
		sendBroadcast(nt);
	}
	
	private String getRouteData(String targetLng, String targetLat, String mt, String mb, String mr, String ml)
	{
		if(_app.get_routeStartLocation() == null)
			return null;
		
		// Start coordinates are held in microdegrees, so dividing by 1e6 gives degrees; for
		// example, 41012345 becomes 41.012345.
		String startLng	= _app.get_routeStartLocation().getLongitudeE6()/1e6 + "";
		String startLat	= _app.get_routeStartLocation().getLatitudeE6()/1e6 + "";
		
		StringBuilder	resultString		=	new StringBuilder();
		// The trafik.server system property can override the server base; the handler path is
		// appended in either case.
		String			 baseUrl= System.getProperty("trafik.server", "http://www.traffic-server.example") + "/mapserver/yb5.ashx", urlString;
		
		// The start point fills both the px/py pair and the x1/y1 pair; the remaining query values
		// are fixed.
		urlString = baseUrl +"?f=fp&px="+startLng+"&py="+startLat+"&x1="+startLng+"&y1="+startLat+"&x2="+targetLng+"&y2="+targetLat+"&mt="+mt+"&mr="+mr+"&mb="+mb+"&ml="+ml+"&re=0.00008583070192163238&m=1&r=52&v=1&c=2";
		try
		{
			URL url = new URL(urlString);
			URLConnection urlConnection = url.openConnection();
			BufferedReader bReader = new BufferedReader( new InputStreamReader(urlConnection.getInputStream()));
			
			String						readLine;
			// Lines are appended without separators, so the reply is joined into one string before
			// parsing.
			while ((readLine = bReader.readLine()) != null)
			{
				resultString.append(readLine);
			}
			bReader.close();
		}
		catch (Exception	e)
		{	
			// Any failure, including a bad URL or a network error, yields null rather than partial
			// text.
			return null;
		}
		
		return resultString.toString();
	}
	
	private ArrayList<GeoPoint> parseRouteData(String json)
	{
		if(json == null)
			return null;
		
		ArrayList<GeoPoint> points	=	new ArrayList<GeoPoint>();
		 
        try
        {
            JSONObject obj = new JSONObject(json);
            // If the routeID key is missing, getString throws and the catch below returns the
            // still-empty list.
            _routeID = obj.getString(ROUTE_ID);
            
            JSONObject geometryObj = new JSONObject(obj.getString(TAG_GEOMETRY));
            JSONArray coordinatesArray = new JSONArray(geometryObj.getString(TAG_COORDINATES));

           for(int i = 0; i < coordinatesArray.length(); i++)
            {
            	// Each coordinate pair prints as text such as [29.1,41.0]. Stripping the first and
            	// last characters and splitting on the comma puts longitude in arr[0] and latitude
            	// in arr[1], which is why GeoPoint takes arr[1] first.
            	String arr[] = coordinatesArray.get(i).toString().substring(1, coordinatesArray.get(i).toString().length()-1).split(",");
            	points.add(new GeoPoint(Double.parseDouble(arr[1]), Double.parseDouble(arr[0])));
            }
            
            return points;
        }
        catch (JSONException e)
        {
            // Points parsed before the error are kept and returned below.
            e.printStackTrace();
        }
		
        return points;
	}
	
	private void getRouteDescriptionData(String routeID)
	{
		StringBuilder	resultString		=	new StringBuilder();
		String			 baseUrl= "http://www.traffic-server.example/mapserver/yb5.ashx", urlString;
		
		urlString = baseUrl +"?f=gm&id="+routeID;
		
		try
		{
			URL url = new URL(urlString);
			URLConnection urlConnection = url.openConnection();
			BufferedReader bReader = new BufferedReader( new InputStreamReader(urlConnection.getInputStream()));
			
			String						readLine;
			while ((readLine = bReader.readLine()) != null)
			{
				resultString.append(readLine);
			}
			bReader.close();
		}
		catch (Exception	e)
		{	
			// On failure the builder receives the text NULL in place of a reply.
			resultString.append("NULL"); 
		}
	}
	
	private void parseRouteDescriptionJson(String json)
	{
        try
        {
            JSONObject obj = new JSONObject(json);
            
            JSONArray featuresArray = new JSONArray(obj.getString(TAG_FEATURES));
            
            for(int i = 0; i < featuresArray.length(); i++)
            {
            	JSONObject featuresObj = new JSONObject(featuresArray.get(i).toString());
            	JSONObject propertiesObj = new JSONObject(featuresObj.getString(TAG_PROPERTIES));
            	
            	// Each feature's name property is logged; a feature without one ends the loop
            	// through the catch below.
            	Log.i("RRR", propertiesObj.getString("name"));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
	}
}
