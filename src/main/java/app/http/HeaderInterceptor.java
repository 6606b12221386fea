/*
 * Rewrites every outgoing OkHttp request with fixed authorization and Accept headers, then passes
 * it down the chain.
 */
package app.http;

import android.util.Base64;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** Adds the API's Basic authorization and a JSON Accept header to each request. */
public class HeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        // NO_WRAP keeps the Base64 text on one line, as a header value needs.
        String encoding = "Basic " + Base64.encodeToString(
                String.format("%s:%s", "API_USERNAME", "API_PASSWORD")
                        .getBytes(), Base64.NO_WRAP);

        Request original = chain.request();
        // header() replaces any same-named header the caller set; the method and body carry over.
        Request request = original.newBuilder()
                .header("Authorization", encoding)
                .header("Accept", "application/json")
                .method(original.method(), original.body())
                .build();

        return chain.proceed(request);
    }

}
