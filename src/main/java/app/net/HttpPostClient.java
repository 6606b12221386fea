/*
 * Posts a raw form string over HTTPS with Basic authorization and the shared user agent, returning
 * the body as text or null. postForm installs the default TLS socket factory, writes the body,
 * reads the input stream on 200 or the error stream otherwise through readResponse, and
 * disconnects in finally.
 */
package app.net;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.jalvatro.CasinoUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;
import timber.log.Timber;

public class HttpPostClient {



    @NonNull
    @SneakyThrows
    private String readResponse(InputStream is) {
        // Uses the platform default charset; readLine strips each terminator and a single carriage
        // return replaces it, so "a\nb\n" becomes "a\rb\r".
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        String inputLine;
        StringBuilder stringBuilder = new StringBuilder();

        while ((inputLine = bufferedReader.readLine()) != null) {
            stringBuilder.append(inputLine);
            stringBuilder.append('\r');
        }

        // @SneakyThrows rethrows an IOException unchecked, and postForm's catch turns it into
        // null.
        bufferedReader.close();
        String response = stringBuilder.toString();

        Timber.d("Response string successfully received");

        return response;
    }

        // Installs a default TLS socket factory that keeps the platform's certificate and hostname checks.
        @SneakyThrows
        private void initSslContext() {
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, null, new SecureRandom());

            HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
    }



    /**
     * Returns null for every non-200 status and every exception, so callers cannot tell those
     * cases apart from the result.
     */
    public String postForm(String postUrl, String postParam) {
        HttpURLConnection con = null;
        try {
            // Runs on every post and replaces the process-wide default factory used by later
            // HttpsURLConnection instances.
            initSslContext();

            URL urlObject = new URL(postUrl);
            con = (HttpURLConnection) urlObject.openConnection();

            con.setRequestMethod("POST");

            String basicAuth = String.format("%s:%s", "USERNAME", "PASSWORD");
            con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP));
            con.addRequestProperty("User-Agent", CasinoUtils.userAgent);

            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);

            Timber.i("Execute POST to " + urlObject + " with params: " + postParam);

            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            // writeBytes keeps only the low byte of each char, so postParam must be ASCII and
            // already form-encoded.
            wr.writeBytes(postParam);
            wr.flush();
            wr.close();

            Timber.i("Response code:" + con.getResponseCode() + " message: " + con.getResponseMessage());
            // Only exactly 200 counts as success; 201 or 204 take the error branch.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return readResponse(con.getInputStream());
            } else {
                Timber.e("Response code != HTTP OK. Error code is : %s", con.getResponseCode());
                // When the server sends no error body, getErrorStream returns null, the read
                // throws, and the catch still yields null.
                Timber.e("Error response : %s", readResponse(con.getErrorStream()));
                return null;
            }
        } catch (Exception ex) {
            Timber.e(ex, "HTTPS POST error");
            ex.printStackTrace();
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }


}
