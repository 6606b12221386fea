package com.jalvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.bridge.ApiClient;
import app.bridge.VelveTecManager;
import app.bridge.WebAppInterface;
import app.dialog.BackToLobbyDialog;
import app.dialog.ErrorDialog;
import app.dialog.GeoLocationDialog;
import app.dialog.PopUpDialog;
import app.dialog.ReconnectDialog;
import app.dialog.TaxEventDialog;
import app.dialog.TaxIpActionDialog;
import app.events.ObservableState;

import com.jalvatro.services.TaxEventsSchedulerService;
import com.resortscasino.pro.R;
import com.velvetec.client.VelveTecClient;
import com.velvetec.standin.VendorServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import site.SiteBackendServer;

/**
 * The geo-check, session-duration and tax/reality-check flows as MainActivity and its WebView
 * client drive them, against the site backend and geolocation vendor stand-ins; the test plays
 * the page (WebViewClient callbacks, JS bridge), the device's location and the system's alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoSessionTaxJobsTest {
    private static final String SID = "sid-7";
    /**
     * Unique-work name under which the geo-check trigger is enqueued; geoWork reads its state.
     */
    private static final String GEO_WORK = "com.resortscasino.pro.GEO_CHECK_TRIGGER_ACTION";

    private final Application app = RuntimeEnvironment.getApplication();
    private VendorServer vendor;
    private SiteBackendServer site;
    private SiteBackendServer.Session session;
    private String base;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowLocationManager locations;
    /**
     * Latitude given to every fix runUntil sends; a test changes it before the check runs to move
     * the device.
     */
    private double latitude = 39.3643;

    @Before
    public void setUp() throws Exception {
        // Singletons keep the Application of the test that made them: start each test without them.
        clear(GeoCheckManager.class, "sInstance");
        clear(SessionDurationManager.class, "instance");
        clear(VelveTecManager.class, "client");
        clear(VelveTecClient.class, "instance");
        // ApiClient's instance is kept across tests; only its mApi field is set back to null,
        // beside the singletons cleared above.
        Field api = ApiClient.class.getDeclaredField("mApi");
        api.setAccessible(true);
        api.set(ApiClient.getInstance(), null);
        // EventBus hands sticky events to each new subscriber, so ones left by an earlier test
        // would reach this test's activity.
        EventBus.getDefault().removeAllStickyEvents();
        // Granted before launch so the activity does not stop at its location prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf(app.getSystemService(LocationManager.class));
        // Both providers are enabled because runUntil feeds fixes to GPS and network listeners.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Port 0 lets each server take a free port; the vendor's root URL is passed to the site as
        // the address its licences use for geo checks.
        vendor = new VendorServer(0).start();
        vendor.addAccount("site-akey");
        site = new SiteBackendServer(0, vendor.url("/"));
        base = site.baseUrl();
        session = site.session(SID);
        // Committed before the activity is built, so the app's current environment URL is this
        // test's site.
        app.getSharedPreferences("environmentShared", Context.MODE_PRIVATE).edit()
                .putString("currentEnvironmentUrl", base).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        // The WebView client is set some time after setup; runUntil also answers any location
        // request made meanwhile.
        runUntil(() -> client() != null);
        // The site logs the user in: its cookies, then the page's next navigation and load.
        CookieManager.getInstance().setCookie(base, "LG_AP_SID=" + SID);
        CookieManager.getInstance().setCookie(base, "LG_CU_AID=cust-7");
        CookieManager.getInstance().setCookie(base, "csrftoken=csrf-7");
        client().shouldOverrideUrlLoading(webView, base + "account/");
        client().onPageFinished(webView, base + "account/");
    }

    @After
    public void tearDown() {
        // Tests that stop or restart the activity leave it in different states; only a live
        // activity is driven on to destroyed.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Stops both servers so each test starts with new ports and no leftover session state.
        site.stop();
        vendor.stop();
    }

    /**
     * Sets a static field to null by reflection; the null receiver works only because the field is
     * static, and private fields need setAccessible first.
     */
    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Read through the shadow each time, since the activity sets its client only after launch.
     */
    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * String.valueOf turns a not-yet-loaded null into "null", so equals and contains checks never
     * throw.
     */
    private String loaded() {
        return String.valueOf(shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Idles first so pending fragment transactions run; a fragment still found by tag but no
     * longer added counts as closed.
     */
    private Fragment dialog(String tag) {
        ShadowLooper.idleMainLooper();
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.isAdded() ? f : null;
    }

    /**
     * Expects a TextView under this id in the dialog's view; anything else fails the test with a
     * cast or null error.
     */
    private String text(Fragment dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    /** Runs the main looper until done, giving the device's fix to each provider listened to. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // A 20 s cap on the wait; the final assertion reports a timeout instead of looping on.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Advances looper time by 100 ms per round, so posts delayed by the app come due.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // Only providers with a listener get a fix, so a check that is not yet listening
                // sees none.
                if (!locations.getLocationUpdateListeners(provider).isEmpty()) {
                    Location fix = new Location(provider);
                    fix.setLatitude(latitude);
                    fix.setLongitude(-74.4229);
                    fix.setAccuracy(10);
                    // The fix uses the latitude field as it is at that round, so a test can move
                    // the device between checks.
                    locations.simulateLocation(fix);
                }
            }
            // Real time passes too, giving the servers' threads and background work time to
            // answer.
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The user opens a real-money game: held, checked, then loaded. */
    private String enterGame() throws Exception {
        // A real-money game under the site base; the client holds this navigation and runs the
        // check first.
        String game = base + "play/real/slots-7/";
        long start = System.currentTimeMillis();
        // true means the client took over the navigation rather than letting the WebView load it.
        assertTrue(client().shouldOverrideUrlLoading(webView, game));
        // The geolocation dialog is up at once, while the check runs.
        assertNotNull(dialog(GeoLocationDialog.getDialogTag()));
        // The screen does not wait for the site's licence answer, however long it takes.
        assertTrue(System.currentTimeMillis() - start < 4000);
        // The game URL is loaded only once the check has passed.
        runUntil(() -> game.equals(loaded()));
        // Reports the game page as finished, as the WebView would after loading it.
        client().onPageFinished(webView, game);
        return game;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The pending alarm whose intent has this action or names this component, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(String name) {
        // Returns the first match; each alarm's intent is the one saved in its PendingIntent.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Matches on the action for broadcast-style alarms or on the target class name for
            // service alarms, so one helper finds both kinds.
            if (name.equals(i.getAction()) || (i.getComponent() != null && name.equals(i.getComponent().getClassName()))) {
                return a;
            }
        }
        return null;
    }

    private ShadowAlarmManager.ScheduledAlarm taxAlarm() {
        return alarm(TaxEventsSchedulerService.class.getName());
    }

    /** The system runs the tax poll its alarm asks for. */
    private void pollTax() throws Exception {
        // Throws a NullPointerException when no tax alarm is scheduled, so a poll also asserts
        // that polling is on.
        PendingIntent poll = taxAlarm().operation;
        // Runs the service's intent handling on this thread with the alarm's own intent, instead
        // of waiting for the alarm to fire.
        Robolectric.buildIntentService(TaxEventsSchedulerService.class, shadowOf(poll).getSavedIntent()).create().handleIntent();
    }

    /** WorkManager runs the due work of this worker (the test can't make its delay pass). */
    private void runWorker(Class<? extends Worker> type) throws Exception {
        // Empty input data, no tags and a direct executor, so doWork runs synchronously on the
        // test thread.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        // Fails the test unless the worker returns success.
        assertEquals(ListenableWorker.Result.success(),
                type.getConstructor(Context.class, WorkerParameters.class).newInstance(app, params).doWork());
    }

    private WorkInfo.State geoWork() throws Exception {
        // get blocks until the query finishes; the last entry's state is returned, and null means
        // nothing was ever enqueued under the name.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(GEO_WORK).get();
        return work.isEmpty() ? null : work.get(work.size() - 1).getState();
    }

    private String lastReason() {
        // The vendor keeps each engine request it received; the last one belongs to the latest
        // check.
        List<String> packets = vendor.engineRequests();
        String packet = packets.get(packets.size() - 1);
        // +8 skips the opening tag "<reason>" itself, so "<reason>Launch</reason>" gives Launch.
        return packet.substring(packet.indexOf("<reason>") + 8, packet.indexOf("</reason>"));
    }

    @Test
    public void realGameIsCheckedThenLoadedAndStartsTheTimers() throws Exception {
        // A 6 s licence answer: enterGame requires the screen back within 4 s, so an entry that
        // waited on the licence would fail.
        session.licenceDelay = 6000;
        String game = enterGame();

        // One entry costs one licence and one geo check, reported with the Launch reason.
        assertEquals(1, session.licences);
        assertEquals(1, session.geochecks);
        assertEquals("Launch", lastReason());
        assertNull(dialog(GeoLocationDialog.getDialogTag()));
        assertTrue(SessionDurationManager.getInstance().isInGame());
        // Entering the game schedules the session-duration alarm, the tax alarm and the geo-check
        // work.
        assertNotNull(alarm("com.jalvatro.SessionDurationScheduler.ACTION_UPDATE_SESSION_DURATION"));
        assertNotNull(taxAlarm());
        assertEquals(WorkInfo.State.ENQUEUED, geoWork());
        // Between checks the game opens at once.
        assertFalse(client().shouldOverrideUrlLoading(webView, game));
    }

    @Test
    public void refusedGeocheckLoadsItsRedirect() throws Exception {
        // Every fix now carries this latitude; the check for it is refused with outside_area.
        latitude = 51.5;
        assertTrue(client().shouldOverrideUrlLoading(webView, base + "play/real/slots-7/"));
        // Called only for its looper idle, which lets the shown dialog's check start.
        dialog(GeoLocationDialog.getDialogTag());
        // The refusal's redirect path is loaded under the site base.
        runUntil(() -> loaded().equals(base + "geo/restricted/?reason=outside_area"));

        assertNull(dialog(GeoLocationDialog.getDialogTag()));
        // No tax polling is scheduled after a refused check.
        assertNull(taxAlarm());
    }

    @Test
    public void failedGeocheckShowsTheErrorDialog() throws Exception {
        // The site answers the geo check with HTTP 503.
        session.geocheckStatus = 503;
        assertTrue(client().shouldOverrideUrlLoading(webView, base + "play/real/slots-7/"));
        dialog(GeoLocationDialog.getDialogTag());
        runUntil(() -> dialog(ErrorDialog.getDialogTag()) != null);

        // The error dialog's text view, whose id is dialog_current_date, shows the location-failed
        // title.
        assertEquals(app.getString(R.string.geo_check_alert_location_failed_title),
                text(dialog(ErrorDialog.getDialogTag()), R.id.dialog_current_date));
        // Still one geo check: the failed one is not tried again.
        assertEquals(1, session.geochecks);
    }

    @Test
    public void expiredLicenceIsFetchedAgainAndRetried() throws Exception {
        // The site's first licence comes back expired, once.
        session.expiredLicences = 1;
        String game = base + "play/real/slots-7/";
        assertTrue(client().shouldOverrideUrlLoading(webView, game));
        dialog(GeoLocationDialog.getDialogTag());
        runUntil(() -> game.equals(loaded()));

        // Two licences and two vendor config requests, yet one geo check: the expired licence
        // never reached a check.
        assertEquals(2, session.licences);
        assertEquals(2, vendor.configRequests());
        assertEquals(1, session.geochecks);
        assertNull(dialog(ErrorDialog.getDialogTag()));
    }

    @Test
    public void licenceStopCodeIsAskedForOnceAndItsTappedDialogStaysClosed() throws Exception {
        // The site answers the licence request with error code 100, which brings up the
        // back-to-lobby dialog.
        session.errorCode = 100;
        assertTrue(client().shouldOverrideUrlLoading(webView, base + "play/real/slots-7/"));
        runUntil(() -> dialog(BackToLobbyDialog.class.getSimpleName()) != null);
        // The trigger queued when the game opened reaches the app after the stop code.
        runWorker(GeoCheckWorker.class);
        ShadowLooper.idleMainLooper();
        dialog(BackToLobbyDialog.class.getSimpleName()).getView().findViewById(R.id.dialog_button_back_to_lobby).performClick();
        // Waits for the licence task after the tap, so a licence request sent by the late trigger
        // would be counted.
        runUntil(() -> GeoCheckManager.getInstance().mLicenseTask.isDone());

        // The trigger fetched no second licence, and the dialog closed by the tap did not come
        // back.
        assertEquals(1, session.licences);
        assertNull(dialog(BackToLobbyDialog.class.getSimpleName()));
    }

    @Test
    public void scheduledRecheckAndReGeoRunWithTheirReasons() throws Exception {
        enterGame();
        // The next check's work comes due and its worker broadcasts the trigger.
        assertEquals(WorkInfo.State.ENQUEUED, geoWork());
        // Running the worker stands in for its delay passing.
        runWorker(GeoCheckWorker.class);
        // The trigger leads to a second check, reported as CasinoRealPlay.
        runUntil(() -> session.geochecks == 2);
        assertEquals("CasinoRealPlay", lastReason());

        // A re-geo broadcast starts a third check with its own reason; three checks came with
        // three licences.
        app.sendBroadcast(new Intent("com.resortscasino.pro.RE_GEO_CHECK_TRIGGER_ACTION"));
        runUntil(() -> session.geochecks == 3);
        assertEquals("RealPlayReGeo", lastReason());
        assertEquals(3, session.licences);
    }

    @Test
    public void sportsbookCheckAnswersThePageUntilStopped() throws Exception {
        // The bridge object the page calls, looked up under the name it was registered with.
        WebAppInterface bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidFunction");
        bridge.postMessage("{\"type\":\"START_GEO_CHECK_REQUEST\"}");
        // Replies reach the page through a loaded URL raising a portal.nativeMessage event, so
        // loaded() shows them.
        runUntil(() -> loaded().contains("portal.nativeMessage"));

        // responseCode 0 and isValid true: the check passed, and sportsbook mode, tax polling and
        // geo work are on.
        assertTrue(loaded(), loaded().contains("\"type\":\"GEO_CHECK_RESPONSE\",\"payload\":{\"responseCode\":0"));
        assertTrue(loaded(), loaded().contains("\"isValid\":true"));
        assertTrue(GeoCheckManager.getInstance().isInSportsBook());
        assertNotNull(taxAlarm());
        assertEquals(WorkInfo.State.ENQUEUED, geoWork());

        // STOP ends sportsbook mode, cancels the geo work and removes the tax alarm.
        bridge.postMessage("{\"type\":\"STOP_GEO_CHECK_REQUEST\"}");
        // Runs every queued main-looper task, so the stop has taken effect before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GeoCheckManager.getInstance().isInSportsBook());
        assertEquals(WorkInfo.State.CANCELLED, geoWork());
        assertNull(taxAlarm());
    }

    @Test
    public void sessionTimeIsFetchedShownEveryHalfHourAndReloadedAfterAStop() throws Exception {
        enterGame();
        session.startedAt = System.currentTimeMillis() - 3723000L; // an hour, 2 min and 3 s ago
        // Firing the session-duration alarm makes the app fetch the session times from the site.
        alarms().fireAlarm(alarm("com.jalvatro.SessionDurationScheduler.ACTION_UPDATE_SESSION_DURATION"));
        // clientTime becomes positive once the fetched times have reached the activity.
        runUntil(() -> MainActivity.clientTime > 0);

        // The dialog is shown by work enqueued under its own unique name.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork("com.jalvatro.SessionDurationScheduler.ACTION_SHOW_DIALOG").get().get(0).getState());
        // Run directly, since its delay cannot pass in the test.
        runWorker(SessionTimerWorker.class);
        runUntil(() -> dialog(PopUpDialog.getDialogTag()) != null);
        Fragment popUp = dialog(PopUpDialog.getDialogTag());
        // The date is shown in Eastern time, so the zone reads EST or EDT by season.
        assertTrue(text(popUp, R.id.dialog_current_date), text(popUp, R.id.dialog_current_date).matches(".*\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d E[SD]T.*"));
        String spent = text(popUp, R.id.dialog_time_spend);
        // Started 1 h 2 min 3 s ago, so the spent time reads 01:02:0x; the last digit grows with
        // how long the test has run.
        assertTrue(spent, spent.contains("01:02:0"));
        // After 1.1 s of real time and a looper second the shown time has moved on.
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(spent, spent.equals(text(popUp, R.id.dialog_time_spend)));
        // One update brings a new status and a new start an hour later: both are taken.
        ObservableState times = SessionDurationManager.getInstance().getSessionTimeObservable();
        times.setStatus(-1);
        times.notifyObservers();
        times.setStatus(0);
        // A start one hour later takes an hour off: about 01:02 becomes 00:02.
        times.setLastUpdated(times.getLastUpdated() + 3600000L);
        times.notifyObservers();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(text(popUp, R.id.dialog_time_spend), text(popUp, R.id.dialog_time_spend).contains("00:02:0"));

        // The site's start is now, for the reload that follows the restart.
        session.startedAt = System.currentTimeMillis();
        // A stop and restart while in game puts up the reconnect dialog while the session is
        // fetched again.
        controller.pause().stop();
        controller.restart();
        // Runs pending transactions so the dialog can be found before the reload closes it.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(ReconnectDialog.getDialogTag()));
        // The dialog closes when the reload ends.
        runUntil(() -> dialog(ReconnectDialog.getDialogTag()) == null);
        // The session was fetched again: it now starts when the site says.
        assertEquals(session.startedAt / 1000, SessionDurationManager.getInstance().getSessionTimeObservable().getLastUpdated() / 1000);
    }

    @Test
    public void taxPollAcknowledgesDueRealityCheckAndEndsTerminatedSession() throws Exception {
        enterGame();
        // A reality check due a second ago, with 12.5 in losses.
        session.nextRealityCheck = System.currentTimeMillis() - 1000;
        session.losses = 12.5;
        pollTax();
        runUntil(() -> dialog(TaxIpActionDialog.TAG) != null);
        // The message gives the session length, only seconds old, and the losses as the wager
        // amount.
        assertTrue(text(dialog(TaxIpActionDialog.TAG), R.id.tax_ip_action_message).matches("Session duration: 00:00:\\d\\d\nWager amount: 12.5"));
        // The poll acknowledged the check, and the site moved the next one into the future.
        assertTrue(session.nextRealityCheck > System.currentTimeMillis());
        dialog(TaxIpActionDialog.TAG).getView().findViewById(R.id.tax_ip_action_button).performClick();
        runUntil(() -> dialog(TaxIpActionDialog.TAG) == null);

        // An IP change with action 3: the poll ends in a re-geo broadcast.
        session.ipChanged = true;
        session.ipAction = 3;
        pollTax();
        runUntil(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.resortscasino.pro.RE_GEO_CHECK_TRIGGER_ACTION".equals(i.getAction())));
        // The next poll comes minutes later: the re-geo check has ended and its message to the
        // page, sent a second after the answer, has been delivered.
        runUntil(() -> session.geochecks == 2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The checked location cleared the change; the IP changes again.
        session.ipChanged = true;
        // Action 1 with a message: the app loads the logout page and shows the site's message.
        session.ipAction = 1;
        session.ipMessage = "Your IP address changed: please log in again";
        pollTax();
        runUntil(() -> loaded().equals(base + "logout/"));
        assertEquals(session.ipMessage, text(dialog(TaxIpActionDialog.TAG), R.id.tax_ip_action_message));
    }

    @Test
    public void taxEventsShowTheirDialogWhoseButtonOpensOrAcknowledges() throws Exception {
        enterGame();
        // A win notice with no lock: the button reads Ok and acknowledges it.
        session.winNotify = true;
        session.taxMessage = "Your win needs tax details";
        pollTax();
        runUntil(() -> dialog(TaxEventDialog.TAG) != null);
        assertEquals("Ok", text(dialog(TaxEventDialog.TAG), R.id.tax_event_button));
        dialog(TaxEventDialog.TAG).getView().findViewById(R.id.tax_event_button).performClick();
        // The tap sends exactly one acknowledgement to the site and closes the dialog.
        runUntil(() -> session.winAcks == 1 && dialog(TaxEventDialog.TAG) == null);

        // A locked tax event with a button label and a URL relative to the site.
        session.taxLocked = true;
        session.taxButton = "Fill in";
        session.taxUrl = "/account/tax-form/";
        pollTax();
        runUntil(() -> dialog(TaxEventDialog.TAG) != null);
        assertEquals(session.taxMessage, text(dialog(TaxEventDialog.TAG), R.id.tax_event_message));
        dialog(TaxEventDialog.TAG).getView().findViewById(R.id.tax_event_button).performClick();
        // The URL's leading slash is not doubled: "/account/tax-form/" resolves to base +
        // "account/tax-form/".
        runUntil(() -> loaded().equals(base + "account/tax-form/"));
        // The locked event also stops tax polling.
        assertNull(taxAlarm());
    }

    @Test
    public void backendErrorCodeStopsGeoSessionAndTaxWork() throws Exception {
        enterGame();
        // The site answers the next session-duration fetch with error code 101.
        session.errorCode = 101;
        alarms().fireAlarm(alarm("com.jalvatro.SessionDurationScheduler.ACTION_UPDATE_SESSION_DURATION"));
        runUntil(() -> dialog(BackToLobbyDialog.class.getSimpleName()) != null);

        // The code ends the in-game and real-game states, cancels the geo work and removes both
        // alarms.
        assertFalse(SessionDurationManager.getInstance().isInGame());
        assertFalse(GeoCheckManager.getInstance().isInRealGame());
        assertEquals(WorkInfo.State.CANCELLED, geoWork());
        assertNull(alarm("com.jalvatro.SessionDurationScheduler.ACTION_UPDATE_SESSION_DURATION"));
        assertNull(taxAlarm());
    }
}
