/*
 * Checks the notifications screen. openList stores the trip, marks its notifications delivered,
 * and opens the list from the home screen's drawer. tabs finds the NotificationsFragments by type
 * and orders them by tag, so index 0 is the current-trip tab. contents forces a layout so the
 * RecyclerView binds rows that can be read back as text.
 */
package galsatia.pgs.com.galsatia.features.notifications.view

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.appex.audley.R
import galsatia.pgs.com.galsatia.AppHost
import galsatia.pgs.com.galsatia.StoredTrip
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.webview.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationListTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun newProcess() = StoredTrip.newProcess()

    /** Stores the trip with its two notifications delivered, and opens the list from the home screen's drawer. */
    private fun openList(): NotificationsActivity {
        val trip = StoredTrip.store()
        val dao = DatabaseManager.getInstance(app).notificationDao
        // Notifications that are not yet delivered would be left out of the list, so each one is
        // marked delivered. The Long id is narrowed to Int for markNotified, and the !! fails if
        // the query returns null.
        dao.findNotDeliveredByItinerary(trip.id!!)!!.forEach { dao.markNotified(it.id.toInt()) }
        return StoredTrip.drawerRow(AppHost.launch(), R.string.notifications) as NotificationsActivity
    }

    /**
     * Sorting by tag gives the tabs a fixed order, and a null tag would sort first.
     */
    private fun tabs(screen: FragmentActivity) = screen.supportFragmentManager.fragments.filterIsInstance<NotificationsFragment>().sortedBy { it.tag }

    /** The texts of the tab's rows, laid out as on a screen. */
    private fun contents(tab: NotificationsFragment): Set<String> {
        val rows = tab.view!!.findViewById<RecyclerView>(R.id.notifications_rv)
        // Without measure and layout the RecyclerView has no children. A 1000 x 2000 area is large
        // enough for both rows to be bound.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        // A set is returned, so row order is ignored and identical texts would merge.
        return (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.content_tv).text.toString() }.toSet()
    }

    @Test
    fun bothTabsListTheDeliveredNotificationsAndALinkOpensTheWebView() {
        val screen = openList()
        val expected = setOf("Your transfer leaves at 9:00.", "Welcome to Florence!")
        assertEquals(listOf(NotificationsFragment.Filter.CURRENT_ITINERARY, NotificationsFragment.Filter.ALL_ITINERARIES), tabs(screen).map { it.type })
        tabs(screen).forEach { assertEquals(expected, contents(it)) }

        // The search returns the first visible open button in the first tab. Hidden buttons in
        // rows without a link are skipped.
        firstVisible(tabs(screen)[0].view!!, R.id.open_btn).performClick()
        assertEquals(WebViewActivity::class.java, AppHost.follow(screen).javaClass)
    }

    @Test
    fun theTabsKeepTheirTypeWhenTheScreenIsRecreated() {
        val screen = openList()
        // A second activity is built from the same intent. setup takes it to resumed, and recreate
        // then destroys and rebuilds it, so the fragments must restore their type from saved
        // state.
        val controller = Robolectric.buildActivity(NotificationsActivity::class.java, screen.intent).setup()
        controller.recreate()
        AppHost.settle()
        assertEquals(listOf(NotificationsFragment.Filter.CURRENT_ITINERARY, NotificationsFragment.Filter.ALL_ITINERARIES),
                tabs(controller.get()).map { it.type })
    }

    /**
     * Walks the tree depth first in pre-order and checks only each view's own visibility, not its
     * parents'. first() throws if no match is found.
     */
    private fun firstVisible(root: View, id: Int): View {
        val found = ArrayList<View>()
        fun walk(v: View) {
            if (v.id == id && v.visibility == View.VISIBLE) found.add(v)
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return found.first()
    }
}
