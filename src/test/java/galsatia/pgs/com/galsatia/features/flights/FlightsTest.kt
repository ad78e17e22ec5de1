package galsatia.pgs.com.galsatia.features.flights

import galsatia.pgs.com.galsatia.AppHost
import galsatia.pgs.com.galsatia.features.TripScreens
import galsatia.pgs.com.galsatia.features.flights.view.list.FlightsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlightsTest {
    @Test
    fun theFlightsScreenListsTheTripsFlights() {
        val trip = TripScreens.storeTrip()
        val home = TripScreens.home(trip)
        FlightsActivity.startActivity(home, trip.id!!)
        val screen = AppHost.follow(home)
        assertEquals(FlightsActivity::class.java, screen.javaClass)
        val texts = AppHost.texts(screen)
        assertTrue(texts.toString(), texts.any { it.contains("560") })
    }
}
