/*
 * Holds shared numeric codes, timeouts, defaults and fixed strings used across the SDK. The int
 * codes fall into separate groups: asynchronous response codes from 100 to 114, synchronous status
 * codes, and exception codes between 1 and 10 (3 and 4 are not defined here). Values repeat across
 * groups: 0 is both NO_ERROR and EXECUTE_IMMEDIATELY, and -1 is both INVALID_TIME_STAMP and
 * DIALOG_TYPE_INFO. A code therefore only has meaning together with the group it came from.
 */
package com.velvetec.core;

public class Constants {
	
    public static final int NO_ERROR = 0;
    
    // Asynchronous response codes

    public static final int RESPONSE_CODE_OK 							= 200;

    /**
     * Each response code in this run is distinct, running from 100 through 114 with no gaps.
     */
    public static final int SERVER_RESPONSE 							= 100;
    public static final int LOCATION_RESPONSE 							= 101;
    public static final int PROCESSES_RESPONSE 							= 102;
    public static final int GPS_PROVIDER_DISABLED 						= 103;
    public static final int GPS_PROVIDER_ENABLED 						= 104;
    public static final int NETWORK_PROVIDER_DISABLED 					= 105;
    public static final int NETWORK_PROVIDER_ENABLED 					= 106;
    public static final int GSM_RESPONSE 								= 107;
    public static final int SKYHOOK_RESPONSE 							= 108;
    public static final int SCREENRES_RESPONSE 							= 109;
    public static final int TRUEIP_RESPONSE 							= 110;
    public static final int NO_PROVIDER_ENABLED 						= 111;
    public static final int GPS_LOCATION_RESPONSE 						= 112;
    public static final int CLNT_CONFIGURATION_SERVICE_RESPONSE 		= 113;
    public static final int WIFI_GSM_LOCATION_RESPONSE 					= 114;
    
    
    // Status codes
    
    public static final int INVALID_TIME_STAMP 							= -1;
    
    // Synchronous status codes

    public static final int EXECUTE_IMMEDIATELY 						= 0;

    /**
     * These two sit apart from the exception codes below, at 14 and 15, above the highest
     * exception code of 10.
     */
    public static final int GE_CONFIGURATION_CHANGED 					= 14;
    public static final int GE_TRANSACTION_IN_PROCESS 					= 15;

    public static final int SOCKET_EXCEPTION 							= 1;
    public static final int NETWORK_IO_EXCEPTION 						= 2;
    public static final int PROTOCOL_EXCEPTION 							= 5;
    
    public static final int WIFI_INFO_EXCEPTION 						= 6;
    public static final int XML_CREATE_EXCEPTION 						= 7;
    public static final int XML_PARSE_EXCEPTION 						= 8;
    public static final int WIFI_OFF_EXCEPTION 							= 9;
    public static final int GPS_OFF_EXCEPTION 							= 10;

    /**
     * Declared long, unlike the int timeouts: 5 * 60 * 1000 = 300000 ms, which is five minutes.
     */
    public static final long DEFAULT_TTL_MS = 5 * 60 * 1000;
    
    public static final String EMPTY_STRING = "";
    public static final String COMMA = ",";
    public static final String UNDETERMINED_PARAMETER = "Undetermined";
    
    
    /** Response type */
    public static final String RESPONSE_TYPE = "request_type";
    public static final String RESPONSE_SEND_DATA = "send_data";
    public static final String RESPONSE_NEW_KEYS = "new_keys";
    
    /** Reason attribute value */
    public static final String REASON_VALUE = "login";
    
    /** Location provider names */
    
    public static final String WIFI_GSM_PROVIDER = "ExternalLocationProvider";
    public static final String WIFI_GSM_EXTERNAL_PROVIDER = "wifigsmexternalprovider";
    /**
     * Matches the name Android gives its fused location provider.
     */
    public static final String GOOGLE_LOCATION_PROVIDER_NAME = "fused";
    
    /** Number of milliseconds in a second */
    
    public static final int SECONDS_TO_MILLISECONDS = 1000;
    /** Connection timeout in milliseconds */
    
    public static final int CONNECTION_TIMEOUT = 60000;
    
    /**
     * 30000, which is half of CONNECTION_TIMEOUT's 60000.
     */
    public static final int TRUE_IP_TIMEOUT_DEFAULT = 30000;
    /**
     * 30 * 1000 = 30000 ms, so the default interval is 30 seconds.
     */
    public static final int ANDROID_SCANNING_INTERVAL_DEFAULT = 30 * SECONDS_TO_MILLISECONDS;
    public static final int ANDROID_AUTO_WIFI_ON = 1;
    public static final int ANDROID_IS_SEND_CELLTOWER = 0;
    public static final int ANDROID_MIN_WIFI_APS_ALERT = 2;
    public static final int ANDROID_DISABLED_ALERT_MODE = 1;
    public static final int ANDROID_ALERT_MODE_STABLE = 0;
    public static final int ANDROID_ALERT_MODE_NEW_PROPOSAL = 1;
    public static final int ANDROID_ALERT_MODE_ALTERNATIVE_PROPOSAL = 2;
    public static final int ANDROID_SUBMIT_WIFI_APS = 1;
    public static final int ANDROID_RESCANNING_ATTEMPTS_COUNT_DEFAULT = 5;
    
    /**
     * Both dialog types are negative and differ from each other.
     */
    public static final int DIALOG_TYPE_INFO = -1;
    public static final int DIALOG_TYPE_YES_NO = -2;
    
    public static final String	PLATFORM_NAME = "Android ";
    
    public static final String SYNTHESIS_TIME_MS = "0";
    
    public static final String ANTISPOOF_ALGORITHM_VERSION = "1.0";
    
    public static final String NO_CLIENT_MESSAGE = "no_client";
}
