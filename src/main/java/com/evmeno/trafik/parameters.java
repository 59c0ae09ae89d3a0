/*
 * Application subclass holding app-wide state that screens share: map centre and zoom, last known
 * location, route endpoints and state, search results, traffic lists and mode flags such as
 * follow, sleep and connection. Fields are exposed through getters and setters. onCreate starts
 * ACRA crash reporting and resets the map state. set_trafficData ignores null, and
 * add_descriptionSetArray appends to a list that must be set beforehand.
 */
package com.evmeno.trafik;

import android.app.Application;
import android.location.Location;

import com.evmeno.trafik.view.RouteData;
import com.evmeno.trafik.view.SearchData;
import com.evmeno.trafik.view.TrafficData;
import com.evmeno.trafik.view.TrafficSendData;
import com.evmeno.trafik.view.descriptionSet;

import java.util.ArrayList;
import java.util.ListIterator;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.osmdroid.util.GeoPoint;

/**
 * Read by ACRA.init in onCreate to configure crash reporting.
 */
@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")

public class parameters extends Application {
	
	private String _comingWay;
	
	/**
	 * Null until a caller stores a map centre, so readers must check for null before recentring.
	 */
	private GeoPoint _lastCenterPoint;
	public GeoPoint get_lastCenterPoint() {
		return _lastCenterPoint;
	}

	public void set_lastCenterPoint(GeoPoint _lastCenterPoint) {
		this._lastCenterPoint = _lastCenterPoint;
	}

	public int get_lastZoomLevel() {
		return _lastZoomLevel;
	}

	public void set_lastZoomLevel(int _lastZoomLevel) {
		this._lastZoomLevel = _lastZoomLevel;
	}

	public Location get_lastKnownLocation() {
		return _lastKnownLocation;
	}

	public void set_lastKnownLocation(Location _lastKnownLocation) {
		this._lastKnownLocation = _lastKnownLocation;
	}

	/**
	 * onCreate sets this to -1, which callers can test to tell that no zoom level has been saved
	 * yet.
	 */
	private int _lastZoomLevel;
	
	public String get_comingWay() {
		return _comingWay;
	}

	public void set_comingWay(String _comingWay) {
		this._comingWay = _comingWay;
	}

	private Location _lastKnownLocation;
	
	/**
	 * Starts true for each process, and nothing here clears it, so callers must set it false after
	 * their first load.
	 */
	private boolean _isFirstLoad = true;
	
	public boolean is_isFirstLoad() {
		return _isFirstLoad;
	}
	public void set_isFirstLoad(boolean _isFirstLoad) {
		this._isFirstLoad = _isFirstLoad;
	}
	
	private boolean _showGuard = false;
	private boolean _followStatus = false;
	
	public boolean is_followStatus() {
		return _followStatus;
	}
	public void set_followStatus(boolean _followStatus) {
		this._followStatus = _followStatus;
	}
	public boolean is_showGuard() {
		return _showGuard;
	}
	public void set_showGuard(boolean _showGuard) {
		this._showGuard = _showGuard;
	}

	/**
	 * Defaults to 0, so the getter returns index 0 even before any selection is stored.
	 */
	private int _selectedIndex;

	public int get_selectedIndex() {
		return _selectedIndex;
	}

	public void set_selectedIndex(int _selectedIndex) {
		this._selectedIndex = _selectedIndex;
	}

	// traffic
	private ArrayList<TrafficData> _trafficData;
	
	public ArrayList<TrafficData> get_trafficData() {
		return _trafficData;
	}

	/**
	 * A null argument is ignored and the previous list kept, so this setter cannot clear the data.
	 * The getter still returns null until a first non-null list arrives.
	 */
	public void set_trafficData(ArrayList<TrafficData> _trafficData) {
		if (_trafficData!=null)
		this._trafficData = _trafficData;
		
	}
	
	private ArrayList<TrafficSendData> _sendTrafficData;
	
	public ArrayList<TrafficSendData> get_sendTrafficData() {
		return _sendTrafficData;
	}

	public void set_sendTrafficData(ArrayList<TrafficSendData> _sendTrafficData) {
		// Unlike set_trafficData, this accepts null and so can clear the pending send list.
		this._sendTrafficData = _sendTrafficData;
	}

	private ArrayList<SearchData> _searchList = null;
	
	public ArrayList<SearchData> get_searchList() {
		return _searchList;
	}

	public void set_searchList(ArrayList<SearchData> _searchList) {
		this._searchList = _searchList;
	}
	
	private ArrayList<GeoPoint> _routeCoordinates;
	
	public ArrayList<GeoPoint> get_routeCoordinates() {
		return _routeCoordinates;
	}
	
	/**
	 * Stores the caller's list by reference, so the caller's later changes to it show through the
	 * getter.
	 */
	public void set_routeCoordinates(ArrayList<GeoPoint> coor) {
		_routeCoordinates = coor;
		
		
	}
	
	private GeoPoint _routeTargetLocation = null;

	public GeoPoint get_routeTargetLocation() {
		return _routeTargetLocation;
	}

	public void set_routeTargetLocation(GeoPoint _routeLocation) {
		this._routeTargetLocation = _routeLocation;
	}
	
	private GeoPoint _routeStartLocation = null;

	public GeoPoint get_routeStartLocation() {
		return _routeStartLocation;
	}

	public void set_routeStartLocation(GeoPoint geoPoint) {
		this._routeStartLocation = geoPoint;
	}
	
	private boolean _routeState = false;
	
	
	public boolean is_routeState() {
		return _routeState;
	}

	public void set_routeState(boolean _routeState) {
		this._routeState = _routeState;
	}
		
	/**
	 * ACRA is initialised first so that reporting is in place before the rest of application
	 * startup.
	 */
	@Override public void onCreate() {
	    // The following line triggers the initialization of ACRA
	    ACRA.init(this);
	    super.onCreate();
	    // These match the field defaults except the zoom level, which becomes -1 instead of 0.
	    _lastCenterPoint  = null;
	    _lastKnownLocation = null;
	    _lastZoomLevel 	   = -1 ;
	    
	 }
	
	private GeoPoint _searchLocation = null;
	
	public GeoPoint get_searchLocation() {
		return _searchLocation;
	}

	public void set_searchLocation(GeoPoint _searchLocation) {
		this._searchLocation = _searchLocation;
	}
	
	private boolean _routeStartPointSelectState = false;

	public boolean is_routeStartPointSelectState() {
		return _routeStartPointSelectState;
	}

	public void set_routeStartPointSelectState(boolean _routeStartPointSelectState) {
		this._routeStartPointSelectState = _routeStartPointSelectState;
	}
	
	
	/**
	 * Defaults to true, so the app treats itself as connected until set_connectionState(false) is
	 * called.
	 */
	private boolean _connectionState = true;
	
	public boolean is_connectionState() {
		return _connectionState;
	}

	public void set_connectionState(boolean _connectionState) {
		this._connectionState = _connectionState;
	}

	private boolean _trafficState = true;

	public boolean is_trafficState() {
		return _trafficState;
	}

	public void set_trafficState(boolean _trafficState) {
		this._trafficState = _trafficState;
	}

	/**
	 * Kept apart from _trafficData, so replacing that list with set_trafficData leaves this
	 * iterator walking the old one.
	 */
	private ListIterator<TrafficData> _trafficDataListIterator;

	public ListIterator<TrafficData> get_trafficDataListIterator() {
		return _trafficDataListIterator;
	}

	public void set_trafficDataListIterator(
			ListIterator<TrafficData> _trafficDataListIterator) {
		this._trafficDataListIterator = _trafficDataListIterator;
	}
	
	private boolean _sleepMode = false;
	
	public boolean is_sleepMode() {
		return _sleepMode;
	}

	public void set_sleepMode(boolean _sleepMode) {
		this._sleepMode = _sleepMode;
	}
	
	private ArrayList<RouteData> _routeDescriptionArray;
	
	
	
	public ArrayList<RouteData> get_routeDescriptionArray() {
		return _routeDescriptionArray;
	}

	public void set_routeDescriptionArray(ArrayList<RouteData> _routeDescriptionArray) {
		this._routeDescriptionArray = _routeDescriptionArray;
	}
	
	public void add_descriptionSetArray(descriptionSet _descriptionSet) {
		// _descriptionSetArray starts null, so set_descriptionSetArray must first be given a list,
		// or this throws NullPointerException.
		this._descriptionSetArray.add(_descriptionSet);
	}
	
	private ArrayList<descriptionSet> _descriptionSetArray;
	
	
	public ArrayList<descriptionSet> get_descriptionSetArray() {
		return _descriptionSetArray;
	}

	public void set_descriptionSetArray(ArrayList<descriptionSet> _descriptionSetArray) {
		this._descriptionSetArray = _descriptionSetArray;
	}
}
