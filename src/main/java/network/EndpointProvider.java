package network;

/**
 * The push platform's endpoints. {@link ProductionEndpoints} names the production hosts; another
 * provider points the SDK elsewhere.
 */
public interface EndpointProvider {
    /** Message analytics. */
    String getAnalyticsUrl();

    /** Base of the interstitial content URLs. */
    String getInterstitialUrl();

    /** Base of the geo content URLs. */
    String getGeoUrl();

    /** Session end. */
    String getSessionEndUrl();

    /** Session start. */
    String getSessionUrl();

    /** Configuration. */
    String getConfigUrl();

    /** Tracking id updates. */
    String getTrackingIdUrl();

    /** App events. */
    String getRegisterEventUrl();

    /** Base of the geo region URLs. */
    String getGeoConfigUrl();

    /** Device registration. */
    String getDeviceUrl();
}
