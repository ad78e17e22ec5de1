/*
 * Shows one itinerary's flights as a list fragment, plus a details pane beside it when the layout
 * has a details container. On create and on pull-to-refresh it asks FlightsRefreshService to
 * refresh, but only when online. The FlightsRefreshCompleteEvent that then arrives over EventBus
 * stops the spinner and makes both fragments reload. The list side reports back through
 * onFlightsLoaded and onFlightSelected, which fill the details pane or launch
 * FlightDetailsActivity. Notification data travels as intent extras written by createIntent and
 * read in onFlightsLoaded, so onNewIntent must store the new intent before the list reloads.
 */
package galsatia.pgs.com.galsatia.features.flights.view.list

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.Toast
import com.appex.audley.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import galsatia.pgs.com.galsatia.components.base.activity.BaseItineraryActivity
import galsatia.pgs.com.galsatia.components.base.activity.sendAnalyticsEvent
import galsatia.pgs.com.galsatia.components.network.NetworkChecker
import galsatia.pgs.com.galsatia.features.flights.model.database.Flight
import galsatia.pgs.com.galsatia.features.flights.refresh.FlightsRefreshCompleteEvent
import galsatia.pgs.com.galsatia.features.flights.services.FlightsRefreshService
import galsatia.pgs.com.galsatia.features.flights.view.details.FlightDetailsActivity
import galsatia.pgs.com.galsatia.features.flights.view.details.FlightDetailsFragment
import galsatia.pgs.com.galsatia.features.notifications.NotificationScheduler
import galsatia.pgs.com.galsatia.itinerary.FlightRepository
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingSingleObserver

class FlightsActivity :
    BaseItineraryActivity(),
    FlightsFragment.FlightsFragmentListener {

    companion object {
        private const val NOTIFICATION_FLIGHT_ID_EXTRA_KEY = "NOTIFICATION_FLIGHT_ID_EXTRA_KEY"
        private const val FLIGHT_NOTIFICATION_TEXT_EXTRA_KEY = "FLIGHT_NOTIFICATION_TEXT_EXTRA_KEY"
        private const val FLIGHT_NOTIFICATION_ID_EXTRA_KEY = "FLIGHT_NOTIFICATION_ID_EXTRA_KEY"

        /**
         * Optional extras are written only when non-null, so readers tell them apart from set
         * values through their defaults (-1, or a null string).
         */
        fun createIntent(
                context: Context,
                notificationFlightId: Int,
                itineraryId: Int,
                notificationText: String?,
                notificationId: Long?): Intent {
            return Intent(context, FlightsActivity::class.java).apply {
                putExtra(NOTIFICATION_FLIGHT_ID_EXTRA_KEY, notificationFlightId)
                if (notificationText != null) {
                    putExtra(FLIGHT_NOTIFICATION_TEXT_EXTRA_KEY, notificationText)
                }
                if (notificationId != null) {
                    putExtra(FLIGHT_NOTIFICATION_ID_EXTRA_KEY, notificationId)
                }
                BaseItineraryActivity.putItineraryId(this, itineraryId)
                // CLEAR_TOP with SINGLE_TOP makes a running instance on top receive onNewIntent
                // instead of being recreated. NEW_TASK lets a non-Activity context start it.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            }
        }

        /**
         * Plain launch with no notification extras, so onFlightsLoaded finds the id -1 and no
         * text, and skips both notification paths.
         */
        fun startActivity(context: Context, itineraryId: Int) {
            val intent = Intent(context, FlightsActivity::class.java)
            BaseItineraryActivity.putItineraryId(intent, itineraryId)
            context.startActivity(intent)
        }
    }

    private lateinit var swipeRefreshView: SwipeRefreshLayout

    /**
     * Both fragment references are replaced on every transaction, so the refresh event always
     * reloads the ones currently shown.
     */
    private var flightsFragment: FlightsFragment? = null
    private var flightDetailsFragment: FlightDetailsFragment? = null

    /**
     * Holds the notification flight lookups started in onFlightsLoaded; they are disposed in
     * onDestroy so their callbacks cannot touch a destroyed activity.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flights)
        // Registration must be paired with the unregister in onDestroy, or the bus keeps this
        // activity alive and delivers events to it after destruction.
        EventBus.getDefault().register(this)

        if (resources.getBoolean(R.bool.isTablet)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        swipeRefreshView = findViewById(R.id.flights_swipe_refresh)

        // The refresh is asynchronous, so it can start before the fragment exists; its completion
        // event reloads whichever fragment is attached by then.
        loadFlights()

        flightsFragment = FlightsFragment.Factory.newInstance(itineraryId)
        flightsFragment?.let {
            supportFragmentManager.beginTransaction().replace(R.id.flights_fragment_container, it).commit()
        }

        swipeRefreshView.setOnRefreshListener {
            // load elements
            loadFlights(true)

            sendAnalyticsEvent(
                    R.string.ga_event_category_refresh,
                    R.string.ga_event_action_refresh_flights_manual,
                    { it?.refPrefix })
        }

        // A null bundle means a fresh open, so recreation after rotation does not log a second
        // list-opened event.
        if (savedInstanceState == null) {
            sendAnalyticsEvent(
                    R.string.ga_event_category_flights,
                    R.string.ga_event_action_flights_list_opened,
                    { it?.refPrefix })
        }
    }

    /**
     * A notification tapped while this screen is on top comes here (createIntent's flags): the
     * list is loaded anew, so onFlightsLoaded reads this intent's flight and text.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A new fragment instance replaces the old one, so the list loads again and
        // onFlightsLoaded runs against the stored intent.
        flightsFragment = FlightsFragment.Factory.newInstance(itineraryId)
        flightsFragment?.let {
            supportFragmentManager.beginTransaction().replace(R.id.flights_fragment_container, it).commit()
        }
    }

    override fun onResume() {
        super.onResume()
        selectItinerary(R.string.ga_flights_activity_name)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending lookups are disposed before the bus is left, so no late result or event reaches
        // this activity.
        disposables.dispose()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFlightsRefreshComplete(event: FlightsRefreshCompleteEvent) {
        // Refresh events are app-wide, so one for another itinerary must not stop this screen's
        // spinner or reload its list.
        if (event.itineraryId != itineraryId) {
            return
        }

        // The spinner stops whether or not the refresh succeeded.
        swipeRefreshView.isRefreshing = false

        // On failure the fragments keep showing what they already loaded.
        if (event.isSuccessful) {
            flightsFragment?.loadFlights()
            flightDetailsFragment?.loadFlight()
        }
    }

    override fun onFlightSelected(flight: Flight) {
        // The details container exists only in the two-pane layout. Otherwise the flight opens in
        // a separate activity.
        if (findViewById<View?>(R.id.flight_details_fragment_container) != null) {
            flightDetailsFragment = FlightDetailsFragment.newInstance(itineraryId, flight)
            flightDetailsFragment?.let {
                supportFragmentManager.beginTransaction().replace(R.id.flight_details_fragment_container, it).commit()
            }
        } else {
            FlightDetailsActivity.launcher.startWithFlight(this, itineraryId, flight)
        }
    }

    /**
     * In two-pane mode this expects a non-empty list, because flights[0] is shown first as the
     * default detail.
     */
    override fun onFlightsLoaded(flights: List<Flight>) {
        val viewTwoPanelFrame = findViewById<View?>(R.id.flight_details_fragment_container)

        if (viewTwoPanelFrame != null) {
            flightDetailsFragment = FlightDetailsFragment.newInstance(itineraryId, flights[0])
            flightDetailsFragment?.let {
                supportFragmentManager.beginTransaction().replace(R.id.flight_details_fragment_container, it).commit()
            }
        }

        val notificationFlightId = intent.getIntExtra(NOTIFICATION_FLIGHT_ID_EXTRA_KEY, -1)
        // -1 is the default for a missing extra and marks a launch not caused by a notification.
        if (notificationFlightId != -1) {
            if (viewTwoPanelFrame == null) {
                val notificationText = intent.getStringExtra(FLIGHT_NOTIFICATION_TEXT_EXTRA_KEY)
                // The id was written as a Long, so it is read as a Long; -1 marks a missing id.
                val notificationId = intent.getLongExtra(FLIGHT_NOTIFICATION_ID_EXTRA_KEY, -1)
                FlightDetailsActivity.launcher.startWithNotification(this, itineraryId, notificationFlightId, notificationText, notificationId)
                // Returning here skips the dialog below, since the notification text and id were
                // already handed to FlightDetailsActivity.
                return
            } else {
                // Two-pane case: the flight is loaded off the main thread, and on success it
                // replaces the first-flight detail set above. Execution then falls through to the
                // dialog.
                FlightRepository.loadFlight(this, notificationFlightId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : ErrorLoggingSingleObserver<Flight>() {
                            override fun onSubscribe(d: Disposable) {
                                disposables.add(d)
                            }

                            override fun onSuccess(flight: Flight) {
                                flightDetailsFragment = FlightDetailsFragment.newInstance(itineraryId, flight)
                                flightDetailsFragment?.let {
                                    supportFragmentManager.beginTransaction().replace(R.id.flight_details_fragment_container, it).commit()
                                }
                            }
                        })
            }
        }

        // The dialog is reached with no notification flight, or in two-pane mode; an empty or
        // missing text shows nothing.
        val notificationText: String? = intent.getStringExtra(FLIGHT_NOTIFICATION_TEXT_EXTRA_KEY)
        if (!notificationText.isNullOrEmpty()) {
            AlertDialog.Builder(this)
                    .setTitle(getString(R.string.notification_dialog_title))
                    .setMessage(notificationText)
                    .setNeutralButton(R.string.dismiss) { _, _ ->
                        val notificationId = intent.getLongExtra(FLIGHT_NOTIFICATION_ID_EXTRA_KEY, -1)
                        // Only a positive id is passed on. A missing extra reads as -1 and is
                        // skipped.
                        if (notificationId > 0) {
                            NotificationScheduler.requestNotificationData(this, notificationId)
                        }
                    }
                    .show()
        }
    }

    /**
     * Offline it stops the spinner and returns without starting the service, so no completion
     * event will follow. Online, the result arrives later through onFlightsRefreshComplete.
     */
    private fun loadFlights(showError: Boolean = false) {
        if (!NetworkChecker.isConnected(this)) {
            swipeRefreshView.isRefreshing = false
            if (showError) {
                Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show()
            }
            return
        }

        FlightsRefreshService.startRefresh(this, itineraryId, false)
    }
}
