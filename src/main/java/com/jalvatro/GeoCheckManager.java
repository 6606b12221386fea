/*
 * Runs geolocation compliance checks while the user is in a real-money game or the sports book,
 * and drives tax and session timers from their results. A trigger comes from startGeoCheck or from
 * a GeoCheckReceiver broadcast. runLicenseRequest fetches a licence on a one-shot executor, and
 * receiveLicense2 then hands the key to mVelveTecClient.triggerGeolocation on the main thread. The
 * client reports back through onGeolocationAvailable or onGeolocationFailed. Location data is
 * posted by performGeoCheckRequest, which stores the response code and next check time, and
 * handleLocationResult acts on them before scheduleGeoCheck enqueues the next WorkManager job. All
 * state lives in one singleton that init must create before getInstance is used.
 */
package com.jalvatro;

import app.bridge.GeoCheckCallback;
import app.bridge.VelveTecManager;
import app.bridge.GeoEventListener;
import app.events.ScheduledEventController;
import app.events.SecondaryScheduler;
import app.net.HttpPostClient;
import app.net.SessionHolder;
import prefs.GeoBufferPrefs;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.velvetec.client.VelveTecClientDeviceConfigListener;
import com.velvetec.client.VelveTecClientException;
import com.velvetec.client.VelveTecClientListener;
import com.velvetec.client.IVelveTecClient;
import com.google.gson.Gson;
import com.jalvatro.model.GeoResponseMsg;
import com.jalvatro.net.models.DismissGeoDialogEvent;
import com.jalvatro.net.models.DismissPopUpEvent;
import com.jalvatro.net.models.GeoCheckSuccessEvent;
import com.jalvatro.net.models.LoadMainPage;
import com.jalvatro.services.TaxEventsSchedulerService;
import com.resortscasino.pro.R;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Singleton that acts as listener for the VelveTec client's location and device-config callbacks
 * and for web view session start and end. Its fields are written both on the main thread and on
 * the executor threads that run the requests.
 */
public class GeoCheckManager implements VelveTecClientListener, GameWebViewClient.SessionListener, VelveTecClientDeviceConfigListener {

	/**
	 * Holds a Context for the life of the process. Each init call replaces mContext, mUiListener
	 * and mWebBridge on this single instance.
	 */
	@SuppressLint("StaticFieldLeak")
	private static GeoCheckManager sInstance;

	/**
	 * Assigned only by init, not by the constructor. Receivers, WorkManager and string lookups all
	 * need it, and checkContextNotNull throws while it is null.
	 */
	private Context mContext;
	private String mUserId;
	/**
	 * Sent as sid in every licence and geocheck request; a null value makes hasValidCredentials
	 * fail.
	 */
	private String mSessionKey;
	/**
	 * Overwritten by fetchGeoLicense from the response's licenseKey field, then passed to
	 * triggerGeolocation.
	 */
	private String mLicenseKey;
	private String mCookies;
	/**
	 * Set by handleUrlChange when a real-play URL arrives after the check expired. A later code-0
	 * result posts it in a GeoCheckSuccessEvent and clears it.
	 */
	private String mRealGameUrl;
	private boolean mInRealGame;
	private String mRedirectUrl;
	private String mRequestedUrl;
	/**
	 * Response code of the last geocheck: 0 means success, and -2 means the field was missing.
	 */
	private int mResponseCode;
	/**
	 * Epoch millis of the next check. stopTaxAndSessionSchedulers sets it to -1,
	 * resetGeoCheckTimers sets it to 0, and performGeoCheckRequest sets it to now plus TTL minus
	 * buffer.
	 */
	private long mNextCheckTime;
	private boolean mIsValid;
	/**
	 * Starts at -1 and becomes -2 when the licence response lacks responseCode. Only 0 leads to
	 * triggerGeolocation.
	 */
	int mLicenseResponseCode = -1;
	String mLicenseRedirectUrl = null;

	/**
	 * Counts as running from submit until the future is done or cancelled; see
	 * isLocationTaskRunning.
	 */
	FutureTask<String> mLocationTask;
	private VelveTecManager mVelveTecClient;
	private GeoEventListener mUiListener;
	private GeoCheckCallback mWebBridge;
	ExecutorService mLocationExecutor;

	/**
	 * Volatile because the receiver and the failure callback read it while other calls switch it.
	 * When false, a plain trigger broadcast starts no licence request and location failures are
	 * ignored.
	 */
	private volatile boolean mGeoCheckAllowed = true;

	private boolean mInSportsBook = false;
	/**
	 * Passed as the reason to triggerGeolocation. The values set here are Launch,
	 * SportsBookLaunch, CasinoRealPlay and RealPlayReGeo.
	 */
	private String mGeoReason = "Launch";
	/**
	 * When true, a successful result stops the tax and session schedulers instead of starting
	 * them. It is reset to false after each such result.
	 */
	private boolean mUserInGame = false;
	/**
	 * Built by performGeoCheckRequest and sent to the web page as Gson JSON. It is cleared on
	 * failures and on re-geo triggers so that a stale result is not resent.
	 */
	private GeoResponseMsg mGeoResponse = null;
	/**
	 * Picks the secondary or tertiary request in onGeolocationAvailable and is part of the
	 * between-checks test in handleUrlChange.
	 */
	private boolean mAwaitingLicense = true;
	ExecutorService mLicenseExecutor;
	FutureTask<Boolean> mLicenseTask;
	private GeoCheckReceiver mReceiver;

	/**
	 * Only wires the listeners. mContext stays null until init sets it.
	 */
	private GeoCheckManager(Context context) {
		setupVelveTec(context);
	}

	/**
	 * False before the first submit; a cancelled future also counts as done.
	 */
	private boolean isLocationTaskRunning() {
		 return mLocationTask != null && !mLocationTask.isDone();
	}

	private boolean isLicenseTaskRunning() {
		 return mLicenseTask != null && !mLicenseTask.isDone();
	}

	/**
	 * Form body with request=geocheck, the URL-encoded session key as sid and the location data as
	 * packet. Returns null on success or the exception text on failure.
	 */
	private String requestGeoCheckPrimary(String locationData) {
		return performGeoCheckRequest(String.format("request=geocheck&sid=%s&packet=%s", Uri.encode(mSessionKey), Uri.encode(locationData)));
	}

	/**
	 * Same body as requestGeoCheckPrimary; chosen in sports-book mode while mAwaitingLicense is
	 * true.
	 */
	private String requestGeoCheckSecondary(String locationData) {
		return performGeoCheckRequest(String.format("request=geocheck&sid=%s&packet=%s", Uri.encode(mSessionKey), Uri.encode(locationData)));
	}

	/**
	 * Same body again; chosen in sports-book mode while mAwaitingLicense is false.
	 */
	private String requestGeoCheckTertiary(String locationData) {
		return performGeoCheckRequest(String.format("request=geocheck&sid=%s&packet=%s", Uri.encode(mSessionKey), Uri.encode(locationData)));
	}

	/**
	 * url is a template with one %s for the session key, so "request=geoLicense&sid=%s" with key
	 * abc becomes "request=geoLicense&sid=abc".
	 */
	private Boolean requestLicenseTask(String url) {
		return fetchGeoLicense(String.format(url, mSessionKey));
	}

	/**
	 * Unregistering first means that repeated calls from startGeoCheck, resumeGeoCheck and
	 * enterRealGame leave a single receiver. From API 33 it is registered as not exported, so
	 * other apps cannot deliver to it.
	 */
	private void registerGeoCheckReceiver() {
		unregisterGeoCheckReceiver();
		mReceiver = new GeoCheckReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.resortscasino.pro.GEO_CHECK_TRIGGER_ACTION");
		filter.addAction("com.resortscasino.pro.RE_GEO_CHECK_TRIGGER_ACTION");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mReceiver, filter);
		}
		Timber.i("GeoCheckReceiver - registerGeoCheckReceiver()");
	}

	/**
	 * A call made while credentials are missing, the client is busy or a licence task is running
	 * is dropped, not queued.
	 */
	private void runLicenseRequest(String request) {
		if (!hasValidCredentials()) {
			return;
		}
		if (mVelveTecClient.isEnabled()) { // VelveTec is busy
			Timber.i("Geocheck is already busy");
			return;
		}
		if (!isLicenseTaskRunning()) {
			// Each request gets its own executor. The shutdown below lets the submitted task
			// finish and then ends the thread.
			mLicenseExecutor = Executors.newSingleThreadExecutor();
			String reason = mGeoReason;
			// The request is awaited on the executor's thread, not on the calling one (often the
			// main thread). Its result is handled on the main thread, with the reason the check
			// was started for, and the task counts as running until then.
			mLicenseTask = (FutureTask<Boolean>) mLicenseExecutor.submit(() -> {
				Boolean result = requestLicenseTask(request);
				CountDownLatch handled = new CountDownLatch(1);
				new Handler(Looper.getMainLooper()).post(() -> {
					mGeoReason = reason;
					receiveLicense2(result);
					handled.countDown();
				});
				handled.await();
				return result;
			});
			// Rejects further submissions; the task already submitted still runs to completion.
			mLicenseExecutor.shutdown();
		}
	}

	/**
	 * Static so the system can create it. It reaches state through getInstance, which throws if
	 * init has not run.
	 */
	public static class GeoCheckReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			GeoCheckManager manager = GeoCheckManager.getInstance();
			// a missing intent is handled like a regular geo check trigger
			if(intent == null || "com.resortscasino.pro.GEO_CHECK_TRIGGER_ACTION".equalsIgnoreCase(intent.getAction())){

				Timber.d("Receive intent with: %s", "com.resortscasino.pro.GEO_CHECK_TRIGGER_ACTION");
				if (manager.mGeoCheckAllowed) {
					Timber.d("Run real play game start geo check in TimerTask. isInRealGame = %s", manager.mInRealGame);
					// The sports book always wins. Outside a real game the reason resets to
					// Launch. Inside one, only Launch turns into CasinoRealPlay, so a reason such
					// as RealPlayReGeo is kept.
					if (manager.mInSportsBook) {
						manager.mGeoReason = "SportsBookLaunch";
					} else if (!manager.mInRealGame) {
						manager.mGeoReason = "Launch";
					} else if (manager.mGeoReason.equals("Launch")) {
						manager.mGeoReason = "CasinoRealPlay";
					}
					manager.runLicenseRequest("request=geoLicense&sid=%s");
				} else {
					// When checks are forbidden, no licence request is made and the
					// SecondaryScheduler services run instead.
					SecondaryScheduler.getInstance().runServices(context);
					Timber.d("GeoCheck was canceled. Cancel TimerTask");
				}
			}
			else if ("com.resortscasino.pro.RE_GEO_CHECK_TRIGGER_ACTION".equalsIgnoreCase(intent.getAction())) {
				Timber.d("Receive intent with: %s", "com.resortscasino.pro.RE_GEO_CHECK_TRIGGER_ACTION");
				// A re-check does not look at mGeoCheckAllowed. Clearing the cached response keeps
				// scheduleGeoCheck from resending an old result.
				manager.mGeoResponse = null;
				manager.mGeoReason = "RealPlayReGeo";
				manager.runLicenseRequest("request=geoLicense&sid=%s");
			}
		}

	}

	/**
	 * Delay is nextCheckTime minus now; for example, now plus 290000 gives a 290000 ms delay.
	 * REPLACE under one unique name keeps at most one pending check.
	 */
	private void scheduleNextGeoCheck(Context context, long nextCheckTime) {
		OneTimeWorkRequest geoCheckWorkSpec = new OneTimeWorkRequest.Builder(GeoCheckWorker.class)
				.setInitialDelay(nextCheckTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
				.setConstraints(Constraints.NONE)
				.addTag("com.resortscasino.pro.GEO_CHECK_TRIGGER_ACTION").build();
		WorkManager.getInstance(context).enqueueUniqueWork("com.resortscasino.pro.GEO_CHECK_TRIGGER_ACTION",
				ExistingWorkPolicy.REPLACE, geoCheckWorkSpec);
	}

	private void stopTaxAndSessionSchedulers() {
		// -1 makes the between-checks test in enterRealGame and handleUrlChange fail, so the next
		// real-game entry needs a fresh check.
		this.mNextCheckTime = -1L;
		TaxEventsSchedulerService.stopTaxService(mContext);
		SessionDurationManager.getInstance().pauseSession();
		SessionDurationManager.getInstance().markInGame(false);
		SessionDurationManager.getInstance().cancelUpdateAlarm(mContext);
	}

	/**
	 * The finally block drops the reference even when unregistering throws, so the next register
	 * starts from a clean state.
	 */
	private void unregisterGeoCheckReceiver() {
		try {
			if(mReceiver!=null) {
				mContext.unregisterReceiver(mReceiver);
				Timber.d("unregisterGeoCheckReceiver()");
			}
		} catch (Exception e) {
			Timber.e(e, "Geo check receiver unregister failed");
		} finally {
			mReceiver = null;
		}
	}

	/**
	 * Runs on the main thread, posted by runLicenseRequest. A TRUE result with code 0 starts
	 * geolocation, and a TRUE result with another code goes to ScheduledEventController. A null
	 * result is reported only in sports-book mode.
	 */
	private void receiveLicense2(Boolean result) {
		if (result != null && result) {
			if (mLicenseResponseCode == 0) {
				Timber.i("receiveLicense() - onPostExecute()");
				try {
					Timber.i("Triggering Geolocation. \n UserID : " + mUserId + " \n geolocationReason : " + mGeoReason);
					// The outcome arrives later through the listener callbacks
					// onGeolocationAvailable or onGeolocationFailed.
					mVelveTecClient.triggerGeolocation(
							mLicenseKey,
							mUserId,
							null,
							mGeoReason,
							mSessionKey);
					Timber.d("runGeoCheck in time : %s", new Date(System.currentTimeMillis()));
				} catch (VelveTecClientException e) {
					Timber.e(e, "VelveTec error");
					e.printStackTrace();
				}
			} else {
				Timber.d("receiveLicense() JSONException, mResponseCode: " + mLicenseResponseCode + ", mRedirectUrl: " + mLicenseRedirectUrl);
				// true means the UI shows the code and redirect URL; false is treated as a stop
				// code.
				if (ScheduledEventController.getInstance().handleRequest(mContext, mLicenseResponseCode)) {
					if (mUiListener != null) {
						mUiListener.onErrorCode(mLicenseResponseCode, mLicenseRedirectUrl);
					}
				} else {
					// A stop code: a trigger queued before it starts no second licence request.
					allowGeoCheckExecution(false);
				}
			}
		} else {
			// case when something went wrong and we did not manage to load geoLicense
			if (mInSportsBook) {
				// Same JSON shape as a geocheck response, with code -1 and isValid false, so the
				// page sees a failed check. The scheduler below runs only when a UI listener is
				// set.
				mWebBridge.onGeoMessage("{detail:{type:'GEO_CHECK_RESPONSE',payload:{responseCode :-1,nextCheckTime : 0,isValid: false}}}");
				if (mUiListener != null) {
					mUiListener.onMessage(mContext.getString(R.string.error_occurred),
							String.format(mContext.getString(R.string.sorry_something_went_wrong), "License is null"));
					SecondaryScheduler.getInstance().runServices(mContext);
				}
			}
		}
	}

	/**
	 * error is the exception text from performGeoCheckRequest, or null when the response was
	 * parsed.
	 */
	private void handleLocationResult(String error) {
		if (error != null) { // error with location
			if (mUiListener != null) {
				mUiListener.onMessage(mContext.getString(R.string.error_occurred), mContext.getString(R.string.geo_check_alert_location_failed_title));
			}
			stopTaxAndSessionSchedulers();
			if(mInSportsBook) {
				mWebBridge.onGeoMessage("{detail: {type:'GEO_CHECK_RESPONSE',payload:{responseCode :-1,nextCheckTime : 0,isValid: false}}}");
				setInSportsBook(false);
			}
			mGeoResponse = null;
			return;
		}
		// The parsed response goes to the page before its code is inspected, in both modes.
		if (mInSportsBook || mInRealGame) {
			mWebBridge.onGeoMessage(new Gson().toJson(mGeoResponse));
		}
		// Any nonzero code, including -2 for a missing field, stops timers and drops the pending
		// game URL. It returns before scheduleGeoCheck, so no next check is queued.
		if (mResponseCode != 0) {
			if (ScheduledEventController.getInstance().handleRequest(mContext, mResponseCode)) {
				Timber.d("onGeolocationAvailable(final String s) showErrorOnWebSite, responseCode: " + mResponseCode + ", redirectUrl: " + mRedirectUrl);
				if (mUiListener != null) {
					mUiListener.onErrorCode(mResponseCode, mRedirectUrl);
				}
			}
			stopTaxAndSessionSchedulers();
			if (mInSportsBook) {
				setInSportsBook(false);
			}
			mGeoResponse = null;
			mRealGameUrl = null;
			return;
		}

		Timber.d("onPostExecute %s", mRealGameUrl);
		// geo check successful
		if (mRealGameUrl != null) {
			Timber.d("GeoCheck is successful. Load Real Game");
			if (mRealGameUrl == null || mRealGameUrl.isEmpty()) {
				Timber.d("onPostExecute ERROR: %s", mRealGameUrl);
			}
			if (!mUserInGame) {
				EventBus.getDefault().postSticky(new GeoCheckSuccessEvent(mRealGameUrl));
				SessionDurationManager.getInstance().markInGame(true);
				SessionDurationManager.getInstance().startInGameTimers();
				TaxEventsSchedulerService.clearGeoSwitchDelay(mContext);
				TaxEventsSchedulerService.startTaxService(mContext, mSessionKey, mCookies);
				Timber.d("onPostExecute Start TaxEventsScheduler and SessionDurationScheduler. User in game : %s", mUserInGame);
			} else {
				stopTaxAndSessionSchedulers();
				Timber.d("onPostExecute Stop TaxEventsScheduler and SessionDurationScheduler. User not in game : %s", mUserInGame);
			}
			mUserInGame = false;
			mRealGameUrl = null;
			EventBus.getDefault().postSticky(new DismissGeoDialogEvent());
		}
		// Sports-book path, driven by the flag set in enterRealGame. It starts or stops tax timers
		// without posting a game URL.
		if (mInSportsBook) {
			if(mPendingTaxStart) {
				if (!mUserInGame) {
					TaxEventsSchedulerService.clearGeoSwitchDelay(mContext);
					TaxEventsSchedulerService.startTaxService(mContext, mSessionKey, mCookies);
					Timber.d("onPostExecute Start TaxEventsScheduler and SessionDurationScheduler. User in game : %s", mUserInGame);
				} else {
					stopTaxAndSessionSchedulers();
					Timber.d("onPostExecute Stop TaxEventsScheduler and SessionDurationScheduler. User not in game : %s", mUserInGame);
				}
				mUserInGame = false;
				mPendingTaxStart = false;
				EventBus.getDefault().postSticky(new DismissGeoDialogEvent());
			}
		}
		// Reached only with code 0; it rearms the next check at mNextCheckTime.
		scheduleGeoCheck();
	}

	/**
	 * Runs on the location executor thread and writes shared fields that handleLocationResult
	 * reads afterwards. A null body is thrown so that it takes the same error path as a network or
	 * JSON failure.
	 */
	private String performGeoCheckRequest(String request){
		Timber.i("\n>>>>>>>>>>>>>> GeoCheckTask >>>>>>>>>>>>>>\n");
		String url = SessionHolder.defaultBaseUrl + "native/?nativeApp=true";
		Timber.d("GeoRequest request started");
		try {
			String stringResult = new HttpPostClient().postForm(url, request);
			if(stringResult == null) {
				this.mGeoResponse = null;
				throw new Exception("Empty response");
			}
			JSONObject response = new JSONObject(stringResult);
			mGeoResponse = new GeoResponseMsg();
			GeoResponseMsg.Detail detail = new GeoResponseMsg.Detail();
			mGeoResponse.setDetail(detail);
			detail.setType("GEO_CHECK_RESPONSE");
			// -2 marks a missing or non-numeric field; handleLocationResult treats it like any
			// nonzero code.
			mResponseCode = response.optInt("responseCode", -2);
			mIsValid = response.optBoolean("isValid", false);
			if (mResponseCode == -2)
				Timber.d("JSON does not contain field responseCode or field not valid. The field set = %s", mResponseCode);

			// Time to live in seconds, as the multiplication below shows.
			long nextCheckTimeToLive = response.optLong("nextCheckTimeToLive", -2L);
			if (nextCheckTimeToLive == -2L)
				Timber.d("JSON does not contain field nextCheckTimeToLive or field not valid. The field set = %s", mNextCheckTime);

			// The buffer is saved even when it is -2, then read back from prefs for the delay.
			int buffer = response.optInt("buffer", -2);
			GeoBufferPrefs.saveBuffer(mContext, buffer);
			if (buffer == -2)
				Timber.d("JSON does not contain field buffer or field not valid. The field set = %s", GeoBufferPrefs.getBuffer(mContext));

			// Example: a TTL of 300 and a buffer of 10000 give 300 * 1000 - 10000 = 290000 ms. A
			// missing TTL of -2 gives -2000 minus the buffer, a time already past.
			long nextCheckDelayMillis = nextCheckTimeToLive * 1000L - GeoBufferPrefs.getBuffer(mContext);
			mNextCheckTime = System.currentTimeMillis() + nextCheckDelayMillis;
			Timber.d("GeoCheckRes: %s", stringResult);
			Timber.d("nextCheckDelayMillis: %s", new Date(System.currentTimeMillis() + nextCheckDelayMillis));
			Timber.d("mNextCheckTime: %s", new Date(mNextCheckTime));

			GeoResponseMsg.Detail.Payload payload = new GeoResponseMsg.Detail.Payload();
			payload.setResponseCode(mResponseCode);
			// Sent to the page as Date.toString text, not as millis.
			payload.setNextCheckTime("" + new Date(mNextCheckTime));
			payload.setValid(response.optBoolean("isValid"));
			detail.setmPayload(payload);
			// optString yields an empty string for a missing key; the literal "null" is also
			// checked.
			mRedirectUrl = response.optString("redirectUrl");
			if (TextUtils.isEmpty(mRedirectUrl) || mRedirectUrl.equals("null"))
				Timber.d("JSON does not contain field redirectUrl or not valid.");
			Timber.d("Request url: " + url + " \n Response: " + stringResult);
			return null;
		} catch (Exception e) {
			Timber.w(e, "Exception in GeoCheckTask");
			return String.valueOf(e);
		}
	}

	/**
	 * Cancels the scheduled geo check work.
	 */
	private void cancelGeoCheckAlarm() {
		// Uses the same unique name as scheduleNextGeoCheck, so only that job is cancelled.
		WorkManager.getInstance(mContext).cancelUniqueWork("com.resortscasino.pro.GEO_CHECK_TRIGGER_ACTION");
	}

	private void cancelNextGeoCheck() {
		Timber.i("GeoCheckScheduler - cancelNextGeoCheck()");
		checkContextNotNull();
		cancelGeoCheckAlarm();
	}

	private void checkContextNotNull() {
		if (mContext == null) {
			Timber.d("GeoCheckScheduler null context");
			throw new IllegalStateException("GeoCheckScheduler null context");
		}
	}

	/**
	 * Creates the instance once. Later calls keep the instance and its state but replace the
	 * context and both listeners.
	 */
	public static synchronized void init(Context context, GeoEventListener uiListener, GeoCheckCallback  webBridge) {
		if (sInstance == null) {
			sInstance = new GeoCheckManager(context);
		}
		sInstance.mContext = context;
		sInstance.mUiListener = uiListener;
		sInstance.mWebBridge = webBridge;
	}

	/**
	 * Throws NullPointerException until init has run.
	 */
	public static synchronized GeoCheckManager getInstance() {
		if(sInstance == null){
			throw new NullPointerException("You should init instance before using");
		}
		return sInstance;
	}

	public boolean isInRealGame() {
		return mInRealGame;
	}

	/**
	 * Each failing call also posts three sticky events that send the UI back to the main page and
	 * close its dialogs.
	 */
	public synchronized boolean hasValidCredentials() {
		if (mUserId == null || mSessionKey == null) {
			Timber.e("mUserID and SessionKey cannot be null");
			EventBus.getDefault().postSticky(new LoadMainPage());
			EventBus.getDefault().postSticky(new DismissGeoDialogEvent());
			EventBus.getDefault().postSticky(new DismissPopUpEvent());
			return false;
		}
		return true;
	}

	/**
	 * Cancels only the scheduled work. The receiver, the flags and any running task are left as
	 * they are.
	 */
	public void pauseGeoCheck() {
		Timber.d("Attempt to pause GeoCheckScheduler");
		cancelNextGeoCheck();
	}

	public void resumeGeoCheck() {
		Timber.i("GeoCheck - onResume()");
		registerGeoCheckReceiver();
		// Resumes only while one of the two modes is active; otherwise the SecondaryScheduler
		// services run instead.
		if (mInRealGame || mInSportsBook) {
			allowGeoCheckExecution(true);
			Timber.d("Attempt to resume GeoCheck is successful");
			scheduleGeoCheck();
			TaxEventsSchedulerService.startTaxService(mContext, mSessionKey, mCookies);
		} else {
			Timber.i("User left real game. Attempt to resume GeoCheck is failed.");
			SecondaryScheduler.getInstance().runServices(mContext);
		}
	}

	/**
	 * Called from the constructor; it registers this instance for both client callbacks.
	 */
	public void setupVelveTec(Context context) {
		mVelveTecClient = VelveTecManager.getInstance(context).setEventListener(this);
		mVelveTecClient.setDeviceConfigListener(this);
	}

	/**
	 * This method resets GeoCheckScheduler
	 */
	public void resetGeoCheckTimers() {
		Timber.i("resetGeoCheckTimers()");
		// 0 puts the next scheduled time in the past, and the receiver and scheduled work are left
		// alone.
		mNextCheckTime = 0;
		mInSportsBook = false;
		mGeoResponse = null;
	}

	/**
	 * This method provides ability to implicitly prohibit a given GeoCheckScheduler to proceed.
	 * @param allow - allow execution of upcoming TimerTasks
	 */
	public void allowGeoCheckExecution(boolean allow) {
		Timber.d(allow ? "Allow GeoCheck execute" : "Forbid to perform next GeoCheck");
		// Read by the receiver and by onGeolocationFailed, which is why the field is volatile.
		mGeoCheckAllowed = allow;
	}

	public void setCookies(String cookies) {
		mCookies = cookies;
	}

	public void setUserAndSession(String userId, String sessionKey) {
		this.mUserId = userId;
		this.mSessionKey = sessionKey;
	}

	public void setInSportsBook(boolean inSportsBook) {
		this.mInSportsBook = inSportsBook;
	}

	public void setInRealGame(boolean inRealGame) {
		this.mInRealGame = inRealGame;
	}

	public void setUserInGame(boolean userInGame) {
		this.mUserInGame = userInGame;
	}

	public void setLicenseKey(String licenseKey) {
		this.mLicenseKey = licenseKey;
	}

	/**
	 * Order matters: pending tasks and work are cancelled, checks are allowed again, the cached
	 * response is resent to the sports book, and then the next job is enqueued.
	 */
	public void scheduleGeoCheck() {
		checkContextNotNull();
		cancelPendingChecks(mContext);
		allowGeoCheckExecution(true);
		if(mGeoResponse != null && mInSportsBook) {
			mWebBridge.onGeoMessage(new Gson().toJson(mGeoResponse));
		}
		Timber.d("Pending Intent Will execute at : %s", new Date(mNextCheckTime));
		scheduleNextGeoCheck(mContext, mNextCheckTime);
		Timber.d("GEO: Scheduled next check at: %s", new Date(mNextCheckTime));
	}

	public void startGeoCheck(String reason) {
		// The reason is stored before the guards, so a later receiver-triggered request uses it
		// even if this call returns early.
		mGeoReason = reason;
		registerGeoCheckReceiver();
		allowGeoCheckExecution(true);
		if (!hasValidCredentials()) {
			Timber.d("isValidUserCredentials: %s", false);
			return;
		}
		if (mVelveTecClient.isEnabled()) {
			Timber.d("skip to runGeoCheck again, mVelveTecTask is running: %s", mVelveTecClient.isEnabled());
			return;
		}
		mAwaitingLicense = true;
		runLicenseRequest("request=geoLicense&sid=%s");
	}

	/**
	 * If the sports book is still active, checks, the receiver and tax service all keep running.
	 */
	public void stopRealGameGeoCheck() {
		Timber.d("GeoCheckScheduler - stop()");
		setInRealGame(false);
		if (!this.mInSportsBook) {
			pauseGeoCheck();
			allowGeoCheckExecution(false);
			mGeoReason = "Launch";
			unregisterGeoCheckReceiver();
			TaxEventsSchedulerService.stopTaxService(mContext);
		}
	}

	@Override
	public void onSessionStart() {
		resetGeoCheckTimers();
		Timber.i("User logged in. UserId:" + mUserId);
	}

	/**
	 * Mirror of stopRealGameGeoCheck: a full stop happens only when no real game is active either.
	 */
	public void stopSportsBookGeoCheck() {
		Timber.d("GeoCheckScheduler - stop()");
		setInSportsBook(false);
		if (!this.mInRealGame) {
			pauseGeoCheck();
			allowGeoCheckExecution(false);
			mGeoReason = "SportsBookLaunch";
			unregisterGeoCheckReceiver();
			TaxEventsSchedulerService.stopTaxService(mContext);
		}
	}

	@Override
	public void onSessionEnd() {
		Timber.i("User logged out");
		// resetGeoCheckTimers clears mInSportsBook first, so stopRealGameGeoCheck below does the
		// full teardown.
		resetGeoCheckTimers();
		stopRealGameGeoCheck();
		stopSportsBookGeoCheck();
	}

	/**
	 * This method cancels all pending work.
	 *
	 * @param context - context for work cancelling
	 */
	public void cancelPendingChecks(Context context) {
		if (mLicenseTask != null && !mLicenseTask.isDone() && !mLicenseTask.isCancelled()) {
			mLicenseTask.cancel(true);
		}
		if (mLocationTask != null && !mLocationTask.isDone() && !mLocationTask.isCancelled()) {
			mLocationTask.cancel(true);
		}
		cancelGeoCheckAlarm();
	}

	@Override
	public void onGeolocationAvailable(String locationData) {
		Timber.d("GeoLocation is available");
		// Clears the client's busy flag, which runLicenseRequest and startGeoCheck test.
		mVelveTecClient.setEnabled(false);
		if (!mInRealGame && !mInSportsBook) {
			Timber.d("OnGeolocationAvailable. Not in Real game.");
			return;
		}
		// check if geoCheckRealGame is already running
		if (!isLocationTaskRunning()) {
			Timber.d("OnGeolocationAvailable. In Real game. mGeoCheckTask.execute()");
			mLocationExecutor = Executors.newSingleThreadExecutor();
			// The real-game request is used whenever a real game is active, even if the sports
			// book is active too.
			if(mInRealGame) {
				mLocationTask = (FutureTask<String>) mLocationExecutor.submit(() -> requestGeoCheckPrimary(locationData));
			}
			else {
				if(mAwaitingLicense) {
					mLocationTask = (FutureTask<String>) mLocationExecutor.submit(() -> requestGeoCheckSecondary(locationData));
				} else {
					mLocationTask = (FutureTask<String>) mLocationExecutor.submit(() -> requestGeoCheckTertiary(locationData));
				}
			}
			try {
				// get() blocks this callback's thread until the HTTP request finishes, and the
				// result is then handled on that same thread.
				handleLocationResult(mLocationTask.get());
			} catch (ExecutionException | InterruptedException e) {
				e.printStackTrace();
			}
			mLocationExecutor.shutdown();
		}
	}

	@Override
	public void onGeolocationFailed(com.velvetec.client.Error error, String errorMessage) {
		mVelveTecClient.setEnabled(false);
		if (mGeoCheckAllowed) {
			Timber.d("VelveTec error. Code: " + error.getCode() + ". " + errorMessage);
			// Licence errors fetch a new licence instead of reporting the failure.
			switch (error) {
				case LICENSE_EXPIRED:
				case INVALID_LICENSE_FORMAT:
				case CLIENT_LICENSE_UNAUTHORIZED:
					// The string is already formatted, so the format call in requestLicenseTask
					// has no %s left to fill.
					runLicenseRequest(String.format("request=geoLicense&sid=%s", mSessionKey));
					return;
				default:
					if (error.getMessage() != null) {
						// The client's error code becomes the responseCode seen by the page.
						String response = "{detail:{type:'GEO_CHECK_RESPONSE',payload:{responseCode :" + error.getCode() + ",nextCheckTime : 0,isValid: false}}}";

						mWebBridge.onGeoMessage(response);
					}
					break;
			}
			// Shown for the errors that are not retried.
			if (mUiListener != null) {
				mUiListener.onMessage(mContext.getString(R.string.error_occurred),
						String.format(mContext.getString(R.string.sorry_something_went_wrong), String.valueOf(error.getCode())));
				SecondaryScheduler.getInstance().runServices(mContext);
			}
		} else {
			Timber.d("OnGeolocationFailed. GeoCheck was cancelled. Error won't be handled");
		}
	}

	@Override
	public boolean onLocationServicesDisabled(Set<IVelveTecClient.LocationServiceType> missingServices) {
		//Show message for missing service
		String msg = mContext.getString(R.string.geo_comply_gps_location);
		if (missingServices != null && missingServices.contains(IVelveTecClient.LocationServiceType.WIFI_AND_MOBILE_NETWORK_LOCATION)) {
			msg = mContext.getString(R.string.geo_comply_wifi_location);
		}
		if (mUiListener != null) {
			mUiListener.onMessage(mContext.getString(R.string.geo_comply_alert_location_title), msg);
		}
		return true;
	}

	/**
	 * Runs on the licence executor thread and writes the three licence fields that receiveLicense2
	 * reads afterwards on the main thread. It returns null for a missing body or bad JSON, and
	 * TRUE otherwise, even when the response code is nonzero.
	 */
	public Boolean fetchGeoLicense(String url) {
		Timber.i("\n---------------- GetLicenceTask ----------------\n");
		String requestUrl;
		String stringResult;
		Timber.d("VelveTec's license is absent. Try to load from server");
		requestUrl = SessionHolder.defaultBaseUrl + "native/?nativeApp=true";
		stringResult = new HttpPostClient().postForm(requestUrl, url);
		if (stringResult == null) {
			Timber.d("VelveTec's license haven't been received");
			return null;
		}
		JSONObject response = null;
		try {
			response = new JSONObject(stringResult);
			// optString returns an empty string, not null, when licenseKey is missing.
			mLicenseKey = response.optString("licenseKey");
			if (mLicenseKey == null && TextUtils.isEmpty(mLicenseRedirectUrl) && mLicenseRedirectUrl.equals("null"))
				Timber.d("JSON does not contain field licenseKey or not valid.");

			// -2 when the field is missing; receiveLicense2 then treats it as a non-zero code.
			mLicenseResponseCode = response.optInt("responseCode", -2);
			if (mLicenseResponseCode != 0)
				Timber.d("JSON does not contain field nextCheckTimeToLive or field not valid. The field set = %s", mLicenseResponseCode);

			mLicenseRedirectUrl = response.optString("redirectUrl");
			if (mLicenseKey == null || TextUtils.isEmpty(mLicenseRedirectUrl) && mLicenseRedirectUrl.equals("null"))
				Timber.d("JSON does not contain field redirectUrl or not valid.");
			return Boolean.TRUE;
		} catch (JSONException e) {
			Timber.w(e, "JSON exception in GetLicenceTask");
			return null;
		}
	}

	/**
	 * Returns false only when a real-play URL arrives with no valid check interval. That URL is
	 * stored so that a later code-0 result loads it. Any other URL returns true.
	 */
	public boolean handleUrlChange(String newUrl) {
		if (mInRealGame && newUrl.startsWith(SessionHolder.defaultBaseUrl) && !newUrl.contains("/play/real/")) {
			stopRealGameGeoCheck();
			Timber.i("User left real game");
			return true;
		} else if (newUrl.contains("/play/real/")) {
			setInRealGame(true);
			scheduleGeoCheck();
			Timber.i("Url is : " + newUrl + " we must start tax events");
			TaxEventsSchedulerService.startTaxService(mContext, mSessionKey, mCookies);
			// True only while the last check's next time is set and still in the future.
			boolean allowIntervalsPlay = mAwaitingLicense && mNextCheckTime!=-1L && CasinoUtils.millisUntil(mNextCheckTime) > 0;
			if (allowIntervalsPlay) {
				Timber.d("Allow user play: we are between GeoChecks");
				SessionDurationManager.getInstance().markInGame(true);
				SessionDurationManager.getInstance().startInGameTimers();
				return true;
			} else {
				mRequestedUrl = newUrl;
				mRealGameUrl = newUrl;
				Timber.i("Attempt to load Real Game, but GeoCheck expired. Show GeoCheck Dialog.");
				return false;
			}
		}
		return true;
	}

	/**
	 * The flag is consumed in handleLocationResult's sports-book branch.
	 */
	public boolean enterRealGame(boolean pendingTaxStart) {
		mPendingTaxStart = pendingTaxStart;
		registerGeoCheckReceiver();
		// scheduleGeoCheck would cancel a running licence task, so rescheduling is skipped while
		// one runs.
		if (!isLicenseTaskRunning()) {
			scheduleGeoCheck();
		}
		TaxEventsSchedulerService.startTaxService(mContext, mSessionKey, mCookies);
		//check license expired
		boolean allowIntervalsPlay = mNextCheckTime!=-1L && CasinoUtils.millisUntil(mNextCheckTime) > 0;
		if (allowIntervalsPlay) {
			Timber.d("Allow user play: we are between GeoChecks");
			return true;
		} else {
			Timber.i("Attempt to load Real Game, but GeoCheck expired. Show GeoCheck Dialog.");
			return false;
		}

	}
	public boolean isInSportsBook() {
		return mInSportsBook;
	}

	/**
	 * Set by enterRealGame and cleared after handleLocationResult acts on it.
	 */
	private boolean mPendingTaxStart = false;

	public GameWebViewClient.SessionListener getSessionListener() {
		return this;
	}
}
