package com.velvetec.client;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Base64;

import com.velvetec.core.LocationData;
import com.velvetec.core.Resources;
import com.velvetec.location.CellTower;
import com.velvetec.net.NetInfoManager;
import com.velvetec.util.DataCompressor;
import com.velvetec.util.GCLogger;
import com.velvetec.util.GUIDGenerator;
import com.velvetec.util.HWUtils;
import com.velvetec.util.ProcessManager;
import com.velvetec.util.Rooted;
import com.velvetec.util.Utilites;
import com.velvetec.util.WeakContext;
import com.velvetec.util.XMLUtilites;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Client helper class building the engine request from the configuration,
 * license and location data, and translating server error codes.
 */
class GeoClientEngine {
    /**
     * The engine holds the config, client and license only weakly, so it never keeps them alive;
     * once any of them is collected, getEngineRequest returns an empty string.
     */
    private WeakReference<GeoClientConfig> configuration = null;
    private WeakReference<VelveTecClient> client = null;
    private WeakReference<LicenseService> license = null;
    /**
     * Held as given, not copied, so changes the caller makes to this map after setting it show up
     * in the next request.
     */
    private HashMap<String, LocationData> locationData = null;
    private int mRetriesTime;


    private String trueIp = "";
    private int trueIpError = 0;
    //submit primary cell tower information
    List<CellTower> mPrimaryCellTowers = null;
    // flag detected if supportOperatorHandledLocFailed feature works right
    boolean mIsOperatorHandledLocFailed = false;
    //wifi data
    long mTimeOfRetrievalWifi = -1;

    /**
     * Construct a new client engine with a client object
     * @param client the VelveTecClient object handling
     *               all the geo client tasks
     */
    public GeoClientEngine(VelveTecClient client) {
        this.client = new WeakReference<VelveTecClient>(client);
    }


    /**
     * Set from the client primary cell towers information
     *
     * @param cellTower the primary cell towers; null or empty clears them
     */
    public synchronized void setCellTower(List<CellTower> cellTower) {
        GCLogger.info("Import list celltowers");
        // The list is copied rather than kept, so later changes to the caller's list do not reach
        // the request.
        if (mPrimaryCellTowers != null) {
            mPrimaryCellTowers.clear();
        } else {
            mPrimaryCellTowers = new ArrayList<>();
        }

        if (cellTower != null && cellTower.size() > 0) {
            mPrimaryCellTowers.addAll(cellTower);
        } else {
            // Null or empty input leaves the field null, not an empty list, and null is what is
            // passed on to addLocationData.
            mPrimaryCellTowers = null;
        }

    }

    /**
     * Set supportOperatorHandledLocFailed feature work/not work
     *
     * @param isHandled whether the feature works
     */
    protected synchronized void setOperatorHandledLocFailed(boolean isHandled) {
        mIsOperatorHandledLocFailed = isHandled;
    }

    /**
     * Set time of retrieving wifi data
     *
     * @param timeOfRetrievalWifi the time the wifi data was retrieved
     */
    protected synchronized void setTimeOfRetrievalWifi(long timeOfRetrievalWifi) {
        mTimeOfRetrievalWifi = timeOfRetrievalWifi;
    }


    /**
     * Until this is called, the ip element carries an empty address with err="0".
     */
    protected void setTrueIpData(int error, String ip) {
        this.trueIp = ip;
        this.trueIpError = error;
    }

    /**
     * Set the client configuration and its current license.
     * @param config the client configuration to attach to the client
     * @param license the client license to set to the client
     */
    protected void setConfiguration(GeoClientConfig config, LicenseService license) {
        this.configuration = new WeakReference<GeoClientConfig>(config);
        this.license = new WeakReference<LicenseService>(license);
    }

    /**
     * Set the geoposition data to the engine to submit to the server.
     * @param location the geoposition data to send within the next engine request.
     */
    protected void setLocationData(HashMap<String, LocationData> location) {
        this.locationData = location;
    }

    /**
     * Set retries data to engine request
     *
     * @param retriesTime the number of retries
     */
    protected void setRetriesTime(int retriesTime) {
        this.mRetriesTime = retriesTime;
    }

    /**
     * Translate a server error code to a client error.
     * @param code the server code received within the server
     *             response to translate to a client error
     * @return A client error translated from the received server error.
     */
    protected static Error translateErrorCode(int code) {
        Error e;
        switch (code) {
            case 0:
                e = Error.NONE;
                break;
            case 1:
                e = Error.NONE;
                break;
            case 2:
                e = Error.CLIENT_LICENSE_UNAUTHORIZED;
                break;
            case 5:
                e = Error.SERVER_COMMUNICATION;
                break;
            case 10:
                e = Error.CLIENT_SUSPENDED;
                break;
            case 6:
                e = Error.DISABLED_SOLUTION;
                break;
            case 99:
                e = Error.SERVER_COMMUNICATION;
                break;
            case 13:
                e = Error.LICENSE_EXPIRED;
                break;
            case 3:
                e = Error.INVALID_CUSTOM_FIELDS;
                break;
            default:
                e = Error.UNEXPECTED;
                break;
        }

        return e;
    }


    /**
     * Get the XML request to send to the server.
     * @param environment the sdk environment
     * @param attemptNumber the number of attempt to send the request
     *                      (0 = first attempt)
     * @param isGzipped not used when building the request
     * @return the XML containing all the data to send to the server.
     */
    @SuppressLint("NewApi")
    protected String getEngineRequest(String environment, int attemptNumber, boolean isGzipped) {
        DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
        StringWriter writer = null;
        Utilites util = new Utilites();
        XMLUtilites xmlUtilites = new XMLUtilites();
        try {
            DocumentBuilder builder = documentFactory.newDocumentBuilder();
            Document document = builder.newDocument();
            GeoClientConfig _config = this.configuration.get();
            LicenseService _license = this.license.get();
            VelveTecClient _client = this.client.get();
            // This early return skips GCLogger.clear(), so the logs are kept for the next request.
            if (_config == null || _license == null || _client == null) {
                return "";

            }
            String systemLog;

            Element root = document.createElement("data");
            // Double.toString gives a decimal form, e.g. version 3 is sent as "3.0".
            root.setAttribute("config_ver", Double.toString(_config.getConfigVersion()));


            // System level log
            //
            systemLog = Utilites.encodeToBase64(DataCompressor.compress(GCLogger.getLogs()), Base64.NO_WRAP);

            Boolean isLoggedMacAddress = false;

            List<String> macAddresses = _config.getLogMacAddresses();
            // The condition 1 > attemptNumber limits the sys_log element to the first attempt. It
            // is added only when this device's MAC address matches a listed one, ignoring case.
            if (macAddresses != null && !macAddresses.isEmpty() && 1 > attemptNumber) {
                String currentMacAddress = NetInfoManager.getDeviceMACAddress();
                for (String element : macAddresses) {
                    if (currentMacAddress.equalsIgnoreCase(element)) {
                        isLoggedMacAddress = true;
                        Element sysLog = XMLUtilites.createElement(document, "sys_log", systemLog);
                        root.appendChild(sysLog);
                        break;
                    }
                }
            }
            // On retries the plain logs go into session_id/log. On a first attempt that already
            // sent sys_log, the logs are not sent a second time.
            if (attemptNumber > 0 || !isLoggedMacAddress) {
                systemLog = GCLogger.getLogs();
            } else {
                systemLog = "";
            }

            // Add session id
            //
            Element session_id = XMLUtilites.createElement(document, "session_id", "");
            session_id.setAttribute("retry", String.valueOf(attemptNumber));
            // A new GUID is made on every call, so each retry carries its own id, with the retry
            // attribute set to attemptNumber.
            session_id.setAttribute("id", GUIDGenerator.getGUID());
            if (attemptNumber > 0) {
                Element _log = XMLUtilites.createElement(document, "log", systemLog);
                session_id.appendChild(_log);
            }
            root.appendChild(session_id);

            //add license data
            Element akey = XMLUtilites.createElement(document, "akey", _license.getAKey());
            root.appendChild(akey);
            Element token = XMLUtilites.createElement(document, "token", _license.getToken());
            root.appendChild(token);
            Element uname = XMLUtilites.createElement(document, "uname", _client.getUserId());
            root.appendChild(uname);
            Element reason = XMLUtilites.createElement(document, "reason", _client.getGeolocationReason());
            root.appendChild(reason);

            //generate req/ver data
            if (!_config.getDetectIpByEngine()) {
                Element ip = XMLUtilites.createElement(document, "ip", trueIp);
                ip.setAttribute("err", Integer.toString(trueIpError));
                root.appendChild(ip);
            }
            Element mac = XMLUtilites.createElement(document, "mac", NetInfoManager.getDeviceMACAddress());
            root.appendChild(mac);
            Element tz = XMLUtilites.createElement(document, "tz", util.getDeviceTimeZone());
            root.appendChild(tz);
            Element os = XMLUtilites.createElement(document, "os", util.getDeviceName() + " - " + util.getOSVersion());
            root.appendChild(os);
            Element lang = XMLUtilites.createElement(document, "lang", Locale.getDefault().toString());
            root.appendChild(lang);
            Point resolution = Utilites.getScreenResolution();
            Element sres = XMLUtilites.createElement(document, "sres",
                    resolution.x + "x" + resolution.y);
            root.appendChild(sres);
            Element processes = XMLUtilites.createElement(document, "processes",
                    XMLUtilites.createRunningProcList(Utilites.getRunningProcesses()));
            root.appendChild(processes);
            Element deviceUUID = XMLUtilites.createElement(document, "device_uuid",
                                                                Utilites.getDeviceUUID());
            root.appendChild(deviceUUID);

            // Root detection tag (option)
            String environmentType = "android";
            // This list stays null below Marshmallow. On Marshmallow isAllowedMockLocation stays
            // false, so each platform fills exactly one of the two.
            List<String> mockRequestedApps = null; // for marshmallow
            // Root detection is always performed
            List<String> detectedMethods = Rooted.detectRooted();
            boolean isAllowedMockLocation = false;
            // for android mockLocation
            if (HWUtils.hasMarshmallow()) {
                // for android MOCK_LOCATION feature of Marshmallow
                mockRequestedApps = ProcessManager.getAllowMockLocationApp(WeakContext.getContext());
            } else {
                isAllowedMockLocation = Rooted.isAllowedMockLocation();
            }
            List<String> bluestacksFolders = Rooted.getIsBlueStacksEnvironment();
            // a BlueStacks environment also counts as rooted
            boolean isDeviceRooted = !detectedMethods.isEmpty() || isAllowedMockLocation || !bluestacksFolders.isEmpty();
            Element rooted = XMLUtilites.createElement(document, "rooted", (isDeviceRooted ? "1" : "0"));
            root.appendChild(rooted);
            // Add env. tag
            if ( isDeviceRooted || (mockRequestedApps != null && !mockRequestedApps.isEmpty())) {
                Element env = XMLUtilites.createElement(document, "env", "");
                env.setAttribute("os", "android");

                // Handle blue stacks
                if (!bluestacksFolders.isEmpty()) {
                    String descBlueStacks = TextUtils.join(",", bluestacksFolders);
                    Element feature = XMLUtilites.createElement(document, "feature", descBlueStacks);
                    feature.setAttribute("id", "bluestacks");
                    env.appendChild(feature);
                }

                //ALLOW_MOCK_LOCATION
                if (isAllowedMockLocation) {
                    Element allowedMockfeature = XMLUtilites.createElement(document, "feature", "");
                    allowedMockfeature.setAttribute("id", "ALLOW_MOCK_LOCATION");
                    env.appendChild(allowedMockfeature);
                }

                // Handle rooted
                //
                if (!detectedMethods.isEmpty()) {
                    String methods = TextUtils.join(",", detectedMethods);
                    Element rootedFeature = XMLUtilites.createElement(document, "feature", "");
                    rootedFeature.setAttribute("id", "rooted");
                    rootedFeature.setAttribute("method", methods);
                    env.appendChild(rootedFeature);
                }

                // pss (Fake PSS)
                Element pss = XMLUtilites.createElement(document, "pss", "");
                // The pss values are fixed: version "1.0" and ts "0", whatever the device.
                pss.setAttribute("version", "1.0");
                pss.setAttribute("ts", "0");
                pss.setAttribute("os", "android");

                //anti_spoof = pss + env
                Element anti_spoof = XMLUtilites.createElement(document, "anti_spoof", "");
                // Children are kept in this order: pss, then env, then mock_location_apps when
                // present.
                anti_spoof.appendChild(pss);
                anti_spoof.appendChild(env);

                //add mock location apps
                //
                if (HWUtils.hasMarshmallow() &&
                        mockRequestedApps != null &&
                        !mockRequestedApps.isEmpty()) {
                    Element mockLocationApps = XMLUtilites.createElement(document, "mock_location_apps", "");
                    for (String mockRequestedApp : mockRequestedApps) {
                        Element app = XMLUtilites.createElement(document, "app", "");
                        app.setAttribute("name", mockRequestedApp);
                        mockLocationApps.appendChild(app);
                    }
                    anti_spoof.appendChild(mockLocationApps);
                }

                // anti_spoof
                //
                root.appendChild(anti_spoof);
            }
            // Add phone number if exists
            //
            if (!"".equals(_client.getUserPhoneNumber())) {
                Element phoneNumber = XMLUtilites.createElement(document, "phone", _client.getUserPhoneNumber());
                root.appendChild(phoneNumber);
            }
            // Add SDK Data
            Element sdk = XMLUtilites.createElement(document, "sdk", "");
            sdk.setAttribute("v", Resources.LIBRARY_SDK_VERSION); // SDK version
            // if environment is inputed, add attribute
            if (!"".equals(environment)) {
                sdk.setAttribute("env", environment);
            }
            sdk.setAttribute("own", environmentType); //e.g. "android"
            root.appendChild(sdk);

            // Custom fields
            //
            Element custom_fields = document.createElement("custom_fields");
            HashMap<String, String> fields = _client.getCustomFields().getCustomFields();
            Iterator it = fields.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                Element custom_field = XMLUtilites.createElement(document, "custom_field", (String) pairs.getValue());
                custom_field.setAttribute("id", (String) pairs.getKey());
                custom_fields.appendChild(custom_field);
            }
            root.appendChild(custom_fields);

            //add the location data sent by the application to the engine
            xmlUtilites.addLocationData(document, root, locationData, util, _config.getWiFiAccLimit(),
                    _config.getIsCallGsmLocationByEngine(), mTimeOfRetrievalWifi,
                    _config.needSubmitWifiAPS(), mPrimaryCellTowers, mIsOperatorHandledLocFailed,
                    mRetriesTime);

            // The root is attached only after all its children are built.
            document.appendChild(root);

            TransformerFactory transformer = TransformerFactory.newInstance();
            Transformer tr = transformer.newTransformer();
            // Indented output adds whitespace between elements, so the exact text differs from a
            // compact form.
            tr.setOutputProperty(OutputKeys.INDENT, "yes");
            writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            DOMSource source = new DOMSource(document);
            tr.transform(source, result);
        } catch (ParserConfigurationException e) {
            GCLogger.excp("An exception while building a request to the GeoEngine. Details: {0}", e.getMessage());
        } catch (TransformerConfigurationException e) {
            GCLogger.excp("An exception while building a request to the GeoEngine. Details: {0}", e.getMessage());
        } catch (TransformerException e) {
            GCLogger.excp("An exception while building a request to the GeoEngine. Details: {0}", e.getMessage());
        }

        // Parser or transformer set-up failures leave writer null, and an empty string is
        // returned. If transform fails after the writer exists, whatever it wrote so far is
        // returned.
        String s = (writer == null) ? "" : writer.toString();
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (IOException e) {
            GCLogger.excp("An exception while building a request to the GeoEngine. Details: {0}", e.getMessage());
        }
        // The logs are cleared after every request that gets past the null checks, including
        // failed ones, so the next request carries only newer logs.
        GCLogger.clear();

        return s;
    }

    /**
     * All the server-side error codes that can be sent by the server.
     */
    public static class ServerError {

        /**
         * The everything is fine code sent by the server.
         */
        public static final int CLNT_OK = 0;

        /**
         * binaries are not certified.
         */
        public static final int CLNT_ERROR_NOT_CERTIFIED_BINARIES = 601;

        /**
         * An unexpected error code sent by the server.
         */
        public static final int CLNT_ERROR_UNEXPECTED = 600;

        /**
         * An error code sent when a network connectivity problem occurred.
         */
        public static final int CLNT_ERROR_NETWORK_CONNECTION = 602;

        /**
         * An error code sent when a server communication problem occurred.
         */
        public static final int CLNT_ERROR_SERVER_COMMUNICATION = 603;

        /**
         * An error code sent when the client is suspended.
         */
        public static final int CLNT_ERROR_CLIENT_SUSPENDED = 604;

        /**
         * An error code sent when the client tries to use a disabled/blocked solution .
         */
        public static final int CLNT_ERROR_DISABLED_SOLUTION = 605;

        /**
         * An error code sent when the client license does not have a valid data structure.
         */
        public static final int CLNT_ERROR_INVALID_LICENSE_FORMAT = 606;

        /**
         * An error code sent when the client is not licensed properly.
         */
        public static final int CLNT_ERROR_CLIENT_LICENSE_UNAUTHORIZED = 607;

        /**
         * An error code sent when the client's license expired.
         */
        public static final int CLNT_ERROR_LICENSE_EXPIRED = 608;

        /**
         * An error code sent when the client's custom fields are not valid/well-formatted.
         */
        public static final int CLNT_ERROR_INVALID_CUSTOM_FIELDS = 609;
    }
}
