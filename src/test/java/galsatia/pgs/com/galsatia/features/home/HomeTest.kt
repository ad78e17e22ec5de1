/*
 * Exercises the home screen, MainActivity, for a stored or logged-in trip. The tests cover its
 * texts and drawer rows, a panel button that follows a download's progress, and the dialogs that
 * choose the traveller and give them a friendly name. home() stores the trip, launches the app,
 * and checks that it landed on MainActivity with that trip selected. The naming test changes data
 * on the test server and puts it back through rename in a finally block.
 */
package galsatia.pgs.com.galsatia.features.home

import android.app.Activity
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.appex.audley.R
import galsatia.pgs.com.galsatia.AppHost
import galsatia.pgs.com.galsatia.StoredTrip
import galsatia.pgs.com.galsatia.TestServer
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.taskmanager.DownloadTaskManager
import galsatia.pgs.com.galsatia.features.faq.FaqTermsAboutActivity
import galsatia.pgs.com.galsatia.features.flights.view.list.FlightsActivity
import galsatia.pgs.com.galsatia.features.home.view.activity.MainActivity
import galsatia.pgs.com.galsatia.features.login.StandardLoginActivity
import galsatia.pgs.com.galsatia.features.settings.view.SettingsActivity
import galsatia.pgs.com.galsatia.features.trips.view.activity.SavedTripsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun newProcess() = StoredTrip.newProcess()

    /**
     * The checks in this helper fail a test early when the launch lands on another screen or
     * selects another trip.
     */
    private fun home(): Activity {
        val trip = StoredTrip.store()
        val home = AppHost.launch()
        assertEquals(MainActivity::class.java, home.javaClass)
        assertEquals(trip.id, (home as MainActivity).selectedItineraryId)
        return home
    }

    private fun button(home: Activity, id: Int): View = home.findViewById<View>(id)

    @Test
    fun theHomeScreenShowsTheTripItsCountdownAndItsDrawerRowsOpenTheirScreens() {
        val home = home()
        // Looked up by the test server's reference; !! fails if that trip was not stored.
        val trip = DatabaseManager.getInstance(app).itineraryDao.findByRefNumber(TestServer.TRIP)!!
        val texts = AppHost.texts(home)
        assertTrue(texts.toString(), texts.any { it.contains(trip.destination) })
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.panel_weather)))
        // Drawer rows are picked by the string resource of their label, and each must lead to the
        // screen class given.
        assertEquals(FaqTermsAboutActivity::class.java, StoredTrip.drawerRow(home, R.string.menu_faq).javaClass)
        assertEquals(SettingsActivity::class.java, StoredTrip.drawerRow(home, R.string.settings).javaClass)
        assertEquals(SavedTripsActivity::class.java, StoredTrip.drawerRow(home, R.string.my_itineraries).javaClass)
        assertEquals(StandardLoginActivity::class.java, StoredTrip.drawerRow(home, R.string.menu_load_holiday).javaClass)
        assertEquals(FlightsActivity::class.java, StoredTrip.drawerRow(home, R.string.flights).javaClass)
    }

    @Test
    fun aButtonFollowsItsDownloadProgress() {
        val home = home()
        val destination = button(home, R.id.button_destination)
        val tasks = DownloadTaskManager.getInstance(app)
        val id = (home as MainActivity).selectedItineraryId
        // At 40 of 100 on the destination task of the selected trip, the panel shows its progress
        // bar and disables its button; settle lets the screen react to the change.
        tasks.setTaskProgress(id, "destination", 40)
        AppHost.settle()
        assertEquals(View.VISIBLE, destination.findViewById<View>(R.id.panel_progress).visibility)
        assertFalse(destination.findViewById<View>(R.id.panel_button).isEnabled)
        tasks.setTaskProgress(id, "destination", 100)
        AppHost.settle()
        // At 100 the bar becomes INVISIBLE, which keeps its space in the layout, and the button is
        // enabled again.
        assertEquals(View.INVISIBLE, destination.findViewById<View>(R.id.panel_progress).visibility)
        assertTrue(destination.findViewById<View>(R.id.panel_button).isEnabled)
    }

    @Test
    fun theTravellerAndAFriendlyNameAreStoredAndSent() {
        val home = StoredTrip.logIn("AUD1234", "5678")
        val db = DatabaseManager.getInstance(app)
        val trip = db.itineraryDao.findByRefNumber(TestServer.TRIP)!!
        // a traveller the booking gives no friendly name
        db.clientDao.findByItineraryAndName(trip.id!!, "Ben Smith")!!.apply { friendlyName = null; db.clientDao.update(this) }
        (home as MainActivity).setSelectedItinerary()
        AppHost.settle()

        val clients = ShadowDialog.getLatestDialog() as AlertDialog
        val list = clients.findViewById<ListView>(R.id.clientsListView)!!
        // Row 1 of the clients list, with position and id both 1, is picked as the user would tap
        // it.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        clients.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.settle()
        // Confirming the choice sets the itinerary's clientName to the chosen traveller.
        assertEquals("Ben Smith", db.itineraryDao.queryForId(trip.id).clientName)

        val naming = ShadowDialog.getLatestDialog() as AlertDialog
        naming.findViewById<EditText>(R.id.etxtFriendlyName)!!.setText("Benji")
        naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.follow(home)
        try {
            assertEquals("Benji", db.clientDao.findByItineraryAndName(trip.id!!, "Ben Smith")!!.friendlyName)
            // Reads the itinerary back from the server and looks for the quoted name, which shows
            // the name was sent as well as stored.
            assertTrue(URL(TestServer.server.base() + "api/itineraries/" + TestServer.TRIP).readText().contains("\"Benji\""))
        } finally {
            // Runs even when an assertion fails, so the server's friendly name is always restored.
            rename("Ben")
        }
    }

    /**
     * Sends a PUT with this traveller's JSON to the trip's clients endpoint. Reading responseCode
     * completes the exchange, and the request is not finished until then.
     */
    private fun rename(name: String) {
        val put = URL(TestServer.server.base() + "api/itineraries/" + TestServer.TRIP + "/clients").openConnection() as HttpURLConnection
        put.requestMethod = "PUT"
        put.doOutput = true
        put.setRequestProperty("Content-Type", "application/json")
        put.outputStream.use { it.write("""{"client":{"fullname":"Ben Smith","friendlyName":"$name"}}""".toByteArray()) }
        put.responseCode
    }
}
