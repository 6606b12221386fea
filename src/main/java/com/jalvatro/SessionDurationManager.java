/*
 * Tracks a signed-in player's in-game session: it periodically asks the server for session timing
 * and shows a recurring session-duration dialog. One instance is created by init and rebound to
 * the current activity on later calls. When the WebView client reports a session start, it
 * registers a broadcast receiver, starts a repeating 5-minute alarm and schedules the dialog work
 * 30 minutes ahead. An update broadcast triggers a fetch on a worker thread, which writes
 * responseCode, redirectUrl, sessionStartTime and MainActivity statics; a task posted to the main
 * looper then applies them to the observables or listeners. A session end or logout unregisters
 * the receiver, cancels the dialog work and clears the fetch guard.
 */
package com.jalvatro;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.bridge.GeoDialogListener;
import app.bridge.GeoEventListener;
import app.dialog.ReconnectDialog;
import app.events.ObservableState;
import app.events.ObservableText;
import app.events.ScheduledEventController;
import app.net.HttpPostClient;
import app.net.SessionHolder;

import com.jalvatro.net.models.LoadMainPage;

import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * <i>SessionDurationManager</i> contains logic on retrieving session duration from application side.
 * <p>&#x2022; It schedules dialog "timer for 30 minutes" <br>
 * &#x2022; It schedules update of session duration from server side every 5 minutes <br></p>
 */
public class SessionDurationManager implements GameWebViewClient.SessionListener {
    /**
     * Used as the broadcast action the receiver listens for, and also as the unique WorkManager
     * name and tag for the dialog job.
     */
    private static final String ACTION_SHOW_DIALOG = "com.jalvatro.SessionDurationScheduler.ACTION_SHOW_DIALOG";
    /**
     * Broadcast action carried by the repeating update alarm; the receiver reloads the session
     * when it arrives while inGame.
     */
    private static final String ACTION_UPDATE_SESSION_DURATION = "com.jalvatro.SessionDurationScheduler.ACTION_UPDATE_SESSION_DURATION";

    /**
     * Holds an activity reference through the singleton; init replaces the activity on each call.
     */
    @SuppressLint("StaticFieldLeak")
    private static SessionDurationManager instance;

    private FragmentActivity activity;

    private View.OnClickListener dialogClickListener;

    /**
     * Observers get the session start time, the status code and MainActivity.clientTime after each
     * fetch that returns code 0 or -1.
     */
    private ObservableState sessionTimeObservable = new ObservableState();
    private ObservableText sessionInfoObservable = new ObservableText();

    private boolean inGame, canShowDialog;
    /**
     * Epoch millis of the next dialog; 0 means none is scheduled, and scheduleDialog then picks
     * now plus 30 minutes.
     */
    private long nextDialogTime;

    private long sessionStartTime;
    private String sessionKey;
    /**
     * Last code applied by applySessionResult, returned by getLastResponseCode; it keeps its
     * initial value until the first fetch is applied.
     */
    private int previousResponseCode = 2147483646;

    /**
     * Written on the fetch thread and read on the main thread in applySessionResult; the post to
     * the main looper happens only after the request returns.
     */
    String redirectUrl = null;
    int responseCode = 0;

    private GeoEventListener sessionCallback;
    private GeoDialogListener dialogPresenter;

    /**
     * Non-null only while registered; unregisterTimerReceiver always sets it back to null.
     */
    private SessionTimerReceiver timerReceiver;


    private SessionDurationManager(FragmentActivity activity, GeoEventListener sessionCallback, GeoDialogListener dialogPresenter) {
        this.activity = activity;
        this.dialogPresenter = dialogPresenter;

        this.sessionCallback = sessionCallback;
    }

    /**
     * Runs on the executor thread. requestSessionDuration blocks on the HTTP call, so the apply
     * task is posted only after the fields have been written.
     */
    private void fetchSessionAndUpdate(String sessionKey) {
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        requestSessionDuration(sessionKey);
        mainThreadHandler.post(createApplyResultTask());

    }

    /**
     * This is the main-thread half of a fetch. It reads responseCode, redirectUrl,
     * sessionStartTime and MainActivity.clientTime as requestSessionDuration left them.
     */
    private void applySessionResult() {
        // When a reconnect dialog is showing, it gets the fresh code and a sticky LoadMainPage
        // event is posted, whatever the code.
        ReconnectDialog reconnectDialog = (ReconnectDialog) activity.getSupportFragmentManager().
                findFragmentByTag(ReconnectDialog.getDialogTag());

        if (reconnectDialog != null) {
            EventBus.getDefault().postSticky(new LoadMainPage());
            reconnectDialog.handleResponseCode(responseCode);

        }
        // Codes 0 and -1 refresh the session observables; any other code goes to the event controller.
        if (responseCode == 0 || responseCode == -1) {
            sessionTimeObservable.setLastUpdated(sessionStartTime);
            sessionTimeObservable.setStatus(responseCode);
            sessionTimeObservable.setAmount(MainActivity.clientTime);
            sessionTimeObservable.notifyObservers();

            sessionInfoObservable.setText(sessionKey);
            sessionInfoObservable.notifyObservers();

        } else if (ScheduledEventController.getInstance().handleRequest(activity, responseCode)) {
            Timber.w("Smth happen with session");
            if (sessionCallback != null && (activity != null && !activity.isFinishing())) {
                sessionCallback.onErrorCode(responseCode, redirectUrl);
            }
        }
        // Presenter's onClose runs after every fetch, success or error.
        previousResponseCode = responseCode;
        if ((dialogPresenter != null) && (activity != null && !activity.isFinishing())) {
            dialogPresenter.onClose();
        }

    }

    /**
     * Tells the presenter the dialog timed out, then pauses the session so no update alarm or
     * dialog work remains.
     */
    private void hideSessionDialog() {
        if ((dialogPresenter != null) && (activity != null && !activity.isFinishing())) {
            dialogPresenter.onTimeout();
        }
        pauseSession();
    }

    /**
     * Unregisters any previous receiver first, so repeated session starts never leave two
     * receivers registered. Uses the application context so the registration is not tied to one
     * activity instance. Throws IllegalStateException when no activity is bound.
     */
    private void registerTimerReceiver() {
        checkActivityNotNull();
        unregisterTimerReceiver();

        if (activity != null) {

            timerReceiver = new SessionTimerReceiver();

            IntentFilter intentFilter = new IntentFilter(ACTION_SHOW_DIALOG);
            intentFilter.addAction(ACTION_UPDATE_SESSION_DURATION);

            activity.getApplicationContext().registerReceiver(timerReceiver, intentFilter);
            Timber.i("Registered timers result receiver");
        } else {
            Timber.w("Can't register timers result receiver, activity null");
        }
    }

    /**
     * Clears the previous redirect and code before the new fetch so a failed request cannot reuse
     * them. Each call makes a one-thread executor and shuts it down at once; the queued task still
     * runs, then the thread ends.
     */
    private void fetchSessionInBackground(String sessionKey) {
        redirectUrl = null;
        responseCode = 0;
        ExecutorService executor = Executors.newFixedThreadPool(1);

        executor.execute(createFetchTask(sessionKey));
        executor.shutdown();
    }


    /**
     * Static, so it reaches the manager through getInstance; a broadcast arriving before init
     * would throw there.
     */
    private static class SessionTimerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("onReceiveIntent: %s", intent);
            SessionDurationManager manager = SessionDurationManager.getInstance();

            if (ACTION_UPDATE_SESSION_DURATION.equals(intent.getAction())) {
                if (manager.inGame) {
                    manager.reloadSession();
                }
            } else if (ACTION_SHOW_DIALOG.equals(intent.getAction())) {
                manager.showSessionDialog();
            }
        }
    }

    /**
     * The delay is the target minus now, e.g. a target of now + 1800000 waits 30 minutes. REPLACE
     * keeps at most one pending dialog job under this name.
     */
    private void scheduleDialogWork(Context context, long nextAlarm) {

        OneTimeWorkRequest timerRequest = new OneTimeWorkRequest.Builder(SessionTimerWorker.class)
                .setInitialDelay(nextAlarm - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                .setConstraints(Constraints.NONE)
                .addTag(ACTION_SHOW_DIALOG)
                .build();


        WorkManager.getInstance(context).enqueueUniqueWork(ACTION_SHOW_DIALOG, ExistingWorkPolicy.REPLACE, timerRequest);
    }

    private Runnable createFetchTask(String sessionKey) {
        return () -> fetchSessionAndUpdate(sessionKey);
    }

    private Runnable createApplyResultTask() {
        return this::applySessionResult;
    }

    /**
     * The trigger time 0 is already past, so the first broadcast fires at once and then repeats
     * every 300000 ms (5 minutes). From API 19 such repeating alarms are inexact, so the spacing
     * can drift.
     */
    @SuppressLint("ShortAlarm")
    private void startUpdateAlarm() {
        PendingIntent pendingIntent = createUpdatePendingIntent();

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 0, 300000, pendingIntent);
    }

    /**
     * unregisterReceiver throws if the receiver is not registered; that is caught and logged, and
     * the field is cleared in every case.
     */
    private void unregisterTimerReceiver() {
        try {
            if (timerReceiver != null && activity != null) {
                activity.getApplicationContext().unregisterReceiver(timerReceiver);
            }
        } catch (Exception e) {
            Timber.w(e, "Geo check receiver unregister failed");
        } finally {
            timerReceiver = null;
        }
    }

    /**
     * Blocks further server requests once a result, or the null-response fallback, has been
     * stored; reloadSession and logOutSession reset it.
     */
    private boolean isSessionReceived = false;

    /**
     * Always returns null; the results are written to fields. A null HTTP result falls back to the
     * app launch time with clientTime 0. In JSON, clientTime is parsed as EST and sessionTime as
     * UTC, and a missing or JSON-null value (optString gives "" or "null") becomes 0. A missing
     * responseCode becomes -1 through the -2 sentinel. On a parse error, isSessionReceived stays
     * false and fields set before the error keep their new values.
     */
    private String requestSessionDuration(String sessionKey) {

        String requestParams = "request=getSessionTime&sid=" + String.format("%s", Uri.encode(sessionKey));
        String url = SessionHolder.defaultBaseUrl + "native/?nativeApp=true";

        if (isSessionReceived) {
            Timber.d("We received session before ");
            return null;
        }

        // Only logs; the request is still sent with the sid parameter taken from the argument.
        if (this.sessionKey == null) {
            Timber.d("User didn't make log in. No sense to receive session duration");
        }

        String result = new HttpPostClient().postForm(url,
                requestParams);

        Timber.d("Received session duration from server : %s", result);
        if (result == null) {
            this.sessionStartTime = MainActivity.launchTime;
            MainActivity.clientTime = 0;
            MainActivity.clientTimeReceivedAt = 0;
            isSessionReceived = true;
            return null;
        }
        try {
            JSONObject json = new JSONObject(result);
            String date = json.optString("clientTime");
            if (!TextUtils.isEmpty(date) && !date.equals("null")) {
                MainActivity.clientTime = CasinoUtils.parseDateToMillis(date, "EST");
            } else {
                MainActivity.clientTime = 0;
                Timber.e("json not mClientTime");

                Timber.d("json does not contain field clientTime. The field set = %s",
                        MainActivity.clientTime);
            }


            String sessionTime = json.optString("sessionTime");
            if (sessionTime.equals("null") || TextUtils.isEmpty(sessionTime)) {
                this.sessionStartTime = 0;
                Timber.d("JSON does not contain field sessionTime. The field set = %s", this.sessionStartTime);
            } else {
                this.sessionStartTime = CasinoUtils.parseDateToMillis(sessionTime, "UTC");
            }

            responseCode = json.optInt("responseCode", -2);
            if (responseCode == -2) {
                responseCode = -1;
                Timber.d("JSON does not contain field responseCode. The field set = %s",
                        responseCode);
            }


            redirectUrl = json.optString("redirectUrl");

            if (!TextUtils.isEmpty(redirectUrl)) {
                if (redirectUrl.equals("null")) {
                    Timber.d("JSON does not contain field redirectUrl.");
                }
            }

            MainActivity.clientTimeReceivedAt = System.currentTimeMillis();
            MainActivity.isActivityVisible = true;
            isSessionReceived = true;
        } catch (JSONException | ParseException e) {
            Timber.e(e, "Exception in retrieveCheckSessionDuration: ");
        }


        return null;
    }

    /**
     * Uses the same unique name as scheduleDialogWork, so only that job is cancelled.
     */
    private void cancelDialogWork() {
        WorkManager.getInstance(activity).cancelUniqueWork(ACTION_SHOW_DIALOG);
    }

    private void checkActivityNotNull() {
        if (activity == null) {
            Timber.d("GeoCheckScheduler null context");
            throw new IllegalStateException("GeoCheckScheduler null context");
        }
    }

    /**
     * Throws NullPointerException until init has run at least once.
     */
    public static synchronized SessionDurationManager getInstance() {
        if (instance == null) {
            throw new NullPointerException("Instance should be init before calling");
        }

        return instance;
    }

    /**
     * The same action and request code 0 give a matching PendingIntent on every call, so
     * cancelUpdateAlarm can cancel the alarm set earlier.
     */
    private PendingIntent createUpdatePendingIntent() {
        Intent intent = new Intent(ACTION_UPDATE_SESSION_DURATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    private PendingIntent createShowDialogPendingIntent() {
        Intent intent = new Intent(ACTION_SHOW_DIALOG);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Creates the instance only once; later calls rebind the activity and listeners but keep the
     * timers, flags and observables.
     */
    static void init(FragmentActivity activity, GeoEventListener sessionCallback, GeoDialogListener dialogPresenter) {
        if (instance == null) {
            instance = new SessionDurationManager(activity, sessionCallback, dialogPresenter);
        }

        instance.activity = activity;
        instance.sessionCallback = sessionCallback;
        instance.dialogPresenter = dialogPresenter;
    }

    /**
     * The URL argument is not read; the result is inGame.
     */
    private boolean isInGameSession(String url) {
        return inGame;
    }

    public boolean isSessionStarted() {
        return sessionStarted;
    }

    private boolean sessionStarted;

    /**
     * Resets the fetch guard so the next session fetches again, hides and pauses the dialog, drops
     * the receiver and cancels pending dialog work.
     */
    void logOutSession() {
        Timber.d("Session duration log out");

        isSessionReceived = false;
        hideSessionDialog();
        unregisterTimerReceiver();
        sessionStarted = false;
        nextDialogTime = 0;
        cancelDialogWork();

    }


    /**
     * Only unregisters the receiver; the update alarm and dialog work stay scheduled.
     */
    void stopTimers() {
        unregisterTimerReceiver();
    }


    //region session manager
    public void pauseSession() {
        // Dereferences activity, so a manager must be bound before pausing. Clearing
        // nextDialogTime makes the next scheduleDialog start a fresh 30-minute wait.
        Timber.d("Attempt to pause session duration scheduler");

        setDialogAllowed(false);
        cancelUpdateAlarm(activity.getApplicationContext());

        nextDialogTime = 0;
    }

    /**
     * Does nothing outside a game; otherwise it restarts the timers through startSessionTimer.
     */
    public void resumeSession() {
        Timber.i("SessionDuration - onResume()");
        if (!inGame) {
            return;
        }

        startSessionTimer();

    }

    /**
     * Clears the guard so requestSessionDuration actually sends a request, then re-allows the
     * dialog; it does nothing unless inGame.
     */
    void reloadSession() {
        isSessionReceived = false;

        if (inGame) {
            fetchSessionInBackground(this.sessionKey);
            setDialogAllowed(true);
        }
    }

    /**
     * Resets the start time to the app launch time before the first server result replaces it.
     */
    void startSessionTimer() {
        sessionStartTime = MainActivity.launchTime;

        Timber.d("Session started, when app was launched: %s", new Date(sessionStartTime));
        if (!inGame) {
            return;
        }
        startInGameTimers();
    }

    /**
     * If the planned time has passed, the dialog is shown now. If none is planned, it is set to
     * now + 1800000 ms (30 minutes). Otherwise the existing time is kept and the work is
     * re-enqueued. For example, with nextDialogTime 0 at 10:00 the work targets 10:30. When the
     * dialog is not allowed or the session has not started, pending work is cancelled instead.
     */
    public void scheduleDialog() {

        AlarmManager alarmManager = (AlarmManager) activity.
                getSystemService(Context.ALARM_SERVICE);

        PendingIntent pendingIntent = createShowDialogPendingIntent();

        if (canShowDialog && isSessionStarted()) {
            if (nextDialogTime > 0 && nextDialogTime < System.currentTimeMillis()) {
                showSessionDialog();
                return;
            } else if (nextDialogTime == 0) {
                nextDialogTime = (System.currentTimeMillis() + 1800000L);
            }


            scheduleDialogWork(activity.getApplicationContext(), nextDialogTime);
            Timber.i("Scheduled dialog show at: %s", new Date(nextDialogTime));
        } else {
            Timber.d("Session duration dialog was canceled. Cancel TimerTask");
            cancelDialogWork();
        }
    }

    void setDialogAllowed(boolean allowed) {
        Timber.d(allowed ? "Allow to show Session duration dialog" : "Forbidding to show session duration dialog");

        canShowDialog = allowed;
    }

    void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * Only sets the flag; resumeSession, reloadSession and the update receiver all read it.
     */
    public void markInGame(boolean inGame) {
        this.inGame = inGame;
    }
    //endregion

    //region show/hide dialogs


    public void showSessionDialog() {
        // Cleared before showing so that the click handler's scheduleDialog plans a fresh
        // 30-minute interval.
        nextDialogTime = 0;
        if (canShowDialog) {
            Timber.d("ShowingTimeDialog");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A click closes the dialog through onTimeout and then schedules the next
                    // dialog.
                    dialogClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if ((dialogPresenter != null) &&
                                    (activity != null && !activity.isFinishing())) {
                                dialogPresenter.onTimeout();
                            }

                            scheduleDialog();
                        }
                    };
                    if ((dialogPresenter != null) &&
                            (activity != null && !activity.isFinishing())) {
                        dialogPresenter.showAction(dialogClickListener, sessionStartTime, sessionKey);
                        Timber.i("Scheduled dialog show at: %s", new Date(nextDialogTime));

                    }
                }
            });
        } else {
            Timber.d("Session duration dialog was canceled. Cancel TimerTask");
        }
    }
    //endregion

    void startInGameTimers() {
        // The receiver is registered before the alarm starts, because the alarm's first broadcast
        // fires immediately and would otherwise be missed.
        Timber.i("Session - startInGameTimers()");
        registerTimerReceiver();
        setDialogAllowed(true);
        startUpdateAlarm();
        scheduleDialog();
    }

    /**
     * Logs only whether the url and key are present, not their values. Leaving the game hides the
     * dialog and pauses the session.
     */
    void updateOnDemand(String url, String sessionKey) {
        Timber.i("updateOnDemand: " + (url != null ? "<hidden>" : null) + "; sessionKey: " + (sessionKey != null ? "<hidden>" : null) + "; is in game: " + inGame);

        if (isInGameSession(url)) {
            Timber.i("User is in game casino game");
        } else {
            Timber.i("User left casino game (or didn't visited it)");
            hideSessionDialog();
        }
    }


    //region Session listener
    @Override
    public void onSessionStart() {
        // Marks the session started before starting the timers, because scheduleDialog requires
        // isSessionStarted to be true.
        sessionStarted = true;
        startInGameTimers();
    }

    @Override
    public void onSessionEnd() {
        logOutSession();
    }
    //endregion
    public void cancelUpdateAlarm(final Context context) {
        // Cancels the repeating alarm through the matching PendingIntent, and also cancels any
        // pending dialog work.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createUpdatePendingIntent();

        alarmManager.cancel(pendingIntent);
        cancelDialogWork();
    }


    ObservableText getSessionInfo() {
        return sessionInfoObservable;
    }

    ObservableState getSessionTimeObservable() {
        return sessionTimeObservable;
    }

    /**
     * Returns the code from the most recent applySessionResult, not one still being fetched.
     */
    public int getLastResponseCode() {
        return previousResponseCode;
    }

    boolean isInGame() {
        return inGame;
    }

    GameWebViewClient.SessionListener getListener() {
        return this;
    }

}
