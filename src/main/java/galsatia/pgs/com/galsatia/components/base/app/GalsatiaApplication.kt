/*
 * Sets up the app-wide services when the process starts and offers shared helpers for activity
 * state, connectivity, notification channels and analytics. onCreate stores the singleton instance
 * and builds the dependency graph. It then starts time handling, crash reporting, release-only
 * Google Analytics trackers, Firebase, the foreground watcher, the ORMLite date persister, Mapbox
 * and, from Android 8.0, notification groups and channels. The trackers list filled there is the
 * only state the analytics methods read. sendAnalyticsEvent first loads the current itinerary and
 * then passes the built event to sendEvent.
 */
package galsatia.pgs.com.galsatia.components.base.app

import android.annotation.TargetApi
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.support.annotation.StringRes
import net.danlew.android.joda.JodaTimeAndroid
import com.appex.audley.R
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.firebase.FirebaseApp
import com.j256.ormlite.field.DataPersisterManager
import com.mapbox.mapboxsdk.Mapbox
import io.fabric.sdk.android.Fabric
import io.reactivex.disposables.Disposable
import okhttp3.OkHttpClient
import galsatia.pgs.com.galsatia.components.base.tracking.AnalyticsDimension
import galsatia.pgs.com.galsatia.components.base.tracking.buildEvent
import galsatia.pgs.com.galsatia.components.base.tracking.getTripPhase
import galsatia.pgs.com.galsatia.di.AppComponent
import galsatia.pgs.com.galsatia.di.AppModule
import galsatia.pgs.com.galsatia.di.DaggerAppComponentBuilder
import galsatia.pgs.com.galsatia.di.PreferencesModule
import galsatia.pgs.com.galsatia.components.holders.ItineraryHolder
import galsatia.pgs.com.galsatia.components.network.NetworkChecker
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingSingleObserver
import galsatia.utils.ForegroundSingleton
import galsatia.pgs.com.galsatia.utils.di.MapsFeatureModule
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.pgs.com.galsatia.utils.login.LoginViewStyler
import galsatia.pgs.com.galsatia.utils.time.DateTimeLongType

@Suppress("MemberVisibilityCanPrivate")
open class GalsatiaApplication : Application() {

    /**
     * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var appScopedComponent: AppComponent

    var isActive: Boolean = false
        private set

    // Started activities; the app is active while one of them is started.
    private var startedActivities = 0

    var debugMode: Boolean = false

    var timestamp: Long = 0

    /**
     * Stays empty outside release builds, so the screen view and event methods then send nothing.
     */
    private var trackers: MutableList<Tracker> = ArrayList()

    /**
     * Subclasses may override this to adjust the builder they are given; the default changes
     * nothing.
     */
    open fun configureOkHttp(okHttpClientBuilder: OkHttpClient.Builder) {}

    override fun onCreate() {
        super.onCreate()
        // Set first so getInstance already returns this object to code that runs during the rest
        // of startup.
        instance = this
        val context = this

        // The component is built once per process from the application, preferences and maps
        // modules; the first two are given this application as their context.
        appScopedComponent = DaggerAppComponentBuilder.builder()
                .build()
                .createComponent(AppModule(context), PreferencesModule(context), MapsFeatureModule())

        // Bundled library that needs the application context before the rest of the setup
        JodaTimeAndroid.init(context)
        // The crash reporting core is made here and handed to Fabric together with Crashlytics
        // further down.
        val core = CrashlyticsCore.Builder().build()

        if (LoginViewStyler.isReleaseBuild()) {
            val googleAnalytics = GoogleAnalytics.getInstance(context)
            // One tracker is created for each ID in the string array resource; with three entries,
            // every hit below goes out three times.
            resources.getStringArray(R.array.google_analytics_trackers_list).asList().forEach {
                @Suppress("LocalVariableName")
                val tracker = googleAnalytics.newTracker(it)
                tracker.enableExceptionReporting(true)
                // Advertising ID collection is off for these trackers, while uncaught exceptions
                // and activity screens are reported automatically.
                tracker.enableAdvertisingIdCollection(false);
                tracker.enableAutoActivityTracking(true)
                trackers.add(tracker)
            }
        }

        Fabric.with(context, Crashlytics.Builder().core(core).build())
        FirebaseApp.initializeApp(context)
        ForegroundSingleton.register(this)
        // Registers the DateTimeLongType persister with ORMLite, so database classes set up
        // afterwards can map fields through it.
        DataPersisterManager.registerDataPersisters(DateTimeLongType())

        // The Mapbox token is chosen by build type; an ExceptionInInitializerError from the SDK is
        // logged instead of ending startup.
        try {
            if (LoginViewStyler.isReleaseBuild()) {
                Mapbox.getInstance(this, getString(R.string.map_box_token_release))
            } else {
                Mapbox.getInstance(this, getString(R.string.map_box_token_test))
            }
        } catch (e: ExceptionInInitializerError) {
            Logger.logException(e)
        }

        createNotificationChannels()
    }

    /**
     * Pairs with deactivate, one call each when an activity starts and when it stops; activate
     * sets isActive whatever the count is.
     */
    fun activate() {
        startedActivities++
        isActive = true
    }

    /**
     * Decrements first, then compares: with two started activities, one stop leaves 1 and isActive
     * stays true, and the second stop leaves 0 and false.
     */
    fun deactivate() {
        isActive = --startedActivities > 0
    }

    fun isOnline() = NetworkChecker.isMobileConnected(this)

    fun isConnected() = NetworkChecker.isConnected(this)

    private fun createNotificationChannels() {
        // Notification channels exist only from API 26, so older devices skip all of this setup.
        if (Build.VERSION.SDK_INT < 26) {
            return
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Both groups are registered before the channels, which attach to them by the same group
        // ID strings.
        val standartGroup = NotificationChannelGroup(getString(R.string.standard_notification_group_id), getString(R.string.standard_notification_group_name))
        val refreshGroup = NotificationChannelGroup(getString(R.string.refreshing_notification_group_id), getString(R.string.refreshing_notification_group_name))

        notificationManager.createNotificationChannelGroup(standartGroup)
        notificationManager.createNotificationChannelGroup(refreshGroup)

        // Five alerting channels go into the standard group and three quiet ones into the
        // refreshing group; creating them again with the same IDs on each start does not change
        // the importance or behaviour of channels that already exist.
        createChannel(notificationManager, getString(R.string.flights_data_notification_channel_id),
                getString(R.string.flights_data_notification_channel_name))
        createChannel(notificationManager, getString(R.string.gps_notification_channel_id), getString(R.string.gps_notification_channel_name))
        createChannel(notificationManager, getString(R.string.timed_notification_channel_id), getString(R.string.timed_notification_channel_name))
        createChannel(notificationManager, getString(R.string.inspiration_notification_channel_id), getString(R.string.inspiration_notification_channel_name))
        createChannel(notificationManager, getString(R.string.other_notification_channel_id), getString(R.string.other_notification_channel_name))

        createRefreshChannel(notificationManager, getString(R.string.flights_refresh_notification_channel_id),
                getString(R.string.flights_refresh_notification_channel_name))
        createRefreshChannel(notificationManager, getString(R.string.maps_download_notification_channel_id),
                getString(R.string.maps_download_notification_channel_name))
        createRefreshChannel(notificationManager, getString(R.string.app_data_refresh_notification_channel_id),
                getString(R.string.app_data_refresh_notification_channel_name))
    }

    @Suppress("SameParameterValue")
    @TargetApi(Build.VERSION_CODES.O)
    private fun createChannel(notificationManager: NotificationManager, channelId: String, channelName: String) {
        // High importance lets these notifications make sound and show as heads-up alerts; private
        // visibility hides their content on a secure lock screen.
        val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
        channel.apply {
            @Suppress("LocalVariableName")
            enableLights(true)
            enableVibration(true)
            lightColor = getColor(R.color.accent_color)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            group = getString(R.string.standard_notification_group_id)
            setShowBadge(true)
        }

        notificationManager.createNotificationChannel(channel)
    }

    @Suppress("SameParameterValue")
    @TargetApi(Build.VERSION_CODES.O)
    private fun createRefreshChannel(notificationManager: NotificationManager, channelId: String, channelName: String) {
        // IMPORTANCE_LOW keeps refresh and download progress notifications silent. This matches
        // the lights, vibration and badge all being off below.
        val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
        channel.apply {
            @Suppress("LocalVariableName")
            enableLights(false)
            enableVibration(false)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            group = getString(R.string.refreshing_notification_group_id)
            setShowBadge(false)
        }

        notificationManager.createNotificationChannel(channel)
    }

    /**
     * The screen name is set on each tracker before the hit, so it stays on that tracker for later
     * hits too. Both custom dimensions fall back to "Unknown" when no itinerary is given.
     */
    fun sendScreenView(@StringRes screenNameId: Int, itinerary: Itinerary?) {
        trackers.forEach {
            it.setScreenName(getString(screenNameId))
            val eventBuilder = HitBuilders.ScreenViewBuilder()
            eventBuilder.setCustomDimension(AnalyticsDimension.OPERATOR_CODE.code, itinerary?.refPrefix ?: "Unknown")
            eventBuilder.setCustomDimension(AnalyticsDimension.PHASE.code, itinerary?.let {
                getTripPhase(it)
            } ?: "Unknown")
            it.send(eventBuilder.build())
        }
    }

    /**
     * The itinerary loads asynchronously, so the event is sent in a callback, possibly after this
     * method returns. The optional label function gets that itinerary, or null if loading fails,
     * and value is passed on unchanged.
     */
    fun sendAnalyticsEvent(category: Int, action: Int, label: ((Itinerary?) -> String?)? = null, value: Long? = null) {
        ItineraryHolder.getInstance(this).getItinerary().subscribe(object : ErrorLoggingSingleObserver<Itinerary>() {
            // The Disposable is not kept, so a started lookup cannot be cancelled from here.
            override fun onSubscribe(d: Disposable) {}

            override fun onSuccess(itinerary: Itinerary) {
                val event = buildEvent(this@GalsatiaApplication, category, action, label?.invoke(itinerary), value, itinerary)

                sendEvent(event)
            }

            override fun onError(e: Throwable) {
                // The base handler runs first; the event is still built and sent, only without
                // itinerary data.
                super.onError(e)
                val event = buildEvent(this@GalsatiaApplication, category, action, label?.invoke(null), value, null)

                sendEvent(event)
            }
        })
    }

    /**
     * Sends the same hit map to every tracker in list order; with no trackers, nothing is sent.
     */
    fun sendEvent(event: Map<String, String>) {
        trackers.forEach {
            it.send(event)
        }
    }

    companion object {
        /**
         * Null until onCreate runs, and getInstance returns it as nullable, so callers have to
         * handle null.
         */
        @Suppress("StaticFieldLeak")
        private var instance: GalsatiaApplication? = null

        fun getInstance() = instance

    }

}
