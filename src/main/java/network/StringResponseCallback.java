/*
 * Success hook receiving the raw response body and its 2xx status code.
 */
package network;

public interface StringResponseCallback extends HttpCallback {
    void onStringSuccess(String string, int code);
}
