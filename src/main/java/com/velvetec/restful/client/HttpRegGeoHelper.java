/*
 * Builds HTTP POST requests for three remote calls (log upload, configuration fetch and Wi-Fi/GSM
 * location lookup) and passes them to the execute methods inherited from HttpClientHelper, which
 * report to the registered observers. pushLog and getWifiGsmLoc go through the overridden
 * three-argument execute. When the helper was built with a Context, that execute first checks for
 * an active network. If there is none, it notifies observers with a JSON error string and detaches
 * them instead of sending. pushLog sends a JSON body, while the other two send the caller's string
 * as XML with a per-request timeout.
 */
package com.velvetec.restful.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.velvetec.net.NetInfoManager;

import java.io.UnsupportedEncodingException;
import java.util.Observer;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class HttpRegGeoHelper extends HttpClientHelper implements IRegApis {
    private static final String TAG = "HttpRegGeoHelper";

    /**
     * Stays null when the observer-only constructor is used, and then execute skips the
     * connectivity check entirely.
     */
    Context mContext;

    public HttpRegGeoHelper(Context context, Observer observer) {
        super(observer);

        mContext = context;
    }

    public HttpRegGeoHelper(Observer observer) {
        super(observer);
    }

    @Override
    protected void execute(HttpHost target, HttpRequest request,
            HttpContext context) {
        if(mContext != null) {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when no network is active, which is the only case
            // handled here; a connected-but-unusable network still sends.
            if(ni == null) {
                JSONObject data = null;
                try {
                    // The notification payload is a single-key object, {"code":
                    // <Error.NETWORK_CONNECTION>}, serialized back to a string below.
                    data  = new JSONObject(new JSONStringer().object().key("code").value(com.velvetec.client.Error.NETWORK_CONNECTION).endObject().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Observers are removed right after this notification, and the request is not
                // sent.
                setChanged();
                notifyObservers(data.toString());
                // All observers are removed, so any later request on this same helper object has
                // nobody to notify.
                deleteObservers();
                return;
            }
        }
        super.execute(target, request, context);
    }

    @Override
    public void pushLog(String URI, String uuid, String username, String apiKey, String solution, String createDate, String configHost, String engineHost, String errorCode, String[] log) {
        Uri uri = Uri.parse(URI);

        HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort() == -1 ? 443 : uri.getPort(), uri.getScheme());
        // The full URI string becomes the request line target, not just its path.
        HttpRequest httpRequest = new BasicHttpEntityEnclosingRequest("POST", URI, HttpVersion.HTTP_1_1);
        try {
            JSONStringer jobj = new JSONStringer();
            jobj.object();
            jobj.key("UUID").value(uuid);
            jobj.key("created_date").value(createDate);
            jobj.key("error_code").value(errorCode);
            jobj.key("username").value(username);
            jobj.key("akey").value(apiKey);
            jobj.key("solution").value(solution);
            jobj.key("device_id").value(NetInfoManager.getDeviceMACAddress());
            // Null hosts are sent as the literal "NA" so both keys are always present in the JSON.
            jobj.key("engine_host").value(engineHost == null ? "NA" : engineHost);
            jobj.key("configuration_host").value(configHost == null ? "NA" : configHost);
            jobj.key("log").array();
            // log must be non-null; its entries go into the "log" array in the same order.
            for(int i = 0 ; i < log.length ; i++) {
                jobj.value(log[i]);
            }
            jobj.endArray();
            jobj.endObject();

            // The body is UTF-8 bytes of the serialized JSON, matching the charset declared on the
            // entity.
            ByteArrayEntity body = new ByteArrayEntity(jobj.toString().getBytes("UTF-8"));
            httpRequest.setHeader(new BasicHeader("Content-Type", "application/json"));
            body.setContentType("application/json;charset=UTF-8");
            body.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
            ((BasicHttpEntityEnclosingRequest) httpRequest).setEntity(body);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        execute(targetHost, httpRequest, null);
    }

    @Override
    public void getConfigService(IDataResponseParser parser, String URI, int timeOut, String reqXML) {
        Uri uri = Uri.parse(URI);

        // Unlike pushLog, a missing port is passed through as -1 rather than defaulted.
        HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
        HttpRequest httpRequest = new BasicHttpEntityEnclosingRequest("POST", URI, HttpVersion.HTTP_1_1);
        HttpParams httpParameters = new BasicHttpParams();
        // timeOut is in milliseconds and is used both for connecting and for waiting on socket
        // reads.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
        HttpConnectionParams.setSoTimeout(httpParameters, timeOut);
        // The timeouts travel with this request's params rather than with a shared client.
        httpRequest.setParams(httpParameters);
        try {

            ByteArrayEntity body = new ByteArrayEntity(reqXML.getBytes("UTF-8"));
            httpRequest.setHeader(new BasicHeader("Content-Type", "application/xml"));
            body.setContentType("application/xml;charset=UTF-8");
            body.setContentEncoding(new BasicHeader("Content-Type", "application/xml"));
            ((BasicHttpEntityEnclosingRequest) httpRequest).setEntity(body);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The parser is handed on to the inherited four-argument execute, which is not the
        // overload overridden above.
        execute(targetHost, httpRequest, null, parser);
    }

    @Override
    public void getWifiGsmLoc(String URI, int timeOut, String rawData) {
        Uri uri = Uri.parse(URI);

        HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
        HttpRequest httpRequest = new BasicHttpEntityEnclosingRequest("POST", URI, HttpVersion.HTTP_1_1);
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
        HttpConnectionParams.setSoTimeout(httpParameters, timeOut);
        httpRequest.setParams(httpParameters);
        try {

            // rawData is sent verbatim as UTF-8 and labelled as XML, and it must be non-null.
            ByteArrayEntity body = new ByteArrayEntity(rawData.getBytes("UTF-8"));
            httpRequest.setHeader(new BasicHeader("Content-Type", "application/xml"));
            body.setContentType("application/xml;charset=UTF-8");
            body.setContentEncoding(new BasicHeader("Content-Type", "application/xml"));
            ((BasicHttpEntityEnclosingRequest) httpRequest).setEntity(body);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        execute(targetHost, httpRequest, null);
    }
}
