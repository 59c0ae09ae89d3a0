/*
 * Keeps the shared application object's last known location current by listening to both the GPS
 * and network providers. Each non-null fix from either provider overwrites that location and
 * broadcasts LOCATION_CHANGE_OK with no extras. Receivers therefore read the location from the
 * application object rather than from the broadcast.
 */
package com.evmeno.trafik.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.evmeno.trafik.parameters;

public class locationService extends Service
{
	private LocationManager	_locationManager;
	private parameters 			_app;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public void onCreate()
	{
		_app		=	(parameters)getApplication();
		_locationManager		=	(LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Each provider reports at most every 500 ms and after at least 10 m of movement. Both
		// write the same field, so the most recent fix wins whatever its source.
		_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,500, 10, _gpsListener);
		_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,500, 10, _networkListener);
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// Listeners are removed before their fields are nulled and before super.onDestroy runs.
		_locationManager.removeUpdates(_gpsListener);
		_locationManager.removeUpdates(_networkListener);
		_gpsListener	=	null;
		_networkListener=	null;
		_app			=	null;
		super.onDestroy();
	}
    
	private LocationListener	_gpsListener	=	new LocationListener()
    {
		public void onLocationChanged(Location location)
		{
			Log.i("LOCATION : ", "GPS... " + String.valueOf(location.getLatitude()));
			
			if(location != null)
			{
				// Only the location is stored here; no centre point is set and nothing is sent to
				// a server.
				_app.set_lastKnownLocation(location);
				
				Intent nt = new Intent();
				nt.setAction("LOCATION_CHANGE_OK");
				sendBroadcast(nt);
			}
		}
		
		public void onProviderDisabled(String provider){}
		public void onProviderEnabled(String provider){}
		public void onStatusChanged(String provider, int status, Bundle extras){}   
    };
    
    private LocationListener	_networkListener	=	new LocationListener()
    {
		public void onLocationChanged(Location location)
		{
			Log.i("LOCATION : ", "NETWORK... " + String.valueOf(location.getLatitude()));
			if(location != null)
			{
				_app.set_lastKnownLocation(location);
				
				Intent nt = new Intent();
				nt.setAction("LOCATION_CHANGE_OK");
				sendBroadcast(nt);
			}
		}
		
		public void onProviderDisabled(String provider){}
		public void onProviderEnabled(String provider){}
		public void onStatusChanged(String provider, int status, Bundle extras){}   
    };
}
