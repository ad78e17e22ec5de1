/*
 * Drives the app's start-up under Robolectric and checks which screen ends up in front for each
 * starting state: no stored trip, a stored trip, an inspiration stored last, and a deep link
 * answered yes or no. Every test first clears the process-wide singletons through
 * StoredTrip.newProcess, so state left by an earlier test cannot decide the screen. The last two
 * tests post the database upgrade start and end broadcasts on the LocalBroadcastManager and then
 * idle the main looper, because the receivers run only when the looper drains its queue.
 */
package galsatia.pgs.com.galsatia

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import galsatia.pgs.com.galsatia.features.home.view.activity.MainActivity
import galsatia.pgs.com.galsatia.features.inspirations.view.activity.InspirationsActivity
import galsatia.pgs.com.galsatia.features.login.StandardLoginActivity
import galsatia.pgs.com.galsatia.features.start.StartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class AppStartTest {
    /**
     * Runs before each test, so no singleton or database helper built for an earlier test's
     * Application is still set.
     */
    @Before
    fun newProcess() = StoredTrip.newProcess()

    @Test
    fun aNewUserSeesTheLoginScreen() {
        assertEquals(StandardLoginActivity::class.java, AppHost.launch().javaClass)
    }

    @Test
    fun aUserWithAStoredTripLandsOnItsHomeScreen() {
        // Logging in through the form checks the first landing screen and also leaves the trip
        // stored, which the launch below depends on.
        assertEquals(MainActivity::class.java, StoredTrip.logIn("AUD1234", "5678").javaClass)

        // A second launch reads the stored trip, so the home screen opens without the login form.
        val home = AppHost.launch()
        assertEquals(MainActivity::class.java, home.javaClass)
        assertTrue(AppHost.texts(home).toString(), AppHost.texts(home).any { it.contains("Rome") })
    }

    @Test
    fun aUserWhoseLastReferenceIsAnInspirationLandsOnTheInspirationsScreen() {
        StoredTrip.store(TestServer.TRIP)
        // The inspiration is stored after the trip, so it becomes the last reference and decides
        // which screen opens.
        StoredTrip.store(TestServer.INSPIRATION)
        assertEquals(InspirationsActivity::class.java, AppHost.launch().javaClass)
    }

    @Test
    fun aDeepLinkAsksToLogInWithItsReferenceAndDoesSoOnYes() {
        val start = AppHost.launch("https://itinerary.example/login?number=${TestServer.TRIP}&name=Anna")
        // The deep link makes the start screen ask a question in a dialog instead of logging in at
        // once.
        val question = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(question.isShowing)
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // follow is given the start screen, and the screen it returns is the one that opened after
        // the yes click.
        assertEquals(MainActivity::class.java, AppHost.follow(start).javaClass)
    }

    @Test
    fun noToADeepLinkKeepsTheStoredTrip() {
        StoredTrip.store(TestServer.TRIP)
        // With a trip already stored, a deep link to the inspiration still asks first; answering
        // no below keeps the trip current, so home opens.
        val start = AppHost.launch("https://itinerary.example/login?number=${TestServer.INSPIRATION}")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(MainActivity::class.java, AppHost.follow(start).javaClass)
    }

    @Test
    fun theDatabaseUpgradeBroadcastsShowAndCloseTheUpgradingDialog() {
        val app = RuntimeEnvironment.getApplication()
        TestServer.start()
        AppHost.start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val broadcasts = LocalBroadcastManager.getInstance(app)
        // The broadcast is matched by action name only, and the dialog appears only after idle
        // runs the queued delivery.
        broadcasts.sendBroadcast(Intent("dbUpgradeStartIntent"))
        shadowOf(Looper.getMainLooper()).idle()
        val upgrading: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(upgrading.isShowing)
        broadcasts.sendBroadcast(Intent("dbUpgradeEndIntent"))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(upgrading.isShowing)
    }

    @Test
    fun anUpgradeEndingAfterTheStartScreenWasLeftAndCameBackOpensTheTrip() {
        val app = RuntimeEnvironment.getApplication()
        TestServer.start()
        val start = Robolectric.buildActivity(StartActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        // Taking the start screen through pause, stop, restart and resume checks that its receiver
        // still answers after the screen came back.
        start.pause().stop().restart().start().resume()
        // The end broadcast carries itinerary id 7, and the screen opened in response must be
        // MainActivity.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("dbUpgradeEndIntent").putExtra("itineraryId", 7))
        shadowOf(Looper.getMainLooper()).idle()
        // Takes started activities in order until nextStartedActivity returns null, so
        // MainActivity is found wherever it sits among them.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(started.toString(), MainActivity::class.java.name in started)
    }
}
