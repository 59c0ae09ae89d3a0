/*
 * Shows a tile map with traffic speed lines, the user's position, a search marker and a route, and
 * keeps them up to date. The application object (parameters) holds the shared state: the map
 * centre and zoom, the last position, the follow, traffic and route flags, the route points and
 * the traffic data iterator. Map events, buttons and service broadcasts call getTrafficData. That
 * method either redraws the route and search marker directly, or queues a message for
 * RequestHandler on a background thread. There, draw_line gets data from traffic_service through
 * callService and rebuilds the overlay list. Favourite areas and favourite places are kept in two
 * SQLite tables and opened from the options menu.
 */
package com.evmeno.trafik.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.evmeno.trafik.MyTimer;
import com.evmeno.trafik.R;
import com.evmeno.trafik.adapter.fListBaseAdapter;
import com.evmeno.trafik.asynctask.SendDataTask;
import com.evmeno.trafik.database.Database;
import com.evmeno.trafik.database.DatabaseFPoi;
import com.evmeno.trafik.osmdroid.BasarTileSource;
import com.evmeno.trafik.overlay.PathOverlay;
import com.evmeno.trafik.parameters;
import com.evmeno.trafik.services.connectionService;
import com.evmeno.trafik.services.locationService;
import com.evmeno.trafik.services.routeService;
import com.evmeno.trafik.services.traffic_service;
import com.evmeno.trafik.utils.AppUtils;
import com.evmeno.trafik.view.TrafficData;
import com.evmeno.trafik.view.TrafficSendData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ListIterator;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.CloudmadeUtil;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.OverlayManager;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * The activity owns the MapView and the marker and path overlays it puts on it. It also owns a
 * HandlerThread for traffic requests, a wake lock that goes on and off with follow mode, and the
 * receiver for service broadcasts. The UI thread and the request thread both edit the map's
 * overlay list.
 */
public class BasarMaps extends Activity {
	// Search Request Receives Constant
	private final int SEARCH_REQ_CODE = 1001;
	// Map's Overlay
	public static TilesOverlay labelsOverlay;
	// ITileSource
	private ITileSource _basarTileSource;
	// overlay üzerinde işlemler için
	private static Object srvLocker = new Object();
	private static Object markerSync = new Object();
	/**
	 * Lock taken around removing and re-adding single marker, route and label overlays on the
	 * map's overlay list.
	 */
	private static Object overlaySync = new Object();
	public static OverlayManager _routeOverlays = null;
	private LocationManager _locationManager;
	// Var for Location Marker
	private Drawable location_point;
	// Resource Proxy
	private ResourceProxy _resourceProxy;
	// App
	private parameters _app;
	// Variables for Traffic Thread
	private String _lng1, _lat1, _lng2, _lat2, _res;
	private int _tempZoomLevel;

	/**
	 * Message code for a traffic request. getTrafficData sends it, RequestHandler handles it, and
	 * onDestroy removes any that are still queued.
	 */
	private final static int _msgTrf = 1;
	/**
	 * Starts at 1. RequestHandler opens the long-click dialog for message 3003 only while this is
	 * 1, then sets it to 0, so that path opens the dialog at most once per activity instance.
	 */
	private int _mapLongClickState = 1;
	// MapView
	private MapView _basarMap;
	// Drawables for Markers
	private ItemizedIconOverlay<OverlayItem> _gpsItemizedOverlay,
			_srcItemizedOverlay, _tchItemizedOverlay, _routeStartMarker,
			_routeTargetMarker;
	// AlertDialogs
	AlertDialog.Builder _builder, _builder2;
	/**
	 * The dialog built most recently from _builder. Item click handlers call dismiss on it, so
	 * they close whichever dialog was assigned here last.
	 */
	private AlertDialog _alertDialog;
	private Dialog _favoriteDialog;
	// Base Urls for TileSources
	private String[] _baseUrls, _labelUrls;

	/**
	 * getTrafficData queues a request only while this is false. draw_line sets it back to false
	 * after drawing from a non-null iterator.
	 */
	private boolean threadRunState = false;
	// Favori veri tutma dizisi
	private ArrayList<ArrayList<String>> _favoriteListArray;
	// Favori yer veri tutma dizisi
	private ArrayList<ArrayList<String>> _favoritePlaceList;
	/**
	 * Row chosen in the favourite places list. The nested options dialog reads it later to get
	 * that place's longitude and latitude.
	 */
	private int _favoriteListSelectIndex;
	// Thread Number
	private int threadNumber = 0;
	// Position
	private int pos;
	// Database
	private Database favoriteDb;
	private DatabaseFPoi favoritePlaceDb;
	/**
	 * Tap state for double-tap zoom: 0 waits for a first tap and 1 for the second. Every touch
	 * down flips it.
	 */
	private byte zoomIndex = 0;
	/**
	 * Start centre picked in set_content: the stored last centre, or a fixed default point when
	 * none is stored.
	 */
	GeoPoint poi;
	// Follow button
	private Button _follow_button;
	// PowerManager
	private PowerManager pm;
	// WakeLock
	private PowerManager.WakeLock myWakeLock;
	OrientationEventListener myOrientationEventListener;

	/**
	 * Set by any move event and cleared at every touch up. A drag between down and up therefore
	 * stops the long-press dialog from opening.
	 */
	private boolean _moveState = false;
	/**
	 * A long press is timed from touch down to touch up, a double tap from the first tap to the second.
	 */
	private long touchDownTime, touchUpTime, firstTapTime, secondTapTime;
	/**
	 * Created with 300000 and 1000 in onCreate. It is started there and again after each TIMER_OK
	 * broadcast, which also refreshes the traffic data.
	 */
	private MyTimer _myTimer;
	Intent _locationServiceIntent, _trafficServiceIntent, _routeServiceIntent;
	/**
	 * Progress dialog field. This class only destroys it through AppUtils and then sets it to
	 * null.
	 */
	private ProgressDialog _dialog;
	
	//Thread Params	
	private HandlerThread _handlerThread;
	/**
	 * Handler bound to _handlerThread's looper, so the draw_line work sent through it runs off the
	 * UI thread.
	 */
	private RequestHandler _requestHandler;
	// Location Processes params
	private Location _firstLocation, _secondLocation;
	/**
	 * _firstTime marks the baseline position for the follow-mode refresh check. _secondTime marks
	 * the newest position inside the box.
	 */
	private long _firstTime, _secondTime;
	//Route params
	PathOverlay _routePathOverlay, _routePathOverlayBold;
	/**
	 * routeLine draws the first pair of paths while traffic is shown. routeLine2 draws this pair
	 * while traffic is hidden. Each pair has its own colours.
	 */
	PathOverlay _routePathOverlay2, _routePathOverlayBold2;
	/**
	 * Guards lastLocation, so the check and the update that decide whether a position is sent
	 * happen as one step.
	 */
	private Object sendLocLocker = new Object();
	/**
	 * Last location that passed the send filter. Each new position's time and coordinates are
	 * compared against it.
	 */
	private Location lastLocation = null;
	Object _syncRouteStartMarker = new Object();
	Object syncRouteTargetMarker = new Object();
	/**
	 * These counters are only ever incremented. They count requests queued, requests dropped in
	 * getTrafficData, and traffic messages run by RequestHandler.
	 */
	private int sentRequestCount = 0, skippedRequestCount = 0, handledRequestCount = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup order matters. Services and the request thread come first, then set_content builds
		// the map, and last the receiver is registered, so broadcasts are only handled once the
		// map exists.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		_myTimer = new MyTimer(this, 300000, 1000);
		_myTimer.start();
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The wake lock is only created here. followButton, set_content and the touch listener
		// acquire and release it together with follow mode.
		myWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "MyWakeLock");

		Intent conInt=new Intent(this,connectionService.class); 
		startService(conInt);
		// get a reference to the App
		_app = (parameters) this.getApplication();
		_resourceProxy = new DefaultResourceProxyImpl(getApplicationContext());
		favoriteDb = new Database(BasarMaps.this);
		favoritePlaceDb = new DatabaseFPoi(BasarMaps.this);
		// The thread is started and its handler built before set_content runs, because set_content
		// can call getTrafficData, which uses _requestHandler.
		_handlerThread = new HandlerThread("Trafik_Request_Thread",
				Process.THREAD_PRIORITY_BACKGROUND);
		_handlerThread.start();
		_requestHandler = new RequestHandler(_handlerThread.getLooper());

		// locationService is started only while the first-load flag is set. set_content clears
		// that flag at its end.
		if (_app.is_isFirstLoad()) {
			Intent intent = new Intent(this, locationService.class);
			startService(intent);
		}
		set_content();
		if (_dialog != null) {
			AppUtils.destroyDialog(_dialog);
			_dialog = null;
		}
		// These are the six actions _broadcastListener handles. The matching unregister is in
		// onDestroy.
		IntentFilter filter = new IntentFilter();
		// BroadcastReceiver Actions
		filter.addAction("ROUTE_SERVICE_RESULT_OK");
		filter.addAction("TRAFFIC_SERVICE_RESULT_OK");
		filter.addAction("CONNECTION_OK");
		filter.addAction("NOT_CONNECTION");
		filter.addAction("TIMER_OK");
		filter.addAction("LOCATION_CHANGE_OK");
		registerReceiver(_broadcastListener, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Quits the thread and drops any queued traffic request. The fields are then nulled, which
		// the map listener checks before use. A rebuilt screen registers and takes the wake lock anew.
		_handlerThread.quit();
		_myTimer.cancel();
		if(_requestHandler.hasMessages(_msgTrf)){
			_requestHandler.removeMessages(_msgTrf);
		}
		_handlerThread = null;
		_requestHandler = null;
		unregisterReceiver(_broadcastListener);
		if (myWakeLock.isHeld()) {
			myWakeLock.release();
		}
		super.onDestroy();
	}

	// Back Button Listener
	@Override
	public void onBackPressed() {
		// Searching for Location...
		if (_app.get_searchLocation() != null) {
			// Back acts in stages. With a search marker showing, it only removes that marker.
			// Otherwise, with a route open, it clears the route state and every route overlay.
			// Only when neither is present does it ask about leaving.
			synchronized (overlaySync) {
				_basarMap.getOverlays().remove(_srcItemizedOverlay);
			}
			_app.set_searchLocation(null);
			_basarMap.postInvalidate();
			// Draw Route State
		} else if (_app.is_routeState()) {
			// Change Route State
			_app.set_routeState(false);
			// Change routeStartPointSelectState
			_app.set_routeStartPointSelectState(false);
			// Reset StartPoint
			_app.set_routeStartLocation(null);
			// Reset TargetPoint
			_app.set_routeTargetLocation(null);
			// Clear Route Overlays
			if (_app.get_searchLocation() != null) {
				synchronized (overlaySync) {
					_basarMap.getOverlays()
							.remove(_srcItemizedOverlay);
				}
			}
			// All route pieces are removed in one locked block: the touch marker, the start and
			// target markers, and both pairs of route paths.
			synchronized (overlaySync) {
				// Clear Route Overlays
				_basarMap.getOverlays().remove(_tchItemizedOverlay);
				_basarMap.getOverlays().remove(_routeStartMarker);
				_basarMap.getOverlays().remove(_routeTargetMarker);
				_basarMap.getOverlays().remove(_routePathOverlay);
				_basarMap.getOverlays().remove(_routePathOverlayBold);
				_basarMap.getOverlays().remove(_routePathOverlay2);
				_basarMap.getOverlays().remove(_routePathOverlayBold2);
			}
			// Change _searchLocation to null
			_app.set_searchLocation(null);
			// Refresh MapView
			_basarMap.postInvalidate();
		} else {
			// The positive button stops locationService and ends the process with System.exit, so
			// onDestroy does not run on that path.
			_builder = new AlertDialog.Builder(this);
			_builder.setMessage("Uygulamadan çıkmak istiyor musunuz?")
					.setCancelable(false)
					.setPositiveButton("Evet",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									stopService(new Intent(BasarMaps.this, locationService.class));
									System.exit(0);
								}
							})
					.setNegativeButton("Hayır",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									_builder.create().cancel();
								}
							});
			_builder.create().show();
		}
	}

	// Zoom In Button Listener
	public void zoomInButton(View v) {
		// The zoom change reaches onZoom through the delayed map listener, which then refreshes or
		// clears the traffic lines for the new level.
		_basarMap.getController().zoomIn();
	}

	// Zoom Out Button Listener
	public void zoomOutButton(View v) {
		_basarMap.getController().zoomOut();
	}

	// Follow Button Listener
	public void followButton(View v) {
		// Follow mode and the wake lock change together. Turning follow on also recentres on the
		// last known location, once there is one.
		if (_app.is_followStatus()) {
			_app.set_followStatus(false);
			_follow_button.setBackgroundResource(R.drawable.btn_follow);
			if (myWakeLock.isHeld()) {
				myWakeLock.release();
			}
		} else {
			_app.set_followStatus(true);
			if (_app.get_lastKnownLocation() != null)
				_basarMap.getController().setCenter(
						new GeoPoint(_app.get_lastKnownLocation()));
			_follow_button.setBackgroundResource(R.drawable.btn_map);
			myWakeLock.acquire();
		}
	}

	// Traffic Button Listener
	public void trafficButton(View v) {
		Button _traffic_button = (Button) findViewById(R.id.traffic_button);
		// Turning traffic off clears every overlay. getTrafficData then redraws only the search
		// marker or route if either is set, and the location marker is put back. With neither set,
		// getTrafficData still queues a request, but line and bold_line add nothing while traffic
		// is off, so only the labels return.
		if (_app.is_trafficState()) {
			_traffic_button.setBackgroundResource(R.drawable.traffic_icon2);
			_app.set_trafficState(false);
			_requestHandler.removeCallbacks(_handlerThread);
			_basarMap.getOverlays().clear();
			getTrafficData();
			draw_location_marker();
			_basarMap.postInvalidate();
		} else {
			_traffic_button.setBackgroundResource(R.drawable.traffic_icon);
			// With the flag now true, getTrafficData's first three cases cannot match, so this
			// always queues a traffic request.
			_app.set_trafficState(true);
			getTrafficData();
		}
	}

	// set_content functions for main settings
	private void set_content() {
		if (_app.get_lastCenterPoint() != null) {
			poi = new GeoPoint(_app.get_lastCenterPoint());
		} else {
			poi = new GeoPoint(40.9977, 29.06);
		}
		location_point = getResources().getDrawable(R.drawable.location_icon);
		try {
			// On first load with a known position, the map opens on that position at zoom 11.
			// Otherwise it opens on poi.
			if (_app.is_isFirstLoad() && _app.get_lastKnownLocation() != null) {
				_app.set_lastCenterPoint(new GeoPoint(_app
						.get_lastKnownLocation()));
				_app.set_lastZoomLevel(11);
			} else {
				_app.set_lastCenterPoint(poi);
				// -1: no zoom stored yet, so the fixed centre opens at the first-load zoom too.
				_app.set_lastZoomLevel(_app.get_lastZoomLevel() == -1 ? 11 : _app.get_lastZoomLevel());
			}
		} catch (Exception exception) {

		}
		// The follow button's look and the wake lock are restored from the stored follow status
		// each time the screen is built.
		_follow_button = (Button) findViewById(R.id.follow_button);
		loadmap();
		if (_app.is_followStatus()) {
			_follow_button.setBackgroundResource(R.drawable.btn_map);
			if (!myWakeLock.isHeld()) {
				myWakeLock.acquire();
			}
		} else {
			_follow_button.setBackgroundResource(R.drawable.btn_follow);
		}
		// First load draws at once on the UI thread: draw_line(threadNumber) passes its check
		// because n equals the current number. Later loads queue a request instead, and only at
		// zoom 10 or more, the same threshold the map listener uses.
		if (_app.is_isFirstLoad()) {
			draw_line(threadNumber);
			draw_location_marker();
		} else {
			if (_app.get_lastZoomLevel() >= 10) {
				getTrafficData();
			}
		}
		// MapListener for Scroll and Zoom Events
		_basarMap.setMapListener(new DelayedMapListener(new MapListener() {
			public boolean onZoom(final ZoomEvent _zoomEvent) {
				if (_requestHandler != null && _handlerThread != null) {
					_requestHandler.removeCallbacks(_handlerThread);
				}
				if (_basarMap.getZoomLevel() >= 10) {
					_app.set_lastCenterPoint((GeoPoint) _basarMap
							.getMapCenter());
					_app.set_lastZoomLevel(_basarMap.getZoomLevel());
					getTrafficData();
				} else {
					// Below zoom 10, a route request in progress is also stopped, so no route is
					// drawn onto the cleared map.
					_app.set_lastCenterPoint((GeoPoint) _basarMap
							.getMapCenter());
					_app.set_lastZoomLevel(_basarMap.getZoomLevel());
					if(_app.is_routeState() && _routeServiceIntent != null) 
						stopService(_routeServiceIntent);
					_requestHandler.removeCallbacks(_handlerThread);
					_basarMap.getOverlays().clear();
					draw_location_marker();
				}
				return false;
			}

			// Unlike onZoom, scrolling below zoom 10 leaves the route service running.
			public boolean onScroll(final ScrollEvent sEvent) {
				_tempZoomLevel = _app.get_lastZoomLevel();
				if (_requestHandler != null && _handlerThread != null) {
					_requestHandler.removeCallbacks(_handlerThread);
				}
				_app.set_lastCenterPoint((GeoPoint) _basarMap.getMapCenter());
				_app.set_lastZoomLevel(_basarMap.getZoomLevel());
				if (_basarMap.getZoomLevel() >= 10) {
					getTrafficData();
				} else {
					_basarMap.getOverlays().clear();
					draw_location_marker();
				}
				return false;
			}
		}, 100));
		// Set _basarMap OnTouchListener
		_basarMap.setOnTouchListener(new View.OnTouchListener() {
			double ml, mr, mt, mb;
			private int _tempZoomLevel = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each touch down starts the long-press timing and advances the double-tap state.
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					touchDownTime = System.currentTimeMillis();
					// Two quick touches zoom in
					if (zoomIndex == 0) {
						firstTapTime = System.currentTimeMillis();
						zoomIndex = 1;
					} else {
						secondTapTime = System.currentTimeMillis();
						zoomIndex = 0;
						// Example: taps at 0 ms and 300 ms zoom in. Taps at 0 ms and 500 ms do
						// nothing, and the next tap starts a new pair.
						if (secondTapTime - firstTapTime < 400) {
							_basarMap.getController().zoomIn();
						}
					}
					_tempZoomLevel = _basarMap.getZoomLevel();
				} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
					// Any drag turns follow mode off and releases the wake lock, so the map stops
					// recentring on new positions.
					_moveState = true;
					if (_app.is_followStatus()) {
						if (myWakeLock.isHeld()) {
							myWakeLock.release();
						}
						_app.set_followStatus(false);
						_follow_button.setBackgroundResource(R.drawable.btn_follow);
					}
				} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					// getRawX and getRawY are screen coordinates. Subtracting the top of the
					// content view brings them into the map's pixel space before fromPixels turns
					// them into the point the route dialog uses.
					int titleHeight = getWindow().findViewById(android.R.id.content).getTop();
					_touchGeopoint = (GeoPoint) _basarMap.getProjection().fromPixels(event.getRawX(), event.getRawY() - titleHeight);
					ml = (_basarMap.getMapCenter().getLongitudeE6() - (_basarMap.getLongitudeSpan() / 2)) / 1E6;
					mr = (_basarMap.getMapCenter().getLongitudeE6() + (_basarMap.getLongitudeSpan() / 2)) / 1E6;
					mt = (_basarMap.getMapCenter().getLatitudeE6() - (_basarMap.getLatitudeSpan() / 2)) / 1E6;
					mb = (_basarMap.getMapCenter().getLatitudeE6() + (_basarMap.getLatitudeSpan() / 2)) / 1E6;
					touchUpTime = System.currentTimeMillis();
					// Long press without moving or zooming opens the route options
					if (!_moveState) {
						// Example: down at 0 ms, up at 650 ms, no move and zoom 12 both times
						// opens the options dialog. It does not open if the touch was released at
						// 500 ms, dragged, pinched to another zoom, or made at zoom 9 or below.
						if ((_tempZoomLevel == _basarMap.getZoomLevel()) && (_basarMap.getZoomLevel() > 9)
								&& (touchUpTime - touchDownTime >= 600)) {
							// Create elements for ArrayAdapter
							final ArrayList<String> lstData = new ArrayList<String>();
							lstData.add("Başlangıç noktası");
							lstData.add("Hedef noktası");
							// Create ArrayAdapter object
							final ArrayAdapter<String> adapter = new ArrayAdapter<String>(BasarMaps.this,
									android.R.layout.simple_list_item_1, lstData);
							_builder = new AlertDialog.Builder(BasarMaps.this);
							_builder.setTitle("SEÇENEKLER")
									.setCancelable(true);
							final ListView list = new ListView(BasarMaps.this);
							list.setId(1);
							_builder.setView(list);
							list.setAdapter(adapter);

							list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
								public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
									Toast.makeText(BasarMaps.this, "UZUN", Toast.LENGTH_SHORT).show();
									return false;
								}
							});
							list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									switch (position) {
									// Picking start makes the touched point the route start. The
									// route is only requested once a target also exists.
									case 0:
										// Set routeStartPoint On Touch Point
										_app.set_routeStartLocation(_touchGeopoint);
										// Draw Route Start Marker
										draw_routeStart_marker();
										// Change routeStartPointSelectState
										_app.set_routeStartPointSelectState(true);
										// Change _routeState
										_app.set_routeState(true);
										if (_app.get_routeTargetLocation() == null) {
											Toast.makeText(BasarMaps.this, "Hedef belirleyiniz.", Toast.LENGTH_SHORT).show();
										} else {
											drawRoute();
										}
										break;
									// With no route in progress, the current location becomes the
									// start, so picking a target alone is enough; with no fix yet a
									// start must be picked first.
									case 1:
										// Check if Route State is Opened
										if (!_app.is_routeState()) {
											_app.set_routeStartLocation(_app.get_lastKnownLocation() == null ? null : new GeoPoint(_app.get_lastKnownLocation()));
										}
										// Check For routeStartPoint is assigned or not
										if (_app.get_routeStartLocation() != null) {
											// Change _routeState
											_app.set_routeState(true);
											// Set routeTargetPoint On Touch Point
											_app.set_routeTargetLocation(_touchGeopoint);
											drawRoute();
										} else {
											Toast.makeText(BasarMaps.this, "Başlangıç noktası belirleyiniz.",
													Toast.LENGTH_SHORT).show();
										}
										break;
									default:
										break;
									}
									// Each option ends by closing the options dialog.
									_alertDialog.dismiss();
								}
							});
							_alertDialog = _builder.create();
							_alertDialog.show();
						}
					}
					_moveState = false;
					event.setAction(MotionEvent.ACTION_DOWN);
				}
				return true;
			}
		});

		// First Load State falsed
		_app.set_isFirstLoad(false);
	}

	// Map load and configiration processes
	private void loadmap() {
		// The base tiles go to the map itself. Labels come from a second source in a separate
		// TilesOverlay, which draw_line adds last so the labels sit above the traffic lines.
		try {
			CloudmadeUtil.retrieveCloudmadeKey(getApplicationContext());
			// Create TileSource urls
			_baseUrls = new String[] { System.getProperty("trafik.server", "http://tiles.example") + "/wmsbase/tile21.ashx" };
			_labelUrls = new String[] { System.getProperty("trafik.server", "http://tiles.example") + "/wmsLabel/tile21.ashx" };
			// Create TileSource
			_basarTileSource = new BasarTileSource("BasarTiles", null, 0, 18,
					256, "", _baseUrls);
			// Create MapView and get it
			_basarMap = (MapView) findViewById(R.id.basarMap);
			_basarMap.setMultiTouchControls(true);
			// Set MapView Configuration
			_basarMap.getController().setZoom(_app.get_lastZoomLevel());
			_basarMap.getController().setCenter(_app.get_lastCenterPoint());
			_basarMap.setTileSource(_basarTileSource);
			// Create BasarTileSource for TilesOverlay
			BasarTileSource mCustomTileSource = new BasarTileSource(
					"BasarTilesEtiket", null, 0, 18, 256, "", _labelUrls);
			final MapTileProviderBasic mProvider = new MapTileProviderBasic(
					getApplicationContext());
			mProvider.setTileSource(mCustomTileSource);
			// Set Configuration and Create an TilesOverlay Object.
			labelsOverlay = new TilesOverlay(mProvider, this.getBaseContext());
			// The transparent loading background keeps the base map visible under label tiles that
			// are still loading.
			labelsOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
			labelsOverlay.setLoadingLineColor(Color.RED);
		} catch (Exception ex) {

		}
	}

	/**
	 * On the first call, the baseline position and time come from the stored last position and the
	 * current time. After that they move only when follow mode triggers a refresh.
	 */
	private void onLocationChangedFunction(Location location) {
		if(_firstLocation==null) 	_firstLocation = _app.get_lastKnownLocation();
		if(_firstTime==0) 	_firstTime = System.currentTimeMillis();
		// Accept only locations inside the supported area
		if (location.getLongitude() >= 26.000000
				&& location.getLongitude() <= 45.000000
				&& location.getLatitude() >= 36.000000
				&& location.getLatitude() <= 42.000000) {
			// A position inside the box becomes both the last known position and the newest
			// comparison point.
			_app.set_lastKnownLocation(location);
			_secondLocation=location;
			_secondTime=System.currentTimeMillis();
		} else {
			// locationService has stored it already: the last fix inside the box stays the known one.
			_app.set_lastKnownLocation(_secondLocation);
		}
		// Every position is sent, whether it is inside the box or not.
		sendLocationToService(location);
		// With no position inside the box yet there is nothing to compare against, so drawing is
		// skipped.
		if (_secondLocation == null) return;
		// Location.distanceTo gives metres, truncated here to an int.
		int distance= (int)_firstLocation.distanceTo(_secondLocation);

		if (_app.is_followStatus()) {
			// Example: baseline at time 0 and newest position 150 m away at 12 s: traffic is
			// refreshed and the baseline moves to that position. At 150 m after 8 s, or 80 m after
			// 20 s, the map only recentres.
			if (distance >= 100 && _secondTime - _firstTime>= 10000) {
				_firstLocation=_secondLocation;
				_firstTime=_secondTime;
				getTrafficData();
			}
			_basarMap.getController().setCenter(
					new GeoPoint(_app.get_lastKnownLocation()));
			draw_location_marker();
		} else {
			draw_location_marker();
			_basarMap.postInvalidate();
		}
	}

	private void sendLocationToService(Location location) {
		final long tm=location.getTime();
		final float lng=(float) location.getLongitude();		
		final float lat=(float) location.getLatitude();	
		// Converts speed from m/s to km/h and truncates it: 10 m/s gives 36, and 0.2 m/s gives 0,
		// so that position is not sent.
		final short sp=(short)(location.getSpeed()*3.6);				
		final short direction=(short)(location.getBearing());
		final byte ty=1;		
		// Only positions with a truncated speed of at least 1 km/h are sent.
		if(sp>0)
		{ 
			synchronized (sendLocLocker) {
				if(lastLocation!=null)
				{
					// A fix is skipped if it comes under 3000 ms after the last one sent. It is
					// also skipped if both latitude and longitude moved less than 0.0003° from it.
					if(tm-lastLocation.getTime()<3000)
						return;
					else if(Math.abs(lat-lastLocation.getLatitude())<0.0003 && Math.abs(lng-lastLocation.getLongitude())<0.0003)
						return;
				}
				// Example: after a send at 10000 ms, a position at 12000 ms is dropped. One at
				// 14000 ms is sent if its latitude or longitude moved by 0.0003 degrees or more.
				lastLocation = location;
			}
			// OLE Automation date: days since 1899-12-30
			Date dateStart = new GregorianCalendar(1899,Calendar.DECEMBER,30,0,0).getTime();
			Date dateEnd = new Date(tm); 
			long diff = dateEnd.getTime() - dateStart.getTime();
			// Milliseconds divided by 1000 and then by 86400 give days, with the time of day as
			// the fraction. The start date is built in the device's time zone. Example: 36 hours
			// after the start date gives 1.5.
			double toadate = diff / 1000.0 / 86400.0;
			TelephonyManager tel = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			// TelephonyManager.getDeviceId supplies the vehicle id field of the record.
			String id = tel.getDeviceId();
			ArrayList<TrafficSendData> arraylistData = new ArrayList<TrafficSendData>();
			TrafficSendData tsd = new TrafficSendData();
			tsd.setTime(toadate);
			tsd.setLongitude(lng);
			tsd.setLatitude(lat);
			tsd.setSpeed(sp);
			tsd.setDirection(direction);
			tsd.setVehicleID(id);
			tsd.setVehicleType(ty);
			arraylistData.add(tsd);
			// The single record is stored in the application object, and that list is handed to
			// SendDataTask, which runs off the UI thread as an AsyncTask.
			_app.set_sendTrafficData(arraylistData);
			new SendDataTask().execute(_app.get_sendTrafficData());
		}
	}

	// Draw Current Location Marker
	private void draw_location_marker() {
		// check for lastKnownLocation is empty
		if (_app.get_lastKnownLocation() != null) {
			// Create OverlayItem Array for GPS Marker
			final ArrayList<OverlayItem> _gList = new ArrayList<OverlayItem>();
			if (_app.get_lastKnownLocation() != null) {
				// Add Overlay for GPS
				_gList.add(new OverlayItem("GPS", "GPS Location",
						new GeoPoint(_app.get_lastKnownLocation())));
				// Remove Previous Location Marker
				synchronized (overlaySync) {
					try {
						// Removes the previous GPS overlay so only one location marker is ever on
						// the map, also when the traffic thread and the UI thread both redraw it.
						if (_gpsItemizedOverlay != null) {
							_basarMap.getOverlays().remove(_gpsItemizedOverlay);
						}
					} catch (Exception ex) {
					}
				// Set ItemizedOverlay for GPS
				_gpsItemizedOverlay = new ItemizedIconOverlay<OverlayItem>(_gList,
						location_point,
						new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
							@Override
							public boolean onItemSingleTapUp(final int index,
									final OverlayItem item) {
								return false;
							}

							@Override
							public boolean onItemLongPress(final int index,
									final OverlayItem item) {
								return false;
							}
						}, _resourceProxy);
				// The new overlay is added at the end of the list, so the position marker is drawn
				// above every path already on the map.
				if (_gpsItemizedOverlay != null) {
					_basarMap.getOverlays().add(_gpsItemizedOverlay);
				}
				}
			}
		}
	}

	// Draw Traffic Polylines
	private void draw_line(int n) {
		// Runs on the request thread from RequestHandler, and directly on the UI thread from
		// set_content on first load. callService first replaces the stored iterator. The drawing
		// below runs only if n is not below threadNumber, which holds unless getTrafficData queued
		// a newer request after n was read.
		callService();
		// Check For ThreadNumber
		if (n >= threadNumber) {
			ListIterator<TrafficData> trfDataListIterator = null;
			synchronized (srvLocker) {
				trfDataListIterator = _app.get_trafficDataListIterator();
			}
			// clear() also drops the markers, which is why RequestHandler redraws the search and
			// location markers after this method returns.
			_basarMap.getOverlays().clear();
			synchronized (overlaySync) {
				if (labelsOverlay != null) {
					_basarMap.getOverlays().remove(labelsOverlay);
				}
			}
			if (trfDataListIterator != null) {
				int col;
				int col2;
				// The backward walk draws each element before the iterator's position as an 8-wide
				// dark edge. The forward walk then draws every element from the start as a 5-wide
				// coloured line, so an element reached by both walks gets its line on top of its
				// edge.
				while (trfDataListIterator.hasPrevious()) {
					TrafficData element = trfDataListIterator.previous();
					col2 = renk2(element.speed, element.limit);
					bold_line(element.coordinat, col2);
				}
				while (trfDataListIterator.hasNext()) {
					TrafficData element = trfDataListIterator.next();
					col = renk(element.speed, element.limit);
					line(element.coordinat, col);
				}
				// The route is requested again because clear() removed its paths.
				if (_app.is_routeState()) {
					drawRoute();
				}
				// Labels are added last so they are drawn above the traffic lines and the route.
				if (labelsOverlay != null) {
					_basarMap.getOverlays().add(labelsOverlay);
				}
				threadRunState = false;
			}
		}
	}

	// Path Overlays for Lines Speeds
	private void line(ArrayList<GeoPoint> geos, int color) {
		// Create new PathOverlay
		final PathOverlay myPath = new PathOverlay(color, 5f, this);
		for (GeoPoint geo : geos) {
			myPath.addPoint(geo);
		}
		// The path is built even while traffic is off, but it is only added to the map while
		// traffic is shown.
		if (_app.is_trafficState()) {
			if (myPath != null) {
				_basarMap.getOverlays().add(myPath);
			}
		}
	}

	// Path Overlays for top line edges
	private void bold_line(ArrayList<GeoPoint> geos, int color) {
		// Create new PathOverlay
		final PathOverlay myPath = new PathOverlay(color, 8f, this);
		// Same as line but 8 wide. Drawn first, under a 5-wide line on the same points, it shows
		// as a darker border.
		for (GeoPoint geo : geos) {
			myPath.addPoint(geo);
		}
		if (_app.is_trafficState()) {
			if (myPath != null) {
				_basarMap.getOverlays().add(myPath);
			}
		}
	}

	// Set colors for Speeds
	private int renk(String hiz, String limit) {
		// The bands are fractions of the limit using integer division. A limit of 90 gives 22, 45
		// and 66 (90/4 is 22, and 22 times 3 is 66). With that limit, speed 10 is red, 30 is
		// orange, 50 is yellow and 70 is green. A negative speed fails every band test and also
		// ends up green. A non-numeric string throws NumberFormatException out of draw_line.
		int ret = 0;
		int h = Integer.parseInt(hiz);
		int l = Integer.parseInt(limit);
		Double[] d = { (double) (l / 4), (double) (l / 2), (double) (l / 4 * 3) };
		if (h >= 0 && h < d[0]) {
			ret = Color.rgb(192, 0, 0); // 1
		} else if (h >= d[0] && h < d[1]) {
			ret = Color.rgb(224, 114, 0); // 2
		} else if (h >= d[1] && h < d[2]) {
			ret = Color.rgb(224, 224, 0); // 3
		} else {
			ret = Color.rgb(0, 192, 0); // 4
		}
		return ret;
	}

	// Set bold colors for Speeds
	private int renk2(String hiz, String limit) {
		// Uses the same four bands as renk with darker colours, for the edge paths drawn by
		// bold_line.
		int ret = 0;
		int h = Integer.parseInt(hiz);
		int l = Integer.parseInt(limit);
		Double[] d = { (double) (l / 4), (double) (l / 2), (double) (l / 4 * 3) };
		if (h >= 0 && h < d[0]) {
			ret = Color.rgb(127, 0, 0); // 1
		} else if (h >= d[0] && h < d[1]) {
			ret = Color.rgb(127, 77, 27); // 2
		} else if (h >= d[1] && h < d[2]) {
			ret = Color.rgb(127, 127, 0); // 3
		} else {
			ret = Color.rgb(0, 100, 0); // 4
		}
		return ret;
	}

	// Draw Route Overlays
	private void routeLine() {
		// Draws the stored route points while traffic is shown, replacing the previous pair of
		// paths. routeLine2 does the same for when traffic is hidden.
		ArrayList<GeoPoint> routeCoord = _app.get_routeCoordinates();
		// if_routePathOverlay is not null remove it from map to renew it
		if (_routePathOverlay != null) {
			synchronized (overlaySync) {
				_basarMap.getOverlays().remove(_routePathOverlay);
				_basarMap.getOverlays().remove(_routePathOverlayBold);
			}
			_basarMap.postInvalidate();
		}
		_routePathOverlayBold = new PathOverlay(Color.argb(90, 20, 35, 100),
				8f, this);
		_routePathOverlay = new PathOverlay(Color.argb(90, 40, 65, 200), 5f,
				this);
		for (GeoPoint geo : routeCoord) {
			_routePathOverlayBold.addPoint(geo);
			_routePathOverlay.addPoint(geo);
		}
		// The paths are built either way but only added while traffic is shown.
		if (_app.is_trafficState()) {
			if (_routePathOverlay != null && _routePathOverlayBold != null) {
				_basarMap.getOverlays().add(_routePathOverlayBold);
				_basarMap.getOverlays().add(_routePathOverlay);
			}
		}
		if (_app.is_routeStartPointSelectState()) {
			draw_routeStart_marker();
		}
		// When the route starts at the current position, re-adding the location marker moves it to
		// the end of the overlay list, so it is drawn over the new paths.
		if (_app.get_lastKnownLocation() != null && new GeoPoint(_app.get_lastKnownLocation()).equals(
				_app.get_routeStartLocation())) {
			draw_location_marker();
		}
		// The target marker is re-added last so it is drawn above the route paths.
		draw_routeTarget_marker();
		_basarMap.postInvalidate();
	}

	// Draw Route Overlays
	private void routeLine2() {
		// Same steps as routeLine, with brown colours and the opposite traffic test.
		ArrayList<GeoPoint> routeCoord = _app.get_routeCoordinates();
		// if _routePathOverlay is not null remove it from map to renew it
		if (_routePathOverlay2 != null) {
			synchronized (overlaySync) {
				_basarMap.getOverlays().remove(_routePathOverlay2);
				_basarMap.getOverlays().remove(_routePathOverlayBold2);
			}
			_basarMap.postInvalidate();
		}
		_routePathOverlayBold2 = new PathOverlay(Color.argb(90, 70, 45, 30),
				8f, this);
		_routePathOverlay2 = new PathOverlay(Color.argb(90, 140, 90, 60), 5f,
				this);
		for (GeoPoint geo : routeCoord) {
			_routePathOverlayBold2.addPoint(geo);
			_routePathOverlay2.addPoint(geo);
		}
		// Added only while traffic is hidden, so at most one of the two route pairs is added per
		// route result.
		if (!_app.is_trafficState()) {
			if (_routePathOverlay2 != null && _routePathOverlayBold2 != null) {
				_basarMap.getOverlays().add(_routePathOverlayBold2);
				_basarMap.getOverlays().add(_routePathOverlay2);
			}
		}
		if (_app.is_routeStartPointSelectState()) {
			draw_routeStart_marker();
		}
		if (_app.get_lastKnownLocation() != null && new GeoPoint(_app.get_lastKnownLocation()).equals(
				_app.get_routeStartLocation())) {
			draw_location_marker();
		}
		draw_routeTarget_marker();
		_basarMap.postInvalidate();
	}

	private void drawRoute() {
		// Sends a route request to routeService with the target and the visible area. The start is
		// not put in the intent and stays in the application object. The receiver draws the route
		// when a ROUTE_SERVICE_RESULT_OK broadcast arrives.
		double ml = 0, mr = 0, mt = 0, mb = 0;
		try {
			// ml and mr are the west and east longitudes of the view, and mt and mb its lower and
			// upper latitudes, each the centre plus or minus half the span in E6 units. Example:
			// centre longitude 29000000 with span 200000 gives ml 28.9 and mr 29.1.
			ml = (_basarMap.getMapCenter().getLongitudeE6() - (_basarMap
					.getLongitudeSpan() / 2)) / 1E6;
			mr = (_basarMap.getMapCenter().getLongitudeE6() + (_basarMap
					.getLongitudeSpan() / 2)) / 1E6;
			mt = (_basarMap.getMapCenter().getLatitudeE6() - (_basarMap
					.getLatitudeSpan() / 2)) / 1E6;
			mb = (_basarMap.getMapCenter().getLatitudeE6() + (_basarMap
					.getLatitudeSpan() / 2)) / 1E6;
			// The intent is kept so that onZoom and the connection-loss branch can stop this
			// service.
			_routeServiceIntent=new Intent(BasarMaps.this,routeService.class);
			// With no target set, this line throws inside the try and no request is sent.
			_routeServiceIntent.putExtra("lng",_app.get_routeTargetLocation().getLongitudeE6() / 1E6);
			_routeServiceIntent.putExtra("lat",_app.get_routeTargetLocation().getLatitudeE6() / 1E6);
			_routeServiceIntent.putExtra("mt", mt);
			_routeServiceIntent.putExtra("mb", mb);
			_routeServiceIntent.putExtra("mr", mr);
			_routeServiceIntent.putExtra("ml", ml);
			startService(_routeServiceIntent);
		} catch (Exception e) {

		}
	}

	// Set Search Location Marker
	@SuppressWarnings("deprecation")
	private void draw_coordinate_marker(GeoPoint geo) {
		// Get Search Marker Drawable
		final Drawable search_point = getResources().getDrawable(
				R.drawable.coor_marker2);
		// Create OverlayItem Array for Search Marker
		final ArrayList<OverlayItem> _gList = new ArrayList<OverlayItem>();
		// Add Overlay for Search
		_gList.add(new OverlayItem("SRC", "SRC Location", geo));
		// Remove Previous Search Marker
		synchronized (overlaySync) {
			// The previous search overlay is removed and the new one added in one locked step, so
			// repeated calls replace the marker rather than stack it.
			_basarMap.getOverlays().remove(_srcItemizedOverlay);
		// Set ItemizedOverlay for SRC
		_srcItemizedOverlay = new ItemizedIconOverlay<OverlayItem>(_gList,
				search_point,
				new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
					@Override
					public boolean onItemSingleTapUp(final int index,
							final OverlayItem item) {
						return false;
					}

					@Override
					public boolean onItemLongPress(final int index,
							final OverlayItem item) {
						return false;
					}
				}, _resourceProxy);
		if (_srcItemizedOverlay != null) {
			_basarMap.getOverlays().add(_srcItemizedOverlay);
		}
		}
	}

	// Set Route Start Marker
	private void draw_routeStart_marker() {
		// Get Route Start Marker Drawable
		final Drawable routeMarker = getResources().getDrawable(
				R.drawable.route_start_icon);
		// Create OverlayItem Array for Route Start Marker
		final ArrayList<OverlayItem> _gList = new ArrayList<OverlayItem>();
		// Nothing is drawn while no route start is set.
		if (_app.get_routeStartLocation() != null) {
			// Add Overlay for Route Start
			_gList.add(new OverlayItem("TCH", "TCH Location", _app
					.get_routeStartLocation()));
			// Remove Previous Route Marker
			synchronized (overlaySync) {
				_basarMap.getOverlays().remove(_routeStartMarker);
			}
			// Set ItemizedOverlay for TCH
			_routeStartMarker = new ItemizedIconOverlay<OverlayItem>(_gList,
					routeMarker,
					new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
						@Override
						public boolean onItemSingleTapUp(final int index,
								final OverlayItem item) {
							return false;
						}

						@Override
						public boolean onItemLongPress(final int index,
								final OverlayItem item) {
							return false;
						}
					}, _resourceProxy);
			if (_routeStartMarker != null) {
				_basarMap.getOverlays().add(_routeStartMarker);
			}
			_basarMap.postInvalidate();
		}
	}

	// Set Route Target Marker
	private void draw_routeTarget_marker() {
		// Get Route Target Marker Drawable
		final Drawable routeMarker = getResources().getDrawable(
				R.drawable.route_target_icon);
		// Create OverlayItem Array for Route Marker
		final ArrayList<OverlayItem> _gList = new ArrayList<OverlayItem>();
		// Add Overlay for Route
		if (_app.get_routeTargetLocation() != null) {
			// Only reached when a target is set. The old target marker is then swapped for a new
			// one at the end of the list.
			_gList.add(new OverlayItem("ROUTE", "ROUTE Location", _app
					.get_routeTargetLocation()));
			synchronized (overlaySync) {
				_basarMap.getOverlays().remove(_routeTargetMarker);
			}
			// Set ItemizedOverlay for ROUTE
			_routeTargetMarker = new ItemizedIconOverlay<OverlayItem>(_gList,
					routeMarker,
					new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
						@Override
						public boolean onItemSingleTapUp(final int index,
								final OverlayItem item) {
							return false;
						}

						@Override
						public boolean onItemLongPress(final int index,
								final OverlayItem item) {
							return false;
						}
					}, _resourceProxy);
			if (_routeTargetMarker != null) {
				_basarMap.getOverlays().add(_routeTargetMarker);
			}
			_basarMap.postInvalidate();
		}
	}

	// Request traffic data, or redraw search marker and route when traffic is off
	private void getTrafficData() {
		// SearchLocation!=null Route Ok Traffic NO
		if (!_app.is_trafficState() && _app.is_routeState()
				&& _app.get_searchLocation() != null) {
			// Traffic hidden, route open and a search point set: the marker and the route are
			// redrawn directly on the UI thread. The next two cases cover a route alone and a
			// search point alone. Every other case, including traffic hidden with neither set,
			// queues one traffic request.
			draw_coordinate_marker(_app.get_searchLocation());
			drawRoute();
			_basarMap.postInvalidate();
		}
		// SearchLocation==null Route Ok Traffic NO
		else if (!_app.is_trafficState() && _app.is_routeState()
				&& _app.get_searchLocation() == null) {
			drawRoute();
			_basarMap.postInvalidate();
		}
		// SearchLocation!=null Route No Traffic NO
		else if (!_app.is_trafficState() && !_app.is_routeState()
				&& _app.get_searchLocation() != null) {
			draw_coordinate_marker(_app.get_searchLocation());
			_basarMap.postInvalidate();
		}
		// Otherwise request traffic data on the handler thread
		else {
			// The message carries only its code. RequestHandler reads all other input from fields
			// and the application object.
			Message msg = Message.obtain();
			try {
				// Pending requests are dropped before a new one is sent, so a burst of calls
				// leaves at most one queued message. Three scrolls before the thread runs give
				// three sends but one draw.
				if(_requestHandler.hasMessages(_msgTrf)){
					_requestHandler.removeMessages(_msgTrf);
				}
				_requestHandler.removeCallbacks(_handlerThread);
				
				if (!threadRunState) {
					msg.what = _msgTrf;
					// Raised only when a request is queued, before the handler can read it. draw_line
					// compares against it to skip requests that have been superseded.
					threadNumber++;
					_requestHandler.sendMessage(msg);
					sentRequestCount++;
				} else {
					_requestHandler.removeMessages(_msgTrf);
					skippedRequestCount++;
				}
			} catch (Exception e) {
			}
			// Any progress dialog is closed once the request has been queued or skipped.
			if(_dialog!=null){
				AppUtils.destroyDialog(_dialog);
				_dialog = null;
			}
		}
	}

	// Call or Recall traffic service
	private void callService() {
		// Builds the request box and a resolution value, then stores traffic_service.basla's
		// result as the shared iterator. It does this under srvLocker, the same lock draw_line
		// takes when reading the iterator.
		double long1 = 0, lat1 = 0, long2 = 0, lat2 = 0, res = 0;
		// On first load the box is a fixed 0.6 by 0.4 degrees around the stored centre. Example:
		// centre longitude 29.0 and latitude 41.0 give longitudes 28.7 to 29.3 and latitudes 40.8
		// to 41.2. The first-load flag is also cleared here.
		if (_app.is_isFirstLoad()) {
			long1 = _app.get_lastCenterPoint().getLongitudeE6() / 1E6 - 0.3;
			long2 = _app.get_lastCenterPoint().getLongitudeE6() / 1E6 + 0.3;
			lat1 = _app.get_lastCenterPoint().getLatitudeE6() / 1E6 - 0.2;
			lat2 = _app.get_lastCenterPoint().getLatitudeE6() / 1E6 + 0.2;
			_app.set_isFirstLoad(false);
		} else {
			// Otherwise the box is the stored centre plus or minus half the view's span. The spans
			// are E6 integers, so halving truncates by at most one millionth of a degree.
			long1 = (_app.get_lastCenterPoint().getLongitudeE6() - (_basarMap
					.getLongitudeSpan() / 2)) / 1E6;
			long2 = (_app.get_lastCenterPoint().getLongitudeE6() + (_basarMap
					.getLongitudeSpan() / 2)) / 1E6;
			lat1 = (_app.get_lastCenterPoint().getLatitudeE6() - (_basarMap
					.getLatitudeSpan() / 2)) / 1E6;
			lat2 = (_app.get_lastCenterPoint().getLatitudeE6() + (_basarMap
					.getLatitudeSpan() / 2)) / 1E6;
		}
		// The value halves with each zoom step: at zoom 10 it is 78271.516953125 / 1024 × 2 ≈
		// 152.87, and at zoom 11 ≈ 76.44.
		res = (78271.516953125 / Math.pow(2, _basarMap.getZoomLevel()) * 2);
		_lng1 = Double.toString(long1);
		_lat1 = Double.toString(lat1);
		_lng2 = Double.toString(long2);
		_lat2 = Double.toString(lat2);
		_res = Double.toString(res);
		traffic_service t = new traffic_service();
		try {
			synchronized (srvLocker) {
				_app.set_trafficDataListIterator(t.basla(_lng1, _lat1, _lng2,
						_lat2, _res));
			}
		} catch (Exception e) {
			// On failure the previously stored iterator stays in place and the stack trace is
			// printed.
			e.printStackTrace();
		}
	}

	/**
	 * Set at each touch up in the map's touch listener. The route option dialogs read it when an
	 * item is picked.
	 */
	private GeoPoint _touchGeopoint;

	// Map Long Click processes
	private void mapLongClickProcess() {
		// Create elements for ArrayAdapter
				final ArrayList<String> lstData = new ArrayList<String>();
				lstData.add("Başlangıç noktası");
				lstData.add("Hedef noktası");
				// Create ArrayAdapter object
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(BasarMaps.this,
						android.R.layout.simple_list_item_1, lstData);
				_builder = new AlertDialog.Builder(BasarMaps.this);
				final ListView list = new ListView(BasarMaps.this);
				list.setId(1);
				_builder.setView(list);
				list.setAdapter(adapter);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						switch (position) {
						case 0:
							// Set routeStartPoint On Touch Point
							_app.set_routeStartLocation(_touchGeopoint);
							// Draw Route Start Marker
							draw_routeStart_marker();
							// Change routeStartPointSelectState
							_app.set_routeStartPointSelectState(true);
							// Change _routeState
							_app.set_routeState(true);
							if (_app.get_routeTargetLocation() == null) {
								Toast.makeText(BasarMaps.this, "Hedef belirleyiniz.", Toast.LENGTH_SHORT).show();
							} else {
								drawRoute();
							}
							break;
						case 1:
							// Check if Route State is Opened
							if (!_app.is_routeState()) {
								_app.set_routeStartLocation(_app.get_lastKnownLocation() == null ? null : new GeoPoint(_app.get_lastKnownLocation()));
							}
							// Check For routeStartPoint is assigned or not
							if (_app.get_routeStartLocation() != null) {
								// Change _routeState
								_app.set_routeState(true);
								// Set routeTargetPoint On Touch Point
								_app.set_routeTargetLocation(_touchGeopoint);
								drawRoute();
							} else {
								Toast.makeText(BasarMaps.this, "Başlangıç noktası belirleyiniz.",
										Toast.LENGTH_SHORT).show();
							}
							break;
						default:
							break;
						}
						_alertDialog.dismiss();
					}
				});
				_alertDialog = _builder.create();
				_alertDialog.show();
	}

	// ///Menu Functions
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu1, menu);
		return true;
	}

	// on item selected
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true. The help case falls through into default, which only
		// breaks.
		Intent i;
		switch (item.getItemId()) {
		case R.id.search:
			i = new Intent(BasarMaps.this, search_screen.class);
			// The result comes back in onActivityResult under SEARCH_REQ_CODE.
			startActivityForResult(i, SEARCH_REQ_CODE);
			break;
		case R.id.add_favorites: {
			_builder = new AlertDialog.Builder(BasarMaps.this);
			final EditText input = new EditText(BasarMaps.this);
			input.setId(0);
			_builder.setView(input);
			_builder.setTitle("Bu harita alanını favorilere ekle");
			_builder.setMessage("Favori adı :").setCancelable(false)
					.setPositiveButton("Ekle", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							String s = input.getText().toString();
							// Stores the current area: the centre longitude and latitude as E6
							// integers in text, plus the stored zoom. The favourites list restores
							// them.
							importData(s, _app.get_lastCenterPoint()
									.getLongitudeE6() + "", _app
									.get_lastCenterPoint().getLatitudeE6() + "",
									_app.get_lastZoomLevel());
							Toast.makeText(BasarMaps.this, "Favorilere eklendi..",
									Toast.LENGTH_SHORT).show();
						}
					}).setNegativeButton("Vazgeç", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							_builder.create().cancel();
						}
					});
			_builder.create().show();
			break;
		}
		case R.id.favorites_list:
			// Rows come from selectData as id, name, longitude E6, latitude E6 and zoom. Only the
			// names are listed.
			_favoriteListArray = selectData();
			final ArrayList<String> lstData = new ArrayList<String>();
			for (int i2 = 0; i2 < _favoriteListArray.size(); i2++) {
				lstData.add(_favoriteListArray.get(i2).get(1));
			}
			fListBaseAdapter adapter = new fListBaseAdapter(this, lstData);
			_builder = new AlertDialog.Builder(BasarMaps.this);
			_builder.setTitle("FAVORİ ALANLARIM").setCancelable(true);
			final ListView list = new ListView(BasarMaps.this);
			list.setId(0);
			_builder.setView(list);
			list.setAdapter(adapter);
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					// pos keeps the long-pressed row so the confirm dialog deletes that row's id.
					pos = position;
					_builder2 = new AlertDialog.Builder(BasarMaps.this);
					_builder2.setMessage("Favori alanlarından çıkarılsın mı?")
							.setCancelable(false)
							.setPositiveButton("Evet",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Deleting removes the table row, then closes the list
											// by dismissing _alertDialog instead of refreshing it.
											deleteData(Integer
													.parseInt(_favoriteListArray
															.get(pos).get(0)));
											Toast.makeText(BasarMaps.this,
													"Favorilerden çıkarıldı..",
													Toast.LENGTH_SHORT).show();
											_alertDialog
													.dismiss();
										}
									})
							.setNegativeButton("Hayır",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											_builder2
													.create().cancel();
										}
									});
					_builder2
							.create().show();
					return false;
				}
			});
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					pos = position;
					// Zoom is read from index 4. GeoPoint takes latitude (index 3) first and
					// longitude (index 2) second, both as E6 integers: "41000000" and "29000000"
					// give 41.0 and 29.0.
					_basarMap.getController().setZoom(
							Integer.parseInt(_favoriteListArray.get(pos).get(4)));
					_basarMap.getController().setCenter(
							new GeoPoint(Integer.parseInt(_favoriteListArray
									.get(pos).get(3)), Integer
									.parseInt(_favoriteListArray.get(pos)
											.get(2))));
					_alertDialog.dismiss();
				}
			});
			_alertDialog = _builder.create();
			_alertDialog.show();
			break;
		case R.id.favorite_places_list: {
			_favoriteDialog = new Dialog(BasarMaps.this);
			final View customList = getLayoutInflater().inflate(
					R.layout.favorite_place_list, null);
			final ListView lst = (ListView) customList
					.findViewById(R.id.listView1);
			ArrayList<String> al = new ArrayList<String>();
			// Place rows are id, name, longitude and latitude, with the coordinates in degrees as
			// text. That is why GeoPoint(lat, lng) below takes doubles rather than E6 values.
			_favoritePlaceList = selectPlacesData();
			for (int i2 = 0; i2 < _favoritePlaceList.size(); i2++) {
				al.add(_favoritePlaceList.get(i2).get(1));
			}
			fListBaseAdapter adapter2 = new fListBaseAdapter(this,
					al);
			lst.setAdapter(adapter2);
			lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					_favoriteListSelectIndex = position;
					ArrayList<String> lstData = new ArrayList<String>();
					lstData.add("Haritada göster");
					lstData.add("Rota çiz");
					lstData.add("Favorilerden çıkar");
					fListBaseAdapter adapter = new fListBaseAdapter(BasarMaps.this,
							lstData);
					_builder = new AlertDialog.Builder(BasarMaps.this);
					_builder.setTitle("SEÇENEKLER");
					_builder.setCancelable(true);
					ListView list = new ListView(BasarMaps.this);
					list.setId(1);
					_builder.setView(list);
					list.setAdapter(adapter);
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// The coordinates belong to the row picked in the outer places list,
							// found through _favoriteListSelectIndex.
							double lng = Double
									.parseDouble(_favoritePlaceList.get(
											_favoriteListSelectIndex).get(2));
							double lat = Double
									.parseDouble(_favoritePlaceList.get(
											_favoriteListSelectIndex).get(3));
							switch (position) {
							case 0:// Show On Map
								// Show on map makes the place the search point, centres on it at
								// zoom 14 and draws the marker. The places dialog stays open.
								_app.set_searchLocation(new GeoPoint(lat, lng));
								_app.set_lastCenterPoint(new GeoPoint(lat, lng));
								_app.set_lastZoomLevel(14);
								_basarMap.getController().setCenter(
										_app.get_lastCenterPoint());
								_basarMap.getController().setZoom(
										_app.get_lastZoomLevel());
								draw_coordinate_marker(_app
										.get_searchLocation());
								_basarMap.postInvalidate();
								break;
							case 1:// Drawroute
								// The route runs from the current location to the place, and the
								// map recentres on the current location. With no fix yet the place
								// waits for a start picked on the map.
								_app.set_routeTargetLocation(new GeoPoint(lat,
										lng));
								_app.set_routeStartLocation(_app.get_lastKnownLocation() == null ? null : new GeoPoint(_app
										.get_lastKnownLocation()));
								_app.set_routeState(true);
								drawRoute();
								if (_app.get_lastKnownLocation() != null)
									_basarMap.getController().setCenter(
											new GeoPoint(
													_app.get_lastKnownLocation()));
								_basarMap.postInvalidate();
								_favoriteDialog.dismiss();
								break;
							// Deleting removes the row and closes the places dialog. The options
							// dialog is closed after the switch whichever option was picked.
							case 2:// Delete Favorite
								deletePlaceData(Integer
										.parseInt(_favoritePlaceList.get(
												_favoriteListSelectIndex).get(0)));
								Toast.makeText(BasarMaps.this,
										"Favorilerden çıkarıldı..",
										Toast.LENGTH_SHORT).show();
								_favoriteDialog.dismiss();
								break;
							}
							_alertDialog.dismiss();
						}
					});
					_alertDialog = _builder.create();
					_alertDialog.show();
				}
			});
			_favoriteDialog.setContentView(customList);
			_favoriteDialog.setTitle("FAVORİ YERLERİM");
			_favoriteDialog.show();
			break;
		}
		case R.id.help:
			i = new Intent(BasarMaps.this, help_screen.class);
			startActivity(i);
		default:
			break;
		}
		return true;
	}

	// Search Response Receive
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// check if the request code is the search request code
		if ((requestCode == SEARCH_REQ_CODE) && (resultCode == RESULT_OK)
				&& (data.hasExtra("coordinate"))) {
			// The result's double array is read as latitude, then longitude. Extra sonuc "0" shows
			// the point as a search result at zoom 14 with follow turned off. Extra sonuc "1"
			// routes to the point from the last known position.
			double[] d = data.getDoubleArrayExtra("coordinate");
			if (d != null) {
				if ("0".equals(data.getStringExtra("sonuc"))) {
					_app.set_searchLocation(new GeoPoint(d[0], d[1]));
					_app.set_lastCenterPoint(_app
							.get_searchLocation());
					_app.set_lastZoomLevel(14);
					_basarMap.getController().setCenter(
							_app.get_lastCenterPoint());
					_basarMap.getController().setZoom(
							_app.get_lastZoomLevel());
					_app.set_followStatus(false);
					// Follow is already off before this call, so later positions do not pull the
					// map away from the search result.
					getTrafficData();
				} else if ("1".equals(data.getStringExtra("sonuc"))) {
					_app.set_routeStartLocation(_app.get_lastKnownLocation() == null ? null : new GeoPoint(_app
							.get_lastKnownLocation()));
					_app.set_routeTargetLocation(new GeoPoint(d[0], d[1]));
					_app.set_routeState(true);
					// With no known position the start is null, but drawRoute still sends the
					// target.
					drawRoute();
				}
			}
		}
	}

	// /////////////////////////////// //
	// Database Functions Start

	// Insert favorite Data to Favorite Tab
		private void importData(String name, String longitude, String latitude,
				Integer zoomlevel) {
			// insertOrThrow raises SQLException on failure instead of returning -1.
			SQLiteDatabase db = favoriteDb.getWritableDatabase();
			ContentValues datas = new ContentValues();
			datas.put("name", name);
			datas.put("longitude", longitude);
			datas.put("latitude", latitude);
			datas.put("zoomlevel", zoomlevel);
			db.insertOrThrow("favorite", null, datas);
		}

		// Select and Get datas from Favorite Tab and add them to
		// ArrayList<ArrayList<String>> for put it in list to show
		private ArrayList<ArrayList<String>> selectData() {
			// Each row becomes a list of strings in the order id, name, longitude, latitude and
			// zoom, the index order the favourites list reads.
			ArrayList<ArrayList<String>> al = new ArrayList<ArrayList<String>>();
			String[] column = { "id", "name", "longitude", "latitude", "zoomlevel" };
			SQLiteDatabase db = favoriteDb.getReadableDatabase();
			Cursor records = db.query("favorite", column, null, null, null, null, null);
			while (records.moveToNext()) {
				long id = records.getLong(records.getColumnIndex("id"));
				String name = records.getString(records.getColumnIndex("name"));
				String longitude = records.getString(records
						.getColumnIndex("longitude"));
				String latitude = records.getString(records
						.getColumnIndex("latitude"));
				long zoomlevel = records.getLong(records.getColumnIndex("zoomlevel"));
				ArrayList<String> al2 = new ArrayList<String>();
				al2.add(id + "");
				al2.add(name);
				al2.add(longitude);
				al2.add(latitude);
				al2.add(zoomlevel + "");
				al.add(al2);
			}
			records.close();
			return al;
		}

		// Delete Selected data from Favorite Tab
		private void deleteData(int id) {
			SQLiteDatabase db = favoriteDb.getWritableDatabase();
			// The row is chosen by its numeric id. A list already built from selectData is not
			// updated by this method.
			db.delete("favorite", "id=" + id, null);
		}

		// Select and Get datas from FavoritePlaces Tab and add them to
		// ArrayList<ArrayList<String>> for put it in list to show
		private ArrayList<ArrayList<String>> selectPlacesData() {
			// Same shape as selectData, but without the zoom column.
			ArrayList<ArrayList<String>> al = new ArrayList<ArrayList<String>>();
			String[] column = { "id", "name", "longitude", "latitude" };
			SQLiteDatabase db = favoritePlaceDb.getReadableDatabase();
			Cursor records = db
					.query("favoritepoi", column, null, null, null, null, null);
			while (records.moveToNext()) {
				long id = records.getLong(records.getColumnIndex("id"));
				String name = records.getString(records.getColumnIndex("name"));
				String longitude = records.getString(records
						.getColumnIndex("longitude"));
				String latitude = records.getString(records
						.getColumnIndex("latitude"));
				ArrayList<String> al2 = new ArrayList<String>();
				al2.add(id + "");
				al2.add(name);
				al2.add(longitude);
				al2.add(latitude);
				al.add(al2);
			}
			records.close();
			return al;
		}

		// Delete Selected data from FavoritePlaces Tab
		private void deletePlaceData(int id) {
			SQLiteDatabase db = favoritePlaceDb.getWritableDatabase();
			db.delete("favoritepoi", "id=" + id, null);
		}

		// Database Functions Finish
		// /////////////////////////////

	private BroadcastReceiver _broadcastListener=new BroadcastReceiver() {
		// Runs on the UI thread for the six actions registered in onCreate.
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("ROUTE_SERVICE_RESULT_OK"))
			{
				// The route is drawn in the colour set that matches the current traffic state.
				// Nothing is drawn when no coordinates are stored.
				if(_app.get_routeCoordinates()!=null)
				{
					if(_app.is_trafficState()){
						routeLine();
					}else{
						routeLine2();
					}
				}
			}
			else if(intent.getAction().equals("TRAFFIC_SERVICE_RESULT_OK")) {

				Toast.makeText(BasarMaps.this, "Trafik verisi alındı.", Toast.LENGTH_LONG).show();

			}
			else if(intent.getAction().equals("CONNECTION_OK")) {
				// The toasts appear only when the connection state changes, so repeated broadcasts
				// of the same state show nothing.
				if(!_app.is_connectionState()) {
					Toast.makeText(BasarMaps.this, "İnternet bağlantısı kuruldu.", Toast.LENGTH_SHORT).show();
				}
				_app.set_connectionState(true);
			}
			else if(intent.getAction().equals("NOT_CONNECTION")) {
				// Losing the connection also stops a route request in progress.
				_requestHandler.removeCallbacks(_handlerThread);
				if(_app.is_routeState() && _routeServiceIntent != null) {
					stopService(_routeServiceIntent);
				}
				if(_app.is_connectionState()) {
					Toast.makeText(BasarMaps.this, "İnternet bağlantısı kesildi.", Toast.LENGTH_LONG).show();
				}
				_app.set_connectionState(false);
			}
			else if(intent.getAction().equals("TIMER_OK")) {
				// Each timer broadcast queues a refresh and restarts _myTimer, so refreshes keep
				// repeating while the activity lives.
				getTrafficData();
				 Toast.makeText(BasarMaps.this, "Trafik verileri güncellendi..", Toast.LENGTH_SHORT).show();
				_myTimer.start();
			}
			else if(intent.getAction().equals("LOCATION_CHANGE_OK")) {
				// The position is read from the application object and passed on for filtering,
				// drawing and sending.
				if(_app.get_lastKnownLocation()!=null)
				{
					onLocationChangedFunction(_app.get_lastKnownLocation());
				}
			}
		}
	}; 
	
	/**
	 * Handles two message codes on the request thread's looper: traffic redraws, and the
	 * long-click dialog that opens only once.
	 */
	private final class RequestHandler extends Handler {
		public RequestHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == _msgTrf) {
				try {
					handledRequestCount++;
					// threadNumber is read here so draw_line can skip its drawing if a newer
					// request was queued in the meantime.
					int tn = threadNumber;
					draw_line(tn);
					// draw_line cleared the overlay list, so the search and location markers are
					// put back on top before the redraw is posted.
					if (_app.get_searchLocation() != null) {
						draw_coordinate_marker(_app.get_searchLocation());
					}
					draw_location_marker();
					_basarMap.postInvalidate();
				} catch (Exception e) {

				}
			}else if(msg.what == 3003){
				// Message code 3003 opens the route options for _touchGeopoint the first time
				// only.
				if(_mapLongClickState==1)
				{
					Toast.makeText(BasarMaps.this, "Basıldı", Toast.LENGTH_SHORT).show();
					mapLongClickProcess();
				}
				_mapLongClickState = 0;
			}
		}
	}
}
