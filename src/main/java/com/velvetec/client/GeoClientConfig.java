/*
 * Holds the result of one configuration request: either an error code with a message, or the full
 * set of parsed settings. The two-argument constructor records a failure, and the long constructor
 * stores every setting and forces errorCode to NONE. Apart from the error setters, fields are
 * written only in constructors. Several getters turn integer flags into booleans by testing for a
 * value above 0.
 */
package com.velvetec.client;

import java.security.cert.X509Certificate;
import java.util.List;

public class GeoClientConfig {

    private String engineUrl = "";
    private String trueIpServiceUrl = "";

    // this attribute is read from configuration settings file.
    private boolean detectIpByEngine = false;
    // error code
    private Error errorCode = Error.NONE;
    /**
     * The long constructor resets this to empty and the two-argument constructor sets it.
     */
    private String errorMessage = "";
    // configuration version
    private double configVersion = 0;
    // server ssl certificate
    private X509Certificate certificate = null;
    // external GSM/WifiAP location url address
    private String gsmWifiLocationUrl = "";
    // attemts to communicate to the engine server in case of error repeats
    // this value comes from the configuration file
    private int retransmissionAttemtsCount = 0;
    // addresses to log. This value comes from the configuration file.
    private List<String> logMacAddresses = null;

    // set this attribute to true, if GeoPacket has to be packed to GZIP-archive
    private boolean isGzipped = false;

    // if this flag is set, the GSM geolocation is requested by the engine
    private boolean isCallGsmLocationByEngine = false;

    // here are the settings values, which affect different processes.
    private int mWifiAccLimit;
    /**
     * ConfigurationService fills these timeouts with the configured seconds multiplied by
     * Constants.SECONDS_TO_MILLISECONDS, or with a Constants default when the value is missing or
     * bad.
     */
    private int mEngineTimeout;
    private int mExternalLocTimeout;
    private int mTrueIPTimeout;
    private int mAndroidScanningInterval;
    private int mAndroidRescanningAttemptsCount;
    /**
     * Kept as raw ints; needSubmitWifiAPS and isWifiAutoOn test for a value above 0, so 2 means on
     * and -1 means off.
     */
    private int mAndroidSubmitWifiAPS;
    private int mAndroidAutoWifiOn;
    /**
     * ConfigurationService limits this to 0, 1 or 2 before constructing; other callers are not
     * checked.
     */
    private int mAndroidDisabledAlertMode;
    private int mAndroidMinWifiAPSAlert;
    /**
     * ConfigurationService keeps only 0 or 1 here; isSendPrimaryCelltower tests for a value above
     * 0.
     */
    private int mAndroidSendPrimaryCelltower;
    /**
     * A long, but ConfigurationService fills it from an int without unit conversion.
     */
    private long mAndroidPrimaryCelltowerRecordPeriod;

    /**
     * Leaves both URLs empty and errorCode NONE, so isValid returns false even though no error is
     * recorded.
     */
    public GeoClientConfig() {}

    public GeoClientConfig(Error errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Assigns each argument to its field by position only; since many adjacent parameters are
     * ints, a caller that swaps two of them gets no compile error.
     */
    public GeoClientConfig(String engine,
                           String trueIp,
                           String g_method_url,
                           boolean detectIpByEngine,
                           double configVersion,
                           X509Certificate certificate,
                           int retransmissions_count,
                           List<String> logMacAddresses,
                           boolean isGzipped,
                           boolean isCallGsmLocationByEngine,
                           int wifi_acc_limit,
                           int engine_timeout,
                           int external_location_timeout,
                           int true_ip_timeout,
                           int android_scanning_interval,
                           int android_rescanning_attempts_count,
                           int android_submit_wifi_aps,
                           int android_auto_wifi_on,
                           int android_disabled_alert_mode,
                           int android_min_wifi_aps_alert,
                           int android_send_primary_celltower,
                           long android_primary_celltower_record_period) {
        engineUrl = engine;
        trueIpServiceUrl = trueIp;
        gsmWifiLocationUrl = g_method_url;
        this.detectIpByEngine = detectIpByEngine;
        this.errorCode = Error.NONE;
        this.errorMessage = "";
        this.configVersion = configVersion;
        this.certificate = certificate;
        this.retransmissionAttemtsCount = retransmissions_count;
        // The list is kept by reference, so a fixed-size list from Arrays.asList stays fixed-size
        // here.
        this.logMacAddresses = logMacAddresses;
        this.isGzipped = isGzipped;
        this.isCallGsmLocationByEngine = isCallGsmLocationByEngine;
        this.mWifiAccLimit = wifi_acc_limit;
        this.mEngineTimeout = engine_timeout;
        this.mExternalLocTimeout = external_location_timeout;
        this.mTrueIPTimeout = true_ip_timeout;
        this.mAndroidScanningInterval = android_scanning_interval;
        this.mAndroidRescanningAttemptsCount = android_rescanning_attempts_count;
        this.mAndroidSubmitWifiAPS = android_submit_wifi_aps;
        this.mAndroidAutoWifiOn = android_auto_wifi_on;
        this.mAndroidDisabledAlertMode = android_disabled_alert_mode;
        this.mAndroidMinWifiAPSAlert = android_min_wifi_aps_alert;
        this.mAndroidSendPrimaryCelltower = android_send_primary_celltower;
        this.mAndroidPrimaryCelltowerRecordPeriod = android_primary_celltower_record_period;
    }

    public String getEngineUrl() {
        return engineUrl;
    }

    public boolean isHttps() {
        return engineUrl.contains("https://");
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public String getTrueIpServiceUrl() {
        return trueIpServiceUrl;
    }

    public String getGsmWifiLocationUrl() {
        return gsmWifiLocationUrl;
    }

    public boolean getDetectIpByEngine() {
        return detectIpByEngine;
    }

    /**
     * False only when both URLs are empty, so a config with only the true-IP URL counts as valid;
     * error-only instances are always invalid because their URLs stay empty.
     */
    public boolean isValid() {
        if ( "".equals(engineUrl) && "".equals(trueIpServiceUrl) ) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Lets a caller mark an otherwise successful config as failed after construction.
     */
    public void setErrorCode(Error error) {
        this.errorCode = error;
    }

    public Error getErrorCode() {
        return errorCode;
    }

    public void setErrorMessage(String message) {
        errorMessage = message;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public double getConfigVersion() {
        return configVersion;
    }

    public int getWiFiAccLimit() {
        return mWifiAccLimit;
    }

    public int getRetransmissionAttemptsCount() {
        return retransmissionAttemtsCount;
    }

    public List<String> getLogMacAddresses() {
        return logMacAddresses;
    }

    public boolean getIsGzipped() {
        return isGzipped;
    }

    public boolean getIsCallGsmLocationByEngine() {
        return isCallGsmLocationByEngine;
    }

    public int getEngineTimeout() { return mEngineTimeout; }

    public int getExternalLocationTimeout() { return mExternalLocTimeout; }

    public int getTrueIpTimeout() { return mTrueIPTimeout; }

    public int getScanningInterval() { return mAndroidScanningInterval; }

    public int getRescanningAttemptsCount() { return mAndroidRescanningAttemptsCount; }

    /**
     * Any positive setting counts as on; 0 and negative values count as off.
     */
    public boolean needSubmitWifiAPS() { return mAndroidSubmitWifiAPS > 0; }

    public boolean isWifiAutoOn() { return mAndroidAutoWifiOn > 0; }

    public int getMinWAPBound() { return mAndroidMinWifiAPSAlert; }

    public int getDisabledAlertMode() { return mAndroidDisabledAlertMode; }

    /**
     * ConfigurationService already restricts the stored value to 0 or 1, so this is true only for
     * 1 in that flow.
     */
    public boolean isSendPrimaryCelltower() { return mAndroidSendPrimaryCelltower > 0; }

    public long getPrimaryCelltowerRecordPeriod() { return mAndroidPrimaryCelltowerRecordPeriod; }
}
