/*
 * Failure hooks every response callback shares: a transport error, or a non-2xx status with its
 * body.
 */
package network;

import java.io.IOException;

public interface HttpCallback {
    void onNetworkFailure(IOException e);

    void onHttpError(String body, int code);
}
