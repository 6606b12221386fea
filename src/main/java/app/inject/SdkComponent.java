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

import work.WorkScheduler;

import push.NotificationHelper;

import com.google.android.gms.location.FusedLocationProviderClient;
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

import geo.GeoManager;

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

import system.AppInfo;
import system.AppInfoFactory;
import system.SystemClock;
import system.SystemClockFactory;
import system.SystemInfo;
import system.SystemInfoFactory;

import config.ConfigService;
import config.ConfigServiceFactory;

import javax.inject.Provider;

import events.EventSender;
import events.EventSenderFactory;
import events.EventStore;
import events.EventStoreFactory;

import sdk.core.AppComponent;
import sdk.core.AppComponentInjector;
import sdk.core.SdkClient;
import sdk.core.SdkClientInjector;
import sdk.core.SdkOptions;

import session.SessionHandler;
import session.SessionHandlerFactory;

import location.ApiClientHelper;
import location.ApiClientHelperFactory;
import location.GeoEventHandler;
import location.GeoEventHandlerFactory;
import location.GeofenceClient;
import location.GeofenceClientFactory;
import location.GeofenceFlow;
import location.GeofenceFlowFactory;
import location.GeofenceManager;
import location.GeofenceService;
import location.GeofenceServiceFactory;
import location.LocationManager;
import location.LocationManagerFactory;
import location.LocationProvider;
import location.LocationProviderFactory;

/**
 * Dagger component for the SDK. Types wrapped in DoubleCheck are built at most once per component.
 * Every other type is built fresh on each request, so two consumers of an unscoped type never
 * share an instance.
 */
public final class SdkComponent {
   /**
    * All four builder values must be set before build() is called.
    */
   public static SdkInjector.Builder builder() {
      return new ComponentBuilder();
   }

   /**
    * Collects the component inputs. Each setter rejects null with NullPointerException, and a
    * later call replaces the earlier value.
    */
   private static final class ComponentBuilder implements SdkInjector.Builder {
      private Context context;
      private SdkOptions config;
      /**
       * Boxed so that "not set" can be told apart from false. build() requires it to be set.
       */
      private Boolean enabled;
      private EndpointProvider settings;

      @Override
      public SdkInjector build() {
         // Any input left unset makes build() throw IllegalStateException naming the missing type,
         // so a partly configured component is never created.
         Preconditions.checkBuilderRequirement(this.context, Context.class);
         Preconditions.checkBuilderRequirement(this.config, SdkOptions.class);
         Preconditions.checkBuilderRequirement(this.enabled, Boolean.class);
         Preconditions.checkBuilderRequirement(this.settings, EndpointProvider.class);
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
    * Holds the object graph for one built component. Scoped instances are shared only within this
    * object; a second component from another builder has its own copies.
    */
   private static final class ComponentImpl implements SdkInjector {
      private final EndpointProvider settings;
      private final ComponentImpl self;
      private Provider<NotificationManager> notificationManagerProvider;
      private Provider<GeoEventHandler> geoEventHandlerProvider;
      private Provider<ConfigService> configServiceProvider;
      private Provider<LocationProvider> locationProviderProvider;
      private Provider<Boolean> locationEnabledProvider;
      private Provider<FusedLocationProviderClient> fusedLocationClientProvider;
      private Provider<GeofenceClient> geofenceClientProvider;
      private Provider<LocationManager> locationManagerProvider;
      private Provider<SessionHandler> sessionHandlerProvider;
      private Provider<GeofenceFlow> geofenceFlowProvider;
      private Provider<UrlBuilder> urlBuilderProvider;
      private Provider<GeofenceService> geofenceServiceProvider;
      private Provider<SdkOptions> sdkOptionsProvider;
      private Provider<ApiClient> networkClientProvider;
      private Provider<LocalNotificationDisplayer> localNotificationDisplayerProvider;
      private Provider<Context> contextProvider;
      private Provider<AppInfo> appInfoProvider;
      private Provider<PayloadBuilder> payloadBuilderProvider;
      private Provider<ApiClientHelper> apiClientHelperProvider;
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
      private Provider<EventSender> eventSenderProvider;
      private Provider<ComplianceManager> complianceManagerProvider;
      private Provider<ChannelSettings> channelSettingsProvider;
      private Provider<OkHttpClient> okHttpClientProvider;
      private Provider<InterstitialService> interstitialServiceProvider;
      private Provider<SystemInfo> systemInfoProvider;
      private Provider<PushPrefs> pushPrefsProvider;
      private Provider<EndpointProvider> endpointProvider;
      private Provider<EventStore> eventStoreProvider;
      /**
       * The create methods read these fields directly instead of going through the providers. They
       * hold the same values passed to initialize, so both paths see the same context, flag and
       * options.
       */
      private final Context context;
      private final Boolean enabled;
      private final SdkOptions config;

      /**
       * Order matters: each factory captures the provider fields it is given at the moment it is
       * created. A provider must therefore be assigned before any line that passes it on. Moving a
       * line above its dependency hands a null provider to the factory, which fails only when
       * get() is first called.
       */
      private void initialize(Context context, SdkOptions config, Boolean enabled, EndpointProvider settings) {
         this.contextProvider = InstanceFactory.create(context);
         // DoubleCheck builds this lazily on the first get() and uses double-checked locking, so
         // concurrent first calls still end up with one shared instance.
         this.pushPrefsProvider = DoubleCheck.provider(PushPrefsFactory.create(this.contextProvider));
         this.okHttpClientProvider = DoubleCheck.provider(OkHttpClientFactory.create());
         this.networkClientProvider = DoubleCheck.provider(ApiClientFactory.create(this.okHttpClientProvider));
         this.systemInfoProvider = DoubleCheck.provider(SystemInfoFactory.create(this.contextProvider));
         this.appInfoProvider = DoubleCheck.provider(AppInfoFactory.create(this.contextProvider));
         // Unscoped: each get() builds a new PayloadBuilder over the shared prefs, system info and
         // app info.
         this.payloadBuilderProvider = PayloadBuilderFactory.create(this.pushPrefsProvider, this.systemInfoProvider, this.appInfoProvider);
         this.endpointProvider = InstanceFactory.create(settings);
         this.urlBuilderProvider = UrlBuilderFactory.create(this.endpointProvider);
         this.interstitialServiceProvider = DoubleCheck.provider(InterstitialServiceFactory.create(this.pushPrefsProvider, this.networkClientProvider, this.payloadBuilderProvider, this.urlBuilderProvider));
         this.sessionHandlerProvider = DoubleCheck.provider(SessionHandlerFactory.create(this.pushPrefsProvider, this.networkClientProvider, this.payloadBuilderProvider, this.urlBuilderProvider));
         this.geofenceClientProvider = DoubleCheck.provider(GeofenceClientFactory.create(this.contextProvider));
         this.locationManagerProvider = DoubleCheck.provider(LocationManagerFactory.create(this.contextProvider, this.geofenceClientProvider));
         // The location flag decides whether a fused location client exists at all. When it is
         // false, the client provider yields null and the geofence service receives that null.
         this.locationEnabledProvider = InstanceFactory.create(enabled);
         // Not cached: every get() asks Play services for a client again, or returns null when
         // disabled.
         this.fusedLocationClientProvider = FusedLocationProvider.create(this.locationEnabledProvider, this.contextProvider);
         // The geofence service is scoped, so it keeps whatever fused client it was given for the
         // component's life.
         this.geofenceServiceProvider = DoubleCheck.provider(GeofenceServiceFactory.create(this.contextProvider, this.locationManagerProvider, SystemClockFactory.create(), this.fusedLocationClientProvider));
         // SystemClockFactory.create() is unscoped, so each consumer here gets its own clock
         // instance.
         this.locationProviderProvider = LocationProviderFactory.create(this.contextProvider, SystemClockFactory.create());
         this.geofenceFlowProvider = GeofenceFlowFactory.create(this.locationManagerProvider, this.geofenceClientProvider, this.geofenceServiceProvider, this.locationProviderProvider);
         this.configServiceProvider = DoubleCheck.provider(ConfigServiceFactory.create(this.contextProvider, this.pushPrefsProvider, this.networkClientProvider, this.urlBuilderProvider));
         this.geoEventHandlerProvider = GeoEventHandlerFactory.create(this.pushPrefsProvider, this.networkClientProvider, this.locationManagerProvider, this.geofenceFlowProvider, this.configServiceProvider, this.urlBuilderProvider);
         this.notificationManagerProvider = NotificationManagerFactory.create(this.contextProvider);
         this.sdkOptionsProvider = InstanceFactory.create(config);
         this.localNotificationDisplayerProvider = LocalNotificationDisplayerFactory.create(this.contextProvider, this.pushPrefsProvider, this.networkClientProvider, this.notificationManagerProvider, SystemClockFactory.create(), this.sdkOptionsProvider, this.appInfoProvider);
         this.apiClientHelperProvider = ApiClientHelperFactory.create(this.locationManagerProvider, this.pushPrefsProvider, this.networkClientProvider, this.geofenceFlowProvider, this.geoEventHandlerProvider, this.localNotificationDisplayerProvider, this.urlBuilderProvider, this.payloadBuilderProvider);
         this.notificationManagerCompatProvider = NotificationManagerCompatFactory.create(this.contextProvider);
         this.notificationEnabledStatusProvider = NotificationEnabledStatusFactory.create(this.notificationManagerCompatProvider, this.pushPrefsProvider);
         this.groupBlockedChannelFilterProvider = GroupBlockedChannelFilterFactory.create(this.notificationManagerCompatProvider, this.notificationManagerCompatProvider);
         this.channelFilterProvider = ChannelFilterFactory.create(DefaultChannelFilterFactory.getInstance(), this.groupBlockedChannelFilterProvider);
         this.channelStatusProvider = ChannelStatusFactory.create(this.notificationManagerCompatProvider, this.pushPrefsProvider, this.channelFilterProvider);
         this.notificationStatusBaseProvider = NotificationStatusFactory.create(this.notificationEnabledStatusProvider, this.channelStatusProvider);
         this.registrationHandlerProvider = RegistrationHandlerFactory.create(this.pushPrefsProvider, this.networkClientProvider, this.urlBuilderProvider, this.payloadBuilderProvider, this.notificationStatusBaseProvider);
         // The dispatcher is scoped, but the registration handler it receives is unscoped. It
         // therefore keeps a handler separate from the ones that injectSdkClient and the workers
         // build.
         this.notificationDispatcherProvider = DoubleCheck.provider(NotificationDispatcherFactory.create(this.contextProvider, this.pushPrefsProvider, this.networkClientProvider, this.interstitialServiceProvider, this.payloadBuilderProvider, this.registrationHandlerProvider, this.urlBuilderProvider));
         this.eventStoreProvider = EventStoreFactory.create(this.contextProvider, this.pushPrefsProvider);
         this.eventSenderProvider = EventSenderFactory.create(this.networkClientProvider, this.payloadBuilderProvider, this.pushPrefsProvider, this.urlBuilderProvider);
         this.channelSettingsProvider = ChannelSettingsFactory.create(this.pushPrefsProvider, this.networkClientProvider, this.payloadBuilderProvider, this.urlBuilderProvider);
         this.remoteMessageHandlerProvider = DoubleCheck.provider(RemoteMessageHandlerFactory.create(this.contextProvider, this.eventStoreProvider, this.pushPrefsProvider, this.eventSenderProvider, this.configServiceProvider, this.channelSettingsProvider));
         this.complianceManagerProvider = DoubleCheck.provider(ComplianceManagerFactory.create(this.contextProvider, this.sdkOptionsProvider, this.channelSettingsProvider));
         // The permission queue and the URL handler are both scoped, so the handler and SdkClient
         // see the same queue instance.
         this.permissionRequestQueueProvider = DoubleCheck.provider(PermissionRequestQueueFactory.create(this.interstitialServiceProvider, this.pushPrefsProvider));
         this.interstitialUrlHandlerProvider = DoubleCheck.provider(InterstitialUrlHandlerFactory.create(this.pushPrefsProvider, this.permissionRequestQueueProvider));
      }

      /**
       * Each worker gets its own RegistrationHandler; nothing is shared with earlier runs.
       */
      private DeviceRegistrationWorker injectDeviceRegistrationWorker(DeviceRegistrationWorker worker) {
         DeviceRegistrationWorkerInjector.setRegistrationHandler(worker, this.createRegistrationHandler());
         return worker;
      }

      private GeofenceRefreshJobIntentService injectGeofenceRefreshService(GeofenceRefreshJobIntentService service) {
         GeofenceRefreshJobIntentServiceInjector.setGeofenceRefresher(service, this.createGeofenceManager());
         return service;
      }

      /**
       * Values from get() on scoped providers are the component-wide instances. The create calls
       * and new SystemClock() give this client fresh objects, so, for example, its
       * RegistrationHandler is not the one held by the dispatcher.
       */
      private SdkClient injectSdkClient(SdkClient client) {
         SdkClientInjector.setInterstitialService(client, this.interstitialServiceProvider.get());
         SdkClientInjector.setSessionHandler(client, this.sessionHandlerProvider.get());
         SdkClientInjector.setGeofenceManager(client, this.createGeofenceManager());
         SdkClientInjector.setNotificationDispatcher(client, this.notificationDispatcherProvider.get());
         SdkClientInjector.setRegistrationHandler(client, this.createRegistrationHandler());
         SdkClientInjector.setNotificationHelper(client, this.createNotificationHelper());
         SdkClientInjector.setGeoManager(client, this.createGeoManager());
         SdkClientInjector.setChannelSettings(client, this.createChannelSettings());
         SdkClientInjector.setConfigService(client, this.configServiceProvider.get());
         SdkClientInjector.setPushPrefs(client, this.pushPrefsProvider.get());
         SdkClientInjector.setRemoteMessageHandler(client, this.remoteMessageHandlerProvider.get());
         SdkClientInjector.setLocationManager(client, this.locationManagerProvider.get());
         SdkClientInjector.setSystemClock(client, new SystemClock());
         SdkClientInjector.setNotificationManager(client, this.createNotificationManager());
         SdkClientInjector.setAppInfo(client, this.appInfoProvider.get());
         SdkClientInjector.setLocalNotificationDisplayer(client, this.createLocalNotificationDisplayer());
         SdkClientInjector.setNotificationStatus(client, this.createNotificationStatus());
         SdkClientInjector.setWorkScheduler(client, this.createWorkScheduler());
         SdkClientInjector.setComplianceManager(client, this.complianceManagerProvider.get());
         SdkClientInjector.setPermissionRequestQueue(client, this.permissionRequestQueueProvider.get());
         SdkClientInjector.setInterstitialUrlHandler(client, this.interstitialUrlHandlerProvider.get());
         return client;
      }

      /**
       * The helper and displayer are new for each worker, each with its own NotificationManager
       * lookup.
       */
      private LocalNotificationWorker injectLocalNotificationWorker(LocalNotificationWorker worker) {
         LocalNotificationWorkerInjector.setNotificationSender(worker, this.createNotificationHelper());
         LocalNotificationWorkerInjector.setLocalNotificationDisplayer(worker, this.createLocalNotificationDisplayer());
         return worker;
      }

      private PayloadBuilder createPayloadBuilder() {
         return new PayloadBuilder(this.pushPrefsProvider.get(), this.systemInfoProvider.get(), this.appInfoProvider.get());
      }

      private NotificationHelper createNotificationHelper() {
         // Builds a new WorkScheduler lookup, NotificationManager and UrlBuilder on each call
         // instead of reusing provider objects.
         return new NotificationHelper(this.pushPrefsProvider.get(), this.networkClientProvider.get(), this.createWorkScheduler(), this.createNotificationManager(), this.createUrlBuilder());
      }

      private LocalNotificationDisplayer createLocalNotificationDisplayer() {
         return new LocalNotificationDisplayer(this.context, this.pushPrefsProvider.get(), this.networkClientProvider.get(), this.createNotificationManager(), new SystemClock(), this.config, this.appInfoProvider.get());
      }

      /**
       * Each call wraps the helper provider in a new Lazy. The helper is not built until the
       * manager first asks for it, and that manager then keeps reusing it. Separate managers get
       * separate helpers.
       */
      private GeofenceManager createGeofenceManager() {
         return ManagerFactory.newGeofenceManager(this.enabled, DoubleCheck.lazy(this.apiClientHelperProvider));
      }

      private RegistrationHandler createRegistrationHandler() {
         return new RegistrationHandler(this.pushPrefsProvider.get(), this.networkClientProvider.get(), this.createUrlBuilder(), this.createPayloadBuilder(), this.createNotificationStatus());
      }

      private GeoManager createGeoManager() {
         return new GeoManager(this.pushPrefsProvider.get(), this.networkClientProvider.get(), this.createUrlBuilder(), this.createPayloadBuilder());
      }

      private NotificationManager createNotificationManager() {
         return ManagerFactory.newNotificationManager(this.context);
      }

      /**
       * Built from the settings given to the builder, the same object that endpointProvider wraps.
       */
      private UrlBuilder createUrlBuilder() {
         return new UrlBuilder(this.settings);
      }

      private ChannelSettings createChannelSettings() {
         return new ChannelSettings(this.pushPrefsProvider.get(), this.networkClientProvider.get(), this.createPayloadBuilder(), this.createUrlBuilder());
      }

      /**
       * Goes through SettingsClientProvider so that a null WorkScheduler fails here with
       * NullPointerException.
       */
      private WorkScheduler createWorkScheduler() {
         return SettingsClientProvider.provideSettingsClient(this.context);
      }

      private NotificationStatusBase createNotificationStatus() {
         // Both statuses are wrapped in Lazy, so neither is built until the returned status first
         // needs it. Each call gets its own Lazy pair.
         return NotificationStatusFactory.newInstance(DoubleCheck.lazy(this.notificationEnabledStatusProvider), DoubleCheck.lazy(this.channelStatusProvider));
      }

      private NotificationImportanceReceiver injectNotificationReceiver(NotificationImportanceReceiver receiver) {
         NotificationImportanceReceiverInjector.setSettingsChangeDetector(receiver, this.createRegistrationHandler());
         NotificationImportanceReceiverInjector.setWorkScheduler(receiver, this.createWorkScheduler());
         return receiver;
      }

      /**
       * The session tracker is the shared dispatcher, while the start handler is a new
       * RegistrationHandler for each observer.
       */
      private OLProcessLifecycleObserver injectLifecycleObserver(OLProcessLifecycleObserver observer) {
         OLProcessLifecycleObserverInjector.setSessionTracker(observer, this.notificationDispatcherProvider.get());
         OLProcessLifecycleObserverInjector.setStartHandler(observer, this.createRegistrationHandler());
         return observer;
      }

      private GeoRegistrationJobIntentService injectGeoRegistrationService(GeoRegistrationJobIntentService service) {
         GeoRegistrationJobIntentServiceInjector.setGeoRegistrar(service, this.createGeofenceManager());
         return service;
      }

      /**
       * Only PushPrefs is set. It is the shared instance, so it matches the one SdkClient
       * receives.
       */
      private AppComponent injectCore(AppComponent component) {
         AppComponentInjector.setPushPrefs(component, this.pushPrefsProvider.get());
         return component;
      }

      private GeofenceTransitionJobIntentService injectGeofenceTransitionService(GeofenceTransitionJobIntentService service) {
         GeofenceTransitionJobIntentServiceInjector.setGeofenceEventHandler(service, this.createGeofenceManager());
         return service;
      }

      /**
       * The public inject methods discard the returned object; injection works by setting members
       * on the instance passed in.
       */
      @Override
      public void injectDeviceRegistration(DeviceRegistrationWorker worker) {
         this.injectDeviceRegistrationWorker(worker);
      }

      @Override
      public void injectGeofenceRefresh(GeofenceRefreshJobIntentService service) {
         this.injectGeofenceRefreshService(service);
      }

      @Override
      public void injectNotificationImportance(NotificationImportanceReceiver receiver) {
         this.injectNotificationReceiver(receiver);
      }

      @Override
      public void injectLocalNotification(LocalNotificationWorker worker) {
         this.injectLocalNotificationWorker(worker);
      }

      @Override
      public void injectComponents(SdkClient client) {
         this.injectSdkClient(client);
      }

      @Override
      public void injectProcessObserver(OLProcessLifecycleObserver observer) {
         this.injectLifecycleObserver(observer);
      }

      @Override
      public void injectGeofenceTransition(GeofenceTransitionJobIntentService service) {
         this.injectGeofenceTransitionService(service);
      }

      @Override
      public void injectGeoRegistration(GeoRegistrationJobIntentService service) {
         this.injectGeoRegistrationService(service);
      }

      @Override
      public void injectApplication(AppComponent component) {
         this.injectCore(component);
      }

      /**
       * Fields are assigned before initialize() runs. The create methods that read them are
       * reached only after construction.
       */
      private ComponentImpl(Context context, SdkOptions config, Boolean enabled, EndpointProvider settings) {
         this.self = this;
         this.enabled = enabled;
         this.settings = settings;
         this.context = context;
         this.config = config;
         this.initialize(context, config, enabled, settings);
      }
   }
}
