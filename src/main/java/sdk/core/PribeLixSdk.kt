package sdk.core

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.lifecycle.ProcessLifecycleOwner
import app.injection.ComplianceManager
import app.di.InterstitialService
import app.di.InterstitialUrlHandler
import app.inject.AppComponent
import app.inject.SdkComponent
import app.notifications.LocalNotificationDisplayer
import app.notifications.NotificationStatusBase
import app.notifications.RegistrationHandler
import app.prefs.PushPrefs
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.WorkManager
import com.pribelix.android.sdk.OLProcessLifecycleObserver
import com.pribelix.android.sdk.internal.content.interstitial.ui.OLInterstitialActivity
import com.pribelix.android.sdk.internal.jobs.DeviceRegistrationWorker
import network.EndpointProvider
import network.ProductionEndpoints
import org.json.JSONObject
import permissions.PermissionRequestQueue
import config.ConfigService
import logging.Logger
import geofence.GeofenceService
import location.LocationSettings
import session.SessionHandler
import remote.RemoteMessageHandler
import info.AppInfo
import androidx.core.content.ContextCompat
import callbacks.DeviceTokenCallback
import androidx.fragment.app.FragmentActivity

/**
 * All set-up happens in the constructor. The lateinit fields are filled by
 * appComponent.inject(this), and the nullable ones may stay null.
 */
open class PribeLixSdk(application: Application, options: SdkOptions) : PribeLixManager() {
    protected var notificationManager: NotificationManager? = null

    protected var notificationStatus: NotificationStatusBase? = null

    protected var geofenceService: GeofenceService? = null

    protected var localNotificationDisplayer: LocalNotificationDisplayer? = null

    /**
     * Reading any lateinit field before initComponent has run throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var appDetails: AppInfo

    protected lateinit var sessionService: SessionHandler

    protected lateinit var remoteNotificationService: RegistrationHandler

    protected lateinit var eventService: RemoteMessageHandler

    protected lateinit var configService: ConfigService

    protected lateinit var settings: PushPrefs

    protected lateinit var locationSettings: LocationSettings

    protected lateinit var workManager: WorkManager

    protected lateinit var notificationActionUtils: ComplianceManager

    protected lateinit var internalPermissionService: PermissionRequestQueue

    protected lateinit var interstitialService: InterstitialService

    protected lateinit var interstitialUrlHandler: InterstitialUrlHandler

    /**
     * Returns the version name of the SDK
     *
     * @return The version name of the SDK
     */
    open val sdkVersionName: String
        get() = settings.sdkVersionString

    /**
     * Returns the App Key for this SDK
     *
     * @return The App Key for this SDK
     */
    override fun getAppKey(): String = settings.appKey

    override fun handleInterstitialUrl(newUrl: Uri, interstitialActivity: FragmentActivity): Boolean =
            interstitialUrlHandler.handleUrl(newUrl, interstitialActivity)

    /**
     * The last-seen state is restored before the pending permission request is completed.
     */
    override fun onAppForeground() {
        settings.lastSeen?.apply {
            interstitialService.restoreLastSeen(this)
        }
        internalPermissionService
                .completeCurrent()
    }

    /**
     * Registers the provided device token.
     */
    override fun registerDeviceToken(deviceToken: String, callback: DeviceTokenCallback?) {
        remoteNotificationService
                .registerDeviceToken(deviceToken, callback)
    }


    /**
     * Tracks an event along with up to two optional values.
     */
    override fun trackEvent(eventType: String, value1: String?, value2: String?) {
        eventService
                .track(eventType, value1, value2)
    }

    /**
     * Updates the tracking identifier as specified
     */
    override fun setTrackingId(trackingId: String) {
        sessionService
                .updateTrackingId(trackingId)
    }

    /**
     * Handles a new Intent, forwarding any notification action it carries.
     */
    override fun onNewIntent(intent: Intent) {
        intent.extras?.let {
            // Only intents carrying the NOTIFICATION_ACTION extra reach the compliance manager,
            // but every intent is passed to sessionService.
            if (it.containsKey("NOTIFICATION_ACTION")) {
                notificationActionUtils
                        .handleNotificationAction(intent)
            }
        }
        sessionService.handleIntent(intent)


    }

    open lateinit var appComponent: AppComponent
        protected set
    /**
     *
     * Initialises the SDK component with the SdkOptions provided.
     *
     * @param application The Application object.
     * @param options     The SdkOptions to apply
     */
    init {
        // This must run first, because sdkVersionName and every step below read injected fields.
        initComponent(application, options)
        Logger.info("Acme Android SDK Version " + sdkVersionName)
        logDeviceInfo()
        // When no appKey is given, the previously stored key is kept.
        options.appKey?.apply {
            settings.appKey = this
        }
        // Runs after the app key is stored and before the config listener is added.
        setupNotificationConfig(application, options)
        // Add listener for config load
        configService
                .addStatusListener { status ->
                    this.onConfigLoaded(status)
                }
        options.name?.apply {
            settings.currentTrackingId = this
        }
        // Falls back to OLInterstitialActivity when the options give no intent.
        var interstitialIntent = options.interstitialIntent
        if (interstitialIntent == null) {
            interstitialIntent = Intent(application, OLInterstitialActivity::class.java)
        }
        interstitialService
                .intent = interstitialIntent

        // Notification Channel creation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from API 26. Below that, no channel ID is stored.
            val customChannelId = options.channelId
            if (customChannelId != null) {

                // Using a notification channel provided by the developer
                settings
                        .notificationChannelId = customChannelId
                Logger.info("Using provided notification channel with ID: " + options.channelId)
            } else {

                // Default: creating channel with high importance
                settings
                        .notificationChannelId = "ol_notifications_channel"
                // With no NotificationManager, the channel ID is still stored but no channel is
                // created.
                if (notificationManager != null) {
                    // This ID must match the one stored just above, or notifications would name a
                    // channel that does not exist.
                    val notificationChannel = NotificationChannel("ol_notifications_channel",
                            appDetails.getAppName(), NotificationManager.IMPORTANCE_HIGH)
                    notificationChannel.enableVibration(true)
                    notificationChannel.enableLights(true)
                    notificationChannel.setShowBadge(true)
                    notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    // This runs on every start. For an existing channel, Android keeps the
                    // user-adjustable settings such as vibration and lights.
                    notificationManager?.createNotificationChannel(notificationChannel)
                    Logger.info("Created new notification channel with ID: ol_notifications_channel")
                } else {
                    Logger.warn("Failed to create notification channel! The NotificationManager was null")
                }
            }
        }
        // Register the SDK lifecycle observer
        val olObserver = OLProcessLifecycleObserver()
        // The same observer is given to the component and to the process lifecycle owner.
        appComponent.registerProcessObserver(olObserver)
        ProcessLifecycleOwner
                .get()
                .lifecycle.addObserver(olObserver)
        // The tracker is registered with both the component and the application, so it receives
        // activity callbacks.
        val tracker = ActivityLifecycleTracker()
        appComponent.registerActivityCallbacks(tracker)
        application.registerActivityLifecycleCallbacks(tracker)

        // Register any available device token to ensure up-to-date registration
        if (settings.deviceToken.isNotEmpty()) {
            remoteNotificationService
                    .registerDeviceToken(settings.deviceToken, null)
        }
        // KEEP leaves an already enqueued periodic request with this unique name in place instead
        // of replacing it.
        workManager
                .enqueueUniquePeriodicWork("com.pribelix.sdk.DEVICE_REGISTRATION_WORKER_PERIODIC_UNIQUE_NAME",
                        ExistingPeriodicWorkPolicy.KEEP,
                        DeviceRegistrationWorker.buildPeriodicRequest())
        Logger.info("Acme: SDK has been initialised.")
    }

    private fun logDeviceInfo() {
        Logger.info("Acme: ----------- Device Info -------------")
        Logger.info("Acme: Device Board:" + Build.BOARD)
        Logger.info("Acme: Device Bootloader:" + Build.BOOTLOADER)
        Logger.info("Acme: Device Brand:" + Build.BRAND)
        Logger.info("Acme: Device Name:" + Build.DEVICE)
        Logger.info("Acme: Device Display:" + Build.DISPLAY)
        Logger.info("Acme: Device Fingerprint:" + Build.FINGERPRINT)
        Logger.info("Acme: Device Hardware:" + Build.HARDWARE)
        Logger.info("Acme: Device HOST:" + Build.HOST)
        Logger.info("Acme: Device Build ID:" + Build.ID)
        Logger.info("Acme: Device Manufacturer:" + Build.MANUFACTURER)
        Logger.info("Acme: Device Model:" + Build.MODEL)
        Logger.info("Acme: Device Product:" + Build.PRODUCT)
        Logger.info("Acme: Device Tags:" + Build.TAGS)
        Logger.info("Acme: Device Type:" + Build.TYPE)
        Logger.info("Acme: Device User:" + Build.USER)
        //Log the build version
        Logger.info("Acme: Device Code Name:" + Build.VERSION.CODENAME)
        Logger.info("Acme: Device Release:" + Build.VERSION.RELEASE)
        Logger.info("Acme: Device SDK Version:" + Build.VERSION.SDK_INT)
        Logger.info("Acme: ----------- Device Info -------------")
    }

    /**
     * This is open so subclasses can swap dependencies. It is called from the constructor, so
     * subclass properties are not yet initialised when it runs. Overrides must set appComponent
     * and inject this.
     */
    protected open fun initComponent(application: Application, options: SdkOptions) {
        // No geo flag is given, so the geofence parts stay off.
        appComponent = SdkComponent.builder().setContext(application.applicationContext)
                .setConfig(options)
                .setEnabled(false)
                .setSettings(dependencyFactory)
                .build()
        appComponent.inject(this)
    }

    private fun setupNotificationConfig(application: Application, options: SdkOptions) {

        // Notification smallIcon setup
        var smallIconResource: Int = options.smallIconRes
        // Without a smallIconRes (-1), the statusBarIcon is the small icon.
        if (smallIconResource == -1) {
            Logger.debug("Using provided statusBarIcon for notification smallIcon")
            smallIconResource = options.statusBarIconRes
        }

        // Apply the smallIcon resource
        settings
                .appIconRes = smallIconResource
        settings
                .iconCache = options.statusBarIconRes

        // Apply the accent color to settings if provided
        if (options.accentColorRes != -1) {
            settings
                    .iconBackgroundColor = ContextCompat.getColor(application, options.accentColorRes)
        }
    }

    /**
     * Called when the config has been retrieved (can be either successfully or not). Unless the status is an
     * error, any received geo config is applied.
     */
    private fun onConfigLoaded(status: ConfigService.ConfigStatus?) {

        // We only need to act when the config has been loaded
        if (status == ConfigService.ConfigStatus.ERROR) {
            // On ERROR the current location settings are left unchanged.
            return
        }
        // Without a geofence service, no geo config is applied at all.
        if (geofenceService === null) {
            return
        }
        try {
            if (!configService
                            .hasConfig(ConfigService.ConfigType.GEO)) {
                return
            }
            val config: JSONObject? = configService
                    .getConfig(ConfigService.ConfigType.GEO)
            if (config === null) {
                return
            }

            // Require a 'geo_mode' key in the config JSON
            val mode: LocationSettings.GeoMode = LocationSettings.GeoMode
                    .values()[config.getInt("geo_mode")]

            // Make sure that deprecated Mode 1 is disabled, returning early without applying any settings.
            if (mode === LocationSettings.GeoMode.Mode1) {
                Logger
                        .warn("Found geo config set to Mode 1, but this mode is no longer supported as of Acme SDK 2.0.0! " + "To fix this issue, contact Acme Support to set your geo config to Mode 2. Disabling geo features for now.")
                return
            }

            // Apply the new config values to trackers
            locationSettings
                    .applyLocationConfig(config)
            locationSettings
                    .applyGeoConfig(config)

            // Notify the geofence service
            geofenceService?.refresh()
        } catch (ex: Exception) {
            Logger
                    .warn("Exception caught in geo config: $ex")
        }
        // Reached only after applying or catching an exception, because the early returns skip
        // this log.
        Logger.info("Loaded config with status $status")
    }

    companion object {

        /**
         * The default endpoints are used unless this is replaced before construction.
         */
        @JvmStatic
        var dependencyFactory: EndpointProvider = ProductionEndpoints()
    }


}
