/*
 * Drives offline region downloads through OfflineMapsDownloadService, using the shadow offline
 * manager and region, where download(count) advances the region being downloaded. The service's
 * controller is kept in `service` across deliveries and replaced only after the service has
 * stopped itself, so repeated starts reach the same instance, as on a device. Dialogs are answered
 * with press, and progress is read from DownloadTaskManager's "mapOffline" task: -1 after a stop,
 * 100 when done. A last check covers when the first maps reminder is due.
 */
package galsatia.pgs.com.galsatia.features.maps

import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.View
import com.appex.audley.R
import galsatia.pgs.com.galsatia.AppHost
import galsatia.pgs.com.galsatia.StoredTrip
import galsatia.pgs.com.galsatia.components.services.ServiceRun
import galsatia.pgs.com.galsatia.components.taskmanager.DownloadTaskManager
import galsatia.pgs.com.galsatia.features.maps.service.MapAssetsDownloadService
import galsatia.pgs.com.galsatia.features.maps.service.OfflineMapsDownloadService
import galsatia.pgs.com.galsatia.features.settings.AppSettings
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import stubs.mapbox.ShadowOfflineManager
import stubs.mapbox.ShadowOfflineRegion

@RunWith(RobolectricTestRunner::class)
class OfflineMapsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Null until the first delivery, and kept while the service has not stopped itself.
     */
    private var service: ServiceController<OfflineMapsDownloadService>? = null

    @Before
    fun newProcess() {
        StoredTrip.newProcess()
        // The shadow manager keeps its regions in static state, so they are emptied before each
        // test.
        ShadowOfflineManager.reset()
    }

    /** Hands the app's last start of the maps service to the (one) running service, as Android does. */
    private fun deliverServiceStart(): OfflineMapsDownloadService {
        // The latest start the app made; last() fails if there was none.
        val intent = ServiceRun.started(OfflineMapsDownloadService::class.java).last()
        return deliver(intent)
    }

    private fun deliver(intent: Intent): OfflineMapsDownloadService {
        // Reuses the running service. It builds and stores a new one if there is none yet or the
        // last one stopped itself.
        val running = service?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
            ?: Robolectric.buildService(OfflineMapsDownloadService::class.java, intent).create().also { service = it }
        // Every delivery uses startId 1.
        running.withIntent(intent).startCommand(0, 1)
        AppHost.settle()
        return running.get()
    }

    private fun press(button: Int) {
        // Several dialogs may have been shown, so the button is pressed on the last one still
        // showing.
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it.isShowing }.getButton(button).performClick()
        AppHost.settle()
    }

    private fun download(count: Long) {
        ShadowOfflineRegion.download(count)
        AppHost.settle()
    }

    /**
     * Throws if the download task does not exist.
     */
    private fun progress(tripId: Int) = DownloadTaskManager.getInstance(app).get(tripId, "mapOffline")!!.getProgress()

    @Test
    fun aTripsRegionsAreDownloadedStoppedAndDownloadedAgainFromTheDialogs() {
        val trip = StoredTrip.store()
        // the maps button waits for the map assets (POI icons and documents) that storing the trip started
        val assets = ServiceRun.started(MapAssetsDownloadService::class.java).last()
        // Runs the asset download that storing the trip queued.
        Robolectric.buildService(MapAssetsDownloadService::class.java, assets).create().startCommand(0, 1)
        val end = System.currentTimeMillis() + 20_000
        // Polls for up to 20 seconds until the asset task reports 100.
        while (DownloadTaskManager.getInstance(app).get(trip.id!!, "mapAssets")!!.getProgress() != 100 && System.currentTimeMillis() < end) {
            AppHost.settle()
        }
        val main = AppHost.launch()
        // The click target is the button's inner panel.
        val mapsButton = main.findViewById<View>(R.id.button_maps).findViewById<View>(R.id.panel_rl)

        mapsButton.performClick()
        press(DialogInterface.BUTTON_NEGATIVE) // load offline maps
        press(DialogInterface.BUTTON_POSITIVE) // continue
        deliverServiceStart()
        // one region per place (2 locations, 2 points of interest), one at a time: half of the first is 1/8
        download(ShadowOfflineRegion.REQUIRED / 2)
        // 1/8 is 12.5 %, and the progress read back is 12.
        assertEquals(12, progress(trip.id!!))
        // Only the first region has been created at this point.
        val first = ShadowOfflineManager.regions.single()

        mapsButton.performClick()
        press(DialogInterface.BUTTON_NEGATIVE) // stop
        // The stop reaches the running service, which stops itself.
        assertTrue(deliverServiceStart().let { shadowOf(it).isStoppedBySelf })
        assertFalse(ShadowOfflineRegion.isActive(first))
        assertEquals(-1, progress(trip.id!!))

        mapsButton.performClick()
        press(DialogInterface.BUTTON_NEGATIVE) // load offline maps
        press(DialogInterface.BUTTON_POSITIVE) // continue
        deliverServiceStart()
        repeat(4) { download(ShadowOfflineRegion.REQUIRED) }
        assertEquals(100, progress(trip.id!!))
        // The stopped first region is still listed, next to the four created in the second run.
        assertEquals(1 + 4, ShadowOfflineManager.regions.size)
        // The service stops itself once every region is downloaded.
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test
    fun theForegroundNotificationsStopEndsTheDownload() {
        val trip = StoredTrip.store()
        OfflineMapsDownloadService.startDownload(app, trip.id!!)
        val running = deliverServiceStart()
        // The foreground notification carries a single action, the stop button.
        val stop = shadowOf(running).lastForegroundNotification.actions.single()
        assertEquals(app.getString(R.string.map_download_stop_notification_button), stop.title)

        // Delivers the stop action's saved intent to the running service, as tapping the action
        // would.
        deliver(shadowOf(stop.actionIntent).savedIntent)
        assertTrue(shadowOf(running).isStoppedBySelf)
        assertFalse(ShadowOfflineRegion.isActive(ShadowOfflineManager.regions.single()))
        assertEquals(-1, progress(trip.id!!))
    }

    @Test
    fun theFirstMapsReminderIsDueADayAfterTheTripIsStored() {
        val trip = StoredTrip.store()
        // 86_400_000 ms is 24 hours after the trip's downloadDate.
        assertEquals(trip.downloadDate + 86_400_000L, AppSettings.getInstance(app).getMapReminder(trip.id!!))
    }
}
