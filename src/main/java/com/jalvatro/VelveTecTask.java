/*
 * Keeps one VelveTecClient for the process and hands out one shared VelveTecTask. Callers set
 * listeners on the task, and triggerGeolocation copies them and the request settings onto the
 * client just before asking it for a location. Results come back only through the listener
 * callbacks.
 */
package com.jalvatro;

import android.content.Context;
import android.os.Build;

import com.velvetec.client.DependenciesNotFoundException;
import com.velvetec.client.VelveTecClient;
import com.velvetec.client.VelveTecClientDeviceConfigListener;
import com.velvetec.client.VelveTecClientException;
import com.velvetec.client.VelveTecClientListener;
import com.velvetec.client.InvalidLicenseFormatException;
import com.velvetec.client.NetworkConnectionException;
import com.velvetec.client.PermissionNotGrantedException;

import org.apache.log4j.Logger;

/**
 * Wraps the one VelveTecClient shared by the process and applies the request settings just before
 * each geolocation.
 */
public class VelveTecTask {

    public static final Logger logger = Logger.getLogger(VelveTecTask.class);
    private static VelveTecTask velveTecTask;
    private static VelveTecClient velveTecClient;

    private VelveTecClientListener mClientListener;
    private VelveTecClientDeviceConfigListener velveTecClientDeviceConfigListener;

    private VelveTecTask() {}

    /**
     * Creates a new task only while the client is still null, which drops listeners set on the
     * previous task. Once a client exists, every call returns the same task.
     */
    public static VelveTecTask newInstance(Context context) {
        CasinoApplication.clearAllLoggers();
        if (velveTecClient == null) {
            velveTecTask = new VelveTecTask();

            if (velveTecClient == null) {
                try {
                    velveTecClient = new VelveTecClient(context);
                } catch (DependenciesNotFoundException dependencieException) {
                    // On either failure the client stays null, triggerGeolocation throws, and the
                    // next newInstance call tries again.
                    dependencieException.printStackTrace();
                } catch (PermissionNotGrantedException permissionException) {
                    permissionException.printStackTrace();
                }
            }
        }
        return velveTecTask;

    }

    /**
     * Replaces any earlier listener. It is required before triggerGeolocation, which otherwise
     * throws a RuntimeException.
     */
    public VelveTecTask setListener(VelveTecClientListener clientListener) {
        mClientListener = clientListener;
        return this;
    }

    public VelveTecTask setDeviceConfigEventListener(VelveTecClientDeviceConfigListener eventListener) {
        velveTecClientDeviceConfigListener = eventListener;
        return this;
    }

    /**
     * Fails fast with VelveTecClientException when the client could not be created, and with
     * RuntimeException when a required listener is missing; on API 23+ the device-config listener
     * is required as well.
     */
    public void triggerGeolocation(Context context, String license, String userId, String userPhoneNumber, String reason, String sessionKey) throws VelveTecClientException {
        if (velveTecClient == null) {
            throw new VelveTecClientException(com.velvetec.client.Error.UNEXPECTED, "the VelveTecClient could not be created");
        }
        if (mClientListener == null) {
            throw new RuntimeException("VelveTecClientListener hasn't been set");
        }
        velveTecClient.setEventListener(mClientListener);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (velveTecClientDeviceConfigListener == null) {
                throw new RuntimeException("VelveTecClientDeviceConfigListener hasn't been set");
            }
            velveTecClient.setDeviceConfigEventListener(velveTecClientDeviceConfigListener);
        }
        velveTecClient.setUserId(userId);
        velveTecClient.setGeolocationReason(reason);

        // A null number leaves the client's phone setting unchanged by this call.
        if (userPhoneNumber != null) {
            velveTecClient.setUserPhoneNumber(userPhoneNumber);
        }

        velveTecClient.setLicense(license);
        // Sets session_key in the client's custom fields on every request, replacing the value
        // from the previous request.
        velveTecClient.getCustomFields().put("session_key", sessionKey);

        // Request failures are logged here and passed on to the caller.
        try {
            velveTecClient.requestGeolocation();
        } catch (NetworkConnectionException e) {
            logger.error("triggerGeolocation exception NetworkConnectionException", e);
            throw e;
        } catch (InvalidLicenseFormatException e) {
            logger.error("triggerGeolocation exception InvalidLicenseFormatException", e);
            throw e;
        } catch (Exception e) {
            logger.error("triggerGeolocation exception unknown", e);
            throw new VelveTecClientException(com.velvetec.client.Error.UNEXPECTED, String.valueOf(e));
        }
    }


}
