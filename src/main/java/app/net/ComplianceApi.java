/*
 * Declares four Retrofit calls: a session POST and a reality-check acknowledgement that forward
 * the caller's cookie, CSRF token and Referer as headers, plus a GET/POST pair on one lock-win
 * path that reads tax-event status by session id or sends a tax event body. Each method returns an
 * unexecuted Call, so the caller picks synchronous or asynchronous execution.
 */
package app.net;

import com.jalvatro.net.models.realitycheck.RealityCheckResponse;
import com.jalvatro.net.models.realitycheck.SessionRequestData;
import com.jalvatro.net.models.tax.TaxEventCheckResponse;
import com.jalvatro.net.models.tax.TaxEventSendRequestData;
import com.jalvatro.net.models.tax.TaxEventSendResponse;
import com.jalvatro.net.models.tax.TaxResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ComplianceApi {

    @Headers({"Cache-Control: no-cache", "Cache-Control: no-store"})
    @POST("/common/endpoint/")
    Call<TaxResponse> sendSession(
            @Header("Cookie") String cookie,
            @Header("X-CSRFToken") String token,
            @Header("Referer") String referer,
            @Body SessionRequestData body
    );


    @POST("/api/v2/account/reality-check/ack/")
    Call<RealityCheckResponse> acknowledgeRealityCheck(
            @Header("Cookie") String cookie,
            @Header("X-CSRFToken") String token,
            @Header("Referer") String referer
    );

    /**
     * With encoded = true Retrofit inserts the session id into the query string unchanged, so the
     * caller must pass it already URL-encoded.
     */
    @GET("/api/tax-events/mobile/lock-win")
    Call<TaxEventCheckResponse> getTaxEventStatus(@Query(value = "session", encoded = true) String sessionId);

    @POST("/api/tax-events/mobile/lock-win")
    Call<TaxEventSendResponse> sendTaxEvent(@Body TaxEventSendRequestData taxEventSendRequestData);
}
