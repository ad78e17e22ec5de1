package galsatia.pgs.com.galsatia.features.maps

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import com.appex.audley.R
import galsatia.pgs.com.galsatia.AppHost
import galsatia.pgs.com.galsatia.features.TripScreens
import galsatia.pgs.com.galsatia.features.maps.view.activity.MapActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MapScreenTest {
    @Test
    fun theMapButtonOpensTheTripsMapOnline() {
        val trip = TripScreens.storeTrip()
        TripScreens.runStartedServices()
        val home = TripScreens.home(trip)
        TripScreens.press(home, R.id.button_maps)
        val choice = ShadowDialog.getLatestDialog() as AlertDialog
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val screen = AppHost.follow(home)
        assertEquals(MapActivity::class.java, screen.javaClass)
    }
}
