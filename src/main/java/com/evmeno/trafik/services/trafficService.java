/*
 * Fetches a traffic layer on the IntentService worker thread and publishes it through the
 * application object. onHandleIntent passes the corner coordinates and the res extra to
 * traffic_service, stores the returned iterator and then broadcasts TRAFFIC_SERVICE_RESULT_OK. If
 * the fetch throws, no broadcast is sent.
 */
package com.evmeno.trafik.services;

import android.app.IntentService;
import android.content.Intent;

import com.evmeno.trafik.parameters;

public class trafficService extends IntentService {

	private parameters _app;

	public trafficService() {
		super("Traffic Service");
	}

	@Override
	public void onCreate() {
		// This is set in onCreate, which runs before any onHandleIntent call.
		_app = (parameters) getApplication();
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String lng1 = intent.getStringExtra("lng1");
		String lat1 = intent.getStringExtra("lat1");
		String lng2 = intent.getStringExtra("lng2");
		String lat2 = intent.getStringExtra("lat2");
		String res = intent.getStringExtra("res");

		traffic_service ts = new traffic_service();
			try {
				_app.set_trafficDataListIterator(ts.basla(lng1, lat1, lng2, lat2, res));
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

		Intent nt = new Intent();
		nt.setAction("TRAFFIC_SERVICE_RESULT_OK");
		sendBroadcast(nt);
		
	}

}
