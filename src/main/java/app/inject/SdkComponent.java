/*
 * Builds and holds the SDK's object graph. A builder collects a Context, options, an enabled flag
 * and endpoint settings, and build() creates a component that wires all its providers once, in its
 * constructor. Providers wrapped in DoubleCheck give one instance per component, shared by every
 * target it injects. The private create helpers build new objects on each call from those shared
 * pieces. The inject and register methods set fields on workers, job services, a receiver, the
 * lifecycle observer, the activity tracker and the SDK client through their injector classes, and
 * geofence access goes through a lazy wrapper over a provider that throws.
 */
package app.inject;

import app.di.InterstitialService;
import app.di.InterstitialServiceFactory;
import app.di.InterstitialUrlHandler;
import app.di.InterstitialUrlHandlerFactory;
import app.injection.ComplianceManager;
import app.injection.ComplianceManagerFactory;
import app.notifications.ChannelFilter;
import app.notifications.ChannelStatus;
import app.notifications.ChannelStatusFactory;
import app.notifications.DefaultChannelFilterFactory;
import app.notifications.GroupBlockedChannelFilter;
import app.notifications.GroupBlockedChannelFilterFactory;
import app.notifications.LocalNotificationDisplayer;
import app.notifications.LocalNotificationDisplayerFactory;
import app.notifications.NotificationEnabledStatus;
import app.notifications.NotificationEnabledStatusFactory;
import app.notifications.NotificationStatusBase;
import app.notifications.RegistrationHandler;
import app.notifications.RegistrationHandlerFactory;
import app.prefs.PushPrefs;
import app.prefs.PushPrefsFactory;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import androidx.work.WorkManager;

import splittest.NotificationSender;

import com.pribelix.android.sdk.NotificationImportanceReceiver;
import com.pribelix.android.sdk.NotificationImportanceReceiverInjector;
import com.pribelix.android.sdk.OLProcessLifecycleObserver;
import com.pribelix.android.sdk.OLProcessLifecycleObserverInjector;
import com.pribelix.android.sdk.internal.intentservice.GeoRegistrationJobIntentService;
import com.pribelix.android.sdk.internal.intentservice.GeoRegistrationJobIntentServiceInjector;
import com.pribelix.android.sdk.internal.intentservice.GeofenceRefreshJobIntentService;
import com.pribelix.android.sdk.internal.intentservice.GeofenceRefreshJobIntentServiceInjector;
import com.pribelix.android.sdk.internal.intentservice.GeofenceTransitionJobIntentService;
import com.pribelix.android.sdk.internal.intentservice.GeofenceTransitionJobIntentServiceInjector;
import com.pribelix.android.sdk.internal.jobs.DeviceRegistrationWorker;
import com.pribelix.android.sdk.internal.jobs.DeviceRegistrationWorkerInjector;
import com.pribelix.android.sdk.internal.jobs.LocalNotificationWorker;
import com.pribelix.android.sdk.internal.jobs.LocalNotificationWorkerInjector;

import channels.ChannelSettings;
import channels.ChannelSettingsFactory;

import dispatch.NotificationDispatcher;
import dispatch.NotificationDispatcherFactory;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

import network.ApiClient;
import network.ApiClientFactory;
import network.EndpointProvider;
import network.PayloadBuilder;
import network.PayloadBuilderFactory;
import network.UrlBuilder;
import network.UrlBuilderFactory;

import permissions.PermissionRequestQueue;
import permissions.PermissionRequestQueueFactory;

import remote.RemoteMessageHandler;
import remote.RemoteMessageHandlerFactory;

import info.AppInfo;
import info.AppInfoFactory;
import display.PendingIntentFactory;
import info.DeviceInfo;
import info.DeviceInfoFactory;

import config.ConfigService;
import config.ConfigServiceFactory;

import javax.inject.Provider;

import sdk.core.ActivityLifecycleTracker;
import sdk.core.ActivityLifecycleTrackerInjector;
import sdk.core.PribeLixSdk;
import sdk.core.SdkClientInjector;
import sdk.core.SdkOptions;

import session.SessionHandler;
import session.SessionHandlerFactory;

import geofence.GeofenceService;

/**
 * Components are only made through builder(), since both nested classes are private.
 */
public final class SdkComponent {
   /**
    * Each call returns a new builder, and each component built keeps its own scoped instances, so
    * two components never share, for example, a PushPrefs.
    */
   public static AppComponent.Builder builder() {
      return new ComponentBuilder();
   }

   /**
    * All four setters must run before build(); each rejects null at once with
    * NullPointerException, and calling one again replaces the earlier value.
    */
   private static final class ComponentBuilder implements AppComponent.Builder {
      private Context context;
      private SdkOptions config;
      private Boolean enabled;
      private EndpointProvider settings;

      @Override
      public AppComponent build() {
         // Reports the first unset input as IllegalStateException, in this order: context,
         // options, flag, settings. Because the setters refuse null, only a setter that was never
         // called can trip these checks.
         Preconditions.checkBuilderRequirement(this.context, Context.class);
         Preconditions.checkBuilderRequirement(this.config, SdkOptions.class);
         Preconditions.checkBuilderRequirement(this.enabled, Boolean.class);
         Preconditions.checkBuilderRequirement(this.settings, EndpointProvider.class);
         // The builder is not reset, so a second build() gives a separate component from the same
         // inputs.
         return new ComponentImpl(this.context, this.config, this.enabled, this.settings);
      }

      @Override
      public SdkComponent.ComponentBuilder setContext(Context context) {
         this.context = Preconditions.checkNotNull(context);
         return this;
      }

      @Override
      public SdkComponent.ComponentBuilder setEnabled(Boolean enabled) {
         this.enabled = Preconditions.checkNotNull(enabled);
         return this;
      }

      @Override
      public SdkComponent.ComponentBuilder setConfig(SdkOptions config) {
         this.config = Preconditions.checkNotNull(config);
         return this;
      }

      @Override
      public SdkComponent.ComponentBuilder setSettings(EndpointProvider settings) {
         this.settings = Preconditions.checkNotNull(settings);
         return this;
      }
   }

   /**
    * Holds the four inputs for the create helpers plus one provider per dependency. Scoped
    * providers give one object per component, while the create helpers give new ones; for example,
    * two injected registration workers share PushPrefs and ApiClient but each gets its own
    * RegistrationHandler.
    */
   private static final class ComponentImpl implements AppComponent {
      private final EndpointProvider settings;
      private final ComponentImpl self;
      private Provider<NotificationManager> notificationManagerProvider;
      private Provider<ConfigService> configServiceProvider;
      private Provider<SessionHandler> sessionHandlerProvider;
      private Provider<UrlBuilder> urlBuilderProvider;
      private Provider<SdkOptions> sdkOptionsProvider;
      private Provider<ApiClient> networkClientProvider;
      private Provider<LocalNotificationDisplayer> localNotificationDisplayerProvider;
      private Provider<Context> contextProvider;
      private Provider<AppInfo> appInfoProvider;
      private Provider<PayloadBuilder> payloadBuilderProvider;
      private Provider<GeofenceService> geofenceServiceProvider;
      private Provider<NotificationManagerCompat> notificationManagerCompatProvider;
      private Provider<NotificationEnabledStatus> notificationEnabledStatusProvider;
      private Provider<GroupBlockedChannelFilter> groupBlockedChannelFilterProvider;
      private Provider<ChannelFilter> channelFilterProvider;
      private Provider<ChannelStatus> channelStatusProvider;
      private Provider<NotificationStatusBase> notificationStatusBaseProvider;
      private Provider<RegistrationHandler> registrationHandlerProvider;
      private Provider<NotificationDispatcher> notificationDispatcherProvider;
      private Provider<InterstitialUrlHandler> interstitialUrlHandlerProvider;
      private Provider<PermissionRequestQueue> permissionRequestQueueProvider;
      private Provider<RemoteMessageHandler> remoteMessageHandlerProvider;
      private Provider<ComplianceManager> complianceManagerProvider;
      private Provider<ChannelSettings> channelSettingsProvider;
      private Provider<OkHttpClient> okHttpClientProvider;
      private Provider<InterstitialService> interstitialServiceProvider;
      private Provider<DeviceInfo> systemInfoProvider;
      private Provider<PushPrefs> pushPrefsProvider;
      private Provider<EndpointProvider> endpointProvider;
      /**
       * Kept alongside the providers so the create helpers can build objects directly, without
       * calling get() on the instance wrappers.
       */
      private final Context context;
      private final Boolean enabled;
      private final SdkOptions config;

      /**
       * Each provider is assigned after every provider passed into it, because the factories take
       * the provider reference when they are created; using a field earlier would pass it while it
       * is still null.
       */
      private void initialize(Context context, SdkOptions config, Boolean enabled, EndpointProvider settings) {
         // InstanceFactory hands back the same Context on every get().
         this.contextProvider = InstanceFactory.create(context);
         // Scoped: every consumer, and each target given PushPrefs, receives one shared instance.
         this.pushPrefsProvider = DoubleCheck.provider(PushPrefsFactory.create(this.contextProvider));
         // One HTTP client per component, which the scoped ApiClient is built on.
         this.okHttpClientProvider = DoubleCheck.provider(OkHttpClientFactory.create());
         this.networkClientProvider = DoubleCheck.provider(ApiClientFactory.create(this.okHttpClientProvider));
         // Device and app info are built once per component from the context.
         this.systemInfoProvider = DoubleCheck.provider(DeviceInfoFactory.create(this.contextProvider));
         this.appInfoProvider = DoubleCheck.provider(AppInfoFactory.create(this.contextProvider));
         // Not wrapped in DoubleCheck, so no caching is added here; the dependents receive this
         // provider rather than one built object.
         this.payloadBuilderProvider = PayloadBuilderFactory.create(this.pushPrefsProvider, this.systemInfoProvider, this.appInfoProvider);
         // Wraps the endpoint settings that createUrlBuilder also reads through the settings
         // field.
         this.endpointProvider = InstanceFactory.create(settings);
         this.urlBuilderProvider = UrlBuilderFactory.create(this.endpointProvider);
         // The interstitial, session and config services are scoped; the permission queue further
         // down is built from this same interstitial provider that the SDK client reads.
         this.interstitialServiceProvider = DoubleCheck.provider(InterstitialServiceFactory.create(this.pushPrefsProvider, this.networkClientProvider, this.payloadBuilderProvider, this.urlBuilderProvider));
         this.sessionHandlerProvider = DoubleCheck.provider(SessionHandlerFactory.create(this.pushPrefsProvider, this.networkClientProvider, this.payloadBuilderProvider, this.urlBuilderProvider));
         this.configServiceProvider = DoubleCheck.provider(ConfigServiceFactory.create(this.pushPrefsProvider, this.networkClientProvider, this.urlBuilderProvider));
         // Provider form of the notification manager; direct injection uses
         // createNotificationManager instead.
         this.notificationManagerProvider = NotificationManagerFactory.create(this.contextProvider);
         this.sdkOptionsProvider = InstanceFactory.create(config);
         // PendingIntentFactory::new makes a new PendingIntentFactory on each get(), while
         // appInfoProvider::get adapts the scoped provider, so the shared AppInfo is still used.
         this.localNotificationDisplayerProvider = LocalNotificationDisplayerFactory.create(this.contextProvider, this.pushPrefsProvider, this.networkClientProvider, this.notificationManagerProvider, PendingIntentFactory::new, this.sdkOptionsProvider, this.appInfoProvider::get);
         // The geofence implementation (location.*) is not in this build: it is reached only with
         // the geo flag on, and the SDK is built with it off.
         this.geofenceServiceProvider = () -> {
            // Each get() throws; nothing here stores a result, so later calls throw again.
            throw new UnsupportedOperationException("The geofence feature is not in this build");
         };
         // Unscoped compat manager provider, fed to the status and channel-filter factories below.
         this.notificationManagerCompatProvider = NotificationCompatManagerFactory.create(this.contextProvider);
         this.notificationEnabledStatusProvider = NotificationEnabledStatusFactory.create(this.notificationManagerCompatProvider, this.pushPrefsProvider);
         // The same compat provider fills both parameters.
         this.groupBlockedChannelFilterProvider = GroupBlockedChannelFilterFactory.create(this.notificationManagerCompatProvider, this.notificationManagerCompatProvider);
         // Combines the shared default filter instance with the group-blocked filter.
         this.channelFilterProvider = ChannelFilterFactory.create(DefaultChannelFilterFactory.getInstance(), this.groupBlockedChannelFilterProvider);
         this.channelStatusProvider = ChannelStatusFactory.create(this.notificationManagerCompatProvider, this.pushPrefsProvider, this.channelFilterProvider);
         // Joins the app-level enabled status and the per-channel status into one provider, which
         // RegistrationHandlerFactory consumes.
         this.notificationStatusBaseProvider = NotificationStatusFactory.create(this.notificationEnabledStatusProvider, this.channelStatusProvider);
         this.registrationHandlerProvider = RegistrationHandlerFactory.create(this.pushPrefsProvider, this.networkClientProvider, this.urlBuilderProvider, this.payloadBuilderProvider, this.notificationStatusBaseProvider);
         // The dispatcher is scoped, so the session it counts is shared by every observer.
         this.notificationDispatcherProvider = DoubleCheck.provider(NotificationDispatcherFactory.create(this.pushPrefsProvider, this.networkClientProvider, this.payloadBuilderProvider, this.urlBuilderProvider));
         // Unscoped; its only consumer here is the compliance manager factory.
         this.channelSettingsProvider = ChannelSettingsFactory.create(this.pushPrefsProvider, this.networkClientProvider, this.urlBuilderProvider);
         // Scoped, so repeated SDK client injections receive the same handler.
         this.remoteMessageHandlerProvider = DoubleCheck.provider(RemoteMessageHandlerFactory.create(this.pushPrefsProvider, this.networkClientProvider, this.payloadBuilderProvider, this.urlBuilderProvider));
         // Scoped: built once from the context, the options and the channel settings.
         this.complianceManagerProvider = DoubleCheck.provider(ComplianceManagerFactory.create(this.contextProvider, this.sdkOptionsProvider, this.channelSettingsProvider));
         // The permission queue and the URL handler are both scoped, so the handler and the SDK
         // see the same queue instance.
         this.permissionRequestQueueProvider = DoubleCheck.provider(PermissionRequestQueueFactory.create(this.interstitialServiceProvider, this.pushPrefsProvider));
         // Scoped as well; it takes the queue provider assigned just above, so it must come after
         // it.
         this.interstitialUrlHandlerProvider = DoubleCheck.provider(InterstitialUrlHandlerFactory.create(this.pushPrefsProvider, this.permissionRequestQueueProvider));
      }

      /**
       * A new RegistrationHandler is built for each injected worker.
       */
      private DeviceRegistrationWorker injectDeviceRegistrationWorker(DeviceRegistrationWorker worker) {
         DeviceRegistrationWorkerInjector.setRegistrationHandler(worker, this.createRegistrationHandler());
         return worker;
      }

      /**
       * The refresh, registration and transition services each get a fresh result of
       * createGeofenceManager, each with its own lazy wrapper.
       */
      private GeofenceRefreshJobIntentService injectGeofenceRefreshService(GeofenceRefreshJobIntentService service) {
         GeofenceRefreshJobIntentServiceInjector.setGeofenceRefresher(service, this.createGeofenceManager());
         return service;
      }

      /**
       * Values from get() on scoped providers are the component-wide instances. The create calls
       * give this client fresh objects, so, for example, its RegistrationHandler is not the one a
       * worker gets.
       */
      private PribeLixSdk injectSdkClient(PribeLixSdk client) {
         SdkClientInjector.setInterstitialService(client, this.interstitialServiceProvider.get());
         SdkClientInjector.setSessionHandler(client, this.sessionHandlerProvider.get());
         // A new optional-feature result per client, built from the enabled flag and a lazy
         // wrapper over the throwing provider.
         SdkClientInjector.setGeofenceManager(client, this.createGeofenceManager());
         SdkClientInjector.setRegistrationHandler(client, this.createRegistrationHandler());
         SdkClientInjector.setConfigService(client, this.configServiceProvider.get());
         SdkClientInjector.setPushPrefs(client, this.pushPrefsProvider.get());
         SdkClientInjector.setRemoteMessageHandler(client, this.remoteMessageHandlerProvider.get());
         // Built through NotificationModule from the stored context, not from
         // notificationManagerProvider.
         SdkClientInjector.setNotificationManager(client, this.createNotificationManager());
         SdkClientInjector.setAppInfo(client, this.appInfoProvider.get());
         // Constructed directly with the stored context and options, the same objects the instance
         // providers wrap.
         SdkClientInjector.setLocalNotificationDisplayer(client, this.createLocalNotificationDisplayer());
         SdkClientInjector.setNotificationStatus(client, this.createNotificationStatus());
         SdkClientInjector.setWorkScheduler(client, this.createWorkScheduler());
         SdkClientInjector.setComplianceManager(client, this.complianceManagerProvider.get());
         SdkClientInjector.setPermissionRequestQueue(client, this.permissionRequestQueueProvider.get());
         SdkClientInjector.setInterstitialUrlHandler(client, this.interstitialUrlHandlerProvider.get());
         return client;
      }

      /**
       * Both sender and displayer are new per worker; only prefs, ApiClient and AppInfo are shared
       * with other targets.
       */
      private LocalNotificationWorker injectLocalNotificationWorker(LocalNotificationWorker worker) {
         LocalNotificationWorkerInjector.setNotificationSender(worker, this.createNotificationSender());
         LocalNotificationWorkerInjector.setLocalNotificationDisplayer(worker, this.createLocalNotificationDisplayer());
         return worker;
      }

      /**
       * Same inputs as payloadBuilderProvider, but called with the scoped instances directly,
       * giving a new builder on each call.
       */
      private PayloadBuilder createPayloadBuilder() {
         return new PayloadBuilder(this.pushPrefsProvider.get(), this.systemInfoProvider.get(), this.appInfoProvider.get());
      }

      private NotificationSender createNotificationSender() {
         // Builds a new UrlBuilder on each call instead of reusing the provider's.
         return new NotificationSender(this.pushPrefsProvider.get(), this.networkClientProvider.get(), this.createUrlBuilder());
      }

      private LocalNotificationDisplayer createLocalNotificationDisplayer() {
         // Each displayer also gets its own NotificationManager lookup and a new
         // PendingIntentFactory.
         return new LocalNotificationDisplayer(this.context, this.pushPrefsProvider.get(), this.networkClientProvider.get(), this.createNotificationManager(), new PendingIntentFactory(), this.config, this.appInfoProvider.get());
      }

      private GeofenceService createGeofenceManager() {
         // DoubleCheck.lazy defers the provider's get() until the Lazy is read, so the throwing
         // provider runs only if provideOptionalFeature, or whatever receives the Lazy, reads it.
         // A new Lazy is made on each call, so nothing is shared between callers.
         return NotificationModule.provideOptionalFeature(this.enabled, DoubleCheck.lazy(this.geofenceServiceProvider));
      }

      private RegistrationHandler createRegistrationHandler() {
         // Example: two calls share PushPrefs and ApiClient but get separate UrlBuilder,
         // PayloadBuilder and status objects.
         return new RegistrationHandler(this.pushPrefsProvider.get(), this.networkClientProvider.get(), this.createUrlBuilder(), this.createPayloadBuilder(), this.createNotificationStatus());
      }

      private NotificationManager createNotificationManager() {
         return NotificationModule.provideNotificationManager(this.context);
      }

      private UrlBuilder createUrlBuilder() {
         // Uses the settings field, the same EndpointProvider that endpointProvider wraps.
         return new UrlBuilder(this.settings);
      }

      /**
       * Goes through SettingsClientProvider so that a null WorkManager fails here with
       * NullPointerException.
       */
      private WorkManager createWorkScheduler() {
         return SettingsClientProvider.provideWorkManager(this.context);
      }

      private NotificationStatusBase createNotificationStatus() {
         // Each call makes fresh Lazy wrappers, so the enabled and channel status objects are
         // built only when first read, and separately for each status returned.
         return NotificationStatusFactory.provideNotificationStatus(DoubleCheck.lazy(this.notificationEnabledStatusProvider), DoubleCheck.lazy(this.channelStatusProvider));
      }

      /**
       * The RegistrationHandler serves as the receiver's settings-change detector; both it and the
       * WorkManager are fetched anew for each injection.
       */
      private NotificationImportanceReceiver injectNotificationReceiver(NotificationImportanceReceiver receiver) {
         NotificationImportanceReceiverInjector.setSettingsChangeDetector(receiver, this.createRegistrationHandler());
         NotificationImportanceReceiverInjector.setWorkScheduler(receiver, this.createWorkScheduler());
         return receiver;
      }

      private OLProcessLifecycleObserver injectLifecycleObserver(OLProcessLifecycleObserver observer) {
         // The scoped dispatcher is shared by every observer injected from this component, while
         // the start handler is a new RegistrationHandler each time.
         OLProcessLifecycleObserverInjector.setSessionTracker(observer, this.notificationDispatcherProvider.get());
         OLProcessLifecycleObserverInjector.setStartHandler(observer, this.createRegistrationHandler());
         return observer;
      }

      private GeoRegistrationJobIntentService injectGeoRegistrationService(GeoRegistrationJobIntentService service) {
         GeoRegistrationJobIntentServiceInjector.setGeoRegistrar(service, this.createGeofenceManager());
         return service;
      }

      /**
       * Only PushPrefs is set. It is the shared instance, so it matches the one the SDK
       * receives.
       */
      private ActivityLifecycleTracker injectCore(ActivityLifecycleTracker component) {
         ActivityLifecycleTrackerInjector.setPushPrefs(component, this.pushPrefsProvider.get());
         return component;
      }

      private GeofenceTransitionJobIntentService injectGeofenceTransitionService(GeofenceTransitionJobIntentService service) {
         GeofenceTransitionJobIntentServiceInjector.setGeofenceEventHandler(service, this.createGeofenceManager());
         return service;
      }

      /**
       * The public inject methods run the matching helper and drop its return value; the target is
       * changed in place.
       */
      @Override
      public void inject(DeviceRegistrationWorker worker) {
         this.injectDeviceRegistrationWorker(worker);
      }

      @Override
      public void inject(GeofenceRefreshJobIntentService service) {
         this.injectGeofenceRefreshService(service);
      }

      @Override
      public void inject(NotificationImportanceReceiver receiver) {
         this.injectNotificationReceiver(receiver);
      }

      @Override
      public void inject(LocalNotificationWorker worker) {
         this.injectLocalNotificationWorker(worker);
      }

      @Override
      public void inject(PribeLixSdk client) {
         this.injectSdkClient(client);
      }

      /**
       * Only sets the observer's fields; no lifecycle registration happens in this method.
       */
      @Override
      public void registerProcessObserver(OLProcessLifecycleObserver observer) {
         this.injectLifecycleObserver(observer);
      }

      @Override
      public void inject(GeofenceTransitionJobIntentService service) {
         this.injectGeofenceTransitionService(service);
      }

      @Override
      public void inject(GeoRegistrationJobIntentService service) {
         this.injectGeoRegistrationService(service);
      }

      /**
       * As with the observer, this only injects PushPrefs into the tracker.
       */
      @Override
      public void registerActivityCallbacks(ActivityLifecycleTracker component) {
         this.injectCore(component);
      }

      /**
       * Fields are set before initialize() so the create helpers have their inputs; initialize
       * itself works from the parameters.
       */
      private ComponentImpl(Context context, SdkOptions config, Boolean enabled, EndpointProvider settings) {
         this.self = this;
         this.enabled = enabled;
         this.settings = settings;
         this.context = context;
         this.config = config;
         // Must run in the constructor: every inject method reads provider fields that are null
         // until this call.
         this.initialize(context, config, enabled, settings);
      }
   }
}
