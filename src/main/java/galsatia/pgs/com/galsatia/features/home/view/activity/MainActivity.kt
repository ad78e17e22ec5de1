/*
 * Runs the home screen for one itinerary. It reads its start flags from the launching intent or
 * the saved state, sends the user to login when the itinerary id is not positive, and then binds
 * the toolbar, the left and right drawers, the bottom button panel and the staggered slide-in
 * animation. Itinerary data comes from ItineraryHolder through RxJava subscriptions, and each of
 * them is added to compositeDisposable, which onDestroy disposes. Download and notification
 * broadcasts, plus EventBus events for download errors, read-state changes and refresh results,
 * re-apply the itinerary and reload the drawer entries. Each onResume either continues the
 * notification flow or decides from a stored auto-open notification whether to open the
 * inspiration screen, and it otherwise starts a one-time refresh.
 */
package galsatia.pgs.com.galsatia.features.home.view.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.widget.AdapterView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.appex.audley.R
import com.bumptech.glide.RequestBuilder
import com.crashlytics.android.Crashlytics
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.sql.SQLException
import java.util.Date
import java.util.TreeMap
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.joda.time.LocalDateTime
import galsatia.pgs.com.galsatia.components.base.activity.AbstractItineraryActivity
import galsatia.pgs.com.galsatia.components.base.activity.BaseItineraryActivity
import galsatia.pgs.com.galsatia.components.base.activity.sendAnalyticsEvent
import galsatia.pgs.com.galsatia.components.bottompanel.ButtonPanel
import galsatia.pgs.com.galsatia.components.bottompanel.ButtonPanel.ButtonState
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.drawer.DrawerAdapter
import galsatia.pgs.com.galsatia.components.holders.ItineraryHolder
import galsatia.pgs.com.galsatia.components.services.downloaders.model.DownloadError
import galsatia.pgs.com.galsatia.components.services.refresh.ItineraryRefreshService
import galsatia.pgs.com.galsatia.components.services.refresh.events.ItineraryRefreshEvent
import galsatia.pgs.com.galsatia.components.taskmanager.DownloadTaskManager
import galsatia.pgs.com.galsatia.components.taskmanager.model.ItineraryDownloadTask
import galsatia.pgs.com.galsatia.components.webview.WebViewActivity
import galsatia.pgs.com.galsatia.itinerary.ClientRepository
import galsatia.pgs.com.galsatia.itinerary.DocumentSync
import galsatia.pgs.com.galsatia.itinerary.FlightRepository
import galsatia.pgs.com.galsatia.itinerary.InspirationManager
import galsatia.pgs.com.galsatia.itinerary.ItineraryRepository
import galsatia.pgs.com.galsatia.itinerary.NotificationLoader
import galsatia.pgs.com.galsatia.itinerary.WeatherRepository
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingCompletableObserver
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingObserver
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingSingleObserver
import galsatia.pgs.com.galsatia.features.faq.FaqTermsAboutActivity
import galsatia.pgs.com.galsatia.features.flights.model.database.Flight
import galsatia.pgs.com.galsatia.features.flights.view.list.FlightsActivity
import galsatia.pgs.com.galsatia.features.home.view.adapter.ClientsListAdapter
import galsatia.pgs.com.galsatia.features.home.view.animation.PausableTranslateAnimation
import galsatia.pgs.com.galsatia.features.home.view.custom.RightDrawerListener
import galsatia.pgs.com.galsatia.features.home.view.custom.TimerView
import galsatia.pgs.com.galsatia.features.inspirations.view.activity.InspirationsActivity
import galsatia.pgs.com.galsatia.features.journals.view.activity.JournalActivity
import galsatia.pgs.com.galsatia.features.login.StandardLoginActivity
import galsatia.pgs.com.galsatia.features.maps.OfflineMapsDialogs
import galsatia.pgs.com.galsatia.features.notifications.events.readstate.ReadStateEventsHolder
import galsatia.pgs.com.galsatia.features.notifications.fcm.GcmIntentService
import galsatia.pgs.com.galsatia.features.notifications.fcm.MyFcmListenerService
import galsatia.pgs.com.galsatia.features.notifications.model.NotificationVM
import galsatia.pgs.com.galsatia.features.notifications.view.NotificationsActivity
import galsatia.pgs.com.galsatia.features.pdf.view.activity.MainPdfActivity
import galsatia.pgs.com.galsatia.features.pdf.view.activity.PdfActivity
import galsatia.pgs.com.galsatia.features.sbi.view.activity.SbiActivity
import galsatia.pgs.com.galsatia.features.sbi.view.activity.SbiListActivity
import galsatia.pgs.com.galsatia.features.settings.AppSettings
import galsatia.pgs.com.galsatia.features.settings.view.SettingsActivity
import galsatia.pgs.com.galsatia.features.trips.view.activity.SavedTripsActivity
import galsatia.pgs.com.galsatia.features.weather.forecast.RankedWeatherForecast
import galsatia.pgs.com.galsatia.features.weather.view.activity.WeatherActivity
import galsatia.pgs.com.galsatia.features.weather.view.activity.WeatherItemActivity
import galsatia.pgs.com.galsatia.model.Client
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.assets.Document
import galsatia.pgs.com.galsatia.model.location.Location
import galsatia.utils.ScreenDimens
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.pgs.com.galsatia.utils.login.LoginViewStyler
import galsatia.pgs.com.galsatia.utils.ui.ViewUtils
import galsatia.pgs.com.galsatia.utils.ui.dialog.DialogManager
import galsatia.pgs.com.galsatia.utils.ui.toolbar.ShareImageHelper
import galsatia.pgs.com.galsatia.utils.ui.toolbar.ToolbarHelper

/**
 * Acts as the item click listener of the left drawer list, which setupDrawer wires to this
 * activity, so onItemClick receives every menu tap.
 */
class MainActivity : AbstractItineraryActivity(), AdapterView.OnItemClickListener {

    /**
     * Starts from the DO_REFRESH intent extra, which defaults to true. After recreation it is read
     * from a saved bundle, and since onSaveInstanceState stores no DO_REFRESH value it reads false
     * there. refreshItinerary clears it, so refreshIfNeeded triggers at most one refresh.
     */
    private var refreshOnResume = false
    /**
     * Becomes true once the inspiration screen has been opened on top of this one. While true,
     * startInspirationOrRefresh skips the auto-open check and only runs the notification flow. It
     * is kept across recreation under AUTOOPEN_KEY.
     */
    private var autoOpened = false
    /**
     * Read from EXTRA_START_ANIMATION on every creation and never saved. When true, it enables the
     * slide-in and the early client dialog, and it also stops refreshIfNeeded from refreshing.
     */
    private var startAnimation = false
    /**
     * Set by startAfterUpgrade through DB_UPGRADE and consumed once by showStartupDialogs, which
     * starts the push registration service and then clears it.
     */
    private var dbUpgrade = false
    /**
     * Reset to false by fcmReceiver and saved across recreation. setupViews only offers the client
     * dialog on a start animation while it is false.
     */
    private var notificationReminderShowed = false
    /**
     * Set through setRefreshing(true) once the user confirms a client, so that
     * handleItineraryLoaded does not ask again, including after recreation.
     */
    private var clientSelected = false
    /**
     * Set as soon as slideIn has scheduled its animations and saved in the instance state, so a
     * recreated activity does not replay the slide-in.
     */
    private var animationFinished = false
    private var animating = false
    /**
     * Makes the notification text from the launching intent show at most once, also across
     * recreation.
     */
    private var singleNotificationShown = false

    /**
     * Last itinerary applied by setSelectedItinerary, or null before the first load. Its photo and
     * logo timestamps decide whether the background must reload, and its refPrefix is attached to
     * analytics events.
     */
    private var itinerary: Itinerary? = null

    /** Main drawer layout. */
    private var drawerLayout: DrawerLayout? = null

    /** Dialog used to show download errors. */
    private var alertDialog: AlertDialog? = null

    private var drawerButton: ImageView? = null
    /** Left drawer menu adapter. */
    private var drawerAdapter: DrawerAdapter? = null

    private var logoView: ImageView? = null
    private var footerPanel: View? = null

    /**
     * Returned by getContentView.
     */
    private var contentFrame: FrameLayout? = null
    /**
     * Created first thing in onCreate, before any subscription can add to it. Every Disposable
     * from this class is collected here and disposed in onDestroy, which drops pending callbacks
     * into views that no longer exist.
     */
    private lateinit var compositeDisposable: CompositeDisposable
    private var preferences: SharedPreferences? = null

    /**
     * Holds ten slots, but setupAnimations fills only indexes 0 to 5 and slideIn reads at most
     * indexes 0 to 4.
     */
    private var animations: Array<PausableTranslateAnimation?>? = null

    /**
     * Never assigned in this class. onCreate calls appComponent.inject(this) before any view
     * setup, and the field has to be set by then.
     */
    lateinit var inspirationManager: InspirationManager

    /**
     * Never assigned in this class. It must be set before the map button or the maps reminder
     * dialog uses it.
     */
    lateinit var mapActivityStarter: OfflineMapsDialogs

    /**
     * Shows itinerary.summary. setItinerary and the client dialog both rewrite it.
     */
    lateinit var submitTextView: TextView

    lateinit var buttonPanel: ButtonPanel

    /**
     * Shown only when the itinerary has the SBI operator feature. Opening it launches SbiActivity
     * through openSbi(true).
     */
    lateinit var rightDrawer: View

    lateinit var timerView: TimerView

    lateinit var mBgImageView: ImageView

    /**
     * Current selected itinerary id.
     *
     * @return Selected itinerary id or -1 in case none is selected yet.
     */
    var selectedItineraryId: Int = -1
        /**
         * Assigned once in onCreate from the base class's itineraryId. A value of zero or below
         * sends the user to login before any view exists.
         */
        private set

    /**
     * Marks whether a client has been selected for the itinerary.
     *
     * @param isRefreshing Whether a client has been selected.
     */
    fun setRefreshing(isRefreshing: Boolean) {
        // Despite its name, this only records whether a client is chosen. handleItineraryLoaded
        // reads the flag.
        clientSelected = isRefreshing
    }

    fun getDrawerLayout(): DrawerLayout? {
        return drawerLayout
    }

    /**
     * Time in epoch milliseconds of the last no-connection toast, or -1 if none has been shown
     * yet. showNoConnectionToast uses it to throttle repeats.
     */
    private var lastNoConnectionToast: Long = -1

    /**
     * Exposes the download-error dialog kept in alertDialog. The OK button built in showDialog
     * dismisses it through this getter.
     */
    val actionBarDrawerToggle: AlertDialog?
        get() = alertDialog

    fun getDrawerAdapter(): DrawerAdapter? {
        return drawerAdapter
    }

    /**
     * Callback used when either download tasks progress or it's state changes.
     */
    private val downloadReceiver = object : DownloadTaskManager.ProgressReceiver() {
        override fun getItineraryId(): Int {
            return selectedItineraryId
        }

        override fun onItineraryProgress() {
            buttonPanel.updateButtonsFromTasks(this@MainActivity, 0)
        }
    }

    /**
     * Used to detect even when to refresh something, based on FCM events.
     */
    private val fcmReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            notificationReminderShowed = false
            val itineraryId = intent.getIntExtra("INTENT_ITINERARY_ID", 0)
            if (itineraryId == itineraryHolder.itineraryId) {
                setSelectedItinerary()
            }
            reloadAll()
        }
    }

    /**
     * Picks the dialog text by error type: NETWORK and OUT_OF_MEMORY get their own title and
     * message, and any other type gets the generic download message. showDialog does nothing while
     * a previous error dialog is still visible, but the buttons are always refreshed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadError(errorEvent: DownloadError) {
        if (errorEvent.errorType == DownloadError.ErrorType.NETWORK) {
            showDialog(getString(R.string.internet_required_dialog_title), R.string.internet_required_dialog_msg)
        } else if (errorEvent.errorType == DownloadError.ErrorType.OUT_OF_MEMORY) {
            showDialog(getString(R.string.out_of_memory_dialog), R.string.out_of_memory_dialog_msg)
        } else {
            showDialog()
        }
        buttonPanel.updateButtonsFromTasks(this, 0)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNotificationsStateChangeReceivedMainActivity(event: ReadStateEventsHolder) {
        Logger.logInfoWithTag(javaClass, "Notifications state changed")
        reloadNotificationsState()
    }

    /**
     * Compares the event's refCode with the current itinerary's refNumber. A failed refresh of the
     * current itinerary only closes the refresh dialog, and failures for other codes are ignored.
     * A successful refresh of the current itinerary also re-runs the startup dialogs and
     * re-applies it. Any success reloads the drawer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onItineraryRefreshEvent(event: ItineraryRefreshEvent) {
        ItineraryHolder.getInstance(this).getItinerary().subscribe(object : ErrorLoggingSingleObserver<Itinerary>() {

            override fun onSuccess(itinerary: Itinerary) {
                val refNumber = itinerary.refNumber
                if (!event.success) {
                    if (refNumber == event.refCode) {
                        DialogManager.getInstance().dismiss()
                    }
                    return
                }
                if (refNumber == event.refCode) {
                    DialogManager.getInstance().dismiss()
                    showStartupDialogs(itinerary)
                    setSelectedItinerary()
                }
                reloadAll()
            }

            override fun onSubscribe(d: Disposable) {
                compositeDisposable.add(d)
            }
        })
    }

    /**
     * The order matters here: the disposable container exists before anything subscribes, and
     * EventBus is registered before the early login exit, so the unregister in onDestroy always
     * has a match. The local receivers and the views are set up only for a valid itinerary.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        compositeDisposable = CompositeDisposable()

        appComponent.inject(this)
        EventBus.getDefault().register(this)

        // After recreation the saved flags take precedence. On a fresh start only DO_REFRESH and
        // the auto-open flag come from the intent, and the other saved flags keep their false
        // defaults.
        if (savedInstanceState != null) {
            animationFinished = savedInstanceState.getBoolean(INSTANCE_ANIMATION_FINISHED)
            clientSelected = savedInstanceState.getBoolean(INSTANCE_CLIENT_SELECTED)
            notificationReminderShowed = savedInstanceState.getBoolean(INSTANCE_NOTIFICATION_REMINDER_SHOWED)

            refreshOnResume = savedInstanceState.getBoolean("DO_REFRESH")
            autoOpened = savedInstanceState.getBoolean(AUTOOPEN_KEY)
            singleNotificationShown =
                    savedInstanceState.getBoolean("EXTRA_IS_SINGLE_NOTIFICATION_FROM_INTENT_SHOWED")
        } else {
            refreshOnResume = intent.getBooleanExtra("DO_REFRESH", true)
            autoOpened = intent.getBooleanExtra(AUTOOPEN_KEY, false)
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this)

        // These two extras are read from the intent on every creation, so the same values return
        // after recreation.
        startAnimation = intent.getBooleanExtra("EXTRA_START_ANIMATION", false)
        dbUpgrade = intent.getBooleanExtra("DB_UPGRADE", false)

        selectedItineraryId = itineraryId

        // With no usable itinerary, login is started and this activity finishes before
        // setContentView. None of the lateinit views get assigned in that case.
        if (selectedItineraryId <= 0) {
            StandardLoginActivity.launchForResult(this, false)
            finish()
            return
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, DownloadTaskManager.progressFilter)
        LocalBroadcastManager.getInstance(this).registerReceiver(fcmReceiver, MyFcmListenerService.itineraryUpdateFilter)

        setupViews(savedInstanceState)
    }

    /**
     * Runs on every resume, including a return from the inspiration or document screens, so the
     * drawer, the buttons and the auto-open or notification decision are re-evaluated each time.
     */
    override fun onResume() {
        super.onResume()
        setScreenName(R.string.ga_main_activity_name)
        reloadAll()
        buttonPanel.updateButtonsFromTasks(this, 0)
        startInspirationOrRefresh()
    }

    /**
     * Dismisses whatever DialogManager is showing, such as the refresh dialog, so it does not stay
     * attached while the activity is in the background.
     */
    override fun onPause() {
        super.onPause()
        DialogManager.getInstance().dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.dispose()
        EventBus.getDefault().unregister(this)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fcmReceiver)
    }

    /**
     * DO_REFRESH is not written here, and startAnimation and dbUpgrade always come from the intent
     * again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(INSTANCE_ANIMATION_FINISHED, animationFinished)
        outState.putBoolean(INSTANCE_CLIENT_SELECTED, clientSelected)
        outState.putBoolean(INSTANCE_NOTIFICATION_REMINDER_SHOWED, notificationReminderShowed)
        outState.putBoolean(AUTOOPEN_KEY, autoOpened)
        outState.putBoolean("EXTRA_IS_SINGLE_NOTIFICATION_FROM_INTENT_SHOWED", singleNotificationShown)
        super.onSaveInstanceState(outState)
    }

    /**
     * Sets up the layout, the selected itinerary and the start animation.
     */
    private fun setupViews(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_main)

        bindViews()
        setSelectedItinerary(true)

        setupAnimations()

        // On an animated start the itinerary is loaded on the io scheduler so the client picker
        // can be offered, unless a reminder flag is set.
        if (startAnimation) {
            itineraryHolder.getItinerary().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ErrorLoggingSingleObserver<Itinerary>() {

                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onSuccess(itinerary: Itinerary) {
                        if (!notificationReminderShowed) {
                            handleItineraryLoaded(itinerary)
                        }
                    }
                })
        }

        if (savedInstanceState == null) {
            startFirstLaunch()
        }
    }

    /**
     * Binds views before wiring listeners, because findViews assigns the lateinit fields that the
     * timer, panel and drawer setup use.
     */
    private fun bindViews() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        ToolbarHelper.setupMainToolbar(supportActionBar!!, toolbar, true)

        findViews()

        timerView.setOnTimerChangeListener(TimerFinishedListener())
        timerView.applyTypefaces()
        timerView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The timer only opens SBI when the task named "brief" for this itinerary exists
                // and reports progress 100. Taps before that do nothing.
                val briefTask = DownloadTaskManager.getInstance(this@MainActivity).
                        get(itineraryId, "brief")
                if (briefTask != null && briefTask.getProgress() == 100) {
                    openSbi(false)
                }
            }
        })

        setupBottomPanelButtons()
        setupDrawer()
    }

    /**
     * Assigns every lateinit view. A layout missing shareButton fails here with an
     * IllegalStateException instead of later.
     */
    private fun findViews() {
        buttonPanel = findViewById<View>(R.id.buttonPanel) as ButtonPanel
        rightDrawer = findViewById<View>(R.id.right_drawer)
        footerPanel = findViewById(R.id.footer_panel)
        // Without footer text the footer is hidden and shrunk to a height of 1 px, so it keeps
        // almost no space while staying in the layout.
        if (!LoginViewStyler.hasFooterText(this)) {
            footerPanel!!.setVisibility(View.INVISIBLE)
            val layoutParams = footerPanel!!.getLayoutParams()
            layoutParams.height = 1
            footerPanel!!.setLayoutParams(layoutParams)
        }
        submitTextView = findViewById<View>(R.id.submit) as TextView
        contentFrame = findViewById<FrameLayout>(R.id.content_frame)
        drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        // A fully transparent scrim, so an open drawer does not darken the home screen.
        drawerLayout?.setScrimColor(0x00000000)
        logoView = findViewById<ImageView>(R.id.iv_logo)
        drawerButton = findViewById<ImageView>(R.id.drawerButton)
        timerView = findViewById<View>(R.id.timerView) as TimerView
        mBgImageView = findViewById<View>(R.id.itinerary_bg_iv) as ImageView
        val shareButton = findViewById<View>(R.id.shareButton) ?: throw IllegalStateException("No share BTN")

        shareButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(button: View) {
                ShareImageHelper.shareNamedScreen(this@MainActivity)
                sendAnalyticsEvent(R.string.ga_event_category_share,
                        R.string.ga_event_action_share_main_activity,
                        { itinerary?.refPrefix })
            }
        })
    }

    /**
     * Clears the old drawable first so a previous itinerary's background is not shown while the
     * new one loads. It then loads the non-preload background into the view and, for one styling
     * variant, the logo scaled by screen height.
     */
    private fun setupBackgroundStates() {
        mBgImageView.setImageDrawable(null)
        val itineraryHolder = itineraryHolder

        itineraryHolder.getBackgroundImage().loadBackground(false)
            .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ErrorLoggingObserver<RequestBuilder<Drawable>>() {

                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                override fun onNext(drawableGlideRequestBuilder: RequestBuilder<Drawable>) {
                    drawableGlideRequestBuilder.into(mBgImageView)
                }
            })

        // The display metrics are refreshed from the default display, and their heightPixels value
        // is passed to loadLogo.
        val metrics = ScreenDimens.getDisplayMetrics(this)
        val wm = windowManager
        wm.defaultDisplay.getMetrics(metrics)
        if (LoginViewStyler.isAudleyOrSailing() && logoView != null) {
            itineraryHolder.getBackgroundImage().loadLogo(logoView!!, metrics.heightPixels.toFloat())
        }

        observeBackgroundLayout()
    }

    /**
     * Waits for the first layout pass that gives the background view a non-zero size. It then
     * removes itself so it runs once and preloads the loadBackground(true) request at exactly that
     * width and height.
     */
    private fun observeBackgroundLayout() {
        mBgImageView.viewTreeObserver
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (mBgImageView.width > 0
                        && mBgImageView.height > 0) {
                        ViewUtils.removeLayoutListener(mBgImageView, this)
                        itineraryHolder.getBackgroundImage().loadBackground(true)
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : ErrorLoggingObserver<RequestBuilder<Drawable>>() {

                                override fun onSubscribe(d: Disposable) {
                                    compositeDisposable.add(d)
                                }

                                override fun onNext(drawableGlideRequestBuilder: RequestBuilder<Drawable>) {
                                    drawableGlideRequestBuilder.preload(mBgImageView.width,
                                            mBgImageView.height)
                                }
                            })
                    }
                }
            })
    }


    /**
     * Builds six translate animations that start at logoAnim and end at 0. For example, a display
     * 1080 px wide gives logoAnim = -1620, which places each view fully off the left edge. Offsets
     * rise by 500 ms from 2000: index 0 starts at 2000 ms, index 5 at 4500 ms, and each one lasts
     * 500 ms.
     */
    private fun setupAnimations() {
        val windowManager = windowManager
        val display = windowManager.defaultDisplay
        val logoAnim = display.width * -1.5f

        animations = arrayOfNulls(10)

        // Views slide in one after another, starting after two seconds
        var offset = 2000
        for (i in 0..5) {
            animations!![i] = PausableTranslateAnimation(logoAnim, 0f, 0f, 0f)
            animations!![i]!!.duration = 500
            animations!![i]!!.startOffset = offset.toLong()
            offset += 500
        }

        // The button panel layout hook is registered on every setup, whether or not the slide-in
        // runs.
        animating = false
        setupButtonPanelLayout()

        if (startAnimation && !animationFinished) {
            slideIn(logoAnim)
        }
    }

    /**
     * Keys are taken from viewMap.size at insertion, so they stay consecutive even when optional
     * views are left out. If the timer is hidden, for example, buttonPanel gets key 2 and starts
     * at 3000 ms. The map is a TreeMap, so iteration follows key order.
     */
    private fun slideIn(logoAnim: Float) {
        animating = true
        val viewMap = TreeMap<Int, View>()
        viewMap.put(viewMap.size, logoView!!)
        viewMap.put(viewMap.size, submitTextView)
        if (timerView.isTimerVisible) {
            viewMap.put(viewMap.size, timerView)
        }
        viewMap.put(viewMap.size, buttonPanel)
        if (LoginViewStyler.isAudleyOrSailing()) {
            viewMap.put(viewMap.size, footerPanel!!)
        }

        for ((key, value) in viewMap) {
            // Each view is moved off-screen at once so it stays hidden during its start offset.
            // When its animation starts, the real translation is reset to 0 and the
            // TranslateAnimation, which starts from logoAnim, takes over the motion without
            // doubling the offset.
            value.setTranslationX(logoAnim)
            animations!![key]?.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    value.setTranslationX(0f)
                }

                override fun onAnimationEnd(animation: Animation) {
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })
            value.startAnimation(animations!![key])
        }
        // Marked finished as soon as the animations are scheduled, not when they end, so
        // recreation during the slide-in does not replay it.
        animationFinished = true;
    }

    /**
     * Removes the listener on its first callback, so runOnFirstLayout runs exactly once per setup.
     */
    private fun setupButtonPanelLayout() {
        buttonPanel.viewTreeObserver
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    ViewUtils.removeLayoutListener(buttonPanel, this)
                    buttonPanel.runOnFirstLayout()
                }
            })
    }

    /**
     * A null itinerary only logs a warning. Otherwise the client picker opens when the itinerary
     * has clients and none has been confirmed yet.
     */
    private fun handleItineraryLoaded(itinerary: Itinerary?) {
        if (itinerary == null) {
            Logger.logWarningWithTag(this@MainActivity.javaClass, "Itinerary was null")
            return
        }

        itinerary.id!!
        itinerary.inspiration?.id

        val clients = itinerary.clients
        if (!clients.isEmpty() && !clientSelected) {
            showClientsDialog(itinerary.clients, itinerary)
        }
    }

    /**
     * Once auto-opening has happened, only the notification flow runs. Otherwise the itinerary is
     * loaded and checkAutoOpening decides between opening the inspiration screen and refreshing in
     * place.
     */
    private fun startInspirationOrRefresh() {
        if (autoOpened) {
            openInspirationFlow()
        } else {
            itineraryHolder.getItinerary().subscribe(object : ErrorLoggingSingleObserver<Itinerary>() {

                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                override fun onSuccess(itinerary: Itinerary) {
                    checkAutoOpening(itinerary)
                }
            })
        }
    }

    /**
     * A notification text from the intent is shown once, and later calls fall back to
     * showPendingNotifications.
     */
    private fun openInspirationFlow() {
        val stringExtra = intent.getStringExtra("INTENT_EXTRA_NOTIFICATION_TEXT")
        if (!stringExtra.isNullOrEmpty() && !singleNotificationShown) {
            singleNotificationShown = true
            showNotificationFromIntent()
        } else {
            showPendingNotifications()
        }
    }

    /**
     * Refreshes only on a plain start that asked for it. refreshItinerary then clears
     * refreshOnResume, and passing true forces the inspiration refresh path.
     */
    private fun refreshIfNeeded() {
        if (!startAnimation && refreshOnResume) {
            Logger.logInfoWithTag(this@MainActivity.javaClass, "Starting Itinerary refresh process.")
            val message = getString(R.string.main_activity_checking_update)
            refreshItinerary(true, message, true)
        }
    }

    /**
     * Queries the DAOs on the calling thread. Every path that leaves this screen up refreshes and
     * runs the notification flow, except a missing inspiration, which only logs. Opening the
     * inspiration screen passes !startAnimation && refreshOnResume, so that screen takes over the
     * pending refresh.
     */
    private fun checkAutoOpening(itinerary: Itinerary) {
        if (!itinerary.isAutoopeningEnabled) {
            Logger.logInfoWithTag(this@MainActivity.javaClass, "Autoopening disabled in backend.")
            refreshIfNeeded()
            openInspirationFlow()
            return
        }

        Logger.logInfoWithTag(this@MainActivity.javaClass, "Checking if auto opening should be done.")
        val autoOpenDate: Date
        val nowDate:Date
        val context = this
        val notificationDao = DatabaseManager.getInstance(context).notificationDao
        val autoopenNotification = notificationDao.findAutoopenByItinerary(itinerary.id!!)
        val itineraryDao = DatabaseManager.getInstance(context).itineraryDao
        val refCode = itineraryDao.findReferenceCodeById(itinerary.id!!.toLong())
        // Having no stored auto-open notification means the inspiration opens right away, with or
        // without the intent's notification details.
        if (autoopenNotification == null) {
            Logger.logInfoWithTag(this@MainActivity.javaClass, "Auto opening inspiration as child.")
            autoOpened = true
            val notificationText = intent.getStringExtra("INTENT_EXTRA_NOTIFICATION_TEXT")
            if (notificationText == null || notificationText.isEmpty()) {
                InspirationsActivity.openAsChild(context, refCode, !startAnimation && refreshOnResume)
            } else {
                InspirationsActivity.openAsChildWithNotification(
                    context, refCode, !startAnimation && refreshOnResume, notificationText,
                    intent.getLongExtra("INTENT_EXTRA_NOTIFICATION_ID", -1),
                    intent.getStringExtra("INTENT_EXTRA_NOTIFICATION_URI"))
            }
            return
        } else {
            val timeStamp = autoopenNotification.createdAt
            // A creation time of zero or below counts as invalid. It is logged and the screen
            // stays as if auto-opening were off.
            if (timeStamp <= 0) {
                Logger.logException(Exception("Wrong notification creation timestamp."))
                refreshIfNeeded()
                openInspirationFlow()
                return
            } else {
                autoOpenDate = Date(timeStamp)
                nowDate = LocalDateTime.now().toDate()
                // Auto-opening waits until the current time passes the notification's creation
                // time. For example, createdAt one hour from now keeps this screen, while
                // createdAt one minute ago opens the inspiration.
                if (nowDate.time <= autoOpenDate.time) {
                    Logger.logInfoWithTag(this@MainActivity.javaClass, "Not doing auto opening. It's not the time for it")
                    refreshIfNeeded()
                    openInspirationFlow()
                    return
                }
                if (itinerary.inspiration == null) {
                    Logger.logException(Exception("Itinerary inspiration is null."))
                    return
                }
                Logger.logInfoWithTag(
                    this@MainActivity.javaClass, "Auto opening started.")
                // A backendId of -1 marks a notification held only locally. It is stamped as
                // notified, read and shown before the inspiration opens.
                if (autoopenNotification.backendId == -1L) {
                    autoopenNotification.setNotifiedAt(Date().time)
                    autoopenNotification.setRead(true)
                    autoopenNotification.setShowed(true)
                    notificationDao.update(autoopenNotification)
                }
                autoOpened = true
                val notificationText = intent.getStringExtra("INTENT_EXTRA_NOTIFICATION_TEXT")
                if (notificationText == null || notificationText.isEmpty()) {
                    InspirationsActivity.openAsChild(context, refCode, !startAnimation && refreshOnResume)
                } else {
                    InspirationsActivity.openAsChildWithNotification(
                        context, refCode, !startAnimation && refreshOnResume, notificationText,
                        intent.getLongExtra("INTENT_EXTRA_NOTIFICATION_ID", -1),
                        intent.getStringExtra("INTENT_EXTRA_NOTIFICATION_URI"))
                }
            }
        }
    }

    /**
     * Shows dialog with a radio list with all clients that can check in to the itinerary. Once a client is selected,
     * the user may be asked to enter a "friendly name".
     *
     * @param clients Deserialized clients.
     */
    private fun showClientsDialog(clients: Collection<Client>, itinerary: Itinerary) {
        val v = layoutInflater.inflate(R.layout.dialog_clients_list, null, false)
        val adapter = ClientsListAdapter(ArrayList(clients), this@MainActivity)
        val listView = v.findViewById<ListView>(R.id.clientsListView)
        listView.adapter = adapter
        val alertDialogBuilder = AlertDialog.Builder(this@MainActivity)
                .setTitle(R.string.select_client_dialog_title).setCancelable(false).setView(v)
        alertDialogBuilder.setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                val client = adapter.getSelectedClient()

                itinerary.clientName = client.fullname
                // Records that a client was chosen, so handleItineraryLoaded does not show this
                // dialog again.
                setRefreshing(true)

                submitTextView.text = itinerary.summary

                ItineraryRepository
                        .updateClientName(
                                this@MainActivity,
                                itinerary.id!!,
                                client.fullname).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : ErrorLoggingCompletableObserver() {

                            override fun onSubscribe(d: Disposable) {
                                compositeDisposable.add(d)
                            }

                            override fun onComplete() {
                            }
                        })

                var friendlyName: String? = null
                for (inspectedClient in clients) {
                    if (inspectedClient.fullname == client.fullname) {
                        friendlyName = inspectedClient.friendlyName
                        break
                    }
                }

                //If friendly name is null, we should ask user for one.
                if (friendlyName == null) {
                    askFriendlyName(itinerary)
                }
            }
        })
        val dialog = alertDialogBuilder.create()

        //We only want to enable the positive button (ok) if user selects a client.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.GRAY)
        }

        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                adapter.setSelectedPosition(position)
                adapter.notifyDataSetChanged()
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true)
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                        ContextCompat.getColor(this@MainActivity,
                                R.color.accent_color))
            }
        }
        dialog.show()
    }

    /**
     * Asks user for a Friendly Name with a dialog with a text input.
     *
     * @param itinerary Itinerary that this friendly name will be set to.
     */
    @SuppressLint("InflateParams")
    private fun askFriendlyName(itinerary: Itinerary) {
        val v = layoutInflater.inflate(R.layout.dialog_friendly_name, null)
        val etFriendlyNme = v.findViewById<EditText>(R.id.etxtFriendlyName)
        val alertDialogBuilder = AlertDialog.Builder(this@MainActivity)
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setView(v)
        alertDialogBuilder.setTitle(getString(R.string.select_friendly_name_dialog_title))
        alertDialogBuilder.setMessage(getString(R.string.select_friendly_name_message))
        alertDialogBuilder.setPositiveButton(getString(R.string.ok),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        val friendlyName = etFriendlyNme.getText().toString()

                        if (!friendlyName.isEmpty()) {
                            ClientRepository.renameClient(this@MainActivity,
                                    itinerary.clientName,
                                    friendlyName, itinerary.refNumber, itinerary.id!!)
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(object : ErrorLoggingObserver<Void>() {

                                    override fun onSubscribe(d: Disposable) {
                                        compositeDisposable.add(d)
                                    }

                                    override fun onNext(aVoid: Void) {
                                    }

                                    override fun onError(e: Throwable) {
                                        super.onError(e)
                                        Toast.makeText(this@MainActivity, getString(R.string.friendly_name_update_failed),
                                                Toast.LENGTH_SHORT).show()
                                    }
                                })
                        }
                    }
                })
        alertDialogBuilder.setNegativeButton(getString(R.string.skip), null)
        val dialog = alertDialogBuilder.create()
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.GRAY)
        }
        etFriendlyNme.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(cs: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // Trimming drops every character up to and including a space, so input made only
                // of blanks keeps OK disabled.
                if (!TextUtils.isEmpty(s.toString().trim { it <= ' ' })) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true)
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                            ContextCompat.getColor(this@MainActivity,
                                    R.color.accent_color))
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false)
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.GRAY)
                }
            }
        })

        dialog.show()
    }

    /**
     * Clears refreshOnResume so refreshIfNeeded will not start another refresh. The progress
     * dialog is shown on the main thread whichever thread calls this. The refresh service is then
     * started with the itinerary's refNumber, either for the inspiration only or for the whole
     * itinerary. onItineraryRefreshEvent or onPause closes the dialog.
     */
    fun refreshItinerary(showDialog: Boolean, message: String = getString(R.string.main_activity_checking_update), forceInspirationRefresh: Boolean = false) {
        Logger.logInfoWithTag(javaClass, "refresh started...")
        refreshOnResume = false
        if (showDialog) {
            val isMainThread = Looper.myLooper() == Looper.getMainLooper()
            Logger.logInfo("displaying refresh dialog")
            if (isMainThread) {
                DialogManager.getInstance().showRefreshDialog(message, this, true)
            } else {
                runOnUiThread { DialogManager.getInstance().showRefreshDialog(message, this@MainActivity, true) }
            }
        }

        itineraryHolder.getItinerary().subscribe(object : ErrorLoggingSingleObserver<Itinerary>() {

            override fun onSubscribe(d: Disposable) {
                compositeDisposable.add(d)
            }

            override fun onSuccess(itinerary: Itinerary) {
                if (forceInspirationRefresh) {
                    ItineraryRefreshService.Launcher.startInspirationRefresh(this@MainActivity, itinerary.refNumber, false)

                } else {
                    ItineraryRefreshService.Launcher.startItineraryRefresh(this@MainActivity, itinerary.refNumber)
                }
            }
        })
    }

    /**
     * Shows at most one toast per 1900 ms. For example, after a toast at time t a tap at t+1000 is
     * ignored and a tap at t+2000 shows another.
     */
    private fun showNoConnectionToast() {
        if (lastNoConnectionToast == -1L) {
            lastNoConnectionToast = System.currentTimeMillis()
            Toast.makeText(this@MainActivity, getString(R.string.no_connection), Toast.LENGTH_SHORT).show()
        } else if (System.currentTimeMillis() >= lastNoConnectionToast + 1900) {
            lastNoConnectionToast = System.currentTimeMillis()
            Toast.makeText(this@MainActivity, getString(R.string.no_connection), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Displays the alert dialog.
     *
     * @param error Error to display. Null if not available.
     */
    private fun showDialog(error: String? = null, errorMsg: Int = R.string.download_error_please_refresh) {
        if (alertDialog != null && alertDialog!!.isShowing) {
            return
        }

        val builder = AlertDialog.Builder(this)
        builder.setMessage(errorMsg)
                .setPositiveButton(resources.getString(R.string.ok), object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        actionBarDrawerToggle!!.dismiss()
                    }
                })

        if (error?.isNotEmpty() ?: false) {
            builder.setTitle(error)
        }
        alertDialog = builder.create()
        alertDialog!!.show()
    }

    /**
     * With showDialog true, the reference code is set as a Crashlytics key and push registration
     * starts when Play Services are available. The background reloads on that path and on the
     * first load. Otherwise it reloads only when photoLastUpdate or operatorLogoLastUpdate differ
     * from the previous itinerary.
     */
    fun setSelectedItinerary(showDialog: Boolean = false) {
        itineraryHolder.getItinerary().observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ErrorLoggingSingleObserver<Itinerary>() {

                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                override fun onSuccess(itinerary: Itinerary) {
                    if (showDialog) {
                        Crashlytics.setString("REF_CODE", itinerary.refNumber)
                        if (isPlayServicesAvailable(this@MainActivity)) {
                            GcmIntentService.start(this@MainActivity, itinerary.refNumber,
                                itinerary.gcmRegisterId)
                        }
                    }

                    val prevItinerary = this@MainActivity.itinerary

                    if (showDialog || prevItinerary == null) {
                        setupBackgroundStates()
                    } else {
                        if (prevItinerary.photoLastUpdate == itinerary.photoLastUpdate) {
                            if (prevItinerary.operatorLogoLastUpdate != itinerary.operatorLogoLastUpdate) {
                                setupBackgroundStates()
                            }
                        } else {
                            setupBackgroundStates()
                        }
                    }
                    // The new itinerary is stored only after the comparison above, which needs the
                    // previous value.
                    setItinerary(itinerary)
                    this@MainActivity.itinerary = itinerary
                }
            })
    }

    /**
     * Refreshes every itinerary-bound view. setDrawerListener replaces any earlier drawer
     * listener. Paused download tasks raise the error dialog. Without task state, only the buttons
     * are updated and no maps reminder is checked.
     */
    private fun setItinerary(itinerary: Itinerary) {
        submitTextView.text = itinerary.summary

        if (itinerary.isOperatorUserFeatureSbi) {
            rightDrawer.setVisibility(View.VISIBLE)
            val drawerOpenListener = object : RightDrawerListener.DrawerOpenListener {
                override fun onDrawerOpened() {
                    openSbi(true)
                }
            }
            drawerLayout!!.setDrawerListener(RightDrawerListener(rightDrawer, drawerOpenListener))
        } else {
            rightDrawer.setVisibility(View.GONE)
        }


        timerView.bindItinerary(itinerary)

        val taskManager = itineraryHolder.getTaskManagerState()

        if (taskManager != null) {
            //The maps reminder is only shown once a reminder time has been saved in settings.
            checkMapsReminder(taskManager, itinerary)
            updateButtons(taskManager, itinerary)

            if (taskManager.hasPausedTask()) {
                showDialog(getResources().getString(R.string.error_title), R.string.error_message)
            }
        } else {
            updateButtons(null, itinerary)
        }
    }

    /**
     * The stored reminder is an epoch-millisecond due time, and zero or below means no reminder.
     * For example, a reminder set 86,400,000 ms after now shows the dialog on the first
     * setItinerary a day later, but only while the "mapOffline" task has not completed.
     */
    private fun checkMapsReminder(taskManager: ItineraryDownloadTask, itinerary: Itinerary) {
        val mapTask = taskManager.getTask("mapOffline")

        //Only remind while the offline maps are not downloaded yet
        if (mapTask.isCompleted()) {
            return
        }

        val reminder = AppSettings.getInstance(this).getMapReminder(itineraryId)

        if (reminder <= 0) {
            return
        }

        if (System.currentTimeMillis() >= reminder) {
            showMapsReminderDialog(itinerary)
        }
    }

    /**
     * Asks the user to download the offline maps.
     */
    private fun showMapsReminderDialog(itinerary: Itinerary) {
        // A finishing activity must not open a dialog.
        if (isFinishing)
            return

        Logger.logInfoWithTag(javaClass, "showing maps reminder dialog")
        // The reminder is cleared before the dialog appears, so it will not repeat unless the user
        // chooses to be reminded later.
        AppSettings.getInstance(this).setMapReminder(itineraryId, -1)
        val manager = DialogManager.getInstance()
        manager.showThreeButtonDialog(
                resources.getString(R.string.data_transfer_title), resources.getString(R.string.map_offilne_reminder), object : DialogManager.DialogCallback {
            override fun onConfirm() {
                mapActivityStarter.showStoringMapsDialog(this@MainActivity, itinerary.id!!)
            }
        }, resources.getString(R.string.load_offline_maps), null, resources.getString(R.string.dismiss_map_message), object : DialogManager.DialogCallback {
            override fun onConfirm() {
                // 86,400,000 ms is one day, which fits in an Int. Remind later moves the due time
                // one day ahead of now.
                val DAY = 24 * 60 * 60 * 1000

                val reminder = System.currentTimeMillis() + DAY
                AppSettings.getInstance(this@MainActivity).setMapReminder(itineraryId,
                        reminder)
            }
        }, resources.getString(R.string.remind_later), this@MainActivity)
    }

    /**
     * @see Activity.startActivityForResult
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        // Only OK results for the two request codes are handled. An inspiration result opens the
        // inspiration as the main screen. A valid itinerary id restarts this activity for it,
        // animated when the login reports a first load and without a refresh. An id of -1 clears
        // the stored itinerary and returns to login.
        super.onActivityResult(requestCode, resultCode, result)
        // 415: load holiday, 9881: saved trips
        if ((requestCode == 415
                || requestCode == 9881)
                && resultCode == Activity.RESULT_OK) {
            if (result != null) {
                if (StandardLoginActivity.isInspiration(result)) {
                    val code = StandardLoginActivity.getInspirationRefCode(result)
                    InspirationsActivity.openAsMain(this, code, false)
                    Logger.logInfo("OPENED FROM MAINACTIVITY RESULT")

                } else {
                    val itineraryId = StandardLoginActivity.getItineraryId(result)
                    if (itineraryId != -1) {
                        val autoOpen = StandardLoginActivity.isFirstLoad(result)
                        finish()
                        start(this, itineraryId, autoOpen, false)
                    } else {
                        itineraryHolder.clearItineraryId()
                        Logger.logWarningWithTag(javaClass, "wrong itineraryId, starting login activity")
                        val intent = Intent(this, StandardLoginActivity::class.java)
                        finish()
                        startActivity(intent)
                    }
                }
            } else {
                Logger.logWarningWithTag(javaClass, "no result data")
            }
        }
    }

    private fun closeDrawer() {
        drawerLayout?.closeDrawers()
    }

    /**
     * The header button toggles the start drawer. The adapter is created before
     * reloadFlightsState, which reads it, and the drawer starts closed.
     */
    private fun setupDrawer() {
        Logger.logInfoWithTag(javaClass, "Init drawer")
        drawerButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!getDrawerLayout()!!.isDrawerOpen(Gravity.START)) {
                    getDrawerLayout()!!.openDrawer(Gravity.START)
                } else {
                    getDrawerLayout()!!.closeDrawer(Gravity.START)
                }

            }
        })

        val listView = findViewById<ListView>(R.id.left_drawer)
        drawerAdapter = DrawerAdapter(this,
                false)
        listView.adapter = drawerAdapter
        reloadFlightsState()

        val headerTextView = findViewById<TextView>(R.id.left_drawer_header)

        listView.onItemClickListener = this

        val buildDataView = findViewById<TextView>(R.id.buildDateHolder)
        DrawerAdapter.styleDrawer(listView, headerTextView, buildDataView)
        closeDrawer()
    }

    /**
     * Runs three independent background loads. Each one updates its own drawer entry when it
     * finishes.
     */
    private fun reloadAll() {
        reloadNotifications()
        reloadFlightsState()
        reloadNotificationsState()
    }

    /**
     * Despite its name, this shows the Inspirations drawer entry only when the itinerary has an
     * inspiration.
     */
    private fun reloadFlightsState() {
        itineraryHolder.getItinerary().subscribe(object : ErrorLoggingSingleObserver<Itinerary>() {

            override fun onSubscribe(d: Disposable) {
                compositeDisposable.add(d)
            }

            override fun onSuccess(itinerary: Itinerary) {
                val adapter = getDrawerAdapter()
                adapter!!.setInspirationsVisible(itinerary.inspiration != null)
            }
        })
    }

    /**
     * Async load notifications to check if notifications button should be shown.
     */
    private fun reloadNotificationsState() {
        NotificationLoader.loadNotificationVms(this, false)
            .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ErrorLoggingObserver<List<NotificationVM>>() {

                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                override fun onNext(notifications: List<NotificationVM>) {
                    val adapter = getDrawerAdapter()
                    // An empty list hides the Notifications entry, and any loaded notification
                    // shows it.
                    if (notifications.size > 0) {
                        adapter!!.showNotifications()
                    } else {
                        adapter!!.hideNotifications()
                    }
                }
            })

    }

    /**
     * Async load flights to check if flights button should be shown.
     */
    private fun reloadNotifications() {
        // Loads flights for the base class's itineraryId, not for selectedItineraryId, although
        // onCreate sets both to the same value.
        FlightRepository.loadFlights(this@MainActivity,
                itineraryId)
                .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ErrorLoggingSingleObserver<List<Flight>>() {

                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onSuccess(flights: List<Flight>) {
                        val adapter = getDrawerAdapter()
                        if (!flights.isEmpty()) {
                            adapter!!.showFlights()
                        } else {
                            adapter!!.hideFlights()
                        }
                    }
                })
    }

    /**
     * Item ids are string resource ids, so each case matches the label resource of a drawer row.
     * Only some cases close the drawer before acting, and unknown ids just close it.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        when (id.toInt()) {
            R.string.flights -> FlightsActivity.startActivity(this@MainActivity,
                    itineraryId)

            R.string.inspirations -> {
                itineraryHolder.getItinerary().subscribe(object : ErrorLoggingSingleObserver<Itinerary>() {

                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        Toast.makeText(this@MainActivity, "Could not open inspiration",
                                Toast.LENGTH_LONG).show()
                    }

                    override fun onSuccess(itinerary: Itinerary) {
                        showInspirationFromItinerary(itinerary)
                    }
                })
                closeDrawer()
            }

            // Saved trips are opened for a result under request code 9881, which onActivityResult
            // handles.
            R.string.my_itineraries -> ItineraryHolder.getInstance(this).getItinerary().subscribe(object : ErrorLoggingSingleObserver<Itinerary>() {
                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                override fun onSuccess(itinerary: Itinerary) {
                    startActivityForResult(
                            SavedTripsActivity.createIntent(this@MainActivity,
                                    itinerary.refNumber), 9881)
                }
            })

            R.string.notifications -> NotificationsActivity.startCurrentItinerary(this@MainActivity)

            R.string.settings -> SettingsActivity.launch(this)

            R.string.menu_about -> {
                closeDrawer()
                FaqTermsAboutActivity.openAbout(this)
            }

            R.string.menu_faq -> {
                closeDrawer()
                FaqTermsAboutActivity.openFaq(this)
            }

            R.string.menu_load_holiday -> StandardLoginActivity.launchForResult(this@MainActivity, true)

            R.string.menu_refresh -> {

                // A manual refresh runs only with a connection, shows the progress dialog and logs
                // an analytics event. Offline taps get the throttled toast.
                if (baseApp.isConnected()) {
                    Logger.logInfoWithTag(javaClass, "refreshing after click from drawer")
                    refreshItinerary(true)
                    sendAnalyticsEvent(R.string.ga_event_category_refresh, R.string.ga_event_action_refresh_itinerary_manual,
                            { itinerary?.refPrefix })

                } else {
                    showNoConnectionToast()
                }
                closeDrawer()
            }
            R.string.menu_terms -> {
                closeDrawer()
                FaqTermsAboutActivity.openTerms(this)
            }
            else -> closeDrawer()
        }
    }

    /**
     * Forecasts are loaded on the io scheduler. Exactly one location opens its item screen with
     * the first forecast's rank and city. Zero or several locations open the list screen. A load
     * failure shows a toast.
     */
    private fun openWeather(forecasts: ArrayList<Location>) {
        WeatherRepository.loadForecasts(this@MainActivity, forecasts)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ErrorLoggingSingleObserver<List<RankedWeatherForecast>>() {

                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                override fun onSuccess(weatherForecasts: List<RankedWeatherForecast>) {
                    if (forecasts.size == 1) {
                        WeatherItemActivity.start(this@MainActivity,
                                weatherForecasts[0].rank, weatherForecasts[0].cityName, selectedItineraryId)
                    } else {
                        WeatherActivity.launch(this@MainActivity, selectedItineraryId,
                                ArrayList(weatherForecasts))
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    Toast.makeText(this@MainActivity, getString(R.string.weather_get_error),
                            Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Looks up the inspiration on the calling thread. Setting autoOpened stops the next onResume
     * from running the auto-open check again. A missing inspiration or reference code shows a
     * toast and reloads the drawer, and an SQLException is only logged.
     */
    private fun showInspirationFromItinerary(itinerary: Itinerary) {
        try {
            val inspiration = DatabaseManager.getInstance(this).
                    itineraryDao.findInspirationByItineraryId(itinerary.id!!.toLong())

            if (inspiration != null && inspiration.referenceCode != null) {
                autoOpened = true
                InspirationsActivity.openAsChild(this, inspiration.referenceCode, false)
            } else {
                Toast.makeText(this@MainActivity, "Could not open inspiration", Toast.LENGTH_LONG).show()
                Logger.logException(Exception("Inspiration equal null, can't open inspiration view"))
                reloadAll()
            }
        } catch (e: SQLException) {
            Logger.logException(e)
        }
    }

    /**
     * Passes the day number computed for the itinerary to SbiActivity. When the right drawer
     * opened SBI, a slide-in-from-right transition is applied and the drawer is closed behind the
     * new screen.
     */
    private fun openSbi(includeDrawer: Boolean) {
        itineraryHolder.getItinerary().subscribe(object : ErrorLoggingSingleObserver<Itinerary>() {

            override fun onSubscribe(d: Disposable) {
                compositeDisposable.add(d)
            }

            override fun onSuccess(itinerary: Itinerary) {
                val currentDay = ItineraryRepository.calculateDayNumber(itinerary, null)
                SbiActivity.launch(this@MainActivity, selectedItineraryId,
                        currentDay, itinerary.isHideDays, itinerary.isHideJournal)

                if (includeDrawer) {
                    overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out)
                    getDrawerLayout()!!.closeDrawer(rightDrawer)
                }
            }
        })
    }

    private fun openJournal() {
        itineraryHolder.getItinerary().subscribe(object : ErrorLoggingSingleObserver<Itinerary>() {

            override fun onSubscribe(d: Disposable) {
                compositeDisposable.add(d)
            }

            override fun onSuccess(itinerary: Itinerary) {
                val currentDay = ItineraryRepository.calculateDayNumber(itinerary, null)
                JournalActivity.start(this@MainActivity, itinerary.id!!, currentDay)
            }
        })
    }

    /**
     * Each document's asset is refreshed from the database on the io scheduler before any
     * decision, so localPath reflects the stored file. No documents are logged. A single document
     * opens as a PDF when it has a local path, and otherwise as a web page if it has a URL.
     * Several documents open the picker.
     */
    private fun openDocuments(travelDocuments: Boolean) {
        DocumentSync
            .loadCategoryDocuments(this, selectedItineraryId, if (travelDocuments)
                "TRAVEL_DOC"
            else
                "DESTINATION_DOC").toObservable()
            .flatMap { documents -> Observable.fromIterable(documents) }
            .filter { document -> document != null }
            .doOnNext { document ->
                //Reload the asset from the database
                val asset = document.asset
                if (asset != null) {
                    DatabaseManager.getInstance(this@MainActivity).assetDao.refresh(asset)
                    document.asset = asset
                }
            }
            .toList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ErrorLoggingSingleObserver<List<Document>>() {

                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                override fun onSuccess(documents: List<Document>) {
                    if (documents.isEmpty()) {
                        Logger.logException(Exception("Documents btn clicked but there are no documents."))
                        return
                    }

                    if (documents.size == 1) {
                        val document = documents[0]
                        if (document.asset == null || TextUtils.isEmpty(document.asset!!.localPath)) {
                            if (!TextUtils.isEmpty(document.webpageUrl)) {
                                WebViewActivity.launch(this@MainActivity, document.webpageUrl,
                                        document.name)
                            } else {
                                Logger.logException(Exception("Document asset/localPath and webPageUrl are null."))
                            }
                        } else {
                            openPdf(documents[0])
                        }
                    } else {
                        openDocumentsPicker(travelDocuments)
                    }
                }
            })
    }

    /**
     * Calls the asset with !!, which assumes a non-null asset. openDocuments only calls this after
     * checking one.
     */
    private fun openPdf(document: Document) {
        MainPdfActivity.launch(this@MainActivity, document.name, document.asset!!.fileName,
                document.asset!!.localPath)
    }

    private fun openDocumentsPicker(travelDocs: Boolean) {
        PdfActivity.launch(this@MainActivity, selectedItineraryId, travelDocs)
    }

    /**
     * The journal button is not disabled here. setupForItinerary later sets up the buttons for the
     * loaded itinerary.
     */
    private fun setupBottomPanelButtons() {
        buttonPanel.setButtonState(TRAVEL_DOCUMENTS_BUTTON, ButtonState.Disabled)
        buttonPanel.setButtonState(DESTINATION_DOCUMENTS_BUTTON, ButtonState.Disabled)
        buttonPanel.setButtonState(MAP_BUTTON, ButtonState.Disabled)
        buttonPanel.setButtonState(WEATHER_BUTTON, ButtonState.Disabled)
    }

    /**
     * Switches the map button to percentage progress and keeps it clickable while maps are
     * downloading.
     */
    fun setMapProgress() {
        buttonPanel.setButtonState(MAP_BUTTON,
                ButtonState.PercentageProgress)
        buttonPanel.setButtonEnabled(MAP_BUTTON, true)
    }

    /**
     * Updates the button panel.
     */
    private fun updateButtons(taskManager: ItineraryDownloadTask?, itinerary: Itinerary) {
        // The panel is set up from the itinerary and whether it has briefs. The listener set here
        // replaces the one from any earlier setItinerary call.
        val briefs = itinerary.brief
        val hasBrief = !briefs.isEmpty()
        val context = this
        buttonPanel.setupForItinerary(context, itinerary, hasBrief)
        buttonPanel.updateButtonsFromTasks(context, 0)
        buttonPanel.setButtonPanelListener(object : ButtonPanel.ButtonPanelListener {
            override fun onButtonClick(button: Int) {
                when (button) {
                    // Travel documents open SBI instead when the itinerary has the SBI feature and
                    // briefs. One styling variant shows the SBI list, and the other opens today's
                    // SBI directly.
                    MainActivity.TRAVEL_DOCUMENTS_BUTTON -> if (itinerary.isOperatorUserFeatureSbi && hasBrief) {
                        if (!LoginViewStyler.isAudleyOrSailing()) {
                            SbiListActivity.launch(this@MainActivity, selectedItineraryId, itinerary.isHideDays,
                                    itinerary.isHideJournal)
                        } else {
                            openSbi(false)
                        }
                    } else {
                        openDocuments(true)
                    }
                    MainActivity.DESTINATION_DOCUMENTS_BUTTON -> openDocuments(false)
                    MainActivity.JOURNAL_BUTTON -> openJournal()
                    MainActivity.MAP_BUTTON -> mapActivityStarter.showMapDialog(this@MainActivity, selectedItineraryId,
                            itineraryOperatorName = itinerary.refPrefix)
                    MainActivity.WEATHER_BUTTON -> {
                        ItineraryHolder.getInstance(this@MainActivity).getItinerary().subscribe(object : ErrorLoggingSingleObserver<Itinerary>() {

                            override fun onSubscribe(d: Disposable) {
                                compositeDisposable.add(d)
                            }

                            override fun onSuccess(it: Itinerary) {
                                // The zero check reads the itinerary captured when the buttons
                                // were set up, while the age check and the locations come from the
                                // freshly loaded one.
                                if (itinerary.weatherUpdateDate == 0L) {
                                    openWeather(ArrayList(it.locations))
                                } else {
                                    //Weather updated more than 5 days ago is not shown
                                    val validTimeInMs = 5 * 24 * 60 * 60 * 1000L
                                    // Data older than five days, 432,000,000 ms, shows a dialog
                                    // instead. For example, an update six days ago shows the
                                    // dialog and one three days ago opens the forecasts.
                                    if (it.weatherUpdateDate + validTimeInMs <= System.currentTimeMillis()) {
                                        val manager = DialogManager.getInstance()
                                        val title = getString(R.string.no_weather_dialog)
                                        val msg = getString(R.string.no_weather_dialog_msg)
                                        manager.showOneButtonDialog(title, msg, getString(R.string.ok), null, this@MainActivity)
                                    } else {
                                        openWeather(ArrayList(it.locations))
                                    }
                                }
                            }
                        })
                    }
                }
            }
        })
    }

    override fun getContentView(): View? {
        return contentFrame
    }

    /**
     * The database-upgrade step runs once. Then an itinerary with no client name but with clients
     * gets the picker. A set name that matches no client's fullname exactly also reopens the
     * picker, and this check runs even when the client list is empty.
     */
    fun showStartupDialogs(itinerary: Itinerary) {
        if (dbUpgrade) {
            if (isPlayServicesAvailable(this)) {
                GcmIntentService.start(this@MainActivity,
                        itinerary.refNumber, itinerary.gcmRegisterId)
            }
            dbUpgrade = false
        }

        //If no client is selected but there are pickable clients, let the user pick one
        if (TextUtils.isEmpty(itinerary.clientName)) {
            val clients = itinerary.clients
            if (!clients.isEmpty()) {
                showClientsDialog(itinerary.clients, itinerary)
                return
            }
        }

        //If the selected name matches none of the clients, let the user pick again
        if (!TextUtils.isEmpty(itinerary.clientName)) {
            var found = false

            for (client in itinerary.clients) {
                if (client.fullname == itinerary.clientName) {
                    found = true
                    break
                }
            }

            if (!found) {
                showClientsDialog(itinerary.clients, itinerary)
                return

            }
        }
    }


    private fun startFirstLaunch() {
    }

    private class TimerFinishedListener : TimerView.TimerListener {
        override fun onTimerFinished() {
        }
    }

    companion object {
        /**
         * Returns true only on SUCCESS. A resolvable error shows the Play Services dialog under
         * request code 9000 and returns false. Any other error logs and finishes the given
         * activity, which closes this screen when it is called from here.
         */
        fun isPlayServicesAvailable(activity: Activity): Boolean {
            val apiManager = GoogleApiAvailability.getInstance()
            val result = apiManager.isGooglePlayServicesAvailable(activity)

            return if (result != ConnectionResult.SUCCESS) {
                if (apiManager.isUserResolvableError(result)) {
                    apiManager.getErrorDialog(activity, result, REQUEST_CODE_RECOVER_PLAY_SERVICES).show()
                } else {
                    Logger.logException(Exception("this device do not support Play Services"))
                    activity.finish()
                }

                false
            } else {
                true
            }
        }

        /**
         * Starts the activity and shows loading of a new itinerary.
         *
         * @param context       Context for the new intent.
         * @param itineraryId   Itinerary id.
         * @param startAnimator Boolean to indicate if the animation has to start from that activity.
         * @param refresh       Boolean to determine if the itinerary should be refreshed by WS.
         */
        fun start(context: Context, itineraryId: Int, startAnimator: Boolean, refresh: Boolean, clearStack: Boolean = false) {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("EXTRA_START_ANIMATION", startAnimator)
            intent.putExtra("DO_REFRESH", refresh)
            if (clearStack) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            BaseItineraryActivity.putItineraryId(intent, itineraryId)
            context.startActivity(intent)
        }

        /**
         * Starts the activity and shows notifications.
         *
         * @param context       Context for the new intent.
         * @param itineraryId   Itinerary id.
         * @param startAnimator Boolean to indicate if the animation has to start from that activity.
         * @param refresh       Boolean to determine if the itinerary should be refreshed by WS.
         * @param notificationText      Text that will be shown when activity opened.
         * @param notificationId           Notification id if available at this point.
         * @param notificationUri          Notification uri if available.
         */
        fun startWithNotification(context: Context, itineraryId: Int, startAnimator: Boolean, refresh: Boolean, notificationText: String,
                                  notificationId: Long?, notificationUri: String?) {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("EXTRA_START_ANIMATION", startAnimator)
            intent.putExtra("DO_REFRESH", refresh)
            BaseItineraryActivity.putItineraryId(intent, itineraryId)
            intent.putExtra("INTENT_EXTRA_NOTIFICATION_TEXT", notificationText)
            // Optional extras are added only when present. checkAutoOpening then reads a missing
            // id as -1 and a missing URI as null.
            if (notificationId != null)
                intent.putExtra("INTENT_EXTRA_NOTIFICATION_ID", notificationId)
            if (notificationUri != null)
                intent.putExtra("INTENT_EXTRA_NOTIFICATION_URI", notificationUri)
            context.startActivity(intent)
        }

        /**
         * Starts the activity after a database upgrade.
         *
         * @param context Context for the new intent.
         */
        fun startAfterUpgrade(context: Context, itineraryId: Int, hasConnection: Boolean) {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("EXTRA_START_ANIMATION", false)
            intent.putExtra("DB_UPGRADE", true)
            intent.putExtra("DO_REFRESH", hasConnection)

            BaseItineraryActivity.putItineraryId(intent, itineraryId)
            context.startActivity(intent)
        }

        private const val REQUEST_CODE_RECOVER_PLAY_SERVICES = 9000
        private const val INSTANCE_CLIENT_SELECTED = "INSTANCE_CLIENT_SELECTED"
        private const val INSTANCE_ANIMATION_FINISHED = "INSTANCE_ANIMATION_FINISHED"
        private const val INSTANCE_NOTIFICATION_REMINDER_SHOWED = "INSTANCE_NOTIFICATION_REMINDER_SHOWED"

        private val OPEN_INSP = "OPEN_INSP"
        /**
         * Key used for the auto-open flag both as an intent extra and in the saved instance state.
         */
        private var AUTOOPEN_KEY = "DID_AUTOOPEN"

        /**
         * Button indexes understood by ButtonPanel, which reports them back through onButtonClick.
         */
        private const val MAP_BUTTON = 3

        private const val TRAVEL_DOCUMENTS_BUTTON = 0
        private const val DESTINATION_DOCUMENTS_BUTTON = 1
        private const val JOURNAL_BUTTON = 2
        private const val WEATHER_BUTTON = 4
    }

}
