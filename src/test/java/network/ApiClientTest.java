/*
 * Serves a small PNG from a local JDK HttpServer and fetches it through ApiClient with a fresh
 * OkHttpClient, checking both that a bitmap is decoded and that the connection ends up idle in the
 * client's pool.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A notification's big picture is fetched over the SDK's HTTP client. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Test
    public void fetchBitmapDecodesThePictureAndHandsItsConnectionBack() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 binds a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/picture.png", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            // Length 0: the picture goes out in chunks, as from most dynamic servers.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
        server.start();
        try {
            OkHttpClient client = new OkHttpClient();
            Bitmap picture = new ApiClient(client)
                    .fetchBitmap("http://127.0.0.1:" + server.getAddress().getPort() + "/picture.png");

            assertNotNull(picture);
            // One idle connection means the chunked body was read to its end and the response
            // closed; otherwise the connection would not go back to the pool.
            assertEquals(1, client.connectionPool().idleConnectionCount());
        } finally {
            server.stop(0);
        }
    }
}
