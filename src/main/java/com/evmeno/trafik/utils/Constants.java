/*
 * Shared string keys, a cluster zoom threshold and the fully qualified class names of the map
 * activity and the GPS location service, taken from the classes when this class loads.
 */
package com.evmeno.trafik.utils;

import com.evmeno.trafik.services.GPSLocationService;
import com.evmeno.trafik.ui.BasarMaps;

public final class Constants {

	public static final String NON_GUARD = "NON_GUARD";
	public static final String GUARD = "GUARD";
    public static final String COME_FROM_MAP = "COME_FROM_MAP";
    public static final String COME_FROM_LIST = "COME_FROM_LIST";
	
	public static final int CLUSTER_ZOOM_LEVEL = 16;
	
    //
    // Activities
    //
    public static final String MAP_ACT = BasarMaps.class.getName();
    
    //
    // Services
    //
    public static final String GPS_LOCATION_SERVICE = GPSLocationService.class.getName();
}
