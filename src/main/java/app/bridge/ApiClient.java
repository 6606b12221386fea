/*
 * Builds a single Retrofit service for the compliance API and hands it out through one shared
 * client object. getApi creates the service on its first call under the object's lock and returns
 * that same service afterwards, so the HTTP setup in buildHttpClient runs once per process.
 */
package app.bridge;

import android.content.Context;

import androidx.annotation.NonNull;

import app.http.HeaderInterceptor;
import app.net.ComplianceApi;
import app.net.SessionHolder;

import io.sentry.android.okhttp.SentryOkHttpInterceptor;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public class ApiClient {

    private static final ApiClient instance = new ApiClient();
    private final HeaderInterceptor headerInterceptor = new HeaderInterceptor();
    private        ComplianceApi    mApi;

    private ApiClient() { }

    public static ApiClient getInstance() {
        synchronized (instance) {
            instance.init();
            return instance;
        }
    }

    @NonNull
    private OkHttpClient buildHttpClient(final Context context) {
        final HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Timber.d(message);
            }
        });
        // BODY level sends full request and response bodies, headers included, to Timber debug
        // logs.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        // Interceptors run in the order added, so the logger records the request as it leaves the
        // header interceptor and the Sentry interceptor sees it last; cache(null) turns off
        // response caching.
        return new OkHttpClient.Builder()
                        .addInterceptor(headerInterceptor)
                        .addInterceptor(logging)
                        .addInterceptor(new SentryOkHttpInterceptor())
                        .cache(null)
                        .build();
    }

    private Retrofit buildRetrofit(final Context context) {
        return new Retrofit.Builder()
                .baseUrl(SessionHolder.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(buildHttpClient(context))
                .build();
    }

    public synchronized ComplianceApi getApi(final Context context) {
        if (mApi == null) {
            mApi = buildRetrofit(context).create(ComplianceApi.class);
        }
        return mApi;
    }

    private void init() { }
}
