/*
 * Turns EndpointProvider base URLs into request URLs. Plain getters pass a base through unchanged.
 * Build methods append the app key, an encoded phash and query parameters.
 */
package network;

import android.location.Location;
import android.net.Uri;

import java.net.URLEncoder;

import lombok.SneakyThrows;

public class UrlBuilder {

    private EndpointProvider endpoints;
    
    public UrlBuilder(EndpointProvider endpoints) {
        this.endpoints = endpoints;
    }

    public String getTrackingIdUrl() { return endpoints.getTrackingIdUrl(); }

    public String getConfigUrl() { return endpoints.getConfigUrl(); }

    public String getDeviceUrl() { return endpoints.getDeviceUrl(); }

    @SneakyThrows
    public String buildGeoUrl(String appKey, String pHash) {
        // URLEncoder uses form encoding, so a phash "a b" becomes "a+b". appKey goes in unencoded.
        return endpoints.getGeoUrl() + "/" + appKey + "/" + URLEncoder.encode(pHash, "UTF-8") + "/geo";
    }

    @SneakyThrows
    public String buildGeoRegionsUrl(String appKey, String pHash, Location location, int max) {
        // Example: latitude 1.5, longitude 2.0, max 10, accuracy 3.0 ends in
        // ?latitude=1.5&longitude=2.0&max=10&acc=3.0. location must be non-null.
        return endpoints.getGeoConfigUrl() + "/" + appKey + "/" +
                URLEncoder.encode(pHash, "UTF-8") + "/geo/regions?" +
                "latitude=" + Double.toString(location.getLatitude()) +
                "&longitude=" + Double.toString(location.getLongitude()) +
                "&max=" + Integer.toString(max) +
                "&acc=" + location.getAccuracy();
    }

    public String buildInterstitialUrl(String appKey, String pHash, String lastId) {
        // Uri.encode writes a space as %20, not "+" as in the geo builders, so the same phash can
        // encode differently here.
        return endpoints.getInterstitialUrl() + "/" + appKey + "/" +
                Uri.encode(pHash) +
                "/interstitial/" +
                Uri.encode(lastId);
    }

    public String getAnalyticsUrl() { return endpoints.getAnalyticsUrl(); }

    public String buildRegisterEventUrl(String key) {
        // key is appended without any encoding.
        return endpoints.getRegisterEventUrl() + "?app_key=" + key;
    }

    public String getSessionEndUrl() { return endpoints.getSessionEndUrl(); }

    public String getSessionUrl() { return endpoints.getSessionUrl(); }
}
