package galsatia.pgs.com.galsatia.features.flights.services

import galsatia.pgs.com.galsatia.StoredTrip
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.features.flights.refresh.FlightsRefreshCompleteEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlightsRefreshServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val events = ArrayList<FlightsRefreshCompleteEvent>()

    @Subscribe
    fun onComplete(event: FlightsRefreshCompleteEvent) {
        events.add(event)
    }

    @Before
    fun register() {
        StoredTrip.newProcess()
        EventBus.getDefault().register(this)
    }

    @After
    fun unregister() = EventBus.getDefault().unregister(this)

    @Test
    fun theTripsFlightAlertsAreFetchedAndStored() {
        val trip = StoredTrip.store()
        val flights = DatabaseManager.getInstance(app).flightDao
        flights.deleteById(71)

        FlightsRefreshService.startRefresh(app, trip.id!!, false)
        val start = generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == FlightsRefreshService::class.java.name }
        Robolectric.buildIntentService(FlightsRefreshService::class.java, start).create().handleIntent().destroy()

        assertEquals(listOf("560"), flights.findByItinerary(trip.id!!).map { it.flightNumber })
        assertEquals(1, events.size)
        assertTrue(events[0].isSuccessful)
        assertEquals(trip.id, events[0].itineraryId)
    }
}
