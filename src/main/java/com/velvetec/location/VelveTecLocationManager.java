/*
 * Runs one location request at a time across GPS, the network or fused provider and an optional
 * external cell-based service, and reports the gathered fixes to a Handler. requestLocation
 * subscribes every usable provider and records it in expectedProviders. The shared listener stores
 * each fix per provider in currentLocation and sends a response once every expected provider has
 * answered. Otherwise a watchdog posted after mScanningInterval either restarts the request,
 * counting rescans in mCounter, or sends what it has. Every response goes through
 * sendLocationResponse, which first unsubscribes everything and turns WiFi back off if it was
 * switched on here.
 */
package com.velvetec.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velvetec.client.GeoClientConfig;
import com.velvetec.core.Constants;
import com.velvetec.core.LocationData;
import com.velvetec.util.GCLogger;
import com.velvetec.util.WeakContext;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class VelveTecLocationManager {
	private static final long MIN_UPDATE_TIME = 100;
	private static final String TAG = "VelveTecLocationManager";
	/**
	 * Its getLocationAvailableIn and isGpsLocationAvailable values decide when onLocationChanged
	 * stops waiting for GPS.
	 */
	private final GpsStatusListener gpsStatusListener = new GpsStatusListener();
	/**
	 * Providers subscribed in the current cycle. A response is sent once responseProviders
	 * contains all of them, so an empty set counts as ready.
	 */
	private final Set<String> expectedProviders = new HashSet<String>();
	/**
	 * Providers that have delivered at least one fix since setupLocationProviders last cleared it.
	 */
	private final Set<String> responseProviders = new HashSet<String>();
	private final WifiGsmLocationService externalLocationService = new WifiGsmLocationService();
	/**
	 * Held by onLocationChanged while it updates currentLocation and the two provider sets.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Latest fix per provider name for the current cycle; cleared by each requestLocation and
	 * handed to the Handler as msg.obj.
	 */
	private final Map<String, LocationData> currentLocation = new HashMap<String, LocationData>();
	private VelveTecLocationListener listener = new VelveTecLocationListener();
	/**
	 * Weak so this manager does not keep the caller's Handler alive; responses are dropped once it
	 * has been collected.
	 */
	private WeakReference<Handler> handler = null;
	private Handler watchdogHandler= null;
	private Runnable watchDog = null;
	private boolean useExternalProvider = false;
	private String externalProviderUrl = "";
	private boolean isListenerSubscribed = false;
	/**
	 * Taken after all providers are subscribed; onLocationChanged measures elapsedTime from here.
	 */
	private long startTime = 0;	
	/**
	 * Passed with the service URL to the external location service; setConfiguration sets it to
	 * the rescanning attempts count.
	 */
	private int retransmissionCount = 0;
	/**
	 * A value of -1 means no rescan cycle is running. The first request sets it to
	 * mRescanningAttemptsCount, each rescan decrements it, and it returns to -1 once a response
	 * is sent.
	 */
	private int mCounter = -1;
	private int mExternalLocationTimeout = 0;
	private LocationRequest locationRequest;
	private GoogleApiClient mGoogleApiClient;
	
	/**
	 * True only while WiFi is on because turnOnWifiManually enabled it, so cancelRequestLocation
	 * turns off only WiFi that this class turned on.
	 */
	boolean isManualTurnOnWifi = false;
    int mScanningInterval = Constants.ANDROID_SCANNING_INTERVAL_DEFAULT;
    int mRescanningAttemptsCount = Constants.ANDROID_RESCANNING_ATTEMPTS_COUNT_DEFAULT;
    boolean mIsWifiAutoOn = true;
    static final int ALERT_SHOW_EVERY_TIME = 1;
    /**
     * With ALERT_SHOW_EVERY_TIME, requestLocation uses the extended watchdog, which can report a
     * disabled GPS provider; any other mode uses the basic one.
     */
    int mDisabledAlertMode = ALERT_SHOW_EVERY_TIME;
    	
   public VelveTecLocationManager (Handler callback) {
        super();
        handler = new WeakReference<Handler>(callback);
        LocationManager locationManager = (LocationManager) WeakContext.getSystemService(
                Context.LOCATION_SERVICE);
        // Apps targeting R and later can't add a GpsStatus listener on API 31+: GNSS status from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.registerGnssStatusCallback(gpsStatusListener.asGnssCallback());
        } else {
            locationManager.addGpsStatusListener(gpsStatusListener);
        }
        
        // Fused location is prepared only when Play services report SUCCESS. connect() completes
        // asynchronously, so requests made before the connection is up use the system network
        // provider instead.
        if (googlePlayServicesAvailable()) {
            Context ctx = WeakContext.getContext();
            if (ctx == null) {
            	GCLogger.warn("Couldn't get an application context.");
            }
        	locationRequest = LocationRequest.create();
            // Asks for updates as often as every 100 ms at low power priority.
            locationRequest.setInterval(MIN_UPDATE_TIME);
            locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            locationRequest.setFastestInterval(MIN_UPDATE_TIME);
            mGoogleApiClient = new GoogleApiClient.Builder(ctx)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new ConnectionCallbacks())
                    .addOnConnectionFailedListener(new ConnectionFailedListener())
                    .build();
            mGoogleApiClient.connect();
        }
    }

	/**
	 * Starts or restarts a cycle. mCounter is reset only when no cycle is running, so a rescan
	 * started by the watchdog keeps its reduced count. With no usable provider the response goes
	 * out at once with an empty map and no watchdog is posted.
	 */
	public synchronized void requestLocation (boolean useExternalProvider, int external_location_timeout) {
		if (mCounter == -1) {
			mCounter = mRescanningAttemptsCount;
		}
		currentLocation.clear();
		this.useExternalProvider = useExternalProvider;
		mExternalLocationTimeout = external_location_timeout;
        setupLocationProviders (external_location_timeout);
        String logProviders = "Available providers: ";
        for (String provider : expectedProviders) {
        	logProviders += provider;
 		}
        GCLogger.info(logProviders);
		if (expectedProviders.isEmpty()) {
			sendLocationResponse (Constants.LOCATION_RESPONSE);
	        GCLogger.warn("There are no active location providers.");
		} else {
            // Watchdog that we didn't resolve location for a long time
		    if (mDisabledAlertMode == ALERT_SHOW_EVERY_TIME) {
		        setupWatchdogTimerExtended();
            } else {
		        setupWatchdogTimer();
            }
		}
    }

	/**
	 * Undoes everything setupLocationProviders subscribed, plus the watchdog. Each step checks its
	 * own flag or reference, so with nothing active it only calls removeUpdates on the external
	 * service.
	 */
	public void cancelRequestLocation () {
        if (isManualTurnOnWifi) { // Turn off WiFi if we turn it on
			isManualTurnOnWifi = false;
			WifiManager mWifiManager = (WifiManager) WeakContext.getSystemService(Context.WIFI_SERVICE);
			if (mWifiManager != null) {
				mWifiManager.setWifiEnabled(false);
			}
		}			

        expectedProviders.clear();
        if (watchDog != null) {
        	watchdogHandler.removeCallbacks(watchDog);
        	watchDog = null;
        }

        // Handle location manager
        if (isGooglePlayServicesConnected()) {
        	LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, listener);
        }
        if (isListenerSubscribed) {
        	LocationManager locMan = (LocationManager) WeakContext.getSystemService(
                    Context.LOCATION_SERVICE);
        	locMan.removeUpdates(listener);
        	isListenerSubscribed = false;
        }
       
        // Handle external service
        externalLocationService.removeUpdates();
    }
	
	/**
	 * A null config keeps the current settings but still logs them.
	 */
	public void setConfiguration(GeoClientConfig config) {
		if (config != null) {
			externalProviderUrl = config.getGsmWifiLocationUrl();
			retransmissionCount = config.getRescanningAttemptsCount(); 
			mScanningInterval = config.getScanningInterval();
			mRescanningAttemptsCount = config.getRescanningAttemptsCount();
			mIsWifiAutoOn = config.isWifiAutoOn();
			mDisabledAlertMode = config.getDisabledAlertMode();
		}
		GCLogger.info("Rescanning interval: " + mScanningInterval);
		GCLogger.info("Rescanning attempts count: " + mRescanningAttemptsCount);
	}

	/**
	 * The response starts by unsubscribing everything, so the watchdog is removed and no further
	 * fixes are requested.
	 */
	private void sendLocationResponse (int what) {
		cancelRequestLocation ();
        Message msg = Message.obtain();
        msg.what = what;
        // arg1 is the number of rescans done in this cycle. With 3 attempts, a response after two
        // watchdog rescans finds mCounter at 1 and gives 3 - 1 = 2, while a response before any
        // rescan gives 0.
        msg.arg1 = mCounter == -1 ? 0 : mRescanningAttemptsCount - mCounter;
        // The cycle ends with its response, so the next request starts with all its rescans.
        mCounter = -1;
        // The receiver gets the currentLocation map itself, not a copy.
        msg.obj = currentLocation; 
		
		Handler _handler = handler.get();
		if (_handler != null) {
   		    _handler.sendMessage(msg);
		}
	}
	
	@SuppressWarnings("deprecation")
    private boolean isProviderEnabled(String provider) {
		// Reports false when the location service can't be obtained.
		Object locationManagerObj = WeakContext.getSystemService(Context.LOCATION_SERVICE);
		if (locationManagerObj != null) {
			LocationManager locationManager = (LocationManager) locationManagerObj;
			return locationManager.isProviderEnabled(provider);
		}
		return false;
	}
	
	/**
	 * Basic watchdog: it rescans only while both the GPS and network providers are enabled, no
	 * usable fix exists and more than one attempt remains; otherwise it sends whatever was
	 * gathered.
	 */
	private void setupWatchdogTimer() {
        watchDog = new Runnable (){
            public void run() {
            	boolean isCurLocEmpty = true;
            	
            	// A fix counts as missing when nothing arrived, or when the only entry is the
            	// external provider with a nonzero error code.
            	if (currentLocation.isEmpty() || 
            		(currentLocation.size() ==1 && 
            			currentLocation.containsKey("ExternalLocationProvider") &&
            			currentLocation.get("ExternalLocationProvider").getErrCode() != 0))
            	{
            		isCurLocEmpty = true; 
            	}
            	else 
            	{
            		isCurLocEmpty = false; 
            	}

                // Example with mRescanningAttemptsCount 3: runs at mCounter 3 and 2 rescan, logged
                // as #1 and #2, and the run at mCounter 1 sends the response, so a cycle makes at
                // most attempts minus one rescans.
                if (isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                    isProviderEnabled(LocationManager.NETWORK_PROVIDER) && isCurLocEmpty &&
                    mCounter > 1) {
        			GCLogger.info("Rescanning #" + (mRescanningAttemptsCount - mCounter + 1));
        			mCounter--;
                	// Removes the old subscriptions and watchdog before requestLocation adds new
                	// ones.
                	cancelRequestLocation();
                    
        			requestLocation(useExternalProvider, mExternalLocationTimeout);
        		}else {
        			sendLocationResponse(Constants.LOCATION_RESPONSE);
        			mCounter = -1;
        		}
            }
          };
          // new Handler() binds to the calling thread's Looper, so requestLocation must run on a
          // Looper thread; a rescan calls it again from that same thread.
          watchdogHandler = new Handler();
          watchdogHandler.postDelayed(watchDog, mScanningInterval);
	}
	
	/**
	 * Extended watchdog, checked in order: a usable fix sends LOCATION_RESPONSE; a disabled GPS
	 * provider sends GPS_PROVIDER_DISABLED even if the network provider works; an enabled network
	 * provider with more than one attempt left rescans; anything else sends LOCATION_RESPONSE.
	 */
	private void setupWatchdogTimerExtended() {
        watchDog = new Runnable (){
            public void run() {
            	boolean isCurLocEmpty = true;
            	
            	if (currentLocation.isEmpty() || 
            		(currentLocation.size() == 1 && 
            			currentLocation.containsKey("ExternalLocationProvider") &&
            			currentLocation.get("ExternalLocationProvider").getErrCode() != 0))
            	{
            		isCurLocEmpty = true; 
            	}
            	else 
            	{
            		isCurLocEmpty = false; 
            	}            
            	if (!isCurLocEmpty) {
            		sendLocationResponse (Constants.LOCATION_RESPONSE);
        			mCounter = -1;
            	}
            	else if (!isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            			sendLocationResponse (Constants.GPS_PROVIDER_DISABLED);
            			mCounter = -1;
            	}
                else if (isProviderEnabled(LocationManager.NETWORK_PROVIDER) &&
                	     mCounter > 1) {
    				GCLogger.info("Rescanning #" + (mRescanningAttemptsCount - mCounter + 1));
        			mCounter--;
                	cancelRequestLocation();
        			requestLocation(useExternalProvider, mExternalLocationTimeout);
        		} else {
                    sendLocationResponse(Constants.LOCATION_RESPONSE);
        			mCounter = -1;
        		}
            }
          };
          watchdogHandler = new Handler();
          watchdogHandler.postDelayed(watchDog, mScanningInterval);
	}
		
	/**
	 * setupExternalProvider reads useExternalProvider, so requestLocation must set it before
	 * calling here.
	 */
	private void setupLocationProviders(int external_location_timeout) { 
        isListenerSubscribed = false;
        responseProviders.clear();
 		expectedProviders.clear();
 		// Lets the listener send one response in this cycle again.
 		listener.initialize();
 		
 		setupGpsLocationListener();
 		setupExternalProvider(external_location_timeout);
		setupWifiLocationProvider();
		
 		// Taken after every subscription, so elapsedTime excludes setup time.
 		startTime = System.currentTimeMillis();
 	}
	
	private boolean googlePlayServicesAvailable(){
		boolean result = false;
	    Context ctx = WeakContext.getContext();
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
	    
	    if(resultCode == ConnectionResult.SUCCESS){
	    	result = true;
	    }
		return result;
	}
	
	private boolean isGooglePlayServicesConnected() {
		return (mGoogleApiClient != null && mGoogleApiClient.isConnected());
	}
	
	/**
	 * Enables WiFi only when auto-on is configured, CHANGE_WIFI_STATE is granted and WiFi is off,
	 * and records that it did so.
	 */
	private void turnOnWifiManually() {
		@SuppressWarnings("deprecation")
		WifiManager mWifiManager = (WifiManager) WeakContext.getSystemService(Context.WIFI_SERVICE);
		if (mIsWifiAutoOn && 
			(PackageManager.PERMISSION_GRANTED == WeakContext.getContext().checkCallingOrSelfPermission(
					android.Manifest.permission.CHANGE_WIFI_STATE)) && 
			mWifiManager != null && mWifiManager.isWifiEnabled() != true) {
			GCLogger.info("Auto turn on wifi");
			mWifiManager.setWifiEnabled(true);
			isManualTurnOnWifi = true;
		}
	}
	
	/**
	 * Prefers fused updates when Play services are connected, adding FUSED_PROVIDER. Otherwise it
	 * subscribes the system network provider only if that provider is enabled.
	 * setupLocationProviders does not use the boolean result.
	 */
	private boolean setupWifiLocationProvider() {
		boolean result = false;
		if (isGooglePlayServicesConnected()) { // Use Google Location API
			turnOnWifiManually();			
			LocationServices.FusedLocationApi.requestLocationUpdates(
					mGoogleApiClient, locationRequest, listener);
    		expectedProviders.add(LocationManager.FUSED_PROVIDER);
    		result = true;
		} else { // Use system location providers	    
		    LocationManager locMan = (LocationManager) WeakContext.getSystemService(
		                Context.LOCATION_SERVICE);
		    if (locMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
		    	turnOnWifiManually();
		        // Updates at most every 100 ms with no minimum distance.
		        locMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
		                MIN_UPDATE_TIME, 0, listener);
		        isListenerSubscribed = true;
	    		expectedProviders.add(LocationManager.NETWORK_PROVIDER);
	    		result = true;
	    	}
	    }    
		return result;
	}
	
	private boolean setupExternalProvider(int external_location_timeout) {
		boolean result = false;
		if (useExternalProvider && startExternalLocationService(external_location_timeout)) {
			expectedProviders.add("ExternalLocationProvider");
			result = true;
		}
		return result;
	}
	
	/**
	 * Subscribes GPS only if it is enabled, so a disabled GPS never enters expectedProviders.
	 */
	private boolean setupGpsLocationListener() {
		boolean result = false;
	    LocationManager locMan = (LocationManager) WeakContext.getSystemService(
	                Context.LOCATION_SERVICE);
		if (locMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
	    	locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
	                MIN_UPDATE_TIME, 0, listener);
	        isListenerSubscribed = true;
    		expectedProviders.add(LocationManager.GPS_PROVIDER);
    		result = true;
	    }
		return result;
	}
	
	private boolean isLocationDataReady() {
		return responseProviders.containsAll(expectedProviders);
 	}

 	/**
 	 * Succeeds only when the phone reports a GSM radio and cell data is available. The external
 	 * result then arrives through the shared listener, bounded by external_location_timeout.
 	 */
 	private boolean startExternalLocationService (int external_location_timeout) {
 		boolean result = false;
 		
 		if (!VelveTecPhoneManager.isPhoneRadioAvailable()) {
 			GCLogger.warn("The device doesn't support GSM Radio Type.");
 		} else {
	 		CellData cellData = VelveTecPhoneManager.getCellTowerData();
			if(cellData == null) {
		        GCLogger.warn("Couldn't not get a list of Cell Towers (result=null).");
			} else {
				externalLocationService.setServiceUrl(externalProviderUrl, retransmissionCount);
				externalLocationService.requestLocation(null, cellData, listener, external_location_timeout);
		    	result = true;
		    }
		}
 		return result;
 	}
	
    /**
     * One listener serves the system, fused and external providers, keyed by each fix's provider
     * name.
     */
    protected class VelveTecLocationListener implements LocationListener,
                com.google.android.gms.location.LocationListener {
    	private boolean isLocationSent = false;
    	
    	public void initialize() {
    		isLocationSent = false;
    	}
    	
        @Override
        public void onLocationChanged( Location location ){
    		lock.lock();
    		try {
    			// After one response in a cycle, later fixes are ignored until initialize runs for
    			// the next request.
    			if (!isLocationSent) {
    	        	if (location != null) {
		        		long elapsedTime = System.currentTimeMillis() - startTime;
		        		// External fixes also carry the service's request, response and error
		        		// code. The provider name is matched with contains, not equality.
		        		if (location.getProvider().contains("ExternalLocationProvider")) {
		        			if (currentLocation.containsKey(location.getProvider())) {
	    		        		currentLocation.get(location.getProvider()).updateLocationData( 
	    		        			new LocationData(location.getProvider(), 
			            			location, 
			            			elapsedTime,
			            			externalLocationService.getRequest(),
			            			externalLocationService.getResponse(),
			            			externalLocationService.getErrorCode()));
	    		        	} else {
		            			currentLocation.put(location.getProvider(), new LocationData(location.getProvider(), 
		            			location, 
		            			elapsedTime,
		            			externalLocationService.getRequest(),
		            			externalLocationService.getResponse(),
		            			externalLocationService.getErrorCode()));
	            			}
		        		} else {
		        			if (currentLocation.containsKey(location.getProvider())) {
		        				currentLocation.get(location.getProvider()).updateLocationData(
		        						new LocationData(location.getProvider(), location, elapsedTime));
		        			} else {
		        				currentLocation.put(location.getProvider(), 
		        						new LocationData(location.getProvider(), location, elapsedTime));	
		        			}
		        		}
		        		// Disable GPS provider by timeout
		        		if (!(elapsedTime < gpsStatusListener.getLocationAvailableIn()) && 
		        			!gpsStatusListener.isGpsLocationAvailable() &&
		        			expectedProviders.contains(LocationManager.GPS_PROVIDER)) {
		        			expectedProviders.remove(LocationManager.GPS_PROVIDER);
		        	        GCLogger.info("Timeout, Remove GPS provider..." + 
		        	        		gpsStatusListener.getLocationAvailableIn() + " " + 
		        	        		(System.currentTimeMillis() - startTime));
		        		}
		        		if (!responseProviders.contains(location.getProvider())) {
		        			responseProviders.add(location.getProvider());
		        		}
		        		// For example, with GPS and network expected, a network fix alone is not
		        		// enough until GPS answers or is dropped by the timeout above.
		        		if (isLocationDataReady()) {
		        			isLocationSent = true;
		        			sendLocationResponse (Constants.LOCATION_RESPONSE);
		        		}
    	        	}
    			}
    	    } finally {
	        	lock.unlock();
    	    }
        }
        @Override
        public void onProviderDisabled( String provider ){
        }
        @Override
        public void onProviderEnabled( String provider ){
        }
        @Override
        public void onStatusChanged( String provider, int status, Bundle extras ){
        }
    }
    
    /**
     * The callbacks do nothing; connection state is read on demand through
     * isGooglePlayServicesConnected.
     */
    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
    	@Override
        public void onConnected(Bundle bundle) {
        }
    	@Override
        public void onConnectionSuspended(int i) {
    	}

    }
    
    /**
     * A failed connection leaves mGoogleApiClient disconnected, so requests use the system network
     * provider.
     */
    private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
    	@Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
        }
    }
    	
}
