/*
 * Declares an IntentService whose handler ignores every intent; its constructor passes the given
 * worker name to the base class.
 */
package com.evmeno.trafik.services;

import android.app.IntentService;
import android.content.Intent;

public class searchPoiService extends IntentService
{
	public searchPoiService(String name)
	{
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		
	}
}
