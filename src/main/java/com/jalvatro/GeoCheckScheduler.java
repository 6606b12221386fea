/*
 * Runs location checks for a signed-in user while a real-play game is open, and holds back
 * real-play navigation when the last check has expired. isAllowRedirect and the alarm receiver
 * start checks through runGeoCheck, which asks VelveTecTask for a location. The VelveTec callbacks
 * then post the packet to the operator, store the next expiry in mNextCheckTime, load any
 * held-back URL and re-arm a single AlarmManager alarm whose broadcast reaches
 * GeoCheckTriggerReceiver. When the license is empty it is fetched first, and the check is rerun
 * if the server answers with responseCode 0. init must run before getInstance, and setCredential
 * before startGeoCheck. Flags such as isInRealGame, allowExecute and mUrl are shared by UI-thread
 * calls, background tasks and the receiver.
 */
package com.jalvatro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.velvetec.client.VelveTecClient;
import com.velvetec.client.VelveTecClientDeviceConfigListener;
import com.velvetec.client.VelveTecClientException;
import com.velvetec.client.VelveTecClientListener;
import com.jalvatro.net.HttpRequestHelper;

import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that schedules VelveTec checks by alarm while the user is in a real-play
 * game, and gates navigation into real play on a check that has not expired.
 */
public class GeoCheckScheduler  implements VelveTecClientListener, GameWebViewClient.UserLoginListener,
        VelveTecClientDeviceConfigListener {


    /**
     * Set once by init; getInstance throws until then.
     */
    private static GeoCheckScheduler instance;
    private String mUrlCopy;
    public static final Logger logger = Logger.getLogger(GeoCheckScheduler.class);
    /**
     * Cleared by stop; while false, alarm broadcasts and geolocation failures are ignored.
     * Declared volatile, so a write is seen by reads on other threads without locking.
     */
    private volatile boolean allowExecute = true;
    /**
     * True while the current page is a real-play game; it decides whether a location packet is
     * sent at all and which reason the alarm reports.
     */
    private boolean isInRealGame;
    /**
     * Wall-clock time in milliseconds at which the current check expires and the next is due; set
     * to 0 on login and logout, and written from the geocheck task's background thread.
     */
    private long mNextCheckTime;

    private Context mContext;
    private String mUserId;
    private String mSessionKey;
    private VelveTecTask mVelveTecTask;
    private GeoCheckTriggerReceiver mGeoCheckTriggerReceiver;
    private String mLicense;
    private INativeAppError mNativeAppError;
    private ILoadUrl mLoadUrl;
    private IShowPopUp mShowPopUpImpl;

    /**
     * Real-play URL held back by isAllowRedirect until a check succeeds; the success path loads it
     * and sets it back to null.
     */
    private String mUrl;
    /**
     * Reason sent with alarm-driven checks; stop resets it to REAL_PLAY_LAUNCH.
     */
    private String VelveTecReasonMsg = VelveTecReason.REAL_PLAY_LAUNCH;
    /**
     * Used both for the alarm's broadcast Intent and for the receiver's IntentFilter, so the two
     * always match.
     */
    public static final String GEO_CHECK_TRIGGER_ACTION = "com.jalvatro.GeoCheckScheduler.GEO_CHECK_TRIGGER_ACTION";
    /**
     * When true, the next successful check drops the held-back URL instead of loading it and then
     * resets the flag to false.
     */
    private boolean needCancelLoadGame = false;

    private GeoCheckScheduler(final Context context) {

        // newInstance returns the process-wide task, so this listener replaces any that was set
        // before.
        mVelveTecTask = VelveTecTask.newInstance(context).setListener(GeoCheckScheduler.this);
        // Must match VelveTecTask.triggerGeolocation, which throws on API 23+ when this listener
        // is unset.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mVelveTecTask.setDeviceConfigEventListener(this);
        }
    }

    /**
     * Creates the instance only on the first call, but every call replaces the context and the
     * error, URL-loading and popup callbacks, so the last caller's collaborators are the ones
     * used.
     */
    public static synchronized void init(INativeAppError nativeAppError, Context applicationContext, ILoadUrl iLoadUrl, IShowPopUp showPopUpImpl) {
        if (instance == null) {
            instance = new GeoCheckScheduler(applicationContext);
        }
        instance.mNativeAppError = nativeAppError;
        instance.mContext = applicationContext;
        instance.mLoadUrl = iLoadUrl;
        instance.mShowPopUpImpl = showPopUpImpl;
        CasinoApplication.clearAllLoggers();
    }

    public static synchronized GeoCheckScheduler getInstance() {

        if (instance == null) {
            throw new NullPointerException("You should init instance before using");
        }
        return instance;
    }

    //This method is called when the geolocation is not available for some reason
    @Override
    public boolean onLocationServicesDisabled(Set<VelveTecClient.LocationServiceType> locationServiceTypes) {
        // Stays false on older devices. On API 23+ the dialog names Wi-Fi and mobile network
        // location when that type is in the set, and GPS location otherwise (a null set included),
        // and true is returned.
        boolean result = false;

        // handled only on API 23 and higher
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String message;
            if (locationServiceTypes != null && locationServiceTypes.contains
                    (VelveTecClient.LocationServiceType.WIFI_AND_MOBILE_NETWORK_LOCATION)) {
                message = mContext.getString(R.string.geo_comply_wifi_location);
            } else {
                message = mContext.getString(R.string.geo_comply_gps_location);
            }
            mNativeAppError.showErrorOnUIThread(mContext.getString(R.string.geo_comply_alert_location_title), message);
            result = true;
        }
        return result;
    }
    //This method is called when the geolocation is successful. The validated location
    //packet is sent to the server for the geo check
    @Override
    public void onGeolocationAvailable(final String packet) {
            logger.debug("GeoLocation is available");
            // The task is built on every callback but runs only while isInRealGame is true;
            // outside a game the packet is dropped.
            AsyncTask<Void, Void, Exception> geoCheckTask = new AsyncTask<Void, Void, Exception>() {
                // Written in doInBackground and read in onPostExecute on the UI thread.
                private int responseCode;
                private String redirectUrl;

                @Override
                protected Exception doInBackground(final Void... params) {
                    String url = "https://www.gameoperator.example/native/?nativeApp=true";
                    logger.debug("GeoRequest request started");
                    // Session key and packet are URI-encoded into a form body. A null response is
                    // turned into an "Empty response" exception below.
                    String response = new HttpRequestHelper().
                            executePost(url,
                                    String.format("request=geocheck&sid=%s&packet=%s", Uri.encode(mSessionKey), Uri.encode(packet)),
                                    mContext.getApplicationContext());
                    Exception resultException = null;
                    try {
                        if (response != null) {
                            JSONObject rootObject = new JSONObject(response);
                            // -2 marks a missing or non-integer field. Because it is non-zero, it
                            // later routes to showErrorOnWebSite.
                            responseCode = rootObject.optInt("responseCode", -2);
                            if (responseCode == -2) {
                                logger.error("JSON does not contain field responseCode or field not valid. The field set = " + responseCode);
                            }

                            long nextCheckTimeToLive = rootObject.optLong("nextCheckTimeToLive", -2);
                            if (nextCheckTimeToLive == -2) {
                                logger.error("JSON does not contain field nextCheckTimeToLive or field not valid. The field set = " + mNextCheckTime);
                            }

                            // The next check is set 150 s before the server's time-to-live ends.
                            // Example: a TTL of 600 s gives 600000 - 150000 = 450000 ms, so the
                            // check is due 7.5 minutes from now. A missing TTL (-2) gives -152000
                            // ms, a time already past.
                            long nextCheckDelayMilliseconds = (nextCheckTimeToLive * 1000) - 150000L;
                            mNextCheckTime = System.currentTimeMillis() + nextCheckDelayMilliseconds;

                            // optString returns an empty string when the key is absent. The
                            // literal "null" is logged as missing too, but the value is still
                            // passed on.
                            redirectUrl = rootObject.optString("redirectUrl");
                            if (TextUtils.isEmpty(redirectUrl) || redirectUrl.equals("null")) {
                                logger.error("JSON does not contain field redirectUrl or not valid.");
                            }
                            Log.d("GeoCheckSchedulerURL", "mRedirectUrl1: " + redirectUrl);
                            logger.debug("Request url: " + url + " \n Response: " + response);
                        } else {
                            throw new Exception("Empty response");
                        }

                    } catch (JSONException e) {
                        logger.error("JSON parse error", e);
                        resultException = e;

                    } catch (Exception e) {
                        logger.error("Exception", e);
                        resultException = e;
                    }
                    // Null means success. A caught exception is handed to onPostExecute rather
                    // than thrown on the worker thread.
                    return resultException;
                }

                @Override
                protected void onPostExecute(Exception e) {
                    super.onPostExecute(e);
                    if (e != null) {

                        // A parse error shows an error dialog; any other failure, such as a null
                        // response, sends the user to the main page instead.
                        if (e instanceof JSONException) {
                            mNativeAppError.showErrorOnUIThread("Error", "Something went wrong during parsing JSON response from website");
                        } else {
                            mLoadUrl.loadMainPage();
                        }
                        logger.error("Smth happen", e);
                    } else {
                        // Any non-zero code, including -2 for a missing field, passes code and
                        // redirect URL to the web-side error page, and no next alarm is set.
                        if (responseCode != 0) {
                            logger.error("onGeolocationAvailable(final String s) showErrorOnWebSite, responseCode: " + responseCode + ", redirectUrl: " + redirectUrl);
                            mNativeAppError.showErrorOnWebSite(responseCode, redirectUrl);
                        } else {
                            logger.debug("onPostExecute " + mUrl);
                            // mUrl is non-null only when isAllowRedirect held back a real-play
                            // page; alarm-driven checks go straight to rescheduling.
                            if (mUrl != null) {
                                logger.debug("GeoCheck is successful. Load Real Game");
                                Log.e("GeoCheckScheduler", "in onPostExecute mUrl: " + mUrl);
                                if (mUrl==null || mUrl.isEmpty()){
                                    logger.error("onPostExecute ERROR" + mUrl);
                                }

                                // If cancellation was requested while the check was running, the
                                // game is not loaded and the session timers are paused instead.
                                if (!needCancelLoadGame) {
                                    mLoadUrl.loadUrl(mUrl);
                                    SessionDurationScheduler.getInstance().setmIsInGame(true);
                                    SessionDurationScheduler.getInstance().startInGameTimers();
                                }
                                else{
                                    SessionDurationScheduler.getInstance().onPause();
                                    SessionDurationScheduler.getInstance().setmIsInGame(false);
                                }
                                needCancelLoadGame = false;
                                mUrl = null;
                                mShowPopUpImpl.dismissGeoDialog();
                            }
                            // Re-arms the alarm at the new mNextCheckTime after every successful
                            // check, which keeps checks repeating while the user stays in the
                            // game.
                            sheduleNextGeoCheck();

                        }

                    }
                }
            };
            if (!isInRealGame) {
                logger.debug("OnGeolocationAvailable. Not in Real game.");
            } else {
                logger.debug("OnGeolocationAvailable. In Real game. geoCheckTask.execute()");
                geoCheckTask.execute();
            }
    }

    //This method is called under a number of failure conditions. All the error responses contain
    //a code and a description.
    @Override
    public void onGeolocationFailed(com.velvetec.client.Error error, String description) {
            // stop clears this flag, so a late failure from a cancelled check produces no dialog.
            if (allowExecute) {
                logger.error("VelveTec error. Code: " + error.getCode() + ". " + description);

                // An expired license starts a fresh fetch, and the generic error dialog below is
                // still shown.
                if (error.getCode() == com.velvetec.client.Error.LICENSE_EXPIRED.getCode()) {
                    receiveLicense();
                }

                mNativeAppError.showErrorOnUIThread(mContext.getString(R.string.error_occured), String.format(mContext.getString(R.string.sorry_something_went_wrong), error.getCode()));
            } else {
                logger.debug("OnGeolocationFailed. GeoCheck was cancelled. Error won't be handled");
            }

    }

    private void receiveLicense() {
        logger.debug("VelveTec's license is absent. Try to load from server");

        // The result is null when there was no response or the JSON did not parse, and true
        // otherwise. Only true together with responseCode 0 reruns the check.
        new AsyncTask<Void, Void, Boolean>() {
            int mResponseCode = -1;
            private String mRedirectUrl;
            @Override
            protected Boolean doInBackground(Void ... params) {
                Boolean result = null;
                String url = "https://www.gameoperator.example/native/?nativeApp=true";
                String response = new HttpRequestHelper().
                        executePost(url,
                                String.format("request=geoLicense&sid=%s", mSessionKey),
                                mContext.getApplicationContext());

                if (response == null) {
                    logger.debug("VelveTec's license haven't been received");
                } else {
                    JSONObject rootObject;
                    try {
                        rootObject = new JSONObject(response);
                        // An absent licenseKey leaves mLicense empty, so the follow-up runGeoCheck
                        // starts another fetch instead of geolocating.
                        mLicense = rootObject.optString("licenseKey");
                        if (mLicense == null && TextUtils.isEmpty(mRedirectUrl) && mRedirectUrl.equals("null")) {
                            logger.error("JSON does not contain field licenseKey or not valid.");
                        }

                        mResponseCode = rootObject.optInt("responseCode", -2);
                        if (mResponseCode != 0) {
                            logger.error("JSON does not contain field nextCheckTimeToLive or field not valid. The field set = " + mResponseCode);
                        }

                        mRedirectUrl = rootObject.optString("redirectUrl");
                        if (mLicense == null || TextUtils.isEmpty(mRedirectUrl) && mRedirectUrl.equals("null")) {
                            logger.error("JSON does not contain field redirectUrl or not valid.");
                        }
                        result = true;
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result!=null) {
                    if (result) {
                        if (mResponseCode == 0) {
                            logger.info("receiveLicense() - onPostExecute()");
                            // Reruns with a null reason, because the reason of the failed check is
                            // not kept.
                            runGeoCheck(null);
                        } else {
                            logger.error("receiveLicense() JSONException, mResponseCode: " + mResponseCode + ", mRedirectUrl: " + mRedirectUrl);
                            mNativeAppError.showErrorOnWebSite(mResponseCode, mRedirectUrl);
                        }
                    }
                }

            }
        }.execute();
    }

    /**
     * Geolocates only when no license fetch had to be started. A VelveTecClientException from the
     * task becomes an error dialog; the location itself arrives later through the listener
     * callbacks.
     */
    private void runGeoCheck(String geolocationReason) {
        if (!checkIfLicenseValid()) {
            try {
                logger.info("Triggering Geolocation. \n UserID : " + mUserId + " \n geolocationReason : " + geolocationReason);
                mVelveTecTask.triggerGeolocation(mContext, mLicense, mUserId, null, geolocationReason, mSessionKey);
                logger.debug("runGeoCheck in time: " + new Date(System.currentTimeMillis()));
            } catch (VelveTecClientException e) {
                logger.error("VelveTec error", e);
                e.printStackTrace();
                mNativeAppError.showErrorOnUIThread(mContext.getString(R.string.error_occured), String.format(mContext.getString(R.string.sorry_something_went_wrong), e.getMessage()));
            }
        }
    }

    /**
     * Requires setCredential to have been called first; otherwise it logs and returns without
     * registering anything.
     */
    public void startGeoCheck(String geolocationReason) {
        if (mUserId == null || mSessionKey == null) {
            logger.fatal("mUserID and SessionKey cannot be null");
            return;
        }
        // The receiver and allowExecute are set up even when a license fetch is started in place
        // of the check.
        registerGeoCheckReceiver();
        setAllowExecute(true);

        if (!checkIfLicenseValid()) {
            runGeoCheck(geolocationReason);
        }
    }

    /**
     * Unregisters any earlier receiver first, so repeated calls from onResume and startGeoCheck
     * leave just one registration. Throws IllegalStateException before init.
     */
    private void registerGeoCheckReceiver() {
        checkContextAndThrow();
        unregisterGeoCheckReceiver();
        mGeoCheckTriggerReceiver = new GeoCheckTriggerReceiver();
        IntentFilter intentFilter = new IntentFilter(GEO_CHECK_TRIGGER_ACTION);
        mContext.registerReceiver(mGeoCheckTriggerReceiver, intentFilter);
        logger.info("GeoCheckReceiver - registerGeoCheckReceiver()");
    }

    private void checkContextAndThrow() {
        if (mContext == null) {
            String errorMsg = "GeoCheckScheduler null context";
            logger.error(errorMsg);
            throw new IllegalStateException(errorMsg);
        }
    }

    /**
     * Returns true only when it has just started a license fetch, that is, when credentials are
     * set and mLicense is null or empty. It returns false when a license is present, and also when
     * credentials are missing (after logging).
     */
    private boolean checkIfLicenseValid() {
        boolean isLicenseReceiverActive = false;
        if (mUserId == null || mSessionKey == null) {
            logger.fatal("mUserID and SessionKey cannot be null");
        } else if (TextUtils.isEmpty(mLicense)) {
            receiveLicense();
            isLicenseReceiverActive = true;
        }
        return isLicenseReceiverActive;
    }

    public void setCredential(String userId, String sessionKey) {
        mUserId = userId;
        mSessionKey = sessionKey;
    }

    public void onPause() {
        logger.debug("Attempt to pause GeoCheckScheduler");
        cancelNextGeoCheck();
    }

    /**
     * Cancels with an equal PendingIntent, which removes the alarm that sheduleNextGeoCheck set.
     */
    private void cancelNextGeoCheck() {
        logger.debug("GeoCheckScheduler - cancelNextGeoCheck()");
        checkContextAndThrow();
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getGeoChekPendingIntent());
    }

    /**
     * Cancels the alarm, forbids further checks, leaves game mode, resets the reason to
     * REAL_PLAY_LAUNCH and unregisters the receiver. isAllowRedirect calls it when the user
     * navigates out of real play.
     */
    public void stop() {
        logger.debug("GeoCheckScheduler - stop()");
        onPause();
        setAllowExecute(false);
        setIsInGame(false);
        VelveTecReasonMsg = VelveTecReason.REAL_PLAY_LAUNCH;
        unregisterGeoCheckReceiver();
    }

    private void unregisterGeoCheckReceiver() {
        // Any exception, such as one from unregistering a receiver the system no longer holds, is
        // only logged. The finally block always clears the field, so the next registration starts
        // fresh.
        try {
            if (mGeoCheckTriggerReceiver != null && mContext != null) {
                mContext.unregisterReceiver(mGeoCheckTriggerReceiver);
                logger.debug("unregisterGeoCheckReceiver()");
            }
        } catch (Exception e) {
            logger.error("Geo check receiver unregister failed", e);
        } finally {
            mGeoCheckTriggerReceiver = null;
        }
    }

    /**
     * Always re-registers the receiver, but re-arms the alarm only while in a real-play game.
     * onPause cancels only the alarm, so the receiver is replaced here rather than added a second
     * time.
     */
    public void onResume() {
        logger.info("GeoCheck - onResume()");
        registerGeoCheckReceiver();
        if (isInRealGame) {
            setAllowExecute(true);
            logger.debug("Attempt to resume GeoCheck is successful");
            sheduleNextGeoCheck();
        } else {
            logger.debug("User left real game. Attempt to resume GeoCheck is failed.");
        }
    }

    //Schedules the next GeoCheck alarm at mNextCheckTime
    public void sheduleNextGeoCheck() {
        checkContextAndThrow();

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getGeoChekPendingIntent();
        // A pending alarm is cancelled first, so at most one is scheduled.
        alarmManager.cancel(pendingIntent);

        // Also allows execution again, so scheduling undoes an earlier setAllowExecute(false).
        setAllowExecute(true);
        // RTC alarms use wall-clock time and do not wake the device. From KitKat on, set() may be
        // deferred, so setExact is used to keep the time. A time already past fires right away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC, mNextCheckTime, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC, mNextCheckTime, pendingIntent);
        }
        logger.info("GEO: Scheduled next check at: " + new Date(mNextCheckTime));
    }

    private PendingIntent getGeoChekPendingIntent() {
        Intent intent = new Intent(GEO_CHECK_TRIGGER_ACTION);
        // The same action and request code 0 give an equal PendingIntent on every call, which lets
        // cancel match the alarm that was scheduled; FLAG_UPDATE_CURRENT reuses any existing one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    public void setAllowExecute(boolean isAllowed) {
        String logMsg = isAllowed ? "Allow GeoCheck execute" : "Forbid to perform next GeoCheck";
        logger.debug(logMsg);
        allowExecute = isAllowed;
    }

    //Decides whether navigation may proceed; a real-play game needs a GeoCheck that has not expired
    public boolean isAllowRedirect(String url) {
        // Example: while in game, moving to an operator page without /play/real/ calls stop and
        // returns true. Opening a /play/real/ URL after expiry returns false and keeps the URL in
        // mUrl for the next successful check. Pages on other hosts pass through with no change.
        // url must not be null.
        boolean isAllowRedirect = true;
        if (isInRealGame && url.startsWith("https://www.gameoperator.example/") && !url.contains("/play/real/")) {
            stop();
            logger.debug("User left real game");
        } else if (url.contains("/play/real/")) {
            setIsInGame(true);
            // The alarm is re-armed at the stored time even when that time has passed, so an
            // expired check also gets a broadcast at once.
            sheduleNextGeoCheck();
            // Expiry is decided by the -1 marker together with Utils.getDelay. The held URL is
            // loaded by onGeolocationAvailable's task once a check returns responseCode 0.
            if (mNextCheckTime == -1 || Utils.getDelay(mNextCheckTime) <= 0) {
                mUrlCopy = url;
                mUrl = url;
                isAllowRedirect = false;
                logger.debug("Attempt to load Real Game, but GeoCheck expired. Show GeoCheck Dialog.");
            } else {
                logger.debug("Allow user play: we are between GeoChecks");
            }

        }
        return isAllowRedirect;
    }

    //Marks whether the user is now in a real-play game
    public void setIsInGame(boolean isEnable) {
        isInRealGame = isEnable;
    }

    /**
     * A non-empty value here lets checks skip the license fetch.
     */
    public void setmLicense(String mLicense) {
        this.mLicense = mLicense;
    }


    @Override
    public void onUserLoggedIn() {
        resetGeoCheckTimers();
        logger.debug("User logged in. UserId:" + mUserId);
    }

    @Override
    public void onUserLoggedOut() {
        logger.debug("User logged out");
        // Clears the stored expiry, then stops the alarm and the receiver.
        resetGeoCheckTimers();
        stop();
    }

    private void resetGeoCheckTimers() {
        logger.debug("resetGeoCheckTimers()");
        mNextCheckTime = 0;
    }

    public GameWebViewClient.UserLoginListener getLoginListener() {
        return this;
    }

    /**
     * Receives the alarm's broadcast and runs the check through the singleton, so init must have
     * run in this process or getInstance throws.
     */
    public static class GeoCheckTriggerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final GeoCheckScheduler instance = GeoCheckScheduler.getInstance();

            if (instance.allowExecute) {
                logger.debug("Run real play game start geo check in TimerTask. isInRealGame = " + instance.isInRealGame);

                // Outside a game the reason is REAL_PLAY_LAUNCH. The first alarm inside a game
                // switches it to REAL_PLAY_IN_GAME, and it stays that way until stop resets it.
                if (!instance.isInRealGame) {
                    instance.VelveTecReasonMsg = GeoCheckScheduler.VelveTecReason.REAL_PLAY_LAUNCH;
                } else if (instance.VelveTecReasonMsg.equals(GeoCheckScheduler.VelveTecReason.REAL_PLAY_LAUNCH)) {
                    instance.VelveTecReasonMsg = GeoCheckScheduler.VelveTecReason.REAL_PLAY_IN_GAME;
                }

                instance.runGeoCheck(instance.VelveTecReasonMsg);
            } else {
                logger.debug("GeoCheck was canceled. Cancel TimerTask");
            }
        }
    }

    /**
     * Geolocation reason strings passed to triggerGeolocation; startGeoCheck callers choose one,
     * and the receiver uses the two real-play values.
     */
    public static class VelveTecReason {
        public static final String MANUAL = "Manual";
        public static final String WAGER = "Wager";
        public static final String REAL_PLAY_LAUNCH = "RealPlayLaunch";
        public static final String REAL_PLAY_IN_GAME = "RealPlay";
    }

    /**
     * Read by the next successful check that has a held URL, which then resets it.
     */
    public void setNeedCancelLoadGame(boolean needCancelLoadGame) {
        this.needCancelLoadGame = needCancelLoadGame;
    }
}
