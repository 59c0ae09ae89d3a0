/*
 * Polls network connectivity in a loop. Each handled intent checks whether an active network is
 * connected, broadcasts CONNECTION_OK or NOT_CONNECTION, and waits three seconds on the
 * IntentService worker thread. It then starts the service again, which queues the next check.
 */
package com.evmeno.trafik.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.evmeno.trafik.parameters;

public class connectionService extends IntentService
{
	private parameters 				_app;
	ConnectivityManager 	connectivity			=	null;
	Intent conInt;
	
    public connectionService()
	{
		super("Connection Service");
	}
    
    public void onCreate()
	{
		_app		=	(parameters)getApplication();
        super.onCreate();
	}
    
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Intent nt = new Intent();
		if(connectionState())
			nt.setAction("CONNECTION_OK");
		else
			nt.setAction("NOT_CONNECTION");
		sendBroadcast(nt);
		try
		{
			Thread.sleep(3000);
		}
		catch(InterruptedException ex)
		{
			ex.printStackTrace();
		}
		// Restarting from inside the handler is what keeps the loop running; nothing in this class
		// ends it.
		conInt = new Intent(this,connectionService.class);
		startService(conInt);
	}
	
	public boolean connectionState()
	{
		connectivity = 	(ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network counts as disconnected.
		if (connectivity.getActiveNetworkInfo() != null && connectivity.getActiveNetworkInfo().isConnected())
			return true;
		else
			return false;
	}
}
