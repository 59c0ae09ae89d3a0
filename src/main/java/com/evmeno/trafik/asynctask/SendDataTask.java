/*
 * Uploads one traffic report off the UI thread. It passes each field of the first element of the
 * list argument to sendTrafficDataService.sendData and hands the returned string to onPostExecute,
 * which does nothing more with it.
 */
package com.evmeno.trafik.asynctask;

import android.os.AsyncTask;

import com.evmeno.trafik.services.sendTrafficDataService;
import com.evmeno.trafik.view.TrafficSendData;

import java.util.ArrayList;

public class SendDataTask extends AsyncTask<ArrayList<TrafficSendData>, Void, String> {
	

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(ArrayList<TrafficSendData>... params) {
		
		sendTrafficDataService stds=new sendTrafficDataService();
		
		// The list must hold at least one element, and elements after index 0 are not sent.
		return stds.sendData(params[0].get(0).time, params[0].get(0).longitude, params[0].get(0).latitude, 
				params[0].get(0).speed, params[0].get(0).direction,
				params[0].get(0).vehicleID, params[0].get(0).vehicleType);
			
	}

}
