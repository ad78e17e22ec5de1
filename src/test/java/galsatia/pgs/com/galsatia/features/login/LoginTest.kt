/*
 * Logs in through StandardLoginActivity against TestServer and checks where each reference leads.
 * An ordinary trip opens MainActivity and stores its clients, locations, documents and history. An
 * inspiration opens InspirationsActivity, while an unknown reference or a missing connection keeps
 * the login screen and shows a dialog. submit fills both fields, taps the button and follows the
 * next activity; type alone is used where only the button's enabled state matters. Each test
 * begins from StoredTrip.newProcess.
 */
package galsatia.pgs.com.galsatia.features.login

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.support.v7.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import com.appex.audley.R
import galsatia.pgs.com.galsatia.AppHost
import galsatia.pgs.com.galsatia.StoredTrip
import galsatia.pgs.com.galsatia.TestServer
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.holders.LastLoggedStorage
import galsatia.pgs.com.galsatia.features.home.view.activity.MainActivity
import galsatia.pgs.com.galsatia.features.inspirations.view.activity.InspirationsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun newProcess() = StoredTrip.newProcess()

    /**
     * Fills both fields and returns the submit button, so callers can either read its enabled
     * state or click it.
     */
    private fun type(login: Activity, userId: String, password: String): TextView {
        login.findViewById<EditText>(R.id.login_user_id_edit_text).setText(userId)
        login.findViewById<EditText>(R.id.login_password_edit_text).setText(password)
        return login.findViewById(R.id.login_submit_button)
    }

    /**
     * The tests compare the returned activity's class to see where the login led, including
     * staying on StandardLoginActivity.
     */
    private fun submit(login: Activity, userId: String, password: String): Activity {
        type(login, userId, password).performClick()
        return AppHost.follow(login)
    }

    /**
     * The message text of the latest AlertDialog; it throws if that dialog has no message view.
     */
    private fun dialogMessage() =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun aTripIsFetchedStoredWithItsPartsAndRemembered() {
        assertEquals(MainActivity::class.java, submit(AppHost.launch(), "aud1234", "5678").javaClass)
        val db = DatabaseManager.getInstance(app)
        val trip = db.itineraryDao.findByRefNumber(TestServer.TRIP)!!
        // The counts of parts the server's trip data gives for this trip.
        assertEquals(2, db.clientDao.queryForEq("itinerary_id", trip.id).size)
        assertEquals(2, db.locationDao.queryForEq("itinerary_id", trip.id).size)
        assertEquals(3, db.documentDao.queryForEq("itinerary_id", trip.id).size)
        // The reference is remembered in the "APP" preferences through LastLoggedStorage.
        assertEquals(TestServer.TRIP, LastLoggedStorage(app.getSharedPreferences("APP", Context.MODE_PRIVATE)).lastLoggedRefCode)
        // A history entry is kept for the reference.
        assertNotNull(db.referenceHistoryDao.queryForEq("refCode", TestServer.TRIP).firstOrNull())
    }

    @Test
    fun anInspirationOpensTheInspirationsScreen() {
        assertEquals(InspirationsActivity::class.java, submit(AppHost.launch(), "INSP", "2027").javaClass)
        // stored under the header title the app gives an inspiration, "OPERATOR - CODE"
        assertTrue(LastLoggedStorage(app.getSharedPreferences("APP", Context.MODE_PRIVATE)).lastLoggedRefCode.endsWith(TestServer.INSPIRATION))
    }

    @Test
    fun anUnknownReferenceShowsTheNotRecognisedDialog() {
        assertEquals(StandardLoginActivity::class.java, submit(AppHost.launch(), "NOPE", "0000").javaClass)
        assertEquals(app.getString(R.string.not_recognized_error_message), dialogMessage())
    }

    @Test
    fun withoutAConnectionOnlyItsDialogShows() {
        val login = AppHost.launch()
        // The network is removed after launch, so the check happens when the login is submitted.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(StandardLoginActivity::class.java, submit(login, "AUD1234", "5678").javaClass)
        assertEquals(app.getString(R.string.internet_required_dialog_msg), dialogMessage())
        // Nothing was stored.
        assertTrue(DatabaseManager.getInstance(app).itineraryDao.queryForAll().isEmpty())
    }

    @Test
    fun submitIsEnabledOnlyForBothFieldsAndAReferenceLongerThanFourCharacters() {
        val login = AppHost.launch()
        // AB with 1 and an empty user ID with 12345 stay disabled; AB with 12 enables the button.
        assertFalse(type(login, "AB", "1").isEnabled)
        assertFalse(type(login, "", "12345").isEnabled)
        assertTrue(type(login, "AB", "12").isEnabled)
    }

    @Test
    fun theForResultModeReturnsTheTripToItsCaller() {
        TestServer.start()
        // A plain Activity as the caller, so the intent launchForResult starts can be read from
        // its shadow and started by hand.
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        StandardLoginActivity.launchForResult(caller, true)
        val login = AppHost.start(shadowOf(caller).nextStartedActivityForResult.intent)
        type(login, "AUD1234", "5678").performClick()
        AppHost.follow(login)
        val result = shadowOf(login).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(login.isFinishing)
        // The result carries the database id of the trip stored under TestServer.TRIP.
        assertEquals(DatabaseManager.getInstance(app).itineraryDao.findByRefNumber(TestServer.TRIP)!!.id, StandardLoginActivity.getItineraryId(result))
        // A first load of an ordinary trip, not an inspiration.
        assertTrue(StandardLoginActivity.isFirstLoad(result))
        assertFalse(StandardLoginActivity.isInspiration(result))
    }
}
