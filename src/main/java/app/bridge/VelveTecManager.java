/*
 * Holds the geolocation client obtained once per process and feeds it listeners, user data,
 * license and session key before each request. Callers set both listeners through the chained
 * setters and then call triggerGeolocation. The enabled flag is raised before the request and
 * lowered again if the request throws.
 */
package app.bridge;

import android.content.Context;

import com.velvetec.client.DependenciesNotFoundException;
import com.velvetec.client.VelveTecClient;
import com.velvetec.client.VelveTecClientDeviceConfigListener;
import com.velvetec.client.VelveTecClientListener;
import com.velvetec.client.InvalidLicenseFormatException;
import com.velvetec.client.NetworkConnectionException;
import com.velvetec.client.PermissionNotGrantedException;

import timber.log.Timber;

/**
 * Wraps the shared static VelveTecClient and configures it again before each geolocation request.
 */
public class VelveTecManager {
    private VelveTecClientDeviceConfigListener mDeviceConfigListener;
    private VelveTecClientListener             mEventListener;
    private boolean                             mEnabled = false;
    private static VelveTecClient              client;
    private static VelveTecManager             mInstance;

    private VelveTecManager() { }

    /**
     * A new manager and a client lookup happen only while client is null; once the lookup
     * succeeds, later calls return the same manager, and the listeners set on it stay in place.
     */
    public static VelveTecManager getInstance(Context context) {
        if (client == null) {
            mInstance = new VelveTecManager();
            if (client == null) {
                try {
                    client = VelveTecClient.getInstance(context);
                } catch (SecurityException | DependenciesNotFoundException | PermissionNotGrantedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return mInstance;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public VelveTecManager setDeviceConfigListener(VelveTecClientDeviceConfigListener deviceConfigListener) {
        mDeviceConfigListener = deviceConfigListener;
        return this;
    }

    public VelveTecManager setEventListener(VelveTecClientListener eventListener) {
        mEventListener = eventListener;
        return this;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void triggerGeolocation(String license, String userId, String phone, String geoReason, String sessionKey) {
        // The event listener check comes first and throws before the client is touched.
        if (mEventListener == null) {
            throw new RuntimeException("VelveTecClientListener hasn't been set");
        }
        // The client lookup in getInstance failed: there is no client to request from.
        if (client == null) {
            Timber.e("triggerGeolocation: no VelveTecClient");
            return;
        }
        // The event listener is attached to the client before the device config listener is
        // checked, so a missing device config listener throws after this step has already run.
        client.setEventListener(mEventListener);

        if (mDeviceConfigListener == null) {
            throw new RuntimeException("VelveTecClientDeviceConfigListener hasn't been set");
        }
        client.setDeviceConfigEventListener(mDeviceConfigListener);
        client.setUserId(userId);
        client.setGeolocationReason(geoReason);
        if (phone != null) {
            client.setUserPhoneNumber(phone);
        }
        client.setLicense(license);
        // The session key travels in the client's custom fields under "session_key".
        client.getCustomFields().put("session_key", sessionKey);

        try {
            // The flag is set before the call, so it reads true while the request runs and stays
            // true after a normal return; any exception, checked or runtime, sets it back to
            // false.
            setEnabled(true);
            client.requestGeolocation();
        } catch (NetworkConnectionException e) {
            Timber.e(e, "triggerGeolocation exception NetworkConnectionException");
            setEnabled(false);
        } catch (InvalidLicenseFormatException e) {
            Timber.e(e, "triggerGeolocation exception InvalidLicenseFormatException");
            setEnabled(false);
        } catch (Exception e) {
            Timber.e(e, "triggerGeolocation exception unknown");
            setEnabled(false);
        }
    }
}
