/*
 * Drives the flights screens under Robolectric: the list, the details screen opened from a row or
 * from a flight-alert push, the tablet layout, pull-to-refresh and the times and durations the
 * details screen shows. Screens are opened by starting an activity from the current one and
 * following the started intent with AppHost.follow, and their strings are read with AppHost.texts.
 * The details helper builds flight 71 from UTC instants and airport offsets in hours, so the
 * duration and day-badge tests vary only the times. openFlightAlert feeds a FLIGHT-ALERTS message
 * to the FCM service and opens whatever its notification's content intent starts.
 */
package galsatia.pgs.com.galsatia.features.flights

import android.app.Activity
import android.app.AlertDialog
import android.app.Instrumentation
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import com.appex.audley.R
import com.google.firebase.messaging.RemoteMessage
import galsatia.pgs.com.galsatia.AppHost
import galsatia.pgs.com.galsatia.StoredTrip
import galsatia.pgs.com.galsatia.TestServer
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.services.ServiceRun
import galsatia.pgs.com.galsatia.features.TripScreens
import galsatia.pgs.com.galsatia.features.flights.model.database.Flight
import galsatia.pgs.com.galsatia.features.flights.model.network.FlightJson
import galsatia.pgs.com.galsatia.features.flights.refresh.FlightsRefreshCompleteEvent
import galsatia.pgs.com.galsatia.features.flights.services.FlightsRefreshService
import galsatia.pgs.com.galsatia.features.flights.view.details.FlightDetailsActivity
import galsatia.pgs.com.galsatia.features.flights.view.list.FlightsActivity
import galsatia.pgs.com.galsatia.features.notifications.fcm.MyFcmListenerService
import galsatia.pgs.com.galsatia.model.Itinerary
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class FlightsTest {
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun newProcess() = StoredTrip.newProcess()

    private fun flights(trip: Itinerary): Activity {
        // Opens the list from the trip's home screen and returns the activity that start produced.
        val home = TripScreens.home(trip)
        FlightsActivity.startActivity(home, trip.id!!)
        return AppHost.follow(home)
    }

    /** The details screen of a flight as the server would send it, opened as a row click opens it (times UTC). */
    private fun details(list: Activity, trip: Itinerary, departs: String, departureOffset: Double, arrives: String,
                        arrivalOffset: Double, change: FlightJson.() -> Unit = {}): List<String> {
        // One end of the flight; the estimated time is copied from the scheduled one, so the two
        // agree.
        fun end(time: String, offset: Double) = FlightJson.AirportJson().apply {
            // Instant.parse takes the ISO instant form ending in Z; epochSecond drops any fraction
            // of a second.
            scheduledTimestamp = Instant.parse(time).epochSecond
            estimatedTimestamp = scheduledTimestamp
            airportTimeOffset = offset
        }
        val json = FlightJson().apply {
            flightId = 71
            status = "Scheduled"
            departure = end(departs, departureOffset)
            arrival = end(arrives, arrivalOffset)
        }.apply(change)
        // The Flight is built in memory from the JSON and passed to the screen.
        FlightDetailsActivity.startWithFlight(list, trip.id!!, Flight(json, trip))
        return AppHost.texts(AppHost.follow(list))
    }

    @Test
    fun theFlightsScreenListsTheTripsFlights() {
        val trip = TripScreens.storeTrip()
        val screen = flights(trip)
        assertEquals(FlightsActivity::class.java, screen.javaClass)
        val texts = AppHost.texts(screen)
        // texts.toString() is the failure message, so a miss prints every string on the screen.
        assertTrue(texts.toString(), texts.any { it.contains("560") })
    }

    @Test
    fun aFlightRowOpensItsDetailsInTheAirportsOwnTimes() {
        val trip = TripScreens.storeTrip()
        val list = flights(trip)
        // Clicks the first row; findViewHolderForAdapterPosition returns null unless the list is
        // laid out, and !! then throws.
        list.findViewById<RecyclerView>(R.id.flights_recycler_view).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val screen = AppHost.follow(list)

        assertEquals(FlightDetailsActivity::class.java, screen.javaClass)
        assertEquals("London - Rome", screen.title)
        val texts = AppHost.texts(screen)
        // 07:00 UTC leaves London (UTC+1) at 8:00 and lands in Rome (UTC+2) at 12:00, three hours later, the same day
        assertTrue(texts.toString(), texts.containsAll(listOf("LHR", "London Heathrow", "FCO", "Rome Fiumicino", "BA560",
            "3h 0m", "5", "A10", "3", "B4")))
        // Accepts both 8:00 and 08:00, so the check holds with or without a leading zero.
        assertTrue(texts.toString(), texts.any { it.startsWith("8:00") || it.startsWith("08:00") } && texts.any { it.startsWith("12:00") })
        // No string starts with "+", so no day badge appears for a same-day arrival.
        assertFalse(texts.toString(), texts.any { it.startsWith("+") })
        // the route map, fetched from the server when the trip was stored
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.flight_details_map_image_view).visibility)
        // The stored flight's map file must have the stub's byte count, which shows the fetched
        // map was written whole.
        val map = File(DatabaseManager.getInstance(app).flightDao.queryForId(71).mapFilePath)
        assertEquals(File("stubs/data/files/maps/BA560.png").length(), map.length())
    }

    /** A flight alert pushed for flight 71, and the screen its notification opens. */
    private fun openFlightAlert(): Activity {
        // The service is built and created by Robolectric, and its message handler is called
        // directly.
        val push = Robolectric.buildService(MyFcmListenerService::class.java).create().get()
        push.onMessageReceived(RemoteMessage.Builder("app").setData(mapOf("type" to "FLIGHT-ALERTS",
            "referenceNumber" to TestServer.TRIP, "notificationText" to "Gate changed", "flightId" to "71")).build())
        val shown = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Waits for the notification before reading its content intent; single() fails if more
        // than one was raised.
        ServiceRun.await { shown.allNotifications.isNotEmpty() }
        // Starts the content intent's saved intent, as a tap would, and follows it to the screen
        // it opens.
        return AppHost.follow(AppHost.start(shadowOf(shown.allNotifications.single().contentIntent).savedIntent))
    }

    @Test
    fun aFlightNotificationOpensItsFlightAndDismissingItMarksItRead() {
        val trip = TripScreens.storeTrip()
        val screen = openFlightAlert()

        assertEquals(FlightDetailsActivity::class.java, screen.javaClass)
        assertTrue(AppHost.texts(screen).contains("BA560"))
        // The alert text must be shown in a dialog on top of the details screen.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Gate changed", shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        val notifications = DatabaseManager.getInstance(app).notificationDao
        // The neutral button must end with the stored notification marked read; await allows for
        // that write to land after the click returns.
        ServiceRun.await { notifications.queryForAll().single { it.content == "Gate changed" }.isRead }

        // a second notification tapped while this screen is on top reaches it as a new intent
        Instrumentation().callActivityOnNewIntent(screen, FlightDetailsActivity.launcher.createIntent(app, 71, trip.id!!, "Boarding now", null))
        // The new intent's text must appear in a new dialog on the same activity.
        ServiceRun.await { shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message == "Boarding now" }
    }

    /**
     * The sw720dp-land qualifier selects tablet landscape resources, where the notification must
     * open the list screen with the flight's details on it.
     */
    @Test
    @Config(qualifiers = "sw720dp-land")
    fun aTabletShowsTheListAndTheNotifiedFlightSideBySide() {
        val trip = TripScreens.storeTrip()
        val screen = openFlightAlert()

        assertEquals(FlightsActivity::class.java, screen.javaClass)
        assertTrue(AppHost.texts(screen).containsAll(listOf("BA560", "London Heathrow", "Rome Fiumicino")))
        assertEquals("Gate changed", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message.toString())

        // On a tablet the new intent goes to FlightsActivity and is built with its own
        // createIntent.
        Instrumentation().callActivityOnNewIntent(screen, FlightsActivity.createIntent(app, 71, trip.id!!, "Boarding now", null))
        ServiceRun.await { shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message == "Boarding now" }
    }

    @Test
    fun pullingToRefreshSpinsUntilTheFlightsAreRefreshed() {
        val trip = TripScreens.storeTrip()
        val list = flights(trip)
        // Runs the services queued so far, so peekNextStartedService below sees the one the pull
        // starts.
        TripScreens.runStartedServices()
        list.findViewById<RecyclerView>(R.id.flights_recycler_view).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val details = AppHost.follow(list)

        for ((screen, id) in listOf(list to R.id.flights_swipe_refresh, details to R.id.flight_details_swipe_refresh)) {
            // A pull shows the spinner and, once it has slid in, calls the screen's listener.
            val spinner = screen.findViewById<SwipeRefreshLayout>(id)
            // Setting isRefreshing does not call the listener, so the private mListener is read by
            // reflection and invoked as a finished pull would invoke it.
            spinner.isRefreshing = true
            val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            (listener.get(spinner) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

            // The spinner must keep turning after onRefresh returns, while the refresh service has
            // only been started.
            assertTrue(spinner.isRefreshing)
            assertEquals(FlightsRefreshService::class.java.name, shadowOf(app).peekNextStartedService().component!!.className)
            // the refresh service it started fetches the flights and posts FlightsRefreshCompleteEvent
            TripScreens.runStartedServices()
            // It stops only once the service has run and its completion event has reached this
            // screen.
            assertFalse(spinner.isRefreshing)
        }
    }

    @Test
    fun aRecreatedDetailsScreenShowsTheFlightItsRefreshBrings() {
        val trip = TripScreens.storeTrip()
        val list = flights(trip)
        TripScreens.runStartedServices()
        val stale = DatabaseManager.getInstance(app).flightDao.queryForId(71)
        // The gate is changed by reflection on the loaded flight, so the recreated screen's data
        // can be told apart from the refreshed data.
        Flight::class.java.getDeclaredField("departureGate").apply { isAccessible = true }.set(stale, "Z9")
        FlightDetailsActivity.startWithFlight(list, trip.id!!, stale)
        // The started intent is replayed into a controller, so the test drives the activity's
        // lifecycle.
        val controller = Robolectric.buildActivity(FlightDetailsActivity::class.java, shadowOf(list).nextStartedActivity).setup()
        // After recreate the screen must still show the flight from its intent, with gate Z9.
        controller.recreate()
        AppHost.settle()
        assertTrue(AppHost.texts(controller.get()).contains("Z9"))

        // The completion event is posted by hand; the screen must then show flight 71's stored
        // values, which include gate A10.
        EventBus.getDefault().post(FlightsRefreshCompleteEvent(trip.id!!, true))
        ServiceRun.await { AppHost.texts(controller.get()).contains("A10") }
    }

    @Test
    fun theFlightTimeIsTheRealSpanWhateverTheZones() {
        val trip = TripScreens.storeTrip()
        // Durations must come from the UTC instants alone: 10:00 to 12:05 the next day is 26h 5m,
        // shown as 1d 2h 5m, and 09:00 to 17:00 is 8h whatever the offsets are.
        val list = flights(trip)
        // Sydney (UTC+10) to London (UTC+1), over a day
        assertTrue(details(list, trip, "2027-06-01T10:00:00Z", 10.0, "2027-06-02T12:05:00Z", 1.0).contains("1d 2h 5m"))
        // London (UTC+1) to New York (UTC-4): eight hours though the clocks move on three
        assertTrue(details(list, trip, "2027-06-01T09:00:00Z", 1.0, "2027-06-01T17:00:00Z", -4.0).contains("8h 0m"))
        // Both ends share one zone: 45 minutes is shown with no hour part.
        assertTrue(details(list, trip, "2027-06-01T09:00:00Z", 1.0, "2027-06-01T09:45:00Z", 1.0).contains("45m"))
    }

    @Test
    fun theArrivalDayBadgeCountsTheLocalDatesAtEachAirport() {
        val trip = TripScreens.storeTrip()
        // The badge compares local dates, each being UTC plus that airport's offset; the second
        // case checks that the count crosses a year end.
        val list = flights(trip)
        // 22:00 in London (UTC+1), 02:00 the next day in Rome (UTC+2)
        assertTrue(details(list, trip, "2027-06-01T21:00:00Z", 1.0, "2027-06-02T00:00:00Z", 2.0).contains("+1 day"))
        // New Year's Eve 21:00 in London, 01:30 on New Year's Day in Rome
        assertTrue(details(list, trip, "2027-12-31T20:00:00Z", 1.0, "2027-12-31T23:30:00Z", 2.0).contains("+1 day"))
        // 01:00 on 2 June in Tokyo (UTC+9), 13:00 on 1 June in Honolulu (UTC-10): no badge for an earlier date
        val westward = details(list, trip, "2027-06-01T16:00:00Z", 9.0, "2027-06-01T23:00:00Z", -10.0)
        // Any string that starts with "+" would be a day badge, and none may appear.
        assertFalse(westward.toString(), westward.any { it.startsWith("+") })
    }
}
