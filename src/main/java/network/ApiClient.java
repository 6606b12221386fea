/*
 * Sends HTTP requests through a shared OkHttpClient and hands results back on the Android main
 * thread. get, postForm and postJson build a request tagged with a random uuid header and enqueue
 * it asynchronously. postForm and postJson both go through sendPost. createCallback adapts
 * OkHttp's callback: it reads the body off the main thread, then logs and routes to the caller's
 * HttpCallback by outcome and subtype. fetchBitmap is the one blocking call and returns a decoded
 * image directly.
 */
package network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

public class ApiClient {
    private final static MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
    private final static MediaType formType = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    /**
     * Supplied by the constructor; every request, queued or blocking, runs through this one
     * client.
     */
    private OkHttpClient client;

    public ApiClient(OkHttpClient client) {
        this.client = client;
    }

    /**
     * method and url feed only the log lines. A null callback means outcomes are logged but
     * delivered to no one.
     */
    private Callback createCallback(final String method, final String url, final HttpCallback callback) {
        return new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                // OkHttp calls this on a background thread, so logging and the caller's handler
                // are posted to the main looper, with a new Handler per event.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.failure("HTTP " + method + " response failure URL: " + call.request().url().toString(), e);
                        if (callback != null) callback.onNetworkFailure(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Read here, before switching threads, because string() does blocking I/O and a
                // response body can be consumed only once; every branch below reuses this captured
                // text.
                final String body = response.body().string();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // isSuccessful covers codes 200 to 299. A 304 is logged as a warning
                        // instead of an error, but like every other non-2xx code it still reaches
                        // onHttpError.
                        if (!response.isSuccessful()) {
                            if (response.code() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                                Logger.warn("HTTP " + method + " unexpected response Code: " + response.code() + ", URL: " + url + ", Response: " + body);
                            } else {
                                Logger.error("HTTP " + method + " unexpected response Code: " + response.code() + ", URL: " + url + ", Response: " + body);
                            }

                            if (callback != null) callback.onHttpError(body, response.code());
                        } else {
                            Logger.debug("HTTP " + method + " response success URL: " + url + ", Response: " + body);
                            if (callback != null) {
                                // On success the runtime type decides delivery. A
                                // JsonResponseCallback gets a parsed object, or onJsonError if the
                                // body is not a JSON object. A StringResponseCallback gets raw
                                // text and code. A plain HttpCallback gets nothing. A callback
                                // implementing both subtypes is treated as JSON.
                                if (callback instanceof JsonResponseCallback) {
                                    try {
                                        ((JsonResponseCallback) callback).onJsonSuccess(new JSONObject(body));
                                    } catch (JSONException e) {
                                        Logger.error("HTTP " + method + " malformed JSON Code: " + response.code() + ", URL: " + url + ", Response: " + body);
                                        ((JsonResponseCallback) callback).onJsonError(e);
                                    }
                                } else if (callback instanceof StringResponseCallback) {
                                    ((StringResponseCallback) callback).onStringSuccess(body, response.code());
                                }
                            }
                        }
                    }
                });
            }
        };
    }

    /**
     * In form mode the JSON text becomes the value of one form field named payload, URL-encoded by
     * FormBody. Otherwise the JSON text is sent as the raw body.
     */
    private void sendPost(boolean form, final String url, JSONObject payload, final StringResponseCallback callback) {
        // payload must be non-null; a null fails here before any request is built.
        String payloadString = payload.toString();
        RequestBody body;
        if (form) {
            FormBody formBody = new FormBody.Builder().add("payload", payloadString).build();
            body = formBody;
            Logger.debug("HTTP POST request URL: " + url + ", Payload before URL encoding:" + "\n" + payloadString);
            // Index 0 is the single payload field added just above.
            Logger.verbose("Payload after URL encoding: " + formBody.encodedValue(0));
        } else {
            body = RequestBody.create(jsonType, payloadString);
            Logger.debug("HTTP POST request URL: " + url + ", Payload:" + "\n" + payloadString);
        }

        // Each call gets a new random UUID header, so no two requests share an id.
        Request request = new Request.Builder().url(url)
                .post(body)
                .addHeader("uuid", UUID.randomUUID().toString())
                .build();

        client.newCall(request).enqueue(createCallback("POST", url, callback));
    }

    /**
     * A null realIp still sends the X-Real-IP header, with an empty value; only a non-null value
     * is logged.
     */
    public void get(final String url, final String realIp, final HttpCallback callback) {

        if (realIp != null)
            Logger.debug("header -- X-Real-IP " + realIp);

        Request request = new Request.Builder().url(url)
                .get()
                .addHeader("uuid", UUID.randomUUID().toString())
                .addHeader("X-Real-IP", (realIp == null) ? "" : realIp)
                .build();

        client.newCall(request).enqueue(createCallback("GET", url, callback));
    }

    public void postForm(String url, JSONObject payload, StringResponseCallback callback) {
        sendPost(true, url, payload, callback);
    }

    public void postJson(String url, JSONObject payload, StringResponseCallback callback) {
        sendPost(false, url, payload, callback);
    }

    /**
     * Runs synchronously on the calling thread, which Android forbids on the main thread. The
     * status code is not consulted. Whatever body arrives goes to decodeStream, which returns null
     * for bytes it cannot decode. try-with-resources closes the response after decoding.
     */
    public Bitmap fetchBitmap(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();
        try (Response response = client.newCall(request).execute()) {
            return BitmapFactory.decodeStream(response.body().byteStream());
        }
    }
}
