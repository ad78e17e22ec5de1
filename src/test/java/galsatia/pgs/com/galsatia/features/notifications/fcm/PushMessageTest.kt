/*
 * Checks how MyFcmListenerService reacts to push data. push builds a fresh service through
 * Robolectric, hands it a RemoteMessage made from key and value pairs, and waits on ServiceRun.
 * The assertions then read the services recorded by ServiceRun.started, the notification DAO,
 * NotificationManager's list, or the dialogs shown. Message kinds are chosen by the "type" key,
 * and a message without it is treated as about the trip named in "referenceNumber". The last test
 * runs the registration that the home screen starts and checks where the token ends up.
 */
package galsatia.pgs.com.galsatia.features.notifications.fcm

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.TextView
import android.net.NetworkInfo
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import galsatia.pgs.com.galsatia.AppHost
import galsatia.pgs.com.galsatia.StoredTrip
import galsatia.pgs.com.galsatia.TestServer
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.services.ServiceRun
import galsatia.pgs.com.galsatia.components.services.refresh.ItineraryRefreshService
import galsatia.pgs.com.galsatia.features.flights.services.FlightsRefreshService
import galsatia.pgs.com.galsatia.features.journals.service.SyncJournalService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
    /**
     * A plain stored value is enough here, because JUnit makes a new instance of the class for
     * each test.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun newProcess() = StoredTrip.newProcess()

    private fun push(vararg data: Pair<String, String>) {
        // Each message gets its own service, and create() runs its onCreate as the system would
        // before any message arrives.
        val service = Robolectric.buildService(MyFcmListenerService::class.java).create().get()
        // The pairs are spread into a map, and if a key repeats, the later pair wins.
        service.onMessageReceived(RemoteMessage.Builder("app").setData(mapOf(*data)).build())
        ServiceRun.await { true }
    }

    /**
     * Keeps only starts of ItineraryRefreshService and reads their reference extra, which is null
     * when missing, so a duplicate refresh shows as a repeated entry.
     */
    private fun refreshedRefs(started: List<Intent>) = started
        .filter { it.component?.className == ItineraryRefreshService::class.java.name }
        .map { it.getStringExtra("ITINERARY_REF_NUMBER_KEY") }

    @Test
    fun aTripMessageStoresItsTextAndRefreshesTheTripOncePerSecond() {
        StoredTrip.store()
        ServiceRun.started()

        // Two pushes for the same reference arrive well within a second, so a single refresh is
        // expected. Only the first carries text, so one notification is stored and one is shown.
        push("referenceNumber" to TestServer.TRIP, "notificationText" to "New hotel")
        push("referenceNumber" to TestServer.TRIP)

        assertEquals(listOf(TestServer.TRIP), refreshedRefs(ServiceRun.started()))
        assertEquals(1, DatabaseManager.getInstance(app).notificationDao.queryForAll().count { it.content == "New hotel" })
        val shown = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(1, shown.size)
    }

    @Test
    fun aMessageWhileTheAppIsOpenShowsOnTheScreenInFront() {
        StoredTrip.store()
        // With an activity in front, the text goes to a dialog on screen rather than only to the
        // notification shade.
        AppHost.launch()

        push("referenceNumber" to TestServer.TRIP, "notificationText" to "New hotel")

        val texts = ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<TextView>(android.R.id.message)?.text?.toString() }
        assertTrue(texts.toString(), texts.contains("New hotel"))
    }

    @Test
    fun aFlightAlertRefreshesTheFlightsAndShowsItsText() {
        val trip = StoredTrip.store()
        ServiceRun.started()

        // A flight alert starts FlightsRefreshService for the trip's id and no itinerary refresh.
        // The -1 default makes a missing id extra fail the comparison.
        push("type" to "FLIGHT-ALERTS", "referenceNumber" to TestServer.TRIP, "notificationText" to "Gate changed", "flightId" to "71")
        ServiceRun.await { true }

        val started = ServiceRun.started()
        assertEquals(listOf(trip.id), started.filter { it.component?.className == FlightsRefreshService::class.java.name }.map { it.getIntExtra("ITINERARY_ID_KEY", -1) })
        assertEquals(emptyList<String>(), refreshedRefs(started))
        val shown = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(1, shown.size)
    }

    @Test
    fun anOverlayMessageRefreshesOnlyTheReferencesInTheHistory() {
        StoredTrip.store()
        ServiceRun.started()

        // referenceNumbers holds a JSON array as a string. Only the reference that belongs to a
        // stored trip leads to a refresh, so the unknown one is dropped.
        push("type" to "OVERLAY", "referenceNumbers" to "[\"${TestServer.TRIP}\",\"NOPE-0000\"]")

        assertEquals(listOf(TestServer.TRIP), refreshedRefs(ServiceRun.started()))
    }

    @Test
    fun aNoteMessageSyncsTheJournalOnlyOffMobileData() {
        // No active network has been set, so this first note message starts no journal sync.
        push("type" to "NOTE", "itinerary" to TestServer.TRIP)
        assertEquals(0, ServiceRun.started(SyncJournalService::class.java).size)

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The active network becomes a connected, available Wi-Fi network, so the same message now
        // starts exactly one sync.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        push("type" to "NOTE", "itinerary" to TestServer.TRIP)
        assertEquals(1, ServiceRun.started(SyncJournalService::class.java).size)
    }

    @Test
    fun theHomeScreenRegistersTheDeviceAndStoresTheTokenOnTheTrip() {
        StoredTrip.logIn("AUD1234", "5678")
        val dialogTexts = ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<TextView>(android.R.id.message)?.text?.toString() }
        // Logging in must not show a dialog about Google Play services, which would block
        // registration.
        assertTrue(dialogTexts.toString(), dialogTexts.none { it.contains("Google Play services") })

        // the host runs the registration that the home screen started
        val start = ServiceRun.started(GcmIntentService::class.java).single()
        // The intent service runs synchronously through its full lifecycle: create, handle the
        // recorded intent, destroy.
        Robolectric.buildIntentService(GcmIntentService::class.java, start).create().handleIntent().destroy()

        val token = FirebaseInstanceId.getInstance().token
        // The same token must be registered with the test server for the trip, stored on the
        // itinerary row, and kept in the service's preferences.
        assertTrue(TestServer.server.devices[token]!!.contains(TestServer.TRIP))
        assertEquals(token, DatabaseManager.getInstance(app).itineraryDao.findByRefNumber(TestServer.TRIP)!!.gcmRegisterId)
        assertEquals(token, app.getSharedPreferences(GcmIntentService.prefsName, Context.MODE_PRIVATE).getString(GcmIntentService.tokenKey, null))
    }
}
