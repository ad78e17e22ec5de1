/*
 * Checks the day-by-day trip screens. SbiActivity pages the trip's days, and page returns the
 * fragment that the pager marks as visible. tap clicks a button's panel on that page and takes the
 * intent it started from Robolectric's queue. opens turns that intent into its class name and a
 * map of extras, so whole destinations can be compared in one assertion. The later tests fix the
 * Joda clock to choose which day opens, and start from SbiListActivity.
 */
package galsatia.pgs.com.galsatia.features.sbi

import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import com.appex.audley.R
import galsatia.pgs.com.galsatia.AppHost
import galsatia.pgs.com.galsatia.features.TripScreens
import galsatia.pgs.com.galsatia.features.journals.view.activity.JournalActivity
import galsatia.pgs.com.galsatia.features.maps.view.activity.MapActivity
import galsatia.pgs.com.galsatia.features.pdf.view.activity.MainPdfActivity
import galsatia.pgs.com.galsatia.features.sbi.view.activity.SbiActivity
import galsatia.pgs.com.galsatia.features.sbi.view.activity.SbiListActivity
import galsatia.pgs.com.galsatia.features.sbi.view.binding.SbiDayFragment
import galsatia.pgs.com.galsatia.features.weather.view.activity.WeatherItemActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.joda.time.DateTimeUtils
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class SbiTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The day the pager shows. */
    private fun page(screen: SbiActivity) =
        screen.supportFragmentManager.fragments.filterIsInstance<SbiDayFragment>().single { it.userVisibleHint }

    /** Taps a button of the page's panel and returns the intent it started: screen and extras. */
    private fun tap(page: View, button: Int): Intent? {
        // Each button id names a container, and the click listener sits on its panel_rl child.
        page.findViewById<View>(button).findViewById<View>(R.id.panel_rl).performClick()
        AppHost.settle()
        // nextStartedActivity removes the intent it returns, so each tap sees only its own start.
        // It is null when nothing was started.
        return shadowOf(app).nextStartedActivity
    }

    /**
     * extras!! fails for an intent without extras. Values stay boxed, so an Int 31 never equals a
     * Long 31.
     */
    private fun Intent.opens() = component!!.className to extras!!.keySet().associateWith { extras!!.get(it) }

    @Test
    fun theTravelButtonOfABriefTripPagesItsDays() {
        val trip = TripScreens.storeTrip()
        TripScreens.runStartedServices()
        val screen = TripScreens.press(TripScreens.home(trip), R.id.button_travel)
        assertEquals(SbiActivity::class.java, screen.javaClass)
        val texts = AppHost.texts(screen)
        assertTrue(texts.toString(), texts.any { it.contains("Arrival in Rome") })
    }

    @Test
    fun eachButtonOfADayOpensItsScreenForThatDay() {
        val trip = TripScreens.storeTrip()
        TripScreens.runStartedServices()
        val screen = TripScreens.press(TripScreens.home(trip), R.id.button_travel) as SbiActivity
        val day = page(screen)
        // The first tap tests run against day 1's page.
        assertEquals(1, day.sbiDay!!.dayNumber)
        val view = day.view!!

        val details = tap(view, R.id.button_travel)!!.opens()
        assertEquals(MainPdfActivity::class.java.name, details.first)
        assertTrue(details.toString(), (details.second["pdfResource"] as String).endsWith("/day1.pdf"))
        val accommodation = tap(view, R.id.button_destination)!!.opens()
        assertEquals(MainPdfActivity::class.java.name, accommodation.first)
        assertTrue(accommodation.toString(), (accommodation.second["pdfResource"] as String).endsWith("/rome-guide.pdf"))
        assertEquals(JournalActivity::class.java.name to mapOf("EXTRA_INTENT_ID" to trip.id, "extra_day" to 1),
            tap(view, R.id.button_journal)!!.opens())
        // the map asks first whether to use it online
        assertEquals(null, tap(view, R.id.button_maps))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.settle()
        assertEquals(MapActivity::class.java.name to mapOf("EXTRA_INTENT_ID" to trip.id, "EXTRA_DAY_ID" to 31),
            shadowOf(app).nextStartedActivity.opens())
        val weather = tap(view, R.id.button_weather)!!.opens()
        assertEquals(WeatherItemActivity::class.java.name, weather.first)
        // The three extras are read in order, so a wrong value shows its position in the failing
        // list.
        assertEquals(listOf(trip.id, 31, "Rome"), listOf("EXTRA_INTENT_ID", "EXTRA_LOCATION_ID", "EXTRA_CITY_NAME").map { weather.second[it] })
        assertTrue(weather.toString(), (weather.second["EXTRA_BG_IMAGE"] as String).endsWith("/day1.png"))
    }

    @Test
    fun theBriefOpensOnTodaysDayOfTheTripAndOnItsFirstDayOutsideIt() {
        val trip = TripScreens.storeTrip()
        TripScreens.runStartedServices()
        val home = TripScreens.home(trip)
        // the trip runs from 1 to 4 June 2027 in Rome's time
        try {
            for ((today, day) in listOf("2027-06-02T10:00:00Z" to 2, "2027-06-03T10:00:00Z" to 3, "2027-05-20T10:00:00Z" to 1,
                    "2027-06-10T10:00:00Z" to 1)) {
                DateTimeUtils.setCurrentMillisFixed(Instant.parse(today).toEpochMilli())
                // The moment is the failure message, so a failing case names itself.
                assertEquals(today, day, page(TripScreens.press(home, R.id.button_travel) as SbiActivity).sbiDay!!.dayNumber)
            }
        } finally {
            // The system clock comes back even when an assertion fails, so later tests do not run
            // on a frozen time.
            DateTimeUtils.setCurrentMillisSystem()
        }
    }

    @Test
    fun theListOfDaysOpensADayInTheOverviewAndItsJournal() {
        val trip = TripScreens.storeTrip()
        TripScreens.runStartedServices()
        val home = TripScreens.home(trip)
        // other brands than audley and sailing open the list from the travel button
        SbiListActivity.launch(home, trip.id!!, trip.isHideDays, trip.isHideJournal)
        val list = AppHost.follow(home)
        assertEquals(SbiListActivity::class.java, list.javaClass)
        val texts = AppHost.texts(list)
        assertTrue(texts.toString(), texts.containsAll(listOf("Day 1", "Day 2", "Day 3", "Wed. 2nd June 2027", "Guided tour of the Colosseum.")))

        // Adapter position 1 is the second day's row. findViewHolderForAdapterPosition returns
        // null when that row is not laid out, and the !! then fails.
        val row = list.findViewById<RecyclerView>(R.id.sbi_list_recycler_view).findViewHolderForAdapterPosition(1)!!.itemView
        row.findViewById<View>(R.id.journalButton).performClick()
        assertEquals(JournalActivity::class.java.name to mapOf("EXTRA_INTENT_ID" to trip.id, "extra_day" to 2),
            shadowOf(app).nextStartedActivity.opens())
        // The overview button opens SbiActivity on the row's day, so the pager starts on day 2
        // rather than day 1.
        row.findViewById<View>(R.id.overviewButton).performClick()
        val screen = AppHost.follow(list) as SbiActivity
        assertEquals(2, page(screen).sbiDay!!.dayNumber)
    }
}
