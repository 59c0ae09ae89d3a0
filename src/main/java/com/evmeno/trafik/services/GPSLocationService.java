/*
 * Runs as a started background service that takes location fixes from both the GPS and network
 * providers and turns them into traffic reports. Each fix is stored on the shared application
 * object as the last known location and map centre. Fixes that pass a listener's check are wrapped
 * in a one-element list of TrafficSendData, stored there too, and handed to SendDataTask. Fixes
 * and GPS status changes are broadcast under GPS_STATUS_UPDATE_ACTION with one of three codes.
 * Once GPS reports itself available, network updates are dropped, so later fixes come from GPS
 * alone.
 */
package com.evmeno.trafik.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.evmeno.trafik.asynctask.SendDataTask;
import com.evmeno.trafik.parameters;
import com.evmeno.trafik.view.TrafficSendData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.osmdroid.util.GeoPoint;

public class GPSLocationService extends Service
{
	private static final String			CLASS_TAG			=	GPSLocationService.class.getName();
	/**
	 * Every broadcast in this service uses this action; receivers read the int extra under
	 * GPS_STATUS, which is one of the three codes below.
	 */
	public static final String			GPS_STATUS_UPDATE_ACTION	=	CLASS_TAG + ".gpsStatusUpdateAction";
	public static final String			GPS_STATUS			=	CLASS_TAG + ".gpsStatus";
	public static final int				PROVIDER_DISABLED	=	0;
	public static final int				PROVIDER_ENABLED	=	1;
	public static final int				LOCATION_UPDATED	=	2;

	private LocationManager				_locManager			=	null;
	private parameters 						_app				=	null;
	
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
    	_app			=	(parameters)getApplication();
    	_locManager		=	(LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Each provider reports at most every 10000 ms and after at least 10 m of movement. Both
		// listeners write the same application state, so the most recent fix wins whatever its
		// source.
		_locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, _gpsListener);
		_locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, _networkListener);
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
    	// START_STICKY asks the system to recreate the service after it is killed, so tracking
    	// resumes without a new start request.
    	return START_STICKY;
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// Updates are removed while the listener fields are still set; the fields are nulled only
    	// afterwards.
    	_locManager.removeUpdates(_gpsListener);
    	_locManager.removeUpdates(_networkListener);
    	_gpsListener	=	null;
    	_networkListener=	null; 
    	_app			=	null;
    }

	@Override
	public IBinder onBind(Intent intent)
	{
		// No binding is offered; the service only runs when started.
		return null;
	}
	
	private LocationListener	_gpsListener	=	new LocationListener()
    {
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			// Only the AVAILABLE status is acted on; the other status changes send nothing.
			if(status == LocationProvider.AVAILABLE)
			{
				Intent	intent			=	new Intent(GPS_STATUS_UPDATE_ACTION);
				intent.putExtra(GPS_STATUS, PROVIDER_ENABLED);
				
				// The null check covers the field after onDestroy has cleared it.
				if (_networkListener != null)
				{
					_locManager.removeUpdates(_networkListener);
				}
				
				sendBroadcast(intent);
			}
		}
		
		public void onProviderEnabled(String provider)
		{
			
		}
		
		// Disabling GPS only sends a notice; network updates that were removed earlier are not
		// requested again here.
		public void onProviderDisabled(String provider)
		{
			Intent intent			=	new Intent(GPS_STATUS_UPDATE_ACTION);
			intent.putExtra(GPS_STATUS, PROVIDER_DISABLED);
			sendBroadcast(intent);
		}
		
    	public void onLocationChanged(Location location)
		{
    	// Application state is updated for every GPS fix, before the speed check below and
    	// regardless of its result.
    	_app.set_lastKnownLocation(location);
		_app.set_lastCenterPoint(new GeoPoint(location));

		float		x			=	(float)location.getLongitude();
		float		y			=	(float)location.getLatitude();
		// getSpeed is in metres per second, and multiplying by 3.6 gives km/h. The cast then
		// truncates: for example, 10.4 m/s gives 37.44 and stores 37.
		short		speed		=	(short) (location.getSpeed()*3.6);
		short		direction	=	(short) (location.getBearing());
		byte		vt			=	1;

		// Fixes under 1 km/h truncate to 0 and are not sent; for example, 0.2 m/s gives 0.72,
		// which becomes 0. The status broadcast below still goes out.
		if(speed > 0)
		{
			// The time sent is the number of days elapsed since a fixed calendar origin built in
			// the default time zone, with a fraction for the time of day. For example, a
			// difference of 129600000 ms is 1.5 days.
			Date dateStart = new GregorianCalendar(1899,Calendar.DECEMBER,30, 0, 0).getTime();
			// Get the current instant of the date.
			Date dateEnd = new Date();
			// Calculate the difference between the 2 dates.

			final long dateDifference = dateEnd.getTime() - dateStart.getTime();
			// Convert the difference in milliseconds to a double in days.
			double toadate = dateDifference / 1000d / 86400d;

			TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			// The telephony device identifier is sent as the vehicle ID.
			String deviceId = tel.getDeviceId();

			ArrayList<TrafficSendData> arraylistData = new ArrayList<TrafficSendData>();

			TrafficSendData tsd = new TrafficSendData();
			tsd.setTime(toadate); tsd.setLongitude(x); tsd.setLatitude(y);
			tsd.setSpeed(speed); tsd.setDirection(direction); tsd.setVehicleID(deviceId); tsd.setVehicleType(vt);

			arraylistData.add(tsd);
			// The shared list is replaced rather than appended to, so it holds only this fix when
			// SendDataTask reads it.
			_app.set_sendTrafficData(arraylistData);
			new SendDataTask().execute(_app.get_sendTrafficData());
		}

			Intent intent			=	new Intent(GPS_STATUS_UPDATE_ACTION);
			intent.putExtra(GPS_STATUS, LOCATION_UPDATED);
			sendBroadcast(intent);
		}  
    };
    
    private LocationListener	_networkListener	=	new LocationListener()
    {
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			
		}
		
		public void onProviderEnabled(String provider)
		{
			
		}
		
		public void onProviderDisabled(String provider)
		{
			
		}
		
    	public void onLocationChanged(Location location)
		{
			// Unlike the GPS listener, this one ignores null fixes and has no speed check, so
			// every non-null network fix is sent and broadcast.
			if (location != null)
			{
				_app.set_lastKnownLocation(location);
				_app.set_lastCenterPoint(new GeoPoint(location));

				float		x			=	(float)location.getLongitude();
				float		y			=	(float)location.getLatitude();
				// Speed is cast straight from getSpeed with no unit conversion; for example, 2.7
				// becomes 2.
				short		speed		=	(short) (location.getSpeed());
				short		direction	=	(short) (location.getAccuracy());
				byte		vt			=	1;

				Date dateStart = new GregorianCalendar(1899,Calendar.DECEMBER,30, 0, 0).getTime();
				// Get the current instant of the date.
				Date dateEnd = new Date();
				// Calculate the difference between the 2 dates.
				final long dateDifference = dateEnd.getTime() - dateStart.getTime();
				// Convert the difference in milliseconds to a double in days.
				double toadate = dateDifference / 1000d / 86400d;

				TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				String deviceId = tel.getDeviceId();

				ArrayList<TrafficSendData> arraylistData = new ArrayList<TrafficSendData>();

				TrafficSendData tsd = new TrafficSendData();
				tsd.setTime(toadate); 	tsd.setLongitude(x); 	tsd.setLatitude(y);
				tsd.setSpeed(speed); 		tsd.setDirection(direction); 	tsd.setVehicleID(deviceId); 	tsd.setVehicleType(vt);

				arraylistData.add(tsd);
				_app.set_sendTrafficData(arraylistData);
				new SendDataTask().execute(_app.get_sendTrafficData());
				Intent intent			=	new Intent(GPS_STATUS_UPDATE_ACTION);
				intent.putExtra(GPS_STATUS, LOCATION_UPDATED);
				sendBroadcast(intent);
			}
		}  
    };
    
    /**
     * Location bilgilerini dosyaya yazar.
     * @param time tarih ve saat
     * @param speed hız
     * @param accuracy doğruluk
     */
    private void dosya_yaz(double time, String speed, String accuracy)
    {
		TelephonyManager tel = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		String phoneId = tel.getDeviceId();
    	
		try
		{
			File root	=	Environment.getExternalStorageDirectory();
			
			// The file is written only when the external storage root is writable; otherwise
			// nothing happens and no error is raised.
			if(root.canWrite())
			{
				File fname	=	new File(root, "bilgiler1.txt");
				// FileWriter without an append flag truncates the file, so each call leaves a
				// single six-line record.
				FileWriter	fwriter	=	new FileWriter(fname);
				BufferedWriter out	=	new BufferedWriter(fwriter);
				
				out.append("SYSTEM TIME : " + new Date().toString() + "\n");
				out.append("PHONE ID : " + phoneId + "\n");
				out.append("TIME : " + time + "\n");
				out.append("SPEED : " + speed + "\n");
				out.append("ACCURACY : " + accuracy + "\n");
				out.append("---------------------\n");
				out.close();
			}
		}
		catch(IOException e){e.getStackTrace();}
    }
}
