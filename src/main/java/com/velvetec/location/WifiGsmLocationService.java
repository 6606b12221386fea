package com.velvetec.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Message;

import com.velvetec.core.Constants;
import com.velvetec.net.NetInfoManager;
import com.velvetec.restful.client.HttpRegGeoHelper;
import com.velvetec.util.GCLogger;
import com.velvetec.util.GUIDGenerator;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This class provides JSON requests for geolocation using Wi-Fi, Cell Towers and Carriers.
 *
 */
public class WifiGsmLocationService {
	/**
	 * This is empty until setServiceUrl is called, and it is read each time a request is sent.
	 */
	private String serviceUrl = "";
	private JSONObject requestObject = null;
	private String mResponseObject = null;
	
	private LocationSource locationSource = LocationSource.UNKNOWN;
	private LocationListener listener = null;

	private String errorMessage = "";
	private int errorCode = 0;
	/**
	 * This is the retry limit from setServiceUrl; 0 means no retries.
	 */
	private int retransmissionCount = 0;
	private int attemptsNumber = 0;
	private int retryTime = 0;
	private int timeout = Constants.CONNECTION_TIMEOUT;
	
	/**
	 * This message code makes mHandler run doWifiGsmLoc on the handler's thread.
	 */
	private static final int DO_WIFIGSM = 0;

	public enum LocationSource {
		UNKNOWN,
		WIFI_LOCATION,
		GSM_LOCATION,
		WIFI_GSM_LOCATION
	};
	
	/**
	 * A Handler built without a Looper binds to the constructing thread's Looper, so this service
	 * must be created on a thread that has one.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case DO_WIFIGSM:
				doWifiGsmLoc();
				break;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * Sets the URL of the Wi-Fi Geolocation service.
	 * @param urlString The URL of the Wi-Fi Geolocation service.
	 * @param  maxAttemptsNumber The maximum number of attempts to get a location according to the requests.
	 */
	public void setServiceUrl(final String urlString, final int maxAttemptsNumber ) {
		this.serviceUrl = urlString;
		this.retransmissionCount = maxAttemptsNumber; 
	}
	
	/**
	 * Returns determined source of location.
	 * @return A LocationSource object.
	 */
	public LocationSource getLocationSource() {
		return this.locationSource;
	}
	
	/**
	 * Stops sending of notifications with a location. Used in conjunction with {@link #requestLocation};
	 */
	public void removeUpdates() {
		// Only the listener is cleared. Messages already queued still send requests, and their
		// callbacks just log a warning.
		this.listener = null;
	}
	
	/**
	 * Returns an error code of the Wi-Fi Geolocation service.
	 * @return An error code of the Wi-Fi Geolocation service.
	 */
	public int getErrorCode() {
		return this.errorCode;
	}
	
	/**
	 * Returns an error message of the Wi-Fi Geolocation service.
	 * @return An error message of the Wi-Fi Geolocation service.
	 */
	public String getErrorMessage() {
		return this.errorMessage;
	}

	/**
	 * Sends a request to the Wi-Fi Geolocation service. 
	 * The method returns immediately, but notification about an appearance of a location will be received asynchronously.
	 * @param wifiData The Wi-Fi Access Points data.
	 * @param cellData The data from a cell tower.
	 * @param listener The LocationListener object for receiving of notifications about an appearance of a location.
	 * @param responseTimeout The response timeout from the GeoLocation Service.
	 * @return Return true when all parameters are correct.
	 */
	public boolean requestLocation(final List<WifiData> wifiData, final CellData cellData, final LocationListener listener, final int responseTimeout) {
		boolean flag = true;
		timeout = responseTimeout;
		// These stay -1 with a generic message unless a response overwrites them.
		errorCode = -1;
		errorMessage = "WifiGsmLocation service - unexpected error.";
		attemptsNumber = 0;
		requestObject = null;
		
		// A null listener sends nothing and returns false, leaving requestObject null.
		if (null == listener) {
			flag = false;
		} else {
			this.listener = listener;
			this.locationSource = LocationSource.UNKNOWN;
			boolean wifiDataPresent = false;
			boolean gsmDataPresent = false;
			requestObject = new JSONObject();
			try {
				// The device MAC and session_id are added only in this branch, so a Wi-Fi-only
				// first request carries neither.
				if (null != cellData) {
					requestObject.put("mac_address", NetInfoManager.getDeviceMACAddress());
					// Add the session GUID.
					JSONObject obj_session_id = new JSONObject();
					obj_session_id.put("retry", this.attemptsNumber);
					obj_session_id.put("id", GUIDGenerator.getGUID());
					requestObject.put("session_id", obj_session_id);
					// Add MobileCountryCode.
					requestObject.put("homeMobileCountryCode", cellData.getMobileCountryCode());
					// Add MobileNetworkCode.
					requestObject.put("homeMobileNetworkCode", cellData.getMobileNetworkCode());
					// Add RadioType.
					requestObject.put("radioType", cellData.getRadioType());
					// Add OperatorName
					requestObject.put("carrier", cellData.getCarrier());
					// Carrier and code fields are sent even with no towers, but only towers set
					// gsmDataPresent.
					if (cellData.getCellTowers().size() > 0) {
							gsmDataPresent = true;
							JSONArray cellTowers = new JSONArray();
							for (CellTower data : cellData.getCellTowers()) {
								JSONObject obj = new JSONObject();
								if (data.hasCellId()) {
									obj.put("cellId", data.getCellId());
								}
								if (data.hasLocationAreaCode()) {
									obj.put("locationAreaCode", data.getLocationAreaCode());
								}
								if (data.hasMobileCountryCode()) {
									obj.put("mobileCountryCode", data.getMobileCountryCode());
								}
								if (data.hasMobileNetworkCode()) {
									obj.put("mobileNetworkCode", data.getMobileNetworkCode());
								}
								if (data.hasAge()) {
									obj.put("age", data.getAge());
								}
								if (data.hasSignalStrength()) {
									obj.put("signalStrength", data.getSignalStrength());	
								}
								if (data.hasTimingAdvance()) {
									obj.put("timingAdvance", data.getTimingAdvance());
								}
								cellTowers.put(obj);
							}
							requestObject.put("cellTowers", cellTowers);
						
					}
				}
				if (null != wifiData) {
					JSONArray wifiPoints = new JSONArray();
					// A non-empty list counts as Wi-Fi data even if every entry lacks a MAC, which
					// yields an empty wifiAccessPoints array.
					wifiDataPresent = (wifiData.size() > 0);
					for (WifiData data : wifiData) { 
						JSONObject obj = new JSONObject();
						// Entries without a MAC address are left out completely.
						if (data.hasMacAddress()) {
							obj.put("macAddress", data.getMacAddress());
							if (data.hasSignalStrength()) {
								obj.put("signalStrength", data.getSignalStrength());	
							}
							if (data.hasAge()) {
								obj.put("age", data.getAge());
							}
							if (data.hasChannel()) {
								obj.put("channel", data.getChannel());
							}
							if (data.hasSignalToNoiseRatio()) {
								obj.put("signalToNoiseRatio", data.getSignalToNoiseRatio());
							}
							wifiPoints.put(obj);
						}
					}
					requestObject.put("wifiAccessPoints", wifiPoints);
				}
			} catch (JSONException e) {
				GCLogger.excp("An error occurred while creating a request to the Geolocation Service. Details: {0}.", e.getMessage());
				// The listener stays set, but no request is posted.
				return false;
			}
			
			// The source reflects only what was sent, not what the service used; it stays UNKNOWN
			// if neither kind was present.
			if (wifiDataPresent && gsmDataPresent) {
				this.locationSource = LocationSource.WIFI_GSM_LOCATION;
			} else if(gsmDataPresent) {
				this.locationSource = LocationSource.GSM_LOCATION;
			} else if(wifiDataPresent) {
				this.locationSource = LocationSource.WIFI_LOCATION;
			}
			mHandler.sendEmptyMessage(DO_WIFIGSM);
		}
		return flag;
	}
	
	/**
	 * requestObject is serialised on each call, so retries send the session_id that was last
	 * updated.
	 */
	private void doWifiGsmLoc(){
		// A retry still queued when requestLocation was called again without a listener has no
		// request left to send.
		if (null == requestObject) {
			return;
		}
		// The reply's retry updates this request, even once requestLocation has reset the field.
		final JSONObject request = requestObject;
     HttpRegGeoHelper helper = new HttpRegGeoHelper(new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				if (null != data) {
					mResponseObject = (String)data;
				} else {
					mResponseObject = null;
				}
				if(null == listener) {
					GCLogger.warn("The listener for receiving of a location from the Geolocation Service is null.");
				} else {
					// A null response is retried at once with a new session id. With a limit of 3,
					// retries 1, 2 and 3 are sent, and the fourth failure is delivered.
					if( (data == null) && (retransmissionCount > attemptsNumber)) {
						attemptsNumber++;
						JSONObject obj_session_id = new JSONObject();
						try {
							obj_session_id.put("retry", attemptsNumber);
							obj_session_id.put("id", GUIDGenerator.getGUID());
							request.put("session_id", obj_session_id);
						} catch (JSONException e) {
						GCLogger.excp("An error occurred while updating a request to the Geolocation Service. Details: {0}.", e.getMessage());
						}
						mHandler.sendEmptyMessage(DO_WIFIGSM);
					} else {
						// The listener always gets a Location, which keeps default coordinates on
						// error or timeout, so callers must check getErrorCode for 0.
						Location loc = new Location("ExternalLocationProvider");
						if (null != data) {
							try {
								JSONObject jsonResponse = new JSONObject((String)data);
								String keyError = "error";
								if(jsonResponse.has(keyError)) {
									JSONObject jsonError = (JSONObject)jsonResponse.get(keyError);
									errorCode = jsonError.getInt("code");
									errorMessage = jsonError.getString("message");
									// The service is still processing the request and asks to retry later.
									if ( 15 == errorCode) {
										// retry_time is in seconds and is converted to
										// milliseconds; for example, "5" gives 5000.
										retryTime = Integer.parseInt(jsonError.getString("retry_time")) * Constants.SECONDS_TO_MILLISECONDS;
										GCLogger.warn("The GeoLocation Service is still processing a request. Details: retry_time=[{0}]", retryTime);
										// The counter rises before the check, so with a limit of 3
										// this path reposts only attempts 1 and 2.
										attemptsNumber++;
										// A retry time of zero or less, or a reached limit, falls
										// through and delivers the error Location.
										if ((0 < retryTime) && (retransmissionCount > attemptsNumber)) {
											 // Add the session GUID.
											JSONObject obj_session_id = new JSONObject();
										    obj_session_id.put("retry", attemptsNumber);
										    obj_session_id.put("id", GUIDGenerator.getGUID());
										    request.put("session_id", obj_session_id);
										    mHandler.sendEmptyMessageDelayed(DO_WIFIGSM, retryTime);
										    GCLogger.info("Try to repost a request for geolocating. Current attempts_number=[{0}]", attemptsNumber);
										    // This return skips notifying the listener while a
										    // delayed retry is pending.
										    return;
										}
									}
								} else if (jsonResponse.has("location")) {
									JSONObject jsonLocation = (JSONObject)jsonResponse.get("location");
									// Accuracy is read from the top level of the response, not
									// from the location object.
									loc.setAccuracy((float)jsonResponse.getDouble("accuracy"));
									loc.setLatitude(jsonLocation.getDouble("lat"));
									loc.setLongitude(jsonLocation.getDouble("lng"));
									
									errorCode = 0;
									errorMessage = "";
								} else {
									// With neither key present, errorCode keeps its earlier value,
									// which is -1 on a first attempt.
									errorMessage = "Invalid json format";
								}
							} catch (JSONException e) {
								errorMessage = "Invalid json format. Details: " + e.getMessage();
								GCLogger.excp("An error occurred while parsing a response from the Geolocation Service. Details: {0}.", e.getMessage());
							}
						}
						listener.onLocationChanged(loc);
					}
				}
			}
		});
     helper.getWifiGsmLoc(serviceUrl, this.timeout, request.toString());
		}
	
	/**
	 * This reflects the latest session_id written by a retry; null before any request.
	 */
	public String getRequest() {
		return null == requestObject ? null : requestObject.toString();
	}

	public String getResponse() {
		return mResponseObject;
	}
}
