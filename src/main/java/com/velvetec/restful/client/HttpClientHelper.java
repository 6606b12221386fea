package com.velvetec.restful.client;

import com.velvetec.client.Error;
import com.velvetec.util.GCLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Sends a request on a background thread and hands the outcome to its observer: the reply body,
 * or what a parser makes of it; null (or the parser's failure result) when the request fails.
 * The request's own HttpParams (e.g. its timeouts) override the defaults.
 */
@SuppressWarnings("deprecation")
public class HttpClientHelper extends Observable {
    private static final int DEFAULT_TIMEOUT = 60000;

    /**
     * @param observer told once, with the outcome of the request
     */
    public HttpClientHelper(Observer observer) {
        addObserver(observer);
    }

    /**
     * Sends the request; the observer gets the reply body as a String, or null on failure.
     */
    protected void execute(HttpHost target, HttpRequest request, HttpContext context) {
        execute(target, request, context, null);
    }

    /**
     * Sends the request; the observer gets parser.parseData of the reply, or of null with
     * SERVER_COMMUNICATION and the reason when the request fails. Without a parser it gets the
     * reply body, or null.
     */
    protected void execute(final HttpHost target, final HttpRequest request, final HttpContext context,
            final IDataResponseParser parser) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object result;
                HttpParams params = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(params, DEFAULT_TIMEOUT);
                HttpConnectionParams.setSoTimeout(params, DEFAULT_TIMEOUT);
                DefaultHttpClient client = new DefaultHttpClient(params);
                try {
                    HttpResponse response = client.execute(target, request, context);
                    int status = response.getStatusLine().getStatusCode();
                    HttpEntity entity = response.getEntity();
                    if (status / 100 != 2 || entity == null) {
                        if (entity != null) {
                            entity.consumeContent();
                        }
                        throw new IOException("HTTP status " + status);
                    }
                    if (parser != null) {
                        try (InputStream in = entity.getContent()) {
                            result = parser.parseData(in, Error.NONE, null);
                        }
                    } else {
                        result = EntityUtils.toString(entity, "UTF-8");
                    }
                } catch (IOException | RuntimeException e) {
                    GCLogger.excp("Request to {0} failed. Details: {1}", target, e.toString());
                    result = parser != null ? parser.parseData(null, Error.SERVER_COMMUNICATION, e.toString()) : null;
                } finally {
                    client.getConnectionManager().shutdown();
                }
                setChanged();
                notifyObservers(result);
            }
        }).start();
    }
}
