/*
 * Requests the client configuration from a remote service and turns its XML reply into a
 * GeoClientConfig. setupService stores the host, account key, token and CA text, and
 * requestConfigInfo should be called after it: it builds the request from those fields and
 * otherwise sends their initial empty strings. The request goes through HttpRegGeoHelper with this
 * object passed in as the IDataResponseParser. An Observer forwards whatever the helper reports to
 * the caller's Handler as a CLNT_CONFIGURATION_SERVICE_RESPONSE message. parseData reads the
 * settings document, applies a default and range check per key, adds query parameters to the
 * engine and location URLs, and loads the CA certificate; both methods synchronize on the
 * instance.
 */
package com.velvetec.client;

import android.os.Handler;
import android.os.Message;

import com.velvetec.core.Constants;
import com.velvetec.net.ConnectionManager;
import com.velvetec.net.NetInfoManager;
import com.velvetec.restful.client.HttpRegGeoHelper;
import com.velvetec.restful.client.IDataResponseParser;
import com.velvetec.util.GCLogger;
import com.velvetec.util.XMLUtilites;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Each instance keeps the credentials from the last setupService call and the handler from the
 * last requestConfigInfo call. parseData reads token and httpsCa from these fields when it runs,
 * so changing them between a request and its reply changes the parsed result.
 */
class ConfigurationService implements IDataResponseParser {

    /**
     * Used for wifi_acc_limit when that setting is absent, empty or not an integer; the conversion
     * happens after the settings loop.
     */
    private static final int DEFAULT_WIFI_ACC_LIMIT = 280;

    /**
     * These four stay empty until setupService runs, and are read where they are used rather than
     * when they are set.
     */
    private String host = "";
    private String akey = "";
    private String token = "";
    private String httpsCa = "";
    private int config_timeout = 0;
    /**
     * Held weakly so a pending request does not keep the UI thread's Handler alive; once the
     * Handler is collected, the observer only logs and drops the reply.
     */
    private WeakReference<Handler> handler;

    public ConfigurationService() {
    }

    /**
     * Set up a configuration service.
     *
     * @param host - address of the host to be used. Can be either an IP address or a regular URL.
     * @param akey - account key,
     * @param token - user token,
     * @param httpsCa - CA certificate (X.509) used for the HTTPS connection to the engine.
     */
    public void setupService(String host, String akey, String token, String httpsCa) {
        // Values are stored as given, without checks.
        this.host = host;
        this.akey = akey;
        this.token = token;
        this.httpsCa = httpsCa;
    }


    /** Sends request to the Configuration service for the GeoClient configuration information.
     *  Method's parameter 'hnd' is a handler, created in the UI thread. Handler
     *  has to be used to proceed UI actions, related to obtaining the configuration information.
     * @param hnd
     * @param timeout
     */
    public synchronized void requestConfigInfo(Handler hnd, int timeout) {

        config_timeout = timeout;
        // keep the link to the handler, which posted the request
        handler = new WeakReference<Handler>(hnd);

        // The observer reads the handler field when it fires, not when it is created. A second
        // requestConfigInfo call before the first reply arrives therefore sends both replies to
        // the newest handler.
        HttpRegGeoHelper http_helper = new HttpRegGeoHelper(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // Message.obtain reuses a message from the Android pool; the what code lets the
                // handler tell this reply from its other messages, and obj carries the helper's
                // data unchanged.
                Message message = Message.obtain();
                message.what = Constants.CLNT_CONFIGURATION_SERVICE_RESPONSE;
                message.obj = data;
                Handler _handler = handler.get();
                if(_handler != null) {
                    // sendMessage returns false when the message could not be queued, for example
                    // because the handler's looper is exiting; that result is only logged.
                    boolean res = _handler.sendMessage(message);
                    if(!res) {
                        GCLogger.warn("Couldn't push a message into the sending queue.");
                    }
                }
                else {
                    // Reached once the Handler has been garbage-collected; the data is dropped and
                    // the caller gets no message.
                    GCLogger.crit("The configuration request couldn't be posted, because a handler is null.");
                }
            }
        });

        // The request body comes from XMLUtilites.getConfigRequest, built from the account key,
        // the token and the device MAC address; this object is handed to the helper as the
        // response parser.
        http_helper.getConfigService(
                this,
                host,
                timeout,
                XMLUtilites.getConfigRequest(
                        akey,
                        token,
                        NetInfoManager.getDeviceMACAddress()
                ));
    }


    /**
     * Returns a GeoClientConfig on every normal path. It is an error instance for a transport
     * failure, a server-reported error or a caught parse failure, and a settings instance only
     * when a settings element with at least one setting child is read.
     */
    @Override
    public synchronized Object parseData(InputStream data, Error errCode, String errMsg) {

        // With no stream, the incoming errCode only picks the branch; its value is replaced by one
        // based on current connectivity. For example, no Internet gives NETWORK_CONNECTION and a
        // live connection gives SERVER_COMMUNICATION.
        if(data == null) {
            if(errCode != Error.NONE) {
                errCode = ConnectionManager.isConnectedToInternet() ? Error.SERVER_COMMUNICATION : Error.NETWORK_CONNECTION;
                // notify the caller about the error
                return new GeoClientConfig(errCode, "Configuration Service error. Details: " + errMsg);

            } else {
                // A missing stream reported with NONE is treated as a server fault with a generic
                // message.
                return new GeoClientConfig(Error.SERVER_COMMUNICATION, "Unexpected error. Couldn't parse response from configuration server");
            }
        }

        // Every setting starts at its default here, so a key missing from the response keeps this
        // value; the string flags left empty become false in the final constructor call.
        String engine_url = "";
        String engine_ip_url = "";
        String detect_ip_by_engine = "";
        String g_method_url = "";
        String wifi_acc =  "";
        int retransmissions_count = 0;
        String isCallGsmGeolocationByEngine = "";
        // Stays null, not an empty list, when the key is absent or its element has no child.
        List<String> logMacAddresses = null;
        boolean isGzipped = false;

        // wi-fi access point scanning interval
        int android_scanning_interval = Constants.ANDROID_SCANNING_INTERVAL_DEFAULT;
        // wi-fi access point scanning repeats_count
        int android_rescanning_attempts_count = Constants.ANDROID_RESCANNING_ATTEMPTS_COUNT_DEFAULT;

        // submit buffered wi-fi access points option
        int android_submit_wifi_aps = Constants.ANDROID_SUBMIT_WIFI_APS;

        // turn on wi-fi automatically option
        int  android_auto_wifi_on = Constants.ANDROID_AUTO_WIFI_ON;

        // minimum acceptable count of available wi-fi access points
        int android_min_wifi_aps_alert = Constants.ANDROID_MIN_WIFI_APS_ALERT;

        // alert mode used when location sources are disabled
        int android_disabled_alert_mode = Constants.ANDROID_DISABLED_ALERT_MODE;

        // send primary celltower info to the engine server
        int android_send_primary_celltower = Constants.ANDROID_IS_SEND_CELLTOWER;
        // this period describes how often primary celltower info will be updated
        long android_primary_celltower_record_period = Constants.DEFAULT_TTL_MS;

        // Defaults are assigned as they are, while timeouts read from the response are multiplied
        // by Constants.SECONDS_TO_MILLISECONDS; for example, a configured 30 becomes 30 times that
        // factor.
        int engine_timeout = Constants.CONNECTION_TIMEOUT;
        int external_location_timeout = Constants.CONNECTION_TIMEOUT;
        int true_ip_timeout = Constants.TRUE_IP_TIMEOUT_DEFAULT;

        // Preset error result, returned whenever parsing does not reach a successful branch: no
        // root element, no settings element, no setting children, or a caught exception.
        GeoClientConfig response = new GeoClientConfig(
                Error.SERVER_COMMUNICATION,
                "Unexpected error. Couldn't parse response from configuration server");

        // The features must be set before newDocumentBuilder, because a builder takes the
        // factory's configuration when it is created.
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // don't resolve external entities of the response
        try {
            // If the parser rejects the first feature, the exception also skips the second call,
            // and parsing continues with the parser's own entity handling.
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException fEx) {
            GCLogger.excp("Couldn't disable external entities. Details: {0}", fEx.getMessage());
        }
        DocumentBuilder documentBuilder = null;
        try {
            // parse XML-response
            documentBuilder = dbFactory.newDocumentBuilder();
            // Malformed input surfaces as SAXException or IOException; the catches at the end log
            // it and keep the default error response.
            Document doc = documentBuilder.parse(data);

            Element responseElem = doc.getDocumentElement();
            if(responseElem != null) {
                // getAttribute returns an empty string for a missing attribute, so a reply without
                // error_code is treated as success. A non-numeric code throws
                // NumberFormatException and yields the default error.
                String errorCode = responseElem.getAttribute("error_code");
                String errorMessage = responseElem.getAttribute("error_message");

                // if the error code equals something different from the NONE, set this code to the response object
                if (  !"".equals(errorCode) && Error.NONE.getCode() != Integer.parseInt(errorCode)) {

                    // The numeric code is mapped through GeoClientEngine.translateErrorCode and
                    // paired with the server's error_message text.
                    response = new GeoClientConfig(
                            GeoClientEngine.translateErrorCode(Integer.parseInt(errorCode)),
                            errorMessage
                    );
                } else { // if there is no any error - parse the response and retrieve all the parameters
                    // getElementsByTagName searches all descendants, not only direct children, and
                    // only the first settings element found is used.
                    NodeList settings = responseElem.getElementsByTagName("settings");
                    if (settings != null && settings.getLength() > 0) {
                        Element elSettings = (Element)settings.item(0);

                        // A missing or non-numeric version throws NumberFormatException before any
                        // setting is read, so the whole reply becomes the default error.
                        double version = Double.parseDouble(elSettings.getAttribute("version"));
                        // <SETTING> elements list
                        NodeList setting   = elSettings.getElementsByTagName("setting");
                        // With zero setting elements, no settings instance is built and the
                        // default error result stays.
                        if(setting != null && setting.getLength() > 0) {

                            // walk throughout all options, set up all the parsed values from XML-file to the GeoClientConfig instance
                            for ( int i = 0; i < setting.getLength(); i++ ) {

                                Element el   = (Element)setting.item(i);
                                // Ids are matched by substring, so the first branch whose key
                                // occurs in the id wins. For example, an id such as
                                // engine_url_backup would also fill engine_url. When adding a key,
                                // keep it from containing, or being contained in, a key tested
                                // earlier.
                                String attrName = el.getAttribute("id");

                                if(attrName.contains("engine_url")) {
                                    // getTextContent gives an empty string for an empty element,
                                    // so the branches that use it for URL-like keys do not throw.
                                    engine_url = el.getTextContent();
                                } else if(attrName.contains("engine_timeout")) {
                                    try {
                                        // getFirstChild is null for an empty element, so an empty
                                        // or non-numeric value throws and falls back to the
                                        // default. For example, 15 becomes 15 *
                                        // SECONDS_TO_MILLISECONDS.
                                        engine_timeout = Integer.parseInt(el.getFirstChild().getNodeValue()) * Constants.SECONDS_TO_MILLISECONDS;
                                    } catch(Exception ex) {
                                        // sets by default
                                        engine_timeout = Constants.CONNECTION_TIMEOUT;
                                        GCLogger.excp("Couldn't convert the 'engine_timeout' value to Integer", ex.getMessage());
                                    }
                                } else if(attrName.contains("engine_ip_url")) {
                                    engine_ip_url = el.getTextContent();
                                } else if(attrName.contains("engine_ip_timeout")) {
                                    try {
                                        // Same seconds conversion and fallback as engine_timeout,
                                        // but the fallback is TRUE_IP_TIMEOUT_DEFAULT.
                                        true_ip_timeout = Integer.parseInt(el.getFirstChild().getNodeValue()) * Constants.SECONDS_TO_MILLISECONDS;
                                    } catch(Exception ex) {
                                        // sets by default
                                        true_ip_timeout = Constants.TRUE_IP_TIMEOUT_DEFAULT;
                                        GCLogger.excp("Couldn't convert the 'true_ip_timeout' value to Integer", ex.getMessage());
                                    }
                                } else if(attrName.contains("detect_ip_by_engine")) {
                                    // Kept as text: it is appended to the engine URL below and
                                    // compared with "1" for the detectIpByEngine flag.
                                    detect_ip_by_engine = el.getTextContent();
                                } else if(attrName.contains("wifi_acc_limit")) {
                                    try {
                                        // Only the raw text is stored here; conversion to an int
                                        // happens after the loop, so this catch covers only an
                                        // empty element.
                                        wifi_acc = el.getFirstChild().getNodeValue();
                                    } catch(Exception ex) {
                                        wifi_acc = "";
                                        GCLogger.excp(
                                                "Couldn't convert the 'wifi_acc_limit' value to Integer",
                                                ex.getMessage()
                                        );
                                    }
                                } else if(attrName.contains("G_method_url")) {
                                    g_method_url = el.getTextContent();
                                } else if(attrName.contains("G_method_timeout")) {
                                    try {
                                        // Timeout for the GSM/Wi-Fi location URL, converted and
                                        // defaulted the same way as engine_timeout.
                                        external_location_timeout = Integer.parseInt(el.getFirstChild().getNodeValue()) * Constants.SECONDS_TO_MILLISECONDS;
                                    } catch(Exception ex) {
                                        // sets by default
                                        external_location_timeout = Constants.CONNECTION_TIMEOUT;
                                        GCLogger.excp(
                                                "Couldn't convert the 'G_method_timeout' value to Integer",
                                                ex.getMessage()
                                        );
                                    }

                                } else if(attrName.contains("android_gsm_geolocation_by_engine")) {
                                    try {
                                        // On failure the previous value is kept. Only exactly "1"
                                        // turns the flag on later, so "true" or " 1" count as off.
                                        isCallGsmGeolocationByEngine = el.getFirstChild().getNodeValue();
                                    } catch(Exception ex) {
                                        GCLogger.excp("Couldn't convert the 'android_gsm_geolocation_by_engine' value to Integer", ex.getMessage());
                                    }

                                } else if(attrName.contains("retransmission_attempts_count")) {
                                    try {
                                        // Not scaled; a bad value resets the count to 0.
                                        retransmissions_count = Integer.parseInt(el.getFirstChild().getNodeValue());
                                    } catch(Exception ex) {
                                        retransmissions_count = 0;
                                        GCLogger.excp("Couldn't convert the 'RetransmissionAttemptsCount' value to Integer", ex.getMessage());
                                    }
                                } else if(attrName.contains("log_mac_addresses")) {
                                    try {
                                        Node node = el.getFirstChild();
                                        if(node != null) {
                                            // The split pattern absorbs whitespace around each
                                            // comma, so "a , b,c" gives [a, b, c]. Arrays.asList
                                            // returns a fixed-size list.
                                            logMacAddresses = Arrays.asList(node.getNodeValue().split("\\s*,\\s*"));
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } else if(attrName.contains("gzip_geopacket")) {
                                    try {
                                        // Any integer other than 0 enables gzip, for example 2 or
                                        // -1; a bad value leaves isGzipped unchanged.
                                        int nValue = Integer.parseInt(el.getFirstChild().getNodeValue());
                                        if(nValue == 0) {
                                            isGzipped = false;
                                        } else {
                                            isGzipped = true;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } else if(attrName.contains("android_scanning_interval")) {
                                    try {
                                        // The scanning interval and the rescanning count are used
                                        // as given, with no range check; a bad value keeps the
                                        // current value.
                                        android_scanning_interval = Integer.parseInt(el.getFirstChild().getNodeValue());
                                    } catch(Exception ex) {
                                        GCLogger.excp("Couldn't convert the 'android_scanning_interval' value to Integer", ex.getMessage());
                                    }
                                } else if(attrName.contains("android_rescanning_attempts_count")) {
                                    try {
                                        android_rescanning_attempts_count = Integer.parseInt(el.getFirstChild().getNodeValue());
                                    } catch(Exception ex) {
                                        GCLogger.excp(
                                                "Couldn't convert the 'android_rescanning_attempts_count' value to Integer",
                                                ex.getMessage()
                                        );
                                    }
                                } else if(attrName.contains("android_submit_wifi_aps")) {
                                    // Stored as an int; GeoClientConfig treats any value above 0
                                    // as on.
                                    try {
                                        android_submit_wifi_aps = Integer.parseInt(el.getFirstChild().getNodeValue());
                                    } catch(Exception ex) {
                                        GCLogger.excp(
                                                "Couldn't convert the 'android_submit_wifi_aps' value to Integer",
                                                ex.getMessage()
                                        );
                                    }
                                } else if(attrName.contains("android_auto_wifi_on")) {
                                    // Handled like android_submit_wifi_aps: isWifiAutoOn later
                                    // tests for a value above 0.
                                    try {
                                        android_auto_wifi_on = Integer.parseInt(el.getFirstChild().getNodeValue());
                                    } catch(Exception ex) {
                                        GCLogger.excp(
                                                "Couldn't convert the 'android_auto_wifi_on' value to Integer",
                                                ex.getMessage()
                                        );
                                    }
                                } else if(attrName.contains("android_min_wifiap_alert")) {
                                    try {
                                        android_min_wifi_aps_alert = Integer.parseInt(el.getFirstChild().getNodeValue());
                                    } catch(Exception ex) {
                                        GCLogger.excp(
                                                "Couldn't convert the 'android_min_wifiap_alert' value to Integer",
                                                ex.getMessage()
                                        );
                                    }
                                    // Checked after the parse, so a parsed 0 or a negative count
                                    // such as -3 is replaced by ANDROID_MIN_WIFI_APS_ALERT.
                                    if(android_min_wifi_aps_alert <= 0) {
                                        // set the default value
                                        android_min_wifi_aps_alert = Constants.ANDROID_MIN_WIFI_APS_ALERT;
                                    }
                                } else if(attrName.contains("android_disabled_alert_mode")) {
                                    try {
                                        android_disabled_alert_mode = Integer.parseInt(el.getFirstChild().getNodeValue());
                                    } catch(Exception ex) {
                                        GCLogger.excp(
                                                "Couldn't convert the 'android_disabled_alert_mode' value to Integer",
                                                ex.getMessage()
                                        );
                                    }
                                    // if the value doesn't lie in accepted range, set the default (equal to 1);
                                    if(android_disabled_alert_mode < 0 || android_disabled_alert_mode > 2) {
                                        // Only 0, 1 and 2 are accepted; for example, 3 or -1 falls
                                        // back to the default.
                                        android_disabled_alert_mode = Constants.ANDROID_DISABLED_ALERT_MODE;
                                    }
                                } else if(attrName.contains("android_primary_celltower_record_period")) {
                                    try {
                                        // Parsed as an int and widened to long with no unit
                                        // conversion, unlike the timeouts; negative values fall
                                        // back to DEFAULT_TTL_MS.
                                        android_primary_celltower_record_period = Integer.parseInt(el.getFirstChild().getNodeValue());
                                    } catch(Exception ex) {
                                        GCLogger.excp(
                                                "Couldn't convert the 'android_primary_celltower_record_period' value to Integer",
                                                ex.getMessage()
                                        );
                                    }
                                    // if the android_primary_celltower_record_period value is inapplicable, set the default value
                                    if(android_primary_celltower_record_period < 0) {
                                        android_primary_celltower_record_period = Constants.DEFAULT_TTL_MS;
                                    }
                                } else if(attrName.contains("android_send_primary_celltower")) {
                                    try {
                                        android_send_primary_celltower = Integer.parseInt(el.getFirstChild().getNodeValue());
                                    } catch(Exception ex) {
                                        GCLogger.excp(
                                                "Couldn't convert the 'android_send_primary_celltower' value to Integer",
                                                ex.getMessage()
                                        );
                                    }
                                    // if the android_send_primary_celltower does not equal either 1 or 0, set the default value
                                    if(android_send_primary_celltower != 0 && android_send_primary_celltower != 1) {
                                        // Only 0 and 1 are kept; for example, 2 resets to
                                        // ANDROID_IS_SEND_CELLTOWER.
                                        android_send_primary_celltower = Constants.ANDROID_IS_SEND_CELLTOWER;
                                    }
                                }
                            }

                            // Example: text 150 gives 150, empty or missing text keeps 280, and
                            // text abc is logged and also keeps 280.
                            int wifi_acc_limit = DEFAULT_WIFI_ACC_LIMIT;
                            if(!"".equals(wifi_acc)) {
                                try {
                                    wifi_acc_limit = Integer.parseInt(wifi_acc);
                                } catch (Exception ex) {
                                    wifi_acc_limit = DEFAULT_WIFI_ACC_LIMIT;
                                    GCLogger.excp(
                                            "Couldn't parse an accuracy as Integer value. Details: {0}",
                                            ex.getMessage()
                                    );
                                }
                            }

                            // add the encrypted=1 parameter to the engine service
                            if(!"".equals(engine_url) && !engine_url.contains("?")) {
                                engine_url += "?encrypted=1&plain=0&detectip=" + detect_ip_by_engine;
                            }
                            // add the token to the GSM/WiFi location service
                            if(!"".equals(g_method_url) && !g_method_url.contains("?")) {
                                // Uses the token stored by setupService at the moment the reply is
                                // parsed.
                                g_method_url += "?token=" + token;
                            }

                            X509Certificate caCertificate = null;
                            try {
                                // generateCertificate reads PEM or DER input; the CA string is
                                // turned into bytes with the platform default charset.
                                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                                caCertificate = (X509Certificate)cf.generateCertificate(
                                        new ByteArrayInputStream(httpsCa.getBytes()
                                ));
                            } catch(CertificateException cEx) {
                                // A certificate that cannot be read leaves caCertificate null, and
                                // the settings response is still built.
                                GCLogger.excp("Couldn't generate certificate from a stream. Details: {0}.", cEx.getMessage());
                            }

                            // Argument order must match the GeoClientConfig constructor exactly,
                            // since many neighbouring parameters share a type and a swap would
                            // still compile. The two string flags become true only when they equal
                            // "1".
                            response = new GeoClientConfig(
                                    engine_url,
                                    engine_ip_url,
                                    g_method_url,
                                    detect_ip_by_engine.equals("1"),
                                    version,
                                    caCertificate,
                                    retransmissions_count,
                                    logMacAddresses,
                                    isGzipped,
                                    isCallGsmGeolocationByEngine.equals("1"),
                                    wifi_acc_limit,
                                    engine_timeout,
                                    external_location_timeout,
                                    true_ip_timeout,
                                    android_scanning_interval,
                                    android_rescanning_attempts_count,
                                    android_submit_wifi_aps,
                                    android_auto_wifi_on,
                                    android_disabled_alert_mode,
                                    android_min_wifi_aps_alert,
                                    android_send_primary_celltower,
                                    android_primary_celltower_record_period
                            );
                        }
                    }// if(settings != null && settings.getLength() > 0)
                }
            } //  if(responseElem != null)
        } catch (NumberFormatException nEx) {
            // Each catch only logs, so the method returns the default error object: the success
            // assignment is the last step and is never reached after an exception.
            GCLogger.excp("Parse a config response. Details: {0}", nEx.getMessage());
        } catch (ParserConfigurationException pEx){
            GCLogger.excp("Parse a config response. Details: {0}", pEx.getMessage());
        } catch (SAXException sEx) {
            GCLogger.excp("Parse a config response. Details: {0}", sEx.getMessage());
        } catch (IOException iEx) {
            GCLogger.excp("Parse a config response. Details: {0}", iEx.getMessage());
        }
        // Returned to the caller as the parsed result of the configuration reply.
        return response;
    }
}
