/*
 * Checks which screen the trip's documents open. Each test stores the trip through TripScreens,
 * runs the services that storing started, and opens the home screen. The destination button or
 * PdfActivity.launch then leads to the PDF viewer, the document list or the web view. In the last
 * test, what opens is chosen by what the stored documents hold: a local file, only a web page, or
 * more than one document in the category.
 */
package galsatia.pgs.com.galsatia.features.pdf

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.ListView
import android.app.Instrumentation
import com.appex.audley.R
import galsatia.pgs.com.galsatia.AppHost
import galsatia.pgs.com.galsatia.StoredTrip
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.webview.WebViewActivity
import galsatia.pgs.com.galsatia.features.TripScreens
import galsatia.pgs.com.galsatia.features.pdf.view.activity.PdfActivity
import galsatia.pgs.com.galsatia.features.pdf.view.activity.PdfViewerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentsTest {
    @Before
    fun newProcess() = StoredTrip.newProcess()

    @Test
    fun theDestinationGuideOpensInTheViewer() {
        val trip = TripScreens.storeTrip()
        TripScreens.runStartedServices()
        val home = TripScreens.home(trip)
        val screen = TripScreens.press(home, R.id.button_destination)
        assertEquals(PdfViewerActivity::class.java, screen.javaClass)
        // The viewer's title is the document's name.
        assertEquals("Rome guide", screen.title)
        // its one page, 200 x 100 points, at the screen's width
        assertTrue(AppHost.texts(screen).toString(), AppHost.texts(screen).contains("1 / 1"))
        val page = (screen.findViewById<ImageView>(R.id.pdf_page_image).drawable as BitmapDrawable).bitmap
        // A 200 x 100 page keeps its 2:1 ratio when scaled to the screen's width, so the height is
        // half the width. For example, a width of 480 gives a height of 240.
        assertEquals(page.width / 2, page.height)
        // leaving the viewer closes the document and its file
        Instrumentation().callActivityOnDestroy(screen)
    }

    @Test
    fun severalTravelDocumentsOpenInTheList() {
        val trip = TripScreens.storeTrip()
        TripScreens.runStartedServices()
        val home = TripScreens.home(trip)
        // Launched directly, so the list can be checked without depending on a button of the home
        // screen.
        PdfActivity.launch(home, trip.id!!, true)
        val list = AppHost.follow(home)
        assertEquals(PdfActivity::class.java, list.javaClass)
        // The filter keeps the two titles in the order they are shown, so the list order is
        // asserted as well.
        assertEquals(listOf("Tickets", "Insurance"), AppHost.texts(list).filter { it == "Tickets" || it == "Insurance" })
        val rows = list.findViewById<ListView>(R.id.pdf_documents_list)
        // The row at position 1 with id 1 is the second document.
        rows.performItemClick(rows.getChildAt(1), 1, 1L)
        val screen = AppHost.follow(list)
        assertEquals(PdfViewerActivity::class.java, screen.javaClass)
        assertEquals("Insurance", screen.title)
    }

    @Test
    fun aCategorysDocumentsDecideWhichScreenOpens() {
        val trip = TripScreens.storeTrip()
        TripScreens.runStartedServices()
        val home = TripScreens.home(trip)
        val db = DatabaseManager.getInstance(home)
        // one web document (no file of its own): its page in the web view
        val guide = db.documentDao.findByItineraryAndCategory(trip.id!!, "DESTINATION_DOC").single()
        guide.webpageUrl = "https://rome.example/guide"
        db.documentDao.update(guide)
        // refresh fills the linked asset from its row before localPath is cleared and the row is
        // updated. The document then has a web page but no local file.
        db.assetDao.refresh(guide.asset)
        guide.asset.localPath = null
        db.assetDao.update(guide.asset)
        assertEquals(WebViewActivity::class.java, TripScreens.press(home, R.id.button_destination).javaClass)
        // nor any asset
        guide.asset = null
        db.documentDao.update(guide)
        assertEquals(WebViewActivity::class.java, TripScreens.press(home, R.id.button_destination).javaClass)
        // two documents: the list
        val tickets = db.documentDao.findByItineraryAndCategory(trip.id!!, "TRAVEL_DOC").first()
        // Moving a travel document into the destination category leaves two documents there, which
        // opens the list instead of a single screen.
        tickets.category = "DESTINATION_DOC"
        db.documentDao.update(tickets)
        assertEquals(PdfActivity::class.java, TripScreens.press(home, R.id.button_destination).javaClass)
    }
}
