/*
 * Covers the inspirations screen: its sections, contacting the operator by call or mail, sharing,
 * drawer rows, a refresh from the server, recreation, and moving between sections. contact opens
 * the contact dialog, presses a button and returns the activity that was launched. clickDrawerRow
 * finds a drawer row by its label's string resource. forgetStartedServices empties Robolectric's
 * queue of started services, so later checks see only new ones. textsOf and section find a
 * section's fragment view by a text it shows.
 */
package galsatia.pgs.com.galsatia.features.inspirations

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.appex.audley.R
import galsatia.pgs.com.galsatia.AppHost
import galsatia.pgs.com.galsatia.StoredTrip
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.services.refresh.ItineraryRefreshService
import galsatia.pgs.com.galsatia.features.inspirations.view.activity.InspirationsActivity
import galsatia.pgs.com.galsatia.features.inspirations.view.binding.OverlayFragment
import galsatia.pgs.com.galsatia.features.login.StandardLoginActivity
import galsatia.pgs.com.galsatia.features.settings.view.SettingsActivity
import galsatia.pgs.com.galsatia.features.trips.view.activity.SavedTripsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The inspiration screen, reached as a user does: the inspiration's reference typed on the login screen. */
@RunWith(RobolectricTestRunner::class)
class InspirationsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The cast fails if the login lands on any other screen.
     */
    private fun logIn() = StoredTrip.logIn("INSP", "2027") as InspirationsActivity

    private fun contact(screen: Activity, button: Int): Intent {
        screen.findViewById<View>(R.id.contactButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        AppHost.settle()
        return shadowOf(screen).nextStartedActivity
    }

    private fun clickDrawerRow(screen: Activity, row: Int) {
        val list = screen.findViewById<ListView>(R.id.left_drawer)
        // Drawer rows use their label's string resource as item id, so the row is found by id, not
        // by position; first throws if no row matches.
        val position = (0 until list.adapter.count).first { list.adapter.getItemId(it) == row.toLong() }
        list.performItemClick(list.adapter.getView(position, null, list), position, row.toLong())
    }

    private fun forgetStartedServices() {
        // Each read of nextStartedService takes one service off the queue, so reading until null
        // empties it.
        while (shadowOf(app).nextStartedService != null) Unit
    }

    /**
     * Collects texts depth-first in child order; views that are neither TextView nor ViewGroup add
     * nothing.
     */
    private fun textsOf(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { textsOf(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the view of the first OverlayFragment showing text; view!! fails for a fragment with
     * no view, and first throws if no fragment matches.
     */
    private fun section(screen: InspirationsActivity, text: String): View =
            screen.supportFragmentManager.fragments.filterIsInstance<OverlayFragment>().map { it.view!! }.first { text in textsOf(it) }

    @Test
    fun loggingInWithAnInspirationsReferenceOpensItsSections() {
        val screen = logIn()
        val texts = AppHost.texts(screen)
        assertTrue(texts.toString(), texts.containsAll(listOf("Italy ideas", "Lakes", "Coast", "Lake Como by boat. More at https://lakes.example")))
        // Three sections: Lakes, Coast and Cities.
        assertEquals(3, screen.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
    }

    @Test
    fun contactCallsOrMailsTheInspirationsOperator() {
        val screen = logIn()
        // With a SIM ready, the contact button offers a dialog with call as the positive button
        // and mail as the negative one.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimState(TelephonyManager.SIM_STATE_READY)
        val call = contact(screen, DialogInterface.BUTTON_POSITIVE)
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals("tel:+44 20 7946 0000", call.data.toString())
        val mail = contact(screen, DialogInterface.BUTTON_NEGATIVE)
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The address may be percent-encoded in the URI, so %40 is turned back into @ before
        // comparing.
        assertEquals("mailto:travel@operator.example", mail.data.toString().replace("%40", "@"))
        // The subject is the inspiration's label, a hyphen, then the current section's title.
        assertEquals("Italy ideas-Lakes", mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun withoutASimCardContactGoesStraightToMail() {
        val screen = logIn()
        // With no SIM there is no dialog, and the mail intent starts at once.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimState(TelephonyManager.SIM_STATE_ABSENT)
        screen.findViewById<View>(R.id.contactButton).performClick()
        assertEquals(Intent.ACTION_SENDTO, shadowOf(screen).nextStartedActivity.action)
    }

    @Test
    fun shareSendsTheInspirationAsAnImage() {
        val screen = logIn()
        screen.findViewById<View>(R.id.shareButton).performClick()
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real share intent in EXTRA_INTENT.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/*", share.type)
    }

    @Test
    fun theDrawerOpensSettingsAndReturnsFromSavedTripsToTheChosenInspiration() {
        val screen = logIn()
        clickDrawerRow(screen, R.string.settings)
        assertEquals(SettingsActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        clickDrawerRow(screen, R.string.my_itineraries)
        // Saved trips is opened for a result. The test answers with an inspiration result, and the
        // screen must start InspirationsActivity again for the reference returned.
        val trips = shadowOf(screen).nextStartedActivityForResult
        assertEquals(SavedTripsActivity::class.java.name, trips.intent.component!!.className)
        shadowOf(screen).receiveResult(trips.intent, Activity.RESULT_OK, StandardLoginActivity.createInspirationResult("AUD - INSP-2027"))
        val reopened = shadowOf(screen).nextStartedActivity
        assertEquals(InspirationsActivity::class.java.name, reopened.component!!.className)
        assertEquals("AUD - INSP-2027", reopened.getStringExtra("ref_number"))
    }

    @Test
    fun refreshBringsTheServersContactDetailsSectionsAndPicturesToTheScreen() {
        val screen = logIn()
        // Stores an old email for the inspiration so that the refresh has something to replace.
        val stale = screen.getInspiration()!!
        stale.contactEmail = "old@operator.example"
        DatabaseManager.getInstance(app).inspirationDao.update(stale)
        // as stored before the server changed a picture in Lakes, renamed Lakes and Cities and swapped their order; Coast is unchanged
        val rows = DatabaseManager.getInstance(app).overlayRowDao
        // Every section except Coast gets "Old" before its title and position 4 minus its old
        // position, so positions 1 and 3 swap and 2 stays.
        for (row in rows.findByInspiration(stale.id).filter { it.title != "Coast" }) { row.title = "Old ${row.title}"; row.position = 4 - row.position; rows.update(row) }
        val pictures = DatabaseManager.getInstance(app).overlayImageDao
        pictures.update(pictures.queryForId(221).apply { description = "Old caption" })
        Thread.sleep(2100) // older than the refresh's 2 s cache window
        // Empties the queue so the next started service is the one the refresh row starts.
        forgetStartedServices()

        clickDrawerRow(screen, R.string.menu_refresh)
        val refresh = shadowOf(app).nextStartedService
        assertEquals(ItineraryRefreshService::class.java.name, refresh.component!!.className)
        // The service is handled synchronously here, and settle lets the screen pick up the stored
        // result.
        Robolectric.buildIntentService(ItineraryRefreshService::class.java, refresh).create().handleIntent()
        AppHost.settle()

        // Without a SIM, contact goes straight to mail, which exposes the refreshed address.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimState(TelephonyManager.SIM_STATE_ABSENT)
        screen.findViewById<View>(R.id.contactButton).performClick()
        assertEquals("mailto:travel@operator.example", shadowOf(screen).nextStartedActivity.data.toString().replace("%40", "@"))
        assertEquals("Lake Como by boat. More at https://lakes.example", pictures.queryForId(221).description)
        assertEquals(listOf("Lakes", "Coast", "Cities"), rows.findByInspiration(stale.id).map { it.title })
        val namesBar = screen.findViewById<ViewGroup>(R.id.overlayNamesBar)
        // The names bar shows the refreshed titles in their new order.
        assertEquals(listOf("Lakes", "Coast", "Cities"), (0 until namesBar.childCount).flatMap { textsOf(namesBar.getChildAt(it)) })
    }

    /** After recreation the screen keeps what it saved: the notification it came with is not shown again, nor is the refresh redone. */
    @Test
    fun recreationShowsTheOpeningNotificationOnceAndDoesNotRefreshAgain() {
        val screen = logIn()
        forgetStartedServices()
        // Asks for the screen opened as main with a notification. The intent it starts is built
        // into a fresh activity, and setup runs it through creation to resumed.
        InspirationsActivity.openAsMainWithNotification(screen, "AUD - INSP-2027", true, "Lake tours are open", null, null)
        val controller = Robolectric.buildActivity(InspirationsActivity::class.java, shadowOf(screen).nextStartedActivity).setup()
        AppHost.settle()
        // The first creation starts one refresh.
        assertEquals(ItineraryRefreshService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // recreate destroys the activity and builds it again from its saved state. Afterwards no
        // service has been started, and among all dialogs ever shown only one carries the
        // notification text.
        controller.recreate()
        AppHost.settle()
        assertEquals(null, shadowOf(app).nextStartedService)
        val shown = ShadowDialog.getShownDialogs().filter { it.findViewById<TextView>(android.R.id.message)?.text == "Lake tours are open" }
        assertEquals(1, shown.size)
    }

    /** The arrows: shown after a page change, hidden after the code's delay; no way back at the first page, no way on at the last. */
    @Test
    fun arrowsAndNamesBarMoveBetweenSectionsAndStopAtTheEnds() {
        val screen = logIn()
        val pager = screen.findViewById<ViewPager>(R.id.viewPager)
        // The Lakes section has more than one page, so a right arrow can stay inside it.
        val lakes = section(screen, "Villas and gardens.")
        lakes.findViewById<View>(R.id.rightArrow).performClick()
        assertEquals(View.VISIBLE, lakes.findViewById<View>(R.id.leftArrow).visibility)
        assertEquals(View.VISIBLE, lakes.findViewById<View>(R.id.rightArrow).visibility)
        // Arrows are hidden only after the delay plus the animation, both read from resources;
        // another 100 ms is added to be sure the time has passed.
        val hideAfter = screen.resources.getInteger(R.integer.arrow_hiding_delay_length) + screen.resources.getInteger(R.integer.arrow_hiding_animation_length)
        shadowOf(screen.mainLooper).idleFor(Duration.ofMillis(hideAfter + 100L))
        assertEquals(View.GONE, lakes.findViewById<View>(R.id.rightArrow).visibility)

        lakes.findViewById<View>(R.id.rightArrow).performClick() // last page of Lakes: on to Coast
        assertEquals(1, pager.currentItem)
        val coast = section(screen, "The Amalfi coast.")
        coast.findViewById<View>(R.id.rightArrow).performClick() // on to Cities, the last section
        shadowOf(screen.mainLooper).idle() // lays out the section just added
        val cities = section(screen, "Rome and Florence.")
        // On the last page of the last section only the left arrow remains.
        assertEquals(View.GONE, cities.findViewById<View>(R.id.rightArrow).visibility)
        assertEquals(View.VISIBLE, cities.findViewById<View>(R.id.leftArrow).visibility)

        cities.findViewById<View>(R.id.leftArrow).performClick()
        coast.findViewById<View>(R.id.leftArrow).performClick() // back to Lakes, on its last page
        assertEquals(0, pager.currentItem)
        lakes.findViewById<View>(R.id.leftArrow).performClick() // Lakes' first page
        // On Lakes' first page, the first page of the first section, the left arrow is hidden.
        assertEquals(View.GONE, lakes.findViewById<View>(R.id.leftArrow).visibility)

        val namesBar = screen.findViewById<ViewGroup>(R.id.overlayNamesBar)
        (0 until namesBar.childCount).map { namesBar.getChildAt(it) }.first { textsOf(it) == listOf("Coast") }.performClick()
        assertEquals(1, pager.currentItem)
    }
}
