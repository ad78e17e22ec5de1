/*
 * Shows one flight's details within the itinerary screen base. onCreate gets the flight either as
 * a parcelled extra or by loading its id through FlightRepository on an IO thread, and then
 * showFlight sets the title, installs FlightDetailsFragment and may show a dialog with
 * notification text. Pulling to refresh starts FlightsRefreshService, and the result comes back as
 * a FlightsRefreshCompleteEvent over the default EventBus, which is registered in onCreate and
 * unregistered in onDestroy. Pending loads are held in disposables2 and disposed in onDestroy, so
 * their callbacks are not delivered after destruction. The companion builds the intents that carry
 * the extras read here.
 */
package galsatia.pgs.com.galsatia.features.flights.view.details

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.widget.SwipeRefreshLayout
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
import galsatia.pgs.com.galsatia.itinerary.FlightRepository
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingSingleObserver
import galsatia.pgs.com.galsatia.features.flights.model.database.Flight
import galsatia.pgs.com.galsatia.features.flights.refresh.FlightsRefreshCompleteEvent
import galsatia.pgs.com.galsatia.features.flights.services.FlightsRefreshService
import galsatia.pgs.com.galsatia.features.notifications.NotificationScheduler
import galsatia.pgs.com.galsatia.utils.Log2.Logger

/** Activity for viewing flight details
 */
class FlightDetailsActivity : BaseItineraryActivity() {

    /**
     * Assigned in onCreate, either from the extra or in a load's success callback, before
     * showFlight reads it.
     */
    private lateinit var flight: Flight
    /**
     * Null until showFlight creates or finds the fragment, so a refresh result arriving earlier
     * reaches no fragment through the ?. call.
     */
    private var detailsFragment: FlightDetailsFragment? = null
    private lateinit var swipeRefreshView: SwipeRefreshLayout

    /**
     * Holds the subscriptions of the flight loads started in onCreate and onNewIntent, and is
     * disposed once in onDestroy.
     */
    private val disposables2 = CompositeDisposable()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_flight_details)
        // Paired with the unregister in onDestroy, so refresh events reach
        // onFlightsRefreshComplete only while this activity is alive.
        EventBus.getDefault().register(this)

        if (resources.getBoolean(R.bool.isTablet)) {
            // all possible orientations
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        } else {
            // lock phone to portrait only
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        swipeRefreshView = findViewById(R.id.flight_details_swipe_refresh)

        // A manual pull starts a refresh, and the spinner keeps turning until
        // onFlightsRefreshComplete or the offline branch in refreshFlightData clears it.
        swipeRefreshView.setOnRefreshListener {
            refreshFlightData()

            // Google Analytics
            sendAnalyticsEvent(R.string.ga_event_category_refresh, R.string.ga_event_action_refresh_flight_manual, { itinerary ->
                "${itinerary?.refPrefix}, ${flight.flightCode}"
            })
        }

        // A full parcelled flight takes priority; otherwise only an id is expected, as sent by
        // startWithNotification or createIntent.
        if (intent.getParcelableExtra<Flight?>(FLIGHT_EXTRA_KEY) != null) {
            flight = intent.getParcelableExtra(FLIGHT_EXTRA_KEY) as Flight
            showFlight(savedInstanceState)

        } else {
            val id = intent.getIntExtra(FLIGHT_ID_EXTRA_KEY, -1)

            // -1 is the default when the id extra is absent, and the screen is then left with no
            // title and no fragment.
            if (id == -1) {
                Logger.logException(Exception("No flight passed to activity"))
                return
            }

            // Loaded on Schedulers.io and delivered on the main thread, because showFlight sets
            // the title and commits a fragment.
            FlightRepository.loadFlight(this, id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ErrorLoggingSingleObserver<Flight>() {
                    override fun onSuccess(flight: Flight) {
                        this@FlightDetailsActivity.flight = flight
                        showFlight(savedInstanceState)
                    }

                    // Storing the disposable lets onDestroy cancel a load that is still in flight.
                    override fun onSubscribe(d: Disposable) {
                        disposables2.add(d)
                    }

                    override fun onError(e: Throwable) {
                        Logger.logException(Exception("Couldn't get flight for flight details"))

                        // The base observer's own onError still runs after this message is logged.
                        super.onError(e)
                    }
                })
        }

    }

    override fun onResume() {
        super.onResume()

        trackScreen(R.string.ga_flight_details_activity_name)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Once disposed, a CompositeDisposable also disposes anything added to it later.
        disposables2.dispose()
        EventBus.getDefault().unregister(this)
    }

    private fun showFlight(savedInstanceState: Bundle?) {

        // For example, a departure city of London and an arrival city of Paris give the title
        // "London - Paris".
        title = "${flight.departureCityName} - ${flight.arrivalCityName}"

        // After recreation the fragment manager restores the existing fragment, so it and the
        // notification dialog are created only on a first start, and the restored one is taken
        // up otherwise. Skipping this when finishing avoids committing into an activity that is
        // going away.
        if (savedInstanceState == null && !isFinishing) {
            detailsFragment = FlightDetailsFragment.newInstance(createDialogBuilder(), flight)
            detailsFragment?.let {
                supportFragmentManager.beginTransaction().replace(R.id.flight_details_fragment_container, it).commit()
            }

            // popup to show the new notification
            val notificationMessage = intent.getStringExtra(FLIGHT_NOTIFICATION_TEXT_EXTRA_KEY)

            // Only a non-empty text extra shows the dialog, and startWithFlight never sets one.
            if (!notificationMessage.isNullOrEmpty()) {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.notification_dialog_title))
                    .setMessage(notificationMessage)
                    .setNeutralButton(R.string.dismiss) { _, _ ->
                        val notificationId = intent.getLongExtra(FLIGHT_NOTIFICATION_ID_EXTRA_KEY, -1)

                        // An absent extra yields -1, and any id at or below zero skips the
                        // request.
                        if (notificationId > 0) {
                            NotificationScheduler.requestNotificationData(this, notificationId)
                        }
                    }
                    .show()
            }
        } else {
            // After recreation the restored fragment is looked up by its container id, and the
            // nullable cast gives null if nothing is there.
            detailsFragment = supportFragmentManager.findFragmentById(R.id.flight_details_fragment_container) as FlightDetailsFragment?
        }
    }

    /**
     * A notification tapped while this screen is on top comes here (createIntent's flags): its
     * flight and text are shown as on a first start.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes showFlight read this intent's notification extras rather than those of
        // the first intent.
        setIntent(intent)
        // Passing null to showFlight takes the first-start branch, so a new fragment replaces the
        // old one and the dialog may show again.
        disposables2.add(FlightRepository.loadFlight(this, intent.getIntExtra(FLIGHT_ID_EXTRA_KEY, -1))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ flight = it; showFlight(null) }, { Logger.logException(it) }))
    }

    /**
     * Handle results from flight refresh
     */
    @Suppress("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFlightsRefreshComplete(event: FlightsRefreshCompleteEvent) {
        // Events whose itineraryId differs from createDialogBuilder() are ignored, so a refresh
        // for another itinerary does not stop this spinner.
        if (event.itineraryId != createDialogBuilder()) return

        swipeRefreshView.isRefreshing = false

        // On failure the spinner stops, but the fragment keeps its current data.
        if (event.isSuccessful) {
            detailsFragment?.loadFlight()
        }
    }

    private fun refreshFlightData() {

        // When offline, the spinner is stopped here because no refresh is started and so no
        // completion event will arrive.
        if (!NetworkChecker.isConnected(this)) {
            swipeRefreshView.isRefreshing = false
            Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show()
            return
        }

        // The same createDialogBuilder() value is passed so that the completion event passes the
        // filter in onFlightsRefreshComplete.
        FlightsRefreshService.startRefresh(this, createDialogBuilder(), false)
    }

    companion object launcher {
        private const val FLIGHT_EXTRA_KEY = "FLIGHT_EXTRA_KEY"
        private const val FLIGHT_ID_EXTRA_KEY = "FLIGHT_ID_EXTRA_KEY"
        private const val FLIGHT_NOTIFICATION_TEXT_EXTRA_KEY = "FLIGHT_NOTIFICATION_TEXT_EXTRA_KEY"
        private const val FLIGHT_NOTIFICATION_ID_EXTRA_KEY = "FLIGHT_NOTIFICATION_ID_EXTRA_KEY"

        /**
         * Carries the whole flight, so onCreate can show it without a repository load.
         */
        fun startWithFlight(context: Context, itineraryId: Int, flight: Flight) {
            val intent = Intent(context, FlightDetailsActivity::class.java)
            BaseItineraryActivity.putItineraryId(intent, itineraryId)
            intent.putExtra(FLIGHT_EXTRA_KEY, flight as Parcelable)
            context.startActivity(intent)
        }

        /**
         * Only the flight id is sent; a null text or alarmId leaves that extra out, which skips
         * the dialog or its dismiss request.
         */
        fun startWithNotification(context: Context, itineraryId: Int, flightId: Int, notificationText: String?, alarmId: Long?) {
            val intent = Intent(context, FlightDetailsActivity::class.java)
            BaseItineraryActivity.putItineraryId(intent, itineraryId)

            notificationText?.let { intent.putExtra(FLIGHT_NOTIFICATION_TEXT_EXTRA_KEY, notificationText) }
            alarmId?.let { intent.putExtra(FLIGHT_NOTIFICATION_ID_EXTRA_KEY, alarmId) }
            intent.putExtra(FLIGHT_ID_EXTRA_KEY, flightId)
            context.startActivity(intent)
        }

        /**
         * Has the same extras as startWithNotification but returns the intent instead of starting
         * it. NEW_TASK allows starting from a non-activity context, and SINGLE_TOP with CLEAR_TOP
         * routes the intent to onNewIntent when this screen is already on top.
         */
        fun createIntent(context: Context, flightId: Int, itineraryId: Int, notificationText: String?, alarmId: Long?): Intent {
            val intent = Intent(context, FlightDetailsActivity::class.java)
            intent.putExtra(FLIGHT_ID_EXTRA_KEY, flightId)
            notificationText?.let { intent.putExtra(FLIGHT_NOTIFICATION_TEXT_EXTRA_KEY, notificationText) }
            alarmId?.let { intent.putExtra(FLIGHT_NOTIFICATION_ID_EXTRA_KEY, alarmId) }
            BaseItineraryActivity.putItineraryId(intent, itineraryId)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            return intent
        }
    }
}
