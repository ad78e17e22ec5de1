/*
 * Launches the app once and then checks what start-up leaves behind: notification channel groups
 * and channels, the map access token, and the list of analytics trackers. Channels are split into
 * alerting ones, which must have high importance and sit in the standard group, and silent ones,
 * which must have low importance and sit in the refreshing group. Group ids and channel ids are
 * compared as exact sets, so any extra or missing channel fails the test.
 */
package galsatia.pgs.com.galsatia.components.base.app

import android.app.NotificationManager
import android.content.Context
import com.appex.audley.R
import com.mapbox.mapboxsdk.Mapbox
import galsatia.pgs.com.galsatia.AppHost
import galsatia.pgs.com.galsatia.StoredTrip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartupTest {
    /**
     * A getter, so each use reads the current test's Application rather than one captured when the
     * class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun newProcess() = StoredTrip.newProcess()

    @Test
    fun startingTheAppMakesTheNotificationChannelsTheMapTokenAndNoAnalyticsInADebugBuild() {
        AppHost.launch()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val alerting = listOf(R.string.flights_data_notification_channel_id, R.string.gps_notification_channel_id,
                R.string.timed_notification_channel_id, R.string.inspiration_notification_channel_id, R.string.other_notification_channel_id)
        val silent = listOf(R.string.flights_refresh_notification_channel_id, R.string.maps_download_notification_channel_id,
                R.string.app_data_refresh_notification_channel_id)
        val standard = app.getString(R.string.standard_notification_group_id)
        val refreshing = app.getString(R.string.refreshing_notification_group_id)
        assertEquals(setOf(standard, refreshing), manager.notificationChannelGroups.map { it.id }.toSet())
        // Ids are compared as sets, so the order in which channels were created does not matter.
        assertEquals((alerting + silent).map { app.getString(it) }.toSet(), manager.notificationChannels.map { it.id }.toSet())
        alerting.map { manager.getNotificationChannel(app.getString(it)) }.forEach {
            assertEquals(NotificationManager.IMPORTANCE_HIGH, it.importance); assertEquals(standard, it.group)
        }
        silent.map { manager.getNotificationChannel(app.getString(it)) }.forEach {
            assertEquals(NotificationManager.IMPORTANCE_LOW, it.importance); assertEquals(refreshing, it.group)
        }

        // The token must be the test token string from resources, not any other value.
        assertEquals(app.getString(R.string.map_box_token_test), Mapbox.getAccessToken())

        // In a debug build no tracker is made, so screen views and events go nowhere.
        val trackers = GalsatiaApplication::class.java.getDeclaredField("trackers").apply { isAccessible = true }
        // The private trackers field is read by reflection; the cast only checks that it is a list
        // before emptiness is asserted.
        assertTrue((trackers.get(app) as List<*>).isEmpty())
    }
}
