package com.velvetec.client;

/**
 * The geolocation client as the app drives it: set the listeners, the user, the reason and the
 * license, then request a geolocation; the result comes back through the listener.
 */
public interface IVelveTecClient {

    /**
     * Location services the geolocation uses.
     */
    enum LocationServiceType {
        WIFI_AND_MOBILE_NETWORK_LOCATION,
        GPS_LOCATION
    }

    /** Sets the listener that receives the result. */
    void setEventListener(VelveTecClientListener listener);

    /** Sets the listener told when location services are off. */
    void setDeviceConfigEventListener(VelveTecClientDeviceConfigListener listener);

    /** Sets the id of the user being geolocated. */
    void setUserId(String userId);

    /** @return the id of the user being geolocated */
    String getUserId();

    /** Sets why the geolocation is requested (e.g. "Launch"). */
    void setGeolocationReason(String reason);

    /** @return why the geolocation is requested */
    String getGeolocationReason();

    /** Sets the user's phone number, sent when not empty. */
    void setUserPhoneNumber(String phoneNumber);

    /** @return the user's phone number, "" when none was set */
    String getUserPhoneNumber();

    /** Sets the license the next request uses; it is read by {@link #requestGeolocation()}. */
    void setLicense(String license);

    /** @return the operator's custom fields sent with each request */
    CustomFields getCustomFields();

    /**
     * Starts a geolocation; the result reaches the event listener.
     *
     * @throws InvalidLicenseFormatException the license can't be read; nothing is sent
     * @throws NetworkConnectionException    the device is offline
     * @throws PermissionNotGrantedException the location permissions are missing (they are asked for)
     */
    void requestGeolocation() throws NetworkConnectionException, InvalidLicenseFormatException,
            PermissionNotGrantedException;
}
