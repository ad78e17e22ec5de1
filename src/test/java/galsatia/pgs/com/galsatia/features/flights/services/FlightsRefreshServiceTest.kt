/*
 * Checks that FlightsRefreshService, run by hand for a stored trip, fetches the trip's flights
 * from the test server, stores them, and reports the outcome as exactly one
 * FlightsRefreshCompleteEvent. The PostedEvents rule collects the events posted during each test.
 */
package galsatia.pgs.com.galsatia.features.flights.services

import galsatia.pgs.com.galsatia.StoredTrip
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.services.PostedEvents
import galsatia.pgs.com.galsatia.components.services.ServiceRun
import galsatia.pgs.com.galsatia.features.flights.refresh.FlightsRefreshCompleteEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FlightsRefreshServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @get:Rule
    val posted = PostedEvents()
    /**
     * A getter, so it lists the events of this type that have been posted by the time it is read.
     */
    private val events get() = posted.of<FlightsRefreshCompleteEvent>()

    @Before
    fun newProcess() = StoredTrip.newProcess()

    @Test
    fun theTripsFlightAlertsAreFetchedAndStored() {
        val trip = StoredTrip.store()
        val flights = DatabaseManager.getInstance(app).flightDao
        // Flight 71 is deleted first, so a 560 found afterwards can only have come from the
        // refresh.
        flights.deleteById(71)

        FlightsRefreshService.startRefresh(app, trip.id!!, false)
        // Under Robolectric the start only records the intent. The last one recorded for this
        // service is built into the service, handled and destroyed right here.
        val start = ServiceRun.started(FlightsRefreshService::class.java).last()
        Robolectric.buildIntentService(FlightsRefreshService::class.java, start).create().handleIntent().destroy()

        assertEquals(listOf("560"), flights.findByItinerary(trip.id!!).map { it.flightNumber })
        assertEquals(1, events.size)
        // A single successful event for this itinerary; a second event or a failure fails the
        // test.
        assertTrue(events[0].isSuccessful)
        assertEquals(trip.id, events[0].itineraryId)
    }
}
