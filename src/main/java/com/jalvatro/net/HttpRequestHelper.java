/*
 * Sends a single HTTPS POST with a form-style body and returns the response body as text, or null
 * on a non-200 status or any exception. executePost opens the connection and chooses a Basic
 * Authorization header by comparing a fixed environment name with a list of environment names. It
 * then writes the parameters and reads the reply line by line. The connection is disconnected in
 * the finally block whenever it was opened, whichever path returns. The class keeps no state
 * between calls.
 */
package com.jalvatro.net;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.log4j.Logger;

public class HttpRequestHelper {

    public static final String TAG = HttpRequestHelper.class.getSimpleName();
    private static final Logger logger = Logger.getLogger(HttpRequestHelper.class);

    /**
     * Execute HTTP POST activity
     *
     * @return result, or null if error occurred
     */
    public String executePost(String targetURL, String urlParameters, Context context) {
        HttpsURLConnection urlConnection = null;
        try {
            URL url = new URL(targetURL);
            // The cast needs an https URL: an http URL yields a different connection type, and the
            // resulting ClassCastException is caught below and turned into null.
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");

            // The environment name is the literal PRO, so only the test that lists PRO matches and
            // the request goes out without an Authorization header; each other branch would send
            // Basic credentials, Base64-encoded without line breaks.
            if ("PRO".equals("HARBOR_DEV") ||
                    "PRO".equals("HARBOR_UAT")) {
                urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("<USER>:<HARBOR_PASSWORD>".getBytes(), Base64.NO_WRAP));
            } else if ("PRO".equals("HARBOR_PRO")) {
                // no authorization header
            } else if ("PRO".equals("SILVER_STAR_DEMO")) {
                urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("<USER>:<SILVER_STAR_PASSWORD>".getBytes(), Base64.NO_WRAP));
            } else if ("PRO".equals("SILVER_STAR_PRO")) {
                urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("<USER>:<SILVER_STAR_PASSWORD>".getBytes(), Base64.NO_WRAP));
            } else if ("PRO".equals("SILVER_STAR_PRE")) {
                urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("<USER>:<SILVER_STAR_PASSWORD>".getBytes(), Base64.NO_WRAP));
            } else if ("PRO".equals("SILVER_STAR_UAT")) {
                urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("<USER>:<SILVER_STAR_PASSWORD>".getBytes(), Base64.NO_WRAP));
            } else if ("PRO".equals("EMPIRE_DEMO")) {
                urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("<USER>:<EMPIRE_PASSWORD>".getBytes(), Base64.NO_WRAP));
            } else if ("PRO".equals("PRO") || "PRO".equals("SILVER_STAR_DEMO")) {
                //do nothing
            } else {
                urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("<USER>:<SEASIDE_PASSWORD>".getBytes(), Base64.NO_WRAP));
            }

            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            // Output must be enabled before getOutputStream is called, otherwise writing the body
            // fails.
            urlConnection.setDoOutput(true);

            logger.debug("Execute POST. URL: " + targetURL);

            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            // writeBytes keeps only the low eight bits of each char, so urlParameters should
            // already be URL-encoded ASCII.
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            // getResponseCode sends the request if needed and caches the status, so the second
            // call below reads the same value.
            logger.debug("Response code:" + urlConnection.getResponseCode() + " message: " + urlConnection.getResponseMessage());
            // Only 200 counts as success; any other status, including other 2xx codes, returns
            // null without reading the body.
            if (urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                return null;
            }
            InputStream is = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
                // Line endings are dropped and each line is followed by a carriage return, so a
                // two-line body a and b comes back as a\rb\r.
                response.append('\r');
            }
            br.close();

            String result = response.toString();
            logger.debug("Response string successfully received");
            return result;

        } catch (Exception e) {
            // Any failure, from a malformed URL to a network or read error, is logged and reported
            // as null, so callers cannot tell failure kinds apart.
            logger.error("HTTP POST error", e);
            e.printStackTrace();
            return null;

        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

}
