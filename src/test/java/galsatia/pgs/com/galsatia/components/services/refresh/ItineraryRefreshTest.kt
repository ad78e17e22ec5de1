/*
 * Checks ItineraryRefreshService end to end in three cases: a refresh chosen from the home
 * screen's drawer, an inspiration refresh that raises its pending notifications, and a refresh of
 * a reference number the server rejects. Each test stores a trip and calls ServiceRun.started()
 * once with the result dropped. It then triggers the refresh, runs only the refresh service's
 * intents and waits for an ItineraryRefreshEvent or a shown notification. The events getter reads
 * the ItineraryRefreshEvent entries from the PostedEvents rule.
 */
package galsatia.pgs.com.galsatia.components.services.refresh

import android.app.NotificationManager
import android.widget.ListView
import com.appex.audley.R
import galsatia.pgs.com.galsatia.AppHost
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.StoredTrip
import galsatia.pgs.com.galsatia.TestServer
import galsatia.pgs.com.galsatia.components.services.PostedEvents
import galsatia.pgs.com.galsatia.components.services.ServiceRun
import galsatia.pgs.com.galsatia.components.services.refresh.events.ItineraryRefreshEvent
import galsatia.pgs.com.galsatia.model.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ItineraryRefreshTest {
    private val app = RuntimeEnvironment.getApplication()

    @get:Rule
    val posted = PostedEvents()
    private val events get() = posted.of<ItineraryRefreshEvent>()

    @Before
    fun newProcess() = StoredTrip.newProcess()

    @Test
    fun aRefreshFromTheDrawerStoresTheServersTripAndTheHomeScreenShowsIt() {
        val trip = StoredTrip.store()
        val dao = DatabaseManager.getInstance(app).itineraryDao
        // The destination is overwritten with "Stale", so seeing "Rome" later shows that the
        // refresh replaced it with the server's copy.
        trip.destination = "Stale"
        dao.update(trip)
        val home = AppHost.launch()
        assertTrue(AppHost.texts(home).any { it.contains("Stale") })
        ServiceRun.started()

        val drawer = home.findViewById<ListView>(R.id.left_drawer)
        // Finds the refresh row by item id, which must equal the menu string's resource id;
        // first() throws if no row has it.
        val position = (0 until drawer.adapter.count).first { drawer.adapter.getItemId(it) == R.string.menu_refresh.toLong() }
        // Clicks through the ListView, so the drawer's own item listener handles it with that id.
        drawer.performItemClick(drawer.adapter.getView(position, null, drawer), position, R.string.menu_refresh.toLong())
        AppHost.settle()
        val starts = ServiceRun.started()
        starts.filter { it.component!!.className == ItineraryRefreshService::class.java.name }.forEach { ServiceRun.start(it) }
        ServiceRun.await { events.isNotEmpty() }
        // Settling again lets the home screen redraw before its texts are read.
        AppHost.settle()

        // A success carries the trip's ref number, its local id and true.
        assertEquals(listOf(ItineraryRefreshEvent(trip.refNumber, trip.id, true)), events)
        assertEquals("Rome", dao.findByRefNumber(trip.refNumber)!!.destination)
        assertTrue(AppHost.texts(home).any { it.contains("Rome") })
        // A successful refresh must also start a download service for the trip.
        assertTrue(ServiceRun.started().any { it.component!!.className.endsWith("DownloadService") })
    }

    @Test
    fun anInspirationsRefreshShowsItsOwnPendingNotificationNotAnothers() {
        val trip = StoredTrip.store()
        val inspiration = StoredTrip.store(TestServer.INSPIRATION).inspiration
        val notifications = DatabaseManager.getInstance(app).notificationDao
        // Two unshown notifications of type 2: the first is tied to the inspiration and the second
        // to the trip, so only the first may be raised by the inspiration refresh.
        notifications.create(Notification().apply { type = 2; content = "Lake tours are open"; createdAt = 1; setInspiration(inspiration) })
        notifications.create(Notification().apply { type = 2; content = "Your guide is Anna"; createdAt = 2; itinerary = trip })
        ServiceRun.started()

        ItineraryRefreshService.startInspirationRefresh(app, inspiration.referenceCode, false)
        ServiceRun.started(ItineraryRefreshService::class.java).forEach { ServiceRun.start(it) }
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java))
        ServiceRun.await { shown.allNotifications.isNotEmpty() }

        assertEquals(listOf("Lake tours are open"), shown.allNotifications.map { it.extras.getString(android.app.Notification.EXTRA_TEXT) })
        // The trip's notification stays unshown, while the inspiration's no longer comes back from
        // findByShowed(false).
        assertEquals(listOf("Your guide is Anna"), notifications.findByShowed(false)!!.map { it.content })
    }

    @Test
    fun aFailedFetchIsReportedWithTheServersStatus() {
        val trip = StoredTrip.store()
        // Rewrites the row's refNumber with raw SQL, binding both values as strings, so the
        // refresh asks the server for a number it answers with 404.
        DatabaseManager.getInstance(app).itineraryDao.updateRaw("UPDATE Itinerary SET refNumber = ? WHERE _id = ?", "NOPE-0000", trip.id.toString())
        ServiceRun.started()

        ItineraryRefreshService.startItineraryRefresh(app, "NOPE-0000")
        ServiceRun.started(ItineraryRefreshService::class.java).forEach { ServiceRun.start(it) }
        ServiceRun.await { events.isNotEmpty() }

        // On failure the id is null, the flag is false, and the server's status is the fourth
        // field.
        assertEquals(listOf(ItineraryRefreshEvent("NOPE-0000", null, false, 404)), events)
    }
}
