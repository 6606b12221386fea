/*
 * Runs a repeating background session check for a logged-in user. Callers start it with a session
 * key and cookie, which are stored in a PendingIntent that AlarmManager fires two minutes later.
 * Each time the service handles that intent, it first books the next alarm and then posts a
 * session request. The response decides what follows: a reality-check acknowledgement once its
 * next-check time has passed, an IP-change action (a logout dialog, or a throttled re-geo
 * broadcast), or a delayed tax notice posted as a sticky EventBus event. The chain ends only when
 * the alarm is cancelled, by stopTaxService or by cancelChecking after a terminate or locked
 * response.
 */
package com.jalvatro.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import app.net.SessionHolder;

import com.google.gson.Gson;
import com.jalvatro.CasinoUtils;
import com.jalvatro.GameWebViewClient;
import com.jalvatro.GeoCheckManager;
import com.jalvatro.net.models.DismissGeoDialogEvent;
import com.jalvatro.net.models.realitycheck.IpStatus;
import com.jalvatro.net.models.realitycheck.RealityCheck;
import com.jalvatro.net.models.realitycheck.RealityCheckResponse;
import com.jalvatro.net.models.realitycheck.SessionRequest;
import com.jalvatro.net.models.realitycheck.SessionRequestData;
import com.jalvatro.net.models.realitycheck.TaxEventStatus;
import com.jalvatro.net.models.tax.TaxEventCheckResponse;
import com.jalvatro.net.models.tax.TaxRequestData;
import com.jalvatro.net.models.tax.TaxResponse;

import app.events.ScheduledEventController;

import events.MessageUpdate;
import events.TaxEvent;

import formats.DateFormats;

import geo.GeoTimings;

import io.sentry.Sentry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.bridge.ApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

import timber.log.Timber;

/**
 * As an IntentService, it handles each alarm intent in onHandleIntent on a worker thread, one
 * intent at a time; the request callbacks then read the sessionKey and sessionCookie fields that
 * the handler last set.
 */
public class TaxEventsSchedulerService extends IntentService {
    /**
     * Intent extra keys under which createPendingIntent stores the session key and cookie, and
     * which onHandleIntent reads back.
     */
    private static final String KEY_SESSION_ID = "com.resortscasino.pro.KEY_TAX_EVENTS_SESSION_KEY";
    private static final String KEY_SESSION_COOKIE = "com.resortscasino.pro.KEY_SESSION_COOKIE";
    /**
     * Gap between alarm-driven checks; 120000 ms is two minutes.
     */
    private static final long RE_LOGIN_CHECK_DELAY = 120000L; // 2 min
    /**
     * Preference key holding an epoch-millis deadline; before it passes, GEO actions do not
     * broadcast another re-geo trigger.
     */
    private static final String KEY_IP_SWITCH_DELAY = "com.resortscasino.pro.KEY_TAX_EVENTS_GEO_SWITCH_DELAY";
    /**
     * Posts the delayed TaxEvent runnables; servers send delays in seconds, which are converted to
     * milliseconds before posting.
     */
    private Handler handler = new Handler();
    private String sessionKey;
    private String sessionCookie;
    /**
     * Rebuilt on every request and used only to format times in the GEO log line.
     */
    private SimpleDateFormat dateFormat;

    /**
     * The latest calls are kept in fields; taxCall is set to null on failure and in onDestroy.
     */
    private Call<TaxResponse> taxCall;
    private Call<TaxEventCheckResponse> taxEventCheckCall;
    private Call<RealityCheckResponse> realityCheckCall;

    /**
     * Acknowledges the reality check using the session cookie plus the CSRF token read out of that
     * same cookie. On success the response body is posted as a sticky event; a failure is only
     * logged.
     */
    private void sendRealityCheckAck() {
        realityCheckCall = ApiClient.getInstance().getApi(getApplicationContext()).acknowledgeRealityCheck(sessionCookie, CasinoUtils.getCookieValue(sessionCookie, GameWebViewClient.CookieKeys.csrfTokenName), SessionHolder.defaultBaseUrl + "api/v2/account/reality-check/ack/");
        realityCheckCall.enqueue(new Callback<RealityCheckResponse>() {
            @Override
            public void onResponse(Call<RealityCheckResponse> call, Response<RealityCheckResponse> response) {


                if (response.isSuccessful()) {
                    // Sticky, so a subscriber that registers after the response arrives still
                    // receives it.
                    EventBus.getDefault().postSticky(response.body());
                }
            }


            @Override
            public void onFailure(Call<RealityCheckResponse> call, Throwable t) {
                Timber.i("Something went wrong. Error while getting Reality Check API. %s", t.getMessage());
            }
        });
    }

    /**
     * Stops the service and cancels the pending alarm. Building the PendingIntent with empty
     * extras still matches the scheduled one, because PendingIntent matching ignores extras and
     * uses the same component and request code 0.
     */
    public static void stopTaxService(Context context) {
        Intent intent = new Intent(context, TaxEventsSchedulerService.class);
        context.stopService(intent);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createPendingIntent(context, "", "");
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Static and written by scheduleChecking; it is read only for the log line there.
     */
    private static long alarmTime;

    /**
     * Returns 0 when the deadline was never set or was cleared, so the first GEO action always
     * finds now past it.
     */
    private long getGeoSwitchDelay() {
        return CasinoUtils.getPreferences(this).getLong(KEY_IP_SWITCH_DELAY, 0);
    }

    public TaxEventsSchedulerService() {
        super(TaxEventsSchedulerService.class.getSimpleName());
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT yields one shared PendingIntent; each call replaces
     * the extras of the existing one. From Android S a mutability flag is mandatory, so
     * FLAG_MUTABLE is added there.
     */
    public static PendingIntent createPendingIntent(Context context, String sessionId, String cookie) {
        Intent intent = new Intent(context, TaxEventsSchedulerService.class);
        intent.putExtra(KEY_SESSION_ID, sessionId);
        intent.putExtra(KEY_SESSION_COOKIE, cookie);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
    }

    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public static void clearGeoSwitchDelay(Context context) {
        CasinoUtils.getPreferences(context).edit().putLong(KEY_IP_SWITCH_DELAY, 0).commit();
    }

    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    private void setGeoSwitchDelay() {
        CasinoUtils.getPreferences(this).edit().putLong(KEY_IP_SWITCH_DELAY, System.currentTimeMillis() + GeoTimings.getRecheckDelay(this) + 2 * 60 * 1000L).commit();
    }

    /**
     * Sets a one-shot RTC alarm two minutes out; RTC does not wake a sleeping device. Since the
     * PendingIntent is shared, scheduling again replaces any pending alarm rather than adding a
     * second one.
     */
    public static void scheduleChecking(Context context, String sessionId, String cookie) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createPendingIntent(context, sessionId, cookie);

        alarmTime = System.currentTimeMillis() + RE_LOGIN_CHECK_DELAY;
        alarmManager.set(AlarmManager.RTC, alarmTime, pendingIntent);

        Timber.d("Scheduled tax checking at: %s", new Date(alarmTime));
    }

    /**
     * Builds a SessionRequest holding fresh IpStatus, TaxEventStatus and RealityCheck objects and
     * posts it to common/endpoint with the cookie and CSRF token. The TaxRequestData object is
     * only logged.
     */
    private void sendTaxRequest() {
        Timber.d("Send tax request with params: %s", TextUtils.isEmpty(sessionKey) ? sessionKey : "***");
        Timber.d("Session Cookie: %s", TextUtils.isEmpty(sessionCookie) ? sessionCookie : "***");
        dateFormat = new SimpleDateFormat(DateFormats.getPattern(this), Locale.US);
        // An empty key is only logged here; the request is still built and sent.
        if (TextUtils.isEmpty(sessionKey)) {
            Timber.d(" session id empty or null");
        }

        TaxRequestData taxObject = new TaxRequestData(sessionKey);

        SessionRequestData sessionObject = new SessionRequestData();
        SessionRequest sessionRequest = new SessionRequest();

        sessionRequest.setIpStatus(new IpStatus());
        sessionRequest.setTaxEventStatus(new TaxEventStatus());
        sessionRequest.setRealityCheck(new RealityCheck());

        sessionObject.setSessionRequest(sessionRequest);


        Timber.d("Send tax RequestData: %s", new Gson().toJson(taxObject));
        Timber.d("Send session RequestData: %s", new Gson().toJson(sessionObject));
        taxCall = ApiClient.getInstance().getApi(getApplicationContext()).sendSession(sessionCookie, CasinoUtils.getCookieValue(sessionCookie, GameWebViewClient.CookieKeys.csrfTokenName), SessionHolder.defaultBaseUrl + "common/endpoint/", sessionObject);
        taxCall.enqueue(new Callback<TaxResponse>() {
            @Override
            public void onResponse(Call<TaxResponse> call, Response<TaxResponse> response) {
                // stays true only for a terminated session or a locked tax event
                boolean needToCancelCheckingNextTime = true;

                try {
                    if (response.isSuccessful()) {
                        TaxResponse taxResponse = response.body();

                        // A nonzero status is handed to ScheduledEventController; if that reports
                        // it handled the status, the rest of the handling, including any cancel,
                        // is skipped.
                        if (response.body().getStatus() != 0 && ScheduledEventController.getInstance().handleRequest(getApplicationContext(), response.body().getStatus())) {
                            return;
                        }

                        if (taxResponse != null) {
                            String nextCheckReality = taxResponse.getData().getRealityCheckStatus().getNextCheck();
                            if (nextCheckReality != null && !nextCheckReality.isEmpty()) {
                                Timber.e("Next Reality Check Time %s", nextCheckReality);

                                // The next-check time is parsed as UTC; once the current time is
                                // past it, the reality check is acknowledged.
                                if (System.currentTimeMillis() > CasinoUtils.parseDateToMillis(nextCheckReality, "UTC")) {
                                    sendRealityCheckAck();
                                }
                            }

                            int status = taxResponse.getData().getIpStatus().getAction();
                            // A changed IP takes precedence; the locked-tax and tax-check branches
                            // run only when the IP is unchanged.
                            if (taxResponse.getData().getIpStatus().isChanged()) {
                                String ipstatusMessage = taxResponse.getData().getIpStatus().getMessage();
                                boolean isIpChanged = taxResponse.getData().getIpStatus().isChanged();
                                switch (status) {
                                    case 0: // NONE
                                        Timber.i("SessionIPAction is None. Do nothing");
                                        needToCancelCheckingNextTime = false;
                                        break;
                                    // Terminate dismisses the geo dialog, ends the session through
                                    // the listener and posts a MessageUpdate with the logout URL.
                                    // The flag stays true, so the alarm is cancelled below.
                                    case 1: // TERMINATE
                                        EventBus.getDefault().postSticky(new DismissGeoDialogEvent());
                                        GeoCheckManager.getInstance().getSessionListener().onSessionEnd();
                                        String logoutUrl = SessionHolder.defaultBaseUrl + "logout/";
                                        Timber.i("SessionIPAction is Terminate. Start terminate session( using url: "+ logoutUrl + " ) and show dialog");
                                        EventBus.getDefault().postSticky(new MessageUpdate(status, ipstatusMessage, isIpChanged, logoutUrl));
                                        break;
                                    // GEO broadcasts the re-geo trigger only when now has reached
                                    // the stored deadline, then pushes the deadline forward, so
                                    // repeated GEO answers inside that window do nothing. A
                                    // cleared deadline of 0 always broadcasts.
                                    case 3: // GEO
                                        long ipSwitchDelay = getGeoSwitchDelay();
                                        Timber.i("Checking ipSwitchDelay. Is now( " + dateFormat.format(System.currentTimeMillis()) + " ) delay more or == than ipSwitchDelay( " + dateFormat.format(ipSwitchDelay) + " )");
                                        if (System.currentTimeMillis() >= getGeoSwitchDelay()) {
                                            Timber.i("SessionIPAction is GEO. Send braodcast with RealPlayReGeo action: com.resortscasino.pro.RE_GEO_CHECK_TRIGGER_ACTION");

                                            Intent intent = new Intent("com.resortscasino.pro.RE_GEO_CHECK_TRIGGER_ACTION");
                                            sendBroadcast(intent);

                                            setGeoSwitchDelay();
                                        } else {
                                            Timber.i("Do nothing with GEO. IpSwitchDelay more than now");
                                        }
                                        needToCancelCheckingNextTime = false;
                                        break;
                                    // Undefined, None and unknown codes all keep the checks
                                    // running.
                                    case -1: // undefined
                                        needToCancelCheckingNextTime = false;
                                        Timber.i("SessionIPAction is undefined. Do nothing");
                                        break;
                                    default:
                                        needToCancelCheckingNextTime = false;
                                        break;
                                }

                            } else if (taxResponse.getData().getTaxEventStatus().getLocked()) {
                                // Locked tax event: the flag stays true, so the alarm is cancelled
                                // after the notice is queued. The URL drops the base URL's last
                                // character before appending the server path, so base "x/" plus
                                // path "/p" gives "x/p".
                                final String lockedMessage = taxResponse.getData().getTaxEventStatus().getMessage();
                                final String lockedButton = taxResponse.getData().getTaxEventStatus().getButton();
                                final String url = SessionHolder.defaultBaseUrl.substring(0, SessionHolder.defaultBaseUrl.length() - 1) + taxResponse.getData().getTaxEventStatus().getUrl();

                                final String method = "TaxRequestData";
                                // The server delay is in seconds; a delay of 5 posts the TaxEvent
                                // after 5000 ms.
                                long delay = taxResponse.getData().getTaxEventStatus().getDelay() * 1000;

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        EventBus.getDefault().postSticky(new TaxEvent(lockedMessage, lockedButton, url, method, sessionKey));
                                    }
                                }, delay);
                            } else {
                                // Otherwise the tax event status is queried by session key; a
                                // failure of this call is ignored.
                                taxEventCheckCall = ApiClient.getInstance().getApi(getApplicationContext()).getTaxEventStatus(sessionKey);

                                taxEventCheckCall.enqueue(new Callback<TaxEventCheckResponse>() {
                                    @Override
                                    public void onResponse(Call<TaxEventCheckResponse> taxEventCheckCall, Response<TaxEventCheckResponse> response) {
                                        if (response.isSuccessful()) {

                                            // Each successful body is sent to Sentry as a JSON
                                            // message.
                                            Sentry.captureMessage(new Gson().toJson(response.body()));
                                            TaxEventCheckResponse taxEventCheckResponse = response.body();

                                            // Only a notify flag of true queues a TaxEvent, which
                                            // carries a null URL.
                                            if (taxEventCheckResponse.getData() != null && taxEventCheckResponse.getData().getNotify()) {
                                                final String taxEventCheckMessage = taxEventCheckResponse.getData().getMessage();
                                                final String taxEventCheckButton = taxEventCheckResponse.getData().getButton();
                                                long delay = taxEventCheckResponse.getData().getDelay() * 1000;

                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        EventBus.getDefault().postSticky(new TaxEvent(taxEventCheckMessage, taxEventCheckButton, null, "TaxEventCheckCall", sessionKey));
                                                    }
                                                }, delay);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<TaxEventCheckResponse> call, Throwable t) {

                                    }
                                });
                                // The tax-check path keeps the alarm chain alive.
                                needToCancelCheckingNextTime = false;
                            }
                            // onHandleIntent has already booked the next alarm before this
                            // request, so cancelling here removes that alarm and ends the chain.
                            if (needToCancelCheckingNextTime) {
                                cancelChecking();
                            }
                        }
                    } else {
                        // An unsuccessful response, any exception thrown while reading the
                        // response, and a network failure all clear taxCall but leave the next
                        // alarm in place, so checking continues.
                        Timber.i("Response not success with sessionKey( " + (TextUtils.isEmpty(sessionKey) ? sessionKey : "***") + " ) failed");
                        taxCall = null;
                    }
                } catch (Exception e) {
                    Timber.i(e, "Something went wrong. Error while getting tax. In some extends in may be internet connection ");
                    taxCall = null;
                }
            }

            @Override
            public void onFailure(Call<TaxResponse> call, Throwable t) {
                Timber.e(t);
                taxCall = null;
            }
        });
    }

    /**
     * An empty key is ignored. Otherwise the first check runs two minutes later, not immediately.
     */
    public static void startTaxService(Context context, String sessionKey, String cookie) {
        if(TextUtils.isEmpty(sessionKey)){
            Timber.d("startTaxService. Session is null, do nothing. Session is : %s", sessionKey);
        } else {
            scheduleChecking(context, sessionKey, cookie);
        }
    }


    /**
     * Cancels only the alarm, matched the same way as in stopTaxService; the running service and
     * any requests already enqueued are left alone.
     */
    public void cancelChecking() {
        Timber.d("cancelChecking()");
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            PendingIntent cancelingPi = TaxEventsSchedulerService.createPendingIntent(this, "", "");
            alarmManager.cancel(cancelingPi);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the reference to the last session call when the service is destroyed.
        taxCall = null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with no extras is not rescheduled, so the alarm chain stops there.
        if (intent != null && intent.getExtras() != null) {
            String sessionId = intent.getExtras().getString(KEY_SESSION_ID);
            String cookie = intent.getExtras().getString(KEY_SESSION_COOKIE);
            this.sessionKey = sessionId;
            this.sessionCookie = cookie;

            // Rescheduling before the request keeps checks running every 2 minutes even when the
            // request fails. Only cancelChecking or stopTaxService ends the chain.
            TaxEventsSchedulerService.scheduleChecking(this, sessionId, cookie);

            requestIfSessionValid();
        } else
            Timber.d("Intent null. Do noting");

    }

    /**
     * An empty key skips the request, but the alarm booked just before in onHandleIntent still
     * fires, carrying the same empty key.
     */
    public void requestIfSessionValid(){
        if (!TextUtils.isEmpty(sessionKey)) {
            sendTaxRequest();
        } else {
            Timber.d("Cant start TaxEventsScheduler. SessionKey is: " + sessionKey + " .User not logged in. Do nothing.");
        }
    }
}
