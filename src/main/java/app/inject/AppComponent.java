/*
 * Declares the entry points into the SDK's object graph. There is one method per SDK class that
 * receives an already created instance: the SDK entry object, two workers, three job intent
 * services and a receiver. Two register methods take a lifecycle tracker and a process observer.
 * The nested Builder collects options, a Context, an enabled flag and an endpoint provider before
 * build() returns the component.
 */
package app.inject;

import android.content.Context;

import com.pribelix.android.sdk.NotificationImportanceReceiver;
import com.pribelix.android.sdk.OLProcessLifecycleObserver;
import com.pribelix.android.sdk.internal.intentservice.GeoRegistrationJobIntentService;
import com.pribelix.android.sdk.internal.intentservice.GeofenceRefreshJobIntentService;
import com.pribelix.android.sdk.internal.intentservice.GeofenceTransitionJobIntentService;
import com.pribelix.android.sdk.internal.jobs.DeviceRegistrationWorker;
import com.pribelix.android.sdk.internal.jobs.LocalNotificationWorker;

import network.EndpointProvider;
import sdk.core.PribeLixSdk;
import sdk.core.ActivityLifecycleTracker;
import sdk.core.SdkOptions;

/** Injects dependencies into the SDK's components. */
public interface AppComponent {
    void inject(PribeLixSdk pribeLixSdk);
    /**
     * Although it is named register, it takes an existing tracker just as the inject methods take
     * their instances; the component does not create it.
     */
    void registerActivityCallbacks(ActivityLifecycleTracker sdkModule);
    void inject(DeviceRegistrationWorker deviceRegistrationWorker);
    void inject(LocalNotificationWorker localNotificationWorker);
    void inject(GeofenceTransitionJobIntentService geofenceTransitionJobIntentService);
    void inject(GeofenceRefreshJobIntentService geofenceRefreshJobIntentService);
    void inject(NotificationImportanceReceiver notificationImportanceReceiver);
    void registerProcessObserver(OLProcessLifecycleObserver olProcessLifecycleObserver);
    void inject(GeoRegistrationJobIntentService geoRegistrationJobIntentService);

    /**
     * Each setter returns the Builder so the calls can be chained, and build() is called last,
     * once the values are set.
     */
    interface Builder {
        AppComponent build();

        Builder setConfig(SdkOptions sdkOptions);

        Builder setContext(Context context);

        /**
         * Takes a boxed Boolean, so null is accepted at this point.
         */
        Builder setEnabled(Boolean isEnabled);

        Builder setSettings(EndpointProvider endpointProvider);
    }
}
