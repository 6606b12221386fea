/*
 * Supplies fixed production base URLs for each remote service, as constant strings with no
 * configuration or state. UrlBuilder passes some through and appends paths or queries to others.
 */
package network;

public class ProductionEndpoints implements EndpointProvider {
    @Override public String getAnalyticsUrl() { return "https://mdn.pushplatform.example/message/analytics"; }
    /**
     * Given without a trailing slash, because UrlBuilder adds the slash before the app key; the
     * same holds for the geo and geo config bases.
     */
    @Override public String getInterstitialUrl() { return "https://interstitial-content.pushplatform.example"; }
    @Override public String getGeoUrl() { return "https://geo-content.pushplatform.example"; }
    /**
     * Session, session-end and tracking-id endpoints share one host under the same 0.8 path
     * prefix.
     */
    @Override public String getSessionEndUrl() { return "https://api.pushplatform.example/0.8/session/end"; }
    @Override public String getSessionUrl() { return "https://api.pushplatform.example/0.8/session"; }
    @Override public String getConfigUrl() { return "https://config.pushplatform.example"; }
    @Override public String getTrackingIdUrl() { return "https://api.pushplatform.example/0.8/session/tracking_id"; }
    /**
     * UrlBuilder appends the app_key query string to this base.
     */
    @Override public String getRegisterEventUrl() { return "https://events-api.pushplatform.example/0.8/register_app_event"; }
    @Override public String getGeoConfigUrl() { return "https://geoconfig.pushplatform.example"; }
    @Override public String getDeviceUrl() { return "https://ws.pushplatform.example/v1/device"; }
}
