/*
 * Checks the settings screen, opened each time from the home screen's drawer. The notification
 * switch writes AppSettings, which NotificationHelper reads before it shows anything. The
 * friendly-name field saves both to the server and to the local client row. Clearing the map cache
 * deletes the offline regions created for the trip and resets its map download task. The name test
 * writes to the shared test server and undoes its change at the end.
 */
package galsatia.pgs.com.galsatia.features.settings.view

import android.app.NotificationManager
import android.content.Context
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SwitchCompat
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition
import galsatia.pgs.com.galsatia.components.taskmanager.DownloadTaskManager
import galsatia.pgs.com.galsatia.features.maps.service.OfflineMapsDownloadService
import org.robolectric.shadows.ShadowDialog
import stubs.mapbox.ShadowOfflineManager
import com.appex.audley.R
import galsatia.pgs.com.galsatia.AppHost
import galsatia.pgs.com.galsatia.StoredTrip
import galsatia.pgs.com.galsatia.TestServer
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.features.notifications.NotificationHelper
import galsatia.pgs.com.galsatia.features.settings.AppSettings
import galsatia.pgs.com.galsatia.itinerary.ItineraryRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun newProcess() = StoredTrip.newProcess()

    @Test
    fun switchingNotificationsOffKeepsTheAppsNotificationsAway() {
        val settings = StoredTrip.drawerRow(AppHost.launch(), R.string.settings) as SettingsActivity
        val switch = settings.findViewById<SwitchCompat>(R.id.notifications_sc)
        // After a new process, notifications start enabled.
        assertTrue(switch.isChecked)

        switch.performClick()

        assertFalse(AppSettings.getInstance(app).notificationsEnabled)
        // Showing a notification directly still adds nothing while the setting is off.
        NotificationHelper.showTextNotification(app, 1L, "Your transfer leaves at 9:00.")
        assertEquals(0, shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.size)
    }

    @Test
    fun aNewFriendlyNameIsSentToTheServerAndKept() {
        val trip = StoredTrip.store()
        // blockingAwait waits until the name update has completed before the screen is opened.
        ItineraryRepository.updateClientName(app, trip.id!!, "Anna Smith").blockingAwait()
        val settings = StoredTrip.drawerRow(AppHost.launch(), R.string.settings) as SettingsActivity
        val name = settings.findViewById<EditText>(R.id.friendlyname_input)
        assertEquals("Anna", name.text.toString())

        name.setText("Annie")
        // The Done action triggers the save. The twenty settle rounds let the server request and
        // the database write finish.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE)
        for (i in 0 until 20) AppHost.settle()

        // The client row is found by the trip and its full name, which the edit leaves unchanged.
        assertEquals("Annie", DatabaseManager.getInstance(app).clientDao.findByItineraryAndName(trip.id!!, "Anna Smith")!!.friendlyName)
        val url = URL(TestServer.server.base() + "api/itineraries/" + trip.refNumber)
        // Reading the trip back from the server shows the change was sent, not only kept locally.
        assertTrue(url.readText().contains("\"friendlyName\":\"Annie\""))
        // The stand-in server is shared by all tests: give it its sample name back.
        (URL("$url/clients").openConnection() as HttpURLConnection).run {
            requestMethod = "PUT"; doOutput = true
            outputStream.write("{\"client\":{\"fullname\":\"Anna Smith\",\"friendlyName\":\"Anna\"}}".toByteArray())
            responseCode
        }
    }

    @Test
    fun clearingTheMapCacheDeletesTheOfflineRegionsAndMarksTheMapsNotDownloaded() {
        val trip = StoredTrip.store()
        val bounds = LatLngBounds.Builder().include(LatLng(41.8, 12.4)).include(LatLng(41.95, 12.6)).build()
        // The region is created with the trip's metadata so clearing the cache can find it.
        // onError throws, so a failed creation fails the test instead of passing silently.
        OfflineManager.getInstance(app).createOfflineRegion(OfflineTilePyramidRegionDefinition("mapbox://styles/mapbox/outdoors-v10",
                bounds, 0.0, 18.0, 1f), OfflineMapsDownloadService.createMetadata(trip.id!!)!!, object : OfflineManager.CreateOfflineRegionCallback {
            override fun onCreate(offlineRegion: OfflineRegion) {}
            override fun onError(error: String) = throw AssertionError(error)
        })
        // A progress of 100 marks the maps as downloaded, and that is why the clear button starts
        // out enabled.
        DownloadTaskManager.getInstance(app).setTaskProgress(trip.id!!, "mapOffline", 100)
        val settings = StoredTrip.drawerRow(AppHost.launch(), R.string.settings) as SettingsActivity
        val clear = settings.findViewById<TextView>(R.id.map_cache_delete_btn)
        assertTrue(clear.isEnabled)

        clear.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).run {
            assertEquals(app.getString(R.string.yes), text.toString()); performClick()
        }
        AppHost.settle()

        assertEquals(emptyList<OfflineRegion>(), ShadowOfflineManager.regions)
        assertFalse(clear.isEnabled)
        // After clearing, the map task's progress is -1, which marks the maps as not downloaded.
        assertEquals(-1, DownloadTaskManager.getInstance(app).findItineraryTask(trip.id!!)!!.getTask("mapOffline").getProgress())
    }
}
