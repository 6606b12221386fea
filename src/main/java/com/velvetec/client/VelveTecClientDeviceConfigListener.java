package com.velvetec.client;

import java.util.Set;

/**
 * Told when location services the geolocation needs are switched off.
 */
public interface VelveTecClientDeviceConfigListener {
    /**
     * @param missingServices the location services that are switched off
     * @return true when the app has told the user itself; false lets the client show its own prompt
     */
    boolean onLocationServicesDisabled(Set<IVelveTecClient.LocationServiceType> missingServices);
}
