/*
 * Runs a text search near a given point on the IntentService worker thread and hands the results
 * to the shared application object. The search itself is delegated to search_service, and any
 * exception leaves a null list. SEARCH_SERVICE_RESULT_OK is broadcast either way, so receivers
 * must handle a null list.
 */
package com.evmeno.trafik.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.evmeno.trafik.parameters;
import com.evmeno.trafik.view.SearchData;

import java.util.ArrayList;

public class searchService extends IntentService
{
	private Location			loc;
	ArrayList<SearchData>	_list		=	null;
	private parameters 				_app;

	public searchService()
	{
		super("Search_Service");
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
		String searchText	=	intent.getStringExtra("str");
		double lng	=	intent.getDoubleExtra("lng", 0);
		// A missing latitude defaults to 1, while a missing longitude defaults to 0.
		double lat	=	intent.getDoubleExtra("lat", 1);
		
		loc	=	new Location("loc");
		loc.setLongitude(lng);
		loc.setLatitude(lat);
		
		search_service ss	=	new search_service();
		try
		{
			_list	=	ss.basla("sn", searchText, "1", "7", loc);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			_list	=	null;
		}

		_app.set_searchList(_list);
		Intent nt = new Intent();
		nt.setAction("SEARCH_SERVICE_RESULT_OK");
		sendBroadcast(nt);
	}
}
