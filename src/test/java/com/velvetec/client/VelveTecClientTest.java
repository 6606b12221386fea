/*
 * Tests the geolocation client end to end under Robolectric. Each test configures a local vendor
 * server with licences, settings and licence states, then triggers a check through the app's
 * manager, as the app does. runUntil drives the main looper while feeding location fixes through
 * the location manager's shadow. A Listener records the packet, the error and the set of disabled
 * location services, and its flag decides whether the app or the client tells the user. Results
 * come from the listener, the server's recorded engine, config and log requests, and log files in
 * the app's files directory.
 */
package com.velvetec.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import app.bridge.VelveTecManager;

import com.velvetec.location.CellData;
import com.velvetec.location.WifiGsmLocationService;
import com.velvetec.restful.client.HttpRegGeoHelper;
import com.velvetec.standin.VendorServer;
import com.velvetec.util.Utilites;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The geolocation client's jobs, driven as app.bridge.VelveTecManager drives it, against the
 * vendor stand-in, with fixes given through the location manager's shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // until CasinoApplication is in the build
public class VelveTecClientTest {
    /**
     * Both location permissions are granted in setUp; the permission test denies them again.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private Application app;
    private VendorServer server;
    private ShadowLocationManager locations;
    /**
     * JUnit creates a new test instance for each test, so the listener's fields start empty every
     * time.
     */
    private final Listener listener = new Listener();

    /** The app's side: records what the client reports, and tells the user itself. */
    private static class Listener implements VelveTecClientListener, VelveTecClientDeviceConfigListener {
        /**
         * Set on success; ended() treats either this or an error as the end of a check.
         */
        String packet;
        Error error;
        Set<IVelveTecClient.LocationServiceType> missing;
        /**
         * Returned from onLocationServicesDisabled. The prompt test sets it to false and expects
         * the client to show a toast itself.
         */
        boolean tellsUser = true;

        @Override
        public void onGeolocationAvailable(String data) {
            packet = data;
        }

        @Override
        public void onGeolocationFailed(Error e, String message) {
            error = e;
        }

        @Override
        public boolean onLocationServicesDisabled(Set<IVelveTecClient.LocationServiceType> services) {
            missing = services;
            return tellsUser;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(LOCATION);
        locations = shadowOf(app.getSystemService(LocationManager.class));
        // Both providers start enabled so the client can listen to GPS and network fixes; some
        // tests turn them off.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        server = new VendorServer(0).start();
        // The app holds one client per process; each test starts from none.
        setStatic(VelveTecManager.class, "client");
        setStatic(VelveTecClient.class, "instance");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Clears a static field by reflection. The name must match the declared field, or
     * getDeclaredField throws and setUp fails.
     */
    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * The listener is registered for both events and the device configuration before the trigger,
     * so callbacks fired by the check reach it. The licence is either one built by
     * server.addLicence or a malformed string.
     */
    private VelveTecManager trigger(String licence) {
        VelveTecManager manager = VelveTecManager.getInstance(app).setEventListener(listener);
        manager.setDeviceConfigListener(listener);
        manager.triggerGeolocation(licence, "user-1", null, "Launch", "session-1");
        return manager;
    }

    /** Runs the main looper until done, giving a fix to each provider the client listens to. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // The loop is capped at 20 s. If done never turns true, the loop simply stops and the
        // following assertions report the failure.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            // A fix is fed only to a provider that has a listener registered, so a disabled or
            // unused provider gets none.
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!locations.getLocationUpdateListeners(provider).isEmpty()) {
                    Location fix = new Location(provider);
                    fix.setLatitude(39.3643);
                    fix.setLongitude(-74.4229);
                    // GPS fixes get an accuracy of 8 and network fixes 40, so the two providers'
                    // fixes differ.
                    fix.setAccuracy(provider.equals(LocationManager.GPS_PROVIDER) ? 8 : 40);
                    locations.simulateLocation(fix);
                }
            }
            // The short sleep lets work off the main looper progress between rounds.
            Thread.sleep(20);
        }
    }

    /** Runs the main looper, giving no fix, until the client has its configuration and listens. */
    private void runUntilListening() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Unlike runUntil, this loop feeds no fix, so the test can act while the client is
        // listening. It stops at the first GPS listener or after 20 s.
        while (locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Tests that start a second check clear the packet or error first, so this reflects only the
     * latest check.
     */
    private boolean ended() {
        return listener.packet != null || listener.error != null;
    }

    @Test
    public void validLicenceGeolocatesThroughTheEngine() throws Exception {
        VelveTecManager manager = trigger(server.addLicence("akey-1", "token-1"));
        assertTrue(manager.isEnabled());
        runUntil(this::ended);

        assertNull(listener.error);
        // The packet is passed as the failure message, so a failing assertion prints it.
        assertTrue(listener.packet, listener.packet.contains("<error_code>0</error_code>"));
        // (?s) lets .* cross line breaks, and the transaction id must be exactly 16 lowercase hex
        // digits.
        assertTrue(listener.packet.matches("(?s).*<gc_transaction>[0-9a-f]{16}</gc_transaction>.*"));
        String request = server.engineRequests().get(0);
        assertTrue(request, request.contains("<akey>akey-1</akey>"));
        assertTrue(request.contains("<custom_field id=\"session_key\">session-1</custom_field>"));
        // 39.3643 is the latitude that runUntil puts into every fix it feeds.
        assertTrue(request.matches("(?s).*<gps [^>]*lat=\"39.3643\".*"));
        assertEquals("user-1", new Utilites().getClientId()); // the engine's client_id
    }

    @Test
    public void nextRequestStartsWithAllItsRescans() throws Exception {
        // Allowing three rescans lets the test show the retry count is kept per request: 1 in the
        // first request, back to 0 in the next.
        server.setSetting("android_rescanning_attempts_count", "3");
        String licence = server.addLicence("akey-10", "token-10");
        trigger(licence);
        runUntilListening();
        // The scan interval passes without a fix: one rescan, then the fixes end the request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        runUntil(this::ended);
        assertTrue(server.engineRequests().get(0).contains("<retrycount>1</retrycount>"));

        // Clearing the packet lets ended() detect the end of the second check, which reuses the
        // same licence.
        listener.packet = null;
        trigger(licence);
        runUntil(this::ended);
        assertTrue(server.engineRequests().get(1).contains("<retrycount>0</retrycount>"));
    }

    @Test
    public void servingCellTowerIsReportedWithItsSignal() throws Exception {
        server.setSetting("android_send_primary_celltower", "1");
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setNetworkOperator("310260");
        phone.setCellLocation(new GsmCellLocation()); // no service yet: cell id and area code -1
        trigger(server.addLicence("akey-11", "token-11"));
        runUntilListening();
        GsmCellLocation cell = new GsmCellLocation();
        // The area code is 12 and the cell id 4711; the request must report this cell, not the -1
        // one set before listening began.
        cell.setLacAndCid(12, 4711);
        phone.setCellLocation(cell);
        phone.setSignalStrength(new SignalStrength()); // the radio reports the strength as unknown
        runUntil(this::ended);

        String request = server.engineRequests().get(0);
        // count="1" means exactly one primary tower entry appears in the request.
        assertTrue(request, request.contains("<pct count=\"1\">"));
        assertTrue(request.contains("cid=\"4711\""));
        assertTrue(request.contains("ss=\"" + Integer.MAX_VALUE + "\""));
    }

    @Test
    public void servingCellTowerOutlivesItsRecordPeriod() throws Exception {
        server.setSetting("android_send_primary_celltower", "1");
        // The test sleeps 200 ms, beyond this record period of 100, and the cell set before the
        // trigger must still appear in the request.
        server.setSetting("android_primary_celltower_record_period", "100");
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setNetworkOperator("310260");
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(12, 4711);
        phone.setCellLocation(cell);
        trigger(server.addLicence("akey-12", "token-12"));
        runUntilListening();
        Thread.sleep(200); // the phone stays in the cell past the record period
        phone.setSignalStrength(new SignalStrength());
        runUntil(this::ended);

        assertTrue(server.engineRequests().get(0).contains("cid=\"4711\""));
    }

    @Test
    public void locatorRetryQueuedBeforeARequestWithoutListenerSendsNothing() throws Exception {
        // The locator is driven directly, without the manager or listener.
        WifiGsmLocationService locator = new WifiGsmLocationService();
        locator.setServiceUrl(server.url("/locate"), 1); // the stand-in serves no locator: each try fails
        // The first request carries cell data and a no-op callback, so its failed try has
        // something to retry.
        locator.requestLocation(null, new CellData(310, 260, "gsm", "Carrier"), location -> { }, 1000);
        ShadowLooper.idleMainLooper();
        long end = System.currentTimeMillis() + 20000;
        // The wait ends as soon as the main looper has something queued, or after 20 s.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(20); // until the failed try has queued its retry
        }
        // The second request, with no cell data and a null callback, comes after the retry is
        // queued. The final idle runs that retry, and the test passes if nothing throws.
        locator.requestLocation(null, null, null, 1000);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void malformedLicenceSendsNothing() throws Exception {
        VelveTecManager manager = trigger("licence-key-without-xml");
        ShadowLooper.idleMainLooper();

        assertFalse(manager.isEnabled());
        // A config request count of 0 shows the malformed licence stopped the client before it
        // contacted the server.
        assertEquals(0, server.configRequests());
        assertFalse(ended());
    }

    @Test
    public void refusedLicenceEndsTheCheck() throws Exception {
        String licence = server.addLicence("akey-2", "token-2");
        // The server is told to refuse this licence as expired.
        server.setLicenceState("akey-2", VendorServer.EXPIRED);
        trigger(licence);
        runUntil(this::ended);

        assertEquals(Error.LICENSE_EXPIRED, listener.error);
        // LICENSE_EXPIRED carries code 608, and once the licence is refused no engine request may
        // follow.
        assertEquals(608, listener.error.getCode());
        assertTrue(server.engineRequests().isEmpty());
    }

    @Test
    public void unreachableEngineIsRetriedThenFails() throws Exception {
        server.setEngineDown(true);
        trigger(server.addLicence("akey-3", "token-3"));
        runUntil(this::ended);

        assertEquals(Error.SERVER_COMMUNICATION, listener.error);
        assertEquals(1 + 2, server.engineRequests().size()); // the first try and 2 retransmissions
    }

    @Test
    public void disabledLocationServicesAreReported() throws Exception {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        trigger(server.addLicence("akey-4", "token-4"));
        runUntil(this::ended);

        // With both providers off, the listener must receive every LocationServiceType.
        assertEquals(EnumSet.allOf(IVelveTecClient.LocationServiceType.class), listener.missing);
        // With no location at all, the engine refuses the request.
        assertEquals(Error.UNEXPECTED, listener.error);
        // The engine request still goes out, with a gps element carrying err="204" in place of a
        // fix.
        assertTrue(server.engineRequests().get(0).contains("<gps err=\"204\""));
    }

    @Test
    public void clientPromptsWhenTheAppLeavesItTheUser() throws Exception {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The app declines to tell the user, so the client must show its own prompt for the
        // disabled GPS.
        listener.tellsUser = false;
        trigger(server.addLicence("akey-7", "token-7"));
        runUntil(this::ended);

        assertEquals(com.velvetec.core.Resources.LOCATION_PROMPT_GPS, ShadowToast.getTextOfLatestToast());
        assertNotNull(listener.packet); // the network fix is enough for the engine
    }

    @Test
    public void gzippedPacketReachesTheEngine() throws Exception {
        // With gzip on, the server's recorded engine request must still read as text containing
        // the licence's akey.
        server.setSetting("gzip_geopacket", "1");
        trigger(server.addLicence("akey-8", "token-8"));
        runUntil(this::ended);

        assertNotNull(listener.packet);
        assertTrue(server.engineRequests().get(0).contains("<akey>akey-8</akey>"));
    }

    @Test
    public void offlineDeviceSendsNothing() throws Exception {
        // A null active network makes the device look offline: the manager stays disabled and no
        // config request is made.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        VelveTecManager manager = trigger(server.addLicence("akey-9", "token-9"));

        assertFalse(manager.isEnabled());
        assertEquals(0, server.configRequests());
    }

    @Test
    public void missingPermissionsAreAskedFor() throws Exception {
        // With both permissions denied, the client must start PermissionActivity instead of
        // contacting the server.
        shadowOf(app).denyPermissions(LOCATION);
        VelveTecManager manager = trigger(server.addLicence("akey-5", "token-5"));

        assertFalse(manager.isEnabled());
        assertEquals(0, server.configRequests());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());
        // The activity is built from the recorded intent, so its own start-up makes the permission
        // request read below.
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, started).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Fine location must be the first permission asked for.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // The user grants one and refuses the other: the activity leaves the screen.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedTransactionLogIsPushedAndDeleted() throws Exception {
        String licence = server.addLicence("akey-6", "token-6");
        // The suspended licence makes the first check fail with CLIENT_SUSPENDED.
        server.setLicenceState("akey-6", VendorServer.SUSPENDED);
        trigger(licence);
        runUntil(this::ended);
        assertEquals(Error.CLIENT_SUSPENDED, listener.error);
        // The failed transaction's own push keeps its files for a later one.
        runUntil(() -> logFiles().length == 1 && read("geocomplymetadata_").endsWith("604\n"));
        // After the first check, one log file remains and the metadata file ends with the failure
        // code 604.
        assertEquals(1, logFiles().length);

        // Once the licence is valid again, the next check must push the stored log and delete its
        // file; the error is cleared so only the new check's result counts.
        server.setLicenceState("akey-6", VendorServer.OK);
        listener.error = null;
        trigger(licence);
        runUntil(() -> listener.packet != null && logFiles().length == 0);

        assertEquals(0, logFiles().length);
        // The push carries the stored failure's code 604, its licence key and a non-empty log
        // array.
        JSONObject push = server.logPushes().get(0);
        assertEquals("604", push.getString("error_code"));
        assertEquals("akey-6", push.getString("akey"));
        assertTrue(push.getJSONArray("log").length() > 0);
    }

    @Test
    public void logPushCarriesTextBeyondLatin1() throws Exception {
        // pushLog is called directly with a username holding U+0141, a character outside Latin-1.
        // The server must receive it unchanged, so the body's encoding must be able to hold it.
        new HttpRegGeoHelper(app, (observable, reply) -> { }).pushLog(server.url("/logs"), "uuid-13", "\u0141ucja",
                "akey-13", "Android 2.2.1.9", "2024-05-01T10:00:00.000Z", server.url("/config"), "", "0",
                new String[] {"Start transaction uuid-13"});
        runUntil(() -> !server.logPushes().isEmpty());

        assertEquals("\u0141ucja", server.logPushes().get(0).getString("username"));
    }

    /**
     * Only files whose names start with the log prefix count; a null return would make the length
     * checks throw.
     */
    private File[] logFiles() {
        return app.getFilesDir().listFiles((dir, name) -> name.startsWith("geocomplylog_"));
    }

    /**
     * Returns the first matching file's text, or an empty string when there is none or it can't be
     * read, so a polling check keeps waiting instead of failing.
     */
    private String read(String prefix) {
        File[] files = app.getFilesDir().listFiles((dir, name) -> name.startsWith(prefix));
        try {
            // listFiles returns null when the directory can't be listed, hence the null check. The
            // bytes are decoded with the platform's default charset.
            return files == null || files.length == 0 ? "" : new String(Files.readAllBytes(files[0].toPath()));
        } catch (IOException e) {
            return "";
        }
    }
}
