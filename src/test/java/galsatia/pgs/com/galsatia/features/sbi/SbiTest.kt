package galsatia.pgs.com.galsatia.features.sbi

import com.appex.audley.R
import galsatia.pgs.com.galsatia.AppHost
import galsatia.pgs.com.galsatia.features.TripScreens
import galsatia.pgs.com.galsatia.features.sbi.view.activity.SbiActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SbiTest {
    @Test
    fun theTravelButtonOfABriefTripPagesItsDays() {
        val trip = TripScreens.storeTrip()
        TripScreens.runStartedServices()
        val screen = TripScreens.press(TripScreens.home(trip), R.id.button_travel)
        assertEquals(SbiActivity::class.java, screen.javaClass)
        val texts = AppHost.texts(screen)
        assertTrue(texts.toString(), texts.any { it.contains("Arrival in Rome") })
    }
}
