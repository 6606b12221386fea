/*
 * Drives one geolocation as a chain of main-thread steps joined by handler messages.
 * requestGeolocation checks the license, the connection and the permissions, then asks the
 * configuration service, whose answer comes back as a message. onConfiguration then sets up the
 * engine, the location manager and the cell-tower listener, and asks for locations, which come
 * back as a second message. onLocation hands them to the engine and starts a worker thread that
 * posts the engine request, and the reply is posted back to the main thread for onEngineReply. The
 * configuration and license fields are only written on the main thread, and setLicense must come
 * before requestGeolocation.
 */
package com.velvetec.client;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.widget.Toast;

import com.velvetec.core.Constants;
import com.velvetec.core.LocationData;
import com.velvetec.core.Resources;
import com.velvetec.location.VelveTecCellTowersListener;
import com.velvetec.location.VelveTecLocationManager;
import com.velvetec.net.ConnectionManager;
import com.velvetec.util.DataCompressor;
import com.velvetec.util.GCLogger;
import com.velvetec.util.HWUtils;
import com.velvetec.util.Utilites;
import com.velvetec.util.WeakContext;
import com.velvetec.util.XMLConstants;
import com.velvetec.util.XMLUtilites;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * The geolocation client. A request reads the license, asks the configuration server for the
 * settings, collects the device's location(s), posts the engine request and hands the engine's
 * reply (or the error the transaction ended with) to the event listener, on the main thread,
 * through the {@link VelveTecClientListenerWrapper} that keeps and uploads the transaction logs.
 */
@SuppressWarnings("deprecation")
public class VelveTecClient implements IVelveTecClient {
    /**
     * Handed to requestConfigInfo as the timeout for the configuration request.
     */
    private static final int CONFIG_TIMEOUT = 60000;
    /**
     * The constructor loads each of these classes by name, and the first one that can't be found
     * ends construction.
     */
    private static final String[] DEPENDENCIES = {
            "com.google.android.gms.common.GooglePlayServicesUtil",
            "com.google.android.gms.location.LocationServices",
            "org.apache.http.impl.client.DefaultHttpClient"};
    /**
     * Both must be granted; hasPermissions fails on the first that isn't.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Set only by getInstance. Calling the public constructor directly makes a separate client
     * that is not stored here.
     */
    private static VelveTecClient instance;

    /**
     * Bound to the main looper, so configuration and location messages and every posted runnable
     * run on the main thread, one at a time.
     */
    private final Handler handler;
    private final GeoClientEngine engine;
    private final ConfigurationService configurationService = new ConfigurationService();
    private final VelveTecClientListenerWrapper wrapper = new VelveTecClientListenerWrapper();
    private final CustomFields customFields = new CustomFields();
    /**
     * Created on the first configuration and reused by later requests.
     */
    private VelveTecLocationManager locationManager;
    /**
     * Stays null until a configuration asks for the primary cell tower; while it is null,
     * onLocation passes no cell info to the engine.
     */
    private VelveTecCellTowersListener cellTowersListener;
    private VelveTecClientDeviceConfigListener deviceConfigListener;
    // The engine holds these two weakly; the client keeps them for the transaction.
    private GeoClientConfig configuration;
    /**
     * Replaced only after every check in requestGeolocation has passed.
     */
    private LicenseService licenseService;
    private String userId = "";
    private String geolocationReason = "";
    private String userPhoneNumber = "";
    /**
     * Left as "" when setLicense is never called, which makes requestGeolocation throw "the
     * license is empty".
     */
    private String license = "";

    /**
     * @return the client shared by the process, created on first use
     */
    public static synchronized VelveTecClient getInstance(Context context)
            throws DependenciesNotFoundException, PermissionNotGrantedException {
        // If construction throws, instance stays null, so the next call tries again.
        if (instance == null) {
            instance = new VelveTecClient(context);
        }
        return instance;
    }

    /**
     * @throws DependenciesNotFoundException Play services' location API or Apache HttpClient is missing
     * @throws PermissionNotGrantedException the location permissions are missing on a platform
     *                                       without runtime permissions
     */
    public VelveTecClient(Context context) throws DependenciesNotFoundException, PermissionNotGrantedException {
        // Must come first, because hasPermissions reads the context from WeakContext.
        WeakContext.setContext(context);
        for (String dependency : DEPENDENCIES) {
            try {
                Class.forName(dependency);
            } catch (ClassNotFoundException e) {
                throw new DependenciesNotFoundException(dependency + " is missing");
            }
        }
        // Without runtime permissions there is nothing to ask the user for, so construction fails
        // here. With them, the check waits until requestGeolocation, which can open
        // PermissionActivity.
        if (!HWUtils.hasMarshmallow() && !hasPermissions()) {
            throw new PermissionNotGrantedException("the location permissions are not granted");
        }
        // handleMessage is the handler's callback; a false return leaves the message unhandled.
        handler = new Handler(Looper.getMainLooper(), this::handleMessage);
        engine = new GeoClientEngine(this);
    }

    private static boolean hasPermissions() {
        Context context = WeakContext.getContext();
        for (String permission : PERMISSIONS) {
            // A missing context counts as a missing permission.
            if (context == null || context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setEventListener(VelveTecClientListener listener) {
        wrapper.setEventListener(listener);
    }

    @Override
    public void setDeviceConfigEventListener(VelveTecClientDeviceConfigListener listener) {
        deviceConfigListener = listener;
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public void setGeolocationReason(String reason) {
        geolocationReason = reason;
    }

    @Override
    public String getGeolocationReason() {
        return geolocationReason;
    }

    @Override
    public void setUserPhoneNumber(String phoneNumber) {
        // A null is stored as "", so the getter keeps its "" contract.
        userPhoneNumber = phoneNumber == null ? "" : phoneNumber;
    }

    @Override
    public String getUserPhoneNumber() {
        return userPhoneNumber;
    }

    @Override
    public void setLicense(String license) {
        this.license = license;
    }

    @Override
    public CustomFields getCustomFields() {
        return customFields;
    }

    @Override
    public void requestGeolocation() throws NetworkConnectionException, InvalidLicenseFormatException,
            PermissionNotGrantedException {
        // The license is parsed before anything else, so a bad license throws without touching the
        // connection, the permissions or any field.
        LicenseService lic = new LicenseService(license);
        if (!ConnectionManager.isConnectedToInternet()) {
            throw new NetworkConnectionException("the device is offline");
        }
        if (!hasPermissions()) {
            Context context = WeakContext.getContext();
            // NEW_TASK is added because the stored context need not be an activity. The exception
            // is thrown either way, so the caller must request again once permission is granted.
            if (context != null && HWUtils.hasMarshmallow()) {
                context.startActivity(new Intent(context, PermissionActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            throw new PermissionNotGrantedException("the location permissions are not granted");
        }
        licenseService = lic;
        try {
            // Failing to store metadata is only logged, and the request goes on.
            wrapper.storeMetadata(userId, lic.getAKey(), lic.getHost(), lic.getLogEndpoint());
        } catch (Exception e) {
            GCLogger.excp("Couldn't store the transaction metadata. Details: {0}", e.getMessage());
        }
        GCLogger.info("Requesting the configuration from {0}", lic.getHost());
        configurationService.setupService(lic.getHost(), lic.getAKey(), lic.getToken(), lic.getHttpsCa());
        // The answer arrives through the handler as CLNT_CONFIGURATION_SERVICE_RESPONSE.
        configurationService.requestConfigInfo(handler, CONFIG_TIMEOUT);
    }

    @SuppressWarnings("unchecked")
    private boolean handleMessage(Message msg) {
        switch (msg.what) {
            case Constants.CLNT_CONFIGURATION_SERVICE_RESPONSE:
                onConfiguration(msg.obj);
                return true;
            case Constants.LOCATION_RESPONSE:
            // A disabled GPS provider is handled like a normal location answer, carrying whatever
            // locations were gathered; arg1 holds the rescan count.
            case Constants.GPS_PROVIDER_DISABLED:
                onLocation((Map<String, LocationData>) msg.obj, msg.arg1);
                return true;
            default:
                return false;
        }
    }

    private void onConfiguration(Object reply) {
        // Anything other than a GeoClientConfig, null included, becomes an UNEXPECTED error with
        // BAD_SERVER_ANSWER.
        GeoClientConfig cfg = reply instanceof GeoClientConfig ? (GeoClientConfig) reply
                : new GeoClientConfig(Error.UNEXPECTED, Resources.BAD_SERVER_ANSWER);
        if (cfg.getErrorCode() != Error.NONE) {
            fail(cfg.getErrorCode(), cfg.getErrorMessage());
            return;
        }
        if (!cfg.isValid()) {
            fail(Error.SERVER_COMMUNICATION, "The configuration names no engine");
            return;
        }
        GCLogger.info("Configuration {0} received, engine {1}", cfg.getConfigVersion(), cfg.getEngineUrl());
        // Stored for onLocation, which takes a snapshot of it for the worker thread.
        configuration = cfg;
        try {
            wrapper.updateUrls(cfg.getEngineUrl());
        } catch (Exception e) {
            GCLogger.excp("Couldn't update the transaction metadata. Details: {0}", e.getMessage());
        }
        engine.setConfiguration(cfg, licenseService);
        if (locationManager == null) {
            locationManager = new VelveTecLocationManager(handler);
        }
        locationManager.setConfiguration(cfg);
        // When the configuration doesn't ask for cell towers, an existing listener is kept but not
        // updated, and it still supplies cell info in onLocation.
        if (cfg.isSendPrimaryCelltower()) {
            if (cellTowersListener == null) {
                cellTowersListener = new VelveTecCellTowersListener(cfg.getPrimaryCelltowerRecordPeriod());
            } else {
                cellTowersListener.setTTLTime(cfg.getPrimaryCelltowerRecordPeriod());
            }
        }
        checkLocationServices();
        // The scan time is given to the engine along with the scan.
        if (cfg.needSubmitWifiAPS()) {
            Utilites.scanWifiAPS();
            engine.setTimeOfRetrievalWifi(System.currentTimeMillis());
        }
        // The first argument is true only when a GSM/WiFi location URL is set and the engine does
        // not do that lookup itself. For example, a non-empty URL with the engine flag false gives
        // true.
        locationManager.requestLocation(!cfg.getGsmWifiLocationUrl().isEmpty() && !cfg.getIsCallGsmLocationByEngine(),
                cfg.getExternalLocationTimeout());
    }

    /**
     * Tells the device-config listener which location services are off; when it leaves the user
     * to the client, the client prompts. The geolocation goes on with what is on.
     */
    private void checkLocationServices() {
        LocationManager lm = (LocationManager) WeakContext.getSystemService(Context.LOCATION_SERVICE);
        Set<LocationServiceType> missing = EnumSet.noneOf(LocationServiceType.class);
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            missing.add(LocationServiceType.GPS_LOCATION);
        }
        if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            missing.add(LocationServiceType.WIFI_AND_MOBILE_NETWORK_LOCATION);
        }
        if (missing.isEmpty()) {
            return;
        }
        GCLogger.warn("Location services disabled: {0}", missing);
        // The toast appears when no listener is set or the listener returns false; a true return
        // means the listener handles the prompt.
        if (deviceConfigListener == null || !deviceConfigListener.onLocationServicesDisabled(missing)) {
            // Both services off gives the combined prompt. For example, if only GPS is off,
            // missing is {GPS_LOCATION} and the GPS prompt is chosen; otherwise the wireless
            // prompt is used.
            String prompt = missing.size() == 2 ? Resources.LOCATION_PROMPT_WIRELESS_GPS
                    : missing.contains(LocationServiceType.GPS_LOCATION) ? Resources.LOCATION_PROMPT_GPS
                    : Resources.LOCATION_PROMPT_WIRELESS;
            Toast.makeText(WeakContext.getContext(), prompt, Toast.LENGTH_LONG).show();
        }
    }

    private void onLocation(Map<String, LocationData> locations, int rescans) {
        GCLogger.info("Locations received from {0}", locations.keySet());
        // Copied so the engine keeps these locations even if the caller's map changes later.
        engine.setLocationData(new HashMap<>(locations));
        engine.setRetriesTime(rescans);
        engine.setCellTower(cellTowersListener == null ? null : cellTowersListener.getNeighboringCellInfo());
        // Taken into a final local so the worker uses the configuration that was current when the
        // locations arrived.
        final GeoClientConfig cfg = configuration;
        // The network calls run here, off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    post(cfg);
                } catch (RuntimeException e) {
                    GCLogger.excp("The engine request failed. Details: {0}", e.toString());
                    // Only RuntimeExceptions are caught, and the failure is reported on the main
                    // thread like any other.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fail(Error.UNEXPECTED, e.toString());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sends the engine request, with the configured retransmissions, and hands the reply (null
     * when every attempt failed) to the main thread.
     */
    private void post(GeoClientConfig cfg) {
        // The client looks up the true IP only when the engine does not detect it. An empty
        // service URL or a failed lookup gives NETWORK_IO_EXCEPTION with an empty IP.
        if (!cfg.getDetectIpByEngine()) {
            String ip = cfg.getTrueIpServiceUrl().isEmpty() ? null
                    : send(cfg, new HttpGet(cfg.getTrueIpServiceUrl()), cfg.getTrueIpTimeout());
            engine.setTrueIpData(ip == null ? Constants.NETWORK_IO_EXCEPTION : Constants.NO_ERROR,
                    ip == null ? "" : ip.trim());
        }
        String reply = null;
        // Runs until a reply arrives or count + 1 attempts are used. For example, a count of 2
        // allows attempts 0, 1 and 2.
        for (int attempt = 0; reply == null && attempt <= cfg.getRetransmissionAttemptsCount(); attempt++) {
            String packet = engine.getEngineRequest("", attempt, cfg.getIsGzipped());
            if (cfg.getIsGzipped()) {
                // For gzipped packets the body is the Base64 of the compressed XML, with no line
                // wrapping, and it is sent as text/plain.
                packet = Utilites.encodeToBase64(DataCompressor.compress(packet), Base64.NO_WRAP);
            }
            HttpPost post = new HttpPost(cfg.getEngineUrl());
            try {
                StringEntity body = new StringEntity(packet, "UTF-8");
                body.setContentType(cfg.getIsGzipped() ? "text/plain" : "application/xml; charset=UTF-8");
                post.setEntity(body);
            } catch (Exception e) {
                // If the body can't be built, the request is sent with no entity.
                GCLogger.excp("Couldn't build the engine request. Details: {0}", e.getMessage());
            }
            reply = send(cfg, post, cfg.getEngineTimeout());
        }
        final String engineReply = reply;
        // Posted so that onEngineReply and the listener calls run on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onEngineReply(engineReply);
            }
        });
    }

    /**
     * @return the reply body of a 200 answer, or null
     */
    private static String send(GeoClientConfig cfg, HttpUriRequest request, int timeout) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        DefaultHttpClient client = new DefaultHttpClient(params);
        try {
            X509Certificate ca = cfg.getCertificate();
            // With HTTPS and a configured CA, port 443 trusts only that CA; otherwise the client's
            // default sockets are used.
            if (cfg.isHttps() && ca != null) {
                KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
                trusted.load(null, null);
                trusted.setCertificateEntry("engine", ca);
                client.getConnectionManager().getSchemeRegistry()
                        .register(new Scheme("https", new SSLSocketFactory(trusted), 443));
            }
            HttpResponse response = client.execute(request);
            // The body is read before the status is checked, and a non-200 answer is logged and
            // gives null.
            String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            if (response.getStatusLine().getStatusCode() == 200) {
                return text;
            }
            GCLogger.warn("{0} answered {1}", request.getURI(), response.getStatusLine());
        } catch (Exception e) {
            GCLogger.excp("Request to {0} failed. Details: {1}", request.getURI(), e.toString());
        } finally {
            // Each call creates its own client and shuts it down, whether it succeeded or failed.
            client.getConnectionManager().shutdown();
        }
        return null;
    }

    private void onEngineReply(String reply) {
        if (reply == null) {
            // A missing reply counts as a network error when the device is offline, and as a
            // server error otherwise.
            fail(ConnectionManager.isConnectedToInternet() ? Error.SERVER_COMMUNICATION : Error.NETWORK_CONNECTION,
                    "The engine could not be reached");
            return;
        }
        HashMap<String, String> response = new XMLUtilites().getServerResponse(
                new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)));
        Error error;
        try {
            // A missing or non-numeric error code throws here and ends as UNEXPECTED with
            // BAD_SERVER_ANSWER.
            error = GeoClientEngine.translateErrorCode(Integer.parseInt(response.get(XMLConstants.ERROR_CODE).trim()));
        } catch (RuntimeException e) {
            fail(Error.UNEXPECTED, Resources.BAD_SERVER_ANSWER);
            return;
        }
        if (error != Error.NONE) {
            fail(error, response.get(XMLConstants.ERROR_MESSAGE));
            return;
        }
        // The response data is saved before the listener hears of the success.
        new Utilites().saveNecessaryResponseData(response);
        GCLogger.info("Geolocation done, transaction {0}", response.get(XMLConstants.GS_TRANSACTION));
        wrapper.onGeolocationAvailable(reply);
    }

    private void fail(Error error, String message) {
        GCLogger.warn("Geolocation failed: {0} {1}", error.getCode(), message);
        // Every failure path in the client ends here, so the listener wrapper sees each error once
        // per transaction.
        wrapper.onGeolocationFailed(error, message);
    }
}
