/*
 * Robolectric tests of the saved-trips list. Each test stores one or more trips through StoredTrip
 * and opens the list from the launching screen's drawer. It then presses a row's delete or open
 * button and checks which screen follows. It also checks what the database, the test server's
 * device registrations, the app's alarms and ItineraryHolder hold afterwards. press joins the
 * steps: it finds the row by title in the list that rows laid out, clicks it and waits for the
 * list screen to finish. It then hands the list's result back to the launching screen before
 * following to the screen that comes next.
 */
package galsatia.pgs.com.galsatia.features.trips

import android.app.Activity
import android.app.AlarmManager
import android.app.Dialog
import android.content.Context
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import com.appex.audley.R
import com.google.firebase.iid.FirebaseInstanceId
import galsatia.pgs.com.galsatia.AppHost
import galsatia.pgs.com.galsatia.StoredTrip
import galsatia.pgs.com.galsatia.TestServer
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.holders.ItineraryHolder
import galsatia.pgs.com.galsatia.components.services.ServiceRun
import galsatia.pgs.com.galsatia.features.home.view.activity.MainActivity
import galsatia.pgs.com.galsatia.features.inspirations.view.activity.InspirationsActivity
import galsatia.pgs.com.galsatia.features.login.StandardLoginActivity
import galsatia.pgs.com.galsatia.features.notifications.fcm.GcmIntentService
import galsatia.pgs.com.galsatia.features.trips.view.activity.SavedTripsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
class SavedTripsTest {
    /**
     * A getter, so the application is looked up on every access instead of being stored in the
     * instance.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun newProcess() = StoredTrip.newProcess()

    /** Opens "my itineraries" from the first screen's drawer; returns that screen and the trips screen. */
    private fun openSavedTrips(): Pair<Activity, SavedTripsActivity> {
        val home = AppHost.launch()
        return home to StoredTrip.drawerRow(home, R.string.my_itineraries) as SavedTripsActivity
    }

    private fun rows(trips: Activity): RecyclerView = trips.findViewById<RecyclerView>(R.id.itineraries_rv).also {
        // Measuring and laying the list out in a 1000 by 2000 box is what gives the RecyclerView
        // attached row views; childCount counts only attached rows, so press can find only rows
        // that fit.
        it.measure(0, 0); it.layout(0, 0, 1000, 2000)
    }

    /** Presses a row's button (delete_btn / open_btn) and, for delete, "yes" in the dialog; returns the result. */
    private fun press(home: Activity, trips: SavedTripsActivity, title: String, button: Int): Activity {
        val list = rows(trips)
        // first throws when no attached row shows that exact title, which fails the test.
        val row = (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<android.widget.TextView>(R.id.title_tv).text == title }
        row.findViewById<android.view.View>(button).performClick()
        // Only delete asks for confirmation: the latest dialog is taken as the AlertDialog it
        // opened, and its positive button is pressed.
        if (button == R.id.delete_btn) (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        val end = System.currentTimeMillis() + 30_000
        // Polls for up to 30 seconds, settling the host between checks, until the list screen is
        // finishing; after that the steps below run regardless.
        while (!trips.isFinishing && System.currentTimeMillis() < end) AppHost.settle()
        val started = shadowOf(home).nextStartedActivityForResult
        // The list was started for a result, and Robolectric hands a result back only through
        // receiveResult, so the list's result code and intent are passed in by hand.
        shadowOf(home).receiveResult(started.intent, shadowOf(trips).resultCode, shadowOf(trips).resultIntent)
        return AppHost.follow(home)
    }

    @Test
    fun deletingTheOnlyTripTellsTheServerRemovesItAndGoesToLogin() {
        val trip = StoredTrip.store()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Only alarms whose PendingIntent targets this app's package count, so alarms set by
        // anything else can't change the before and after sizes.
        fun tripAlarms() = alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.component?.packageName == app.packageName }
        assertTrue(tripAlarms().isNotEmpty())
        val (home, trips) = openSavedTrips()
        // the host runs the push registration that the home screen started
        val register = ServiceRun.started(GcmIntentService::class.java).single()
        // The registration runs only when the test drives the IntentService by hand; after it, the
        // test server must list the trip's reference number under this device's token.
        Robolectric.buildIntentService(GcmIntentService::class.java, register).create().handleIntent().destroy()
        val token = FirebaseInstanceId.getInstance().token
        assertTrue(TestServer.server.devices[token]!!.contains(trip.refNumber))
        // The screen's texts are the failure message, so a missing title shows what was listed
        // instead.
        assertTrue(AppHost.texts(trips).toString(), AppHost.texts(trips).contains("Rome City break"))

        val next = press(home, trips, "Rome City break", R.id.delete_btn)

        // Deleting the only trip leaves no current trip, so login follows, and the row is gone
        // from the database. The token's set on the server is empty but still present, and no trip
        // alarm remains.
        assertEquals(StandardLoginActivity::class.java, next.javaClass)
        assertNull(DatabaseManager.getInstance(app).itineraryDao.findByRefNumber(trip.refNumber))
        assertEquals(emptySet<String>(), TestServer.server.devices[token])
        assertEquals(0, tripAlarms().size)
    }

    @Test
    fun deletingTheCurrentTripSwitchesToTheLastOneInTheHistory() {
        StoredTrip.store(TestServer.INSPIRATION)
        StoredTrip.store()
        val (home, trips) = openSavedTrips()
        val names = AppHost.texts(trips)
        // Rome is stored last and must be listed above Italy ideas; the range 0 until that index
        // also fails when either title is missing, since indexOf then gives -1.
        assertTrue(names.toString(), names.indexOf("Rome City break") in 0 until names.indexOf("Italy ideas"))

        // Deleting Rome, the current trip, makes the inspiration current, so InspirationsActivity
        // follows.
        assertEquals(InspirationsActivity::class.java, press(home, trips, "Rome City break", R.id.delete_btn).javaClass)
    }

    @Test
    fun openingASavedTripMakesItTheCurrentOne() {
        val trip = StoredTrip.store()
        StoredTrip.store(TestServer.INSPIRATION)
        val (inspirations, trips) = openSavedTrips()
        // The inspiration, stored second, is the one the app launches into.
        assertEquals(InspirationsActivity::class.java, inspirations.javaClass)

        val next = press(inspirations, trips, "Rome City break", R.id.open_btn)

        assertEquals(MainActivity::class.java, next.javaClass)
        // Opening Rome leads to MainActivity and makes Rome's id the one ItineraryHolder holds.
        assertEquals(trip.id, ItineraryHolder.getInstance(app).itineraryId)
    }
}
