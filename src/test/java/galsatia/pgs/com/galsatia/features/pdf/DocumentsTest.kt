package galsatia.pgs.com.galsatia.features.pdf

import com.appex.audley.R
import galsatia.pgs.com.galsatia.AppHost
import galsatia.pgs.com.galsatia.features.TripScreens
import galsatia.pgs.com.galsatia.features.pdf.view.activity.PdfActivity
import galsatia.pgs.com.galsatia.features.pdf.view.activity.PdfViewerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentsTest {
    @Test
    fun theDestinationGuideOpensInTheViewer() {
        val trip = TripScreens.storeTrip()
        TripScreens.runStartedServices()
        val home = TripScreens.home(trip)
        val screen = TripScreens.press(home, R.id.button_destination)
        assertEquals(PdfViewerActivity::class.java, screen.javaClass)
        assertEquals("Rome guide", screen.title)
        // the downloaded file is handed over (the JVM here has no PDF renderer to show its pages)
        assertTrue(File(screen.intent.data!!.path!!).length() > 0)
    }

    @Test
    fun severalTravelDocumentsOpenInTheList() {
        val trip = TripScreens.storeTrip()
        val home = TripScreens.home(trip)
        PdfActivity.launch(home, trip.id!!, true)
        val list = AppHost.follow(home)
        assertEquals(PdfActivity::class.java, list.javaClass)
        assertEquals(listOf("Tickets", "Insurance"), AppHost.texts(list).filter { it == "Tickets" || it == "Insurance" })
    }
}
