/*
 * Re-broadcasts system connectivity changes as an app-specific intent. Its boolean extra is true
 * when the incoming intent reports no connectivity and false otherwise.
 */
package com.evmeno.trafik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class NetworkListener extends BroadcastReceiver {

	
	public static final String NETWORK_STATUS_ACTION = NetworkListener.class.getName()+".networkStatusAction";
    public static final String NETWORK_STATUS = NetworkListener.class.getName()+".networkStatus";
    
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Intent i = new Intent(NetworkListener.NETWORK_STATUS_ACTION);
		
		
    	// A missing EXTRA_NO_CONNECTIVITY reads as false, so an intent without it is reported as
    	// connected.
    	if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
    		
    		
    		i.putExtra(NETWORK_STATUS, true);
    	    		
    	} else {
    		
    		i.putExtra(NETWORK_STATUS, false);
    		
    	}
    	
    	context.sendBroadcast(i);
	 	 
	}
	 
}
