/*
 * Runs the download services that a stored trip queues, under Robolectric, and checks where their
 * files land on disk, which progress broadcasts they send and how a failure surfaces. Each test
 * starts from StoredTrip.newProcess and stores a trip. It then picks the started service intents
 * it wants from ServiceRun, runs them and waits on a condition. The PostedEvents rule is queried
 * through of<T>() for events of one type, and tasks gives the per-trip, per-type task state kept
 * by DownloadTaskManager.
 */
package galsatia.pgs.com.galsatia.components.services.downloaders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import galsatia.pgs.com.galsatia.TestServer
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.StoredTrip
import galsatia.pgs.com.galsatia.components.services.PostedEvents
import galsatia.pgs.com.galsatia.components.services.ServiceRun
import galsatia.pgs.com.galsatia.components.services.downloaders.model.DownloadError
import galsatia.pgs.com.galsatia.components.taskmanager.DownloadTaskManager
import galsatia.pgs.com.galsatia.itinerary.AssetRepository
import galsatia.pgs.com.galsatia.model.assets.Asset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackgroundDownloadTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read calls getInstance again; tasks[tripId, type] is only read after the
     * services have run.
     */
    private val tasks get() = DownloadTaskManager.getInstance(app)

    @get:Rule
    val posted = PostedEvents()
    /**
     * Read again on every access, so await conditions see errors posted while the services run.
     */
    private val errors get() = posted.of<DownloadError>()

    @Before
    fun newProcess() = StoredTrip.newProcess()

    @Test
    fun aStoredTripsFilesLandOnDiskAndEachTaskReachesDone() {
        val trip = StoredTrip.store()
        // An extra journal asset is stored before the services start, so the journal download has
        // a file to fetch; its file name must match the day2.png check below.
        val journalPhoto = Asset()
        journalPhoto.itinerary = trip
        journalPhoto.type = "JOURNAL_IMAGE"
        journalPhoto.url = TestServer.server.base() + "files/images/day2.png"
        DatabaseManager.getInstance(app).assetDao.create(journalPhoto)
        val broadcasts = ArrayList<Int>()
        // Records the itinerary id of every progress broadcast; the final checks need at least
        // one, and each must name this trip.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcasts.add(DownloadTaskManager.getItineraryIdExtra(intent))
            }
        }, DownloadTaskManager.progressFilter)

        // Only intents whose component class name ends in DownloadService are run here.
        ServiceRun.started().filter { it.component!!.className.endsWith("DownloadService") }.forEach { ServiceRun.start(it) }
        val types = listOf("travel", "destination", "brief", "mapAssets", "journal")
        // Waits until all five task types are completed for this trip and at least one broadcast
        // has arrived; a missing task makes !! throw inside the condition.
        ServiceRun.await { types.all { tasks[trip.id!!, it]!!.isCompleted() } && broadcasts.isNotEmpty() }

        // Paths are relative to filesDir, such as "<tripId>/TRAVEL_DOC/.../tickets.pdf", so has()
        // can match a folder prefix and a "/name" suffix.
        val files = app.filesDir.walkTopDown().filter { it.isFile }.map { it.relativeTo(app.filesDir).path }.toList()
        fun has(folder: String, name: String) = assertTrue("$folder/$name in $files",
            files.any { it.startsWith(folder) && it.endsWith("/$name") })
        has("${trip.id}/TRAVEL_DOC", "tickets.pdf")
        has("${trip.id}/TRAVEL_DOC", "insurance.pdf")
        has("${trip.id}/DESTINATION_DOC", "rome-guide.pdf")
        has("${trip.id}/BRIEF_DAILY_IMAGE", "day1.png")
        has("${trip.id}/BRIEF_DETAILS_DOC", "day1.pdf")
        has("${trip.id}/LOCATION_DOCS", "rome-guide.pdf")
        has("${trip.id}/JOURNAL_IMAGE", "day2.png")
        // The trailing slash stops this prefix from also matching the poi_icon paths.
        has("poi/", "colosseum.pdf")
        has("poi_icon", "1.png")
        has("poi_icon", "2.png")
        assertTrue(broadcasts.all { it == trip.id })
        // Comparing with an empty list makes a failure print the errors that were posted.
        assertEquals(emptyList<DownloadError>(), errors)
    }

    @Test
    fun theMapAssetsListEachPoiFileUnderItsOwnTypeOnly() {
        val trip = StoredTrip.store()
        // Takes the first emission of the repository stream and keeps the last URL segment of each
        // asset of the given type.
        fun listed(type: String) = AssetRepository.getAssetListsByTypes(app, trip.id!!, type).blockingFirst().map { it.url.substringAfterLast('/') }
        assertEquals(listOf("colosseum.pdf"), listed("POI_DOCS"))
        assertEquals(listOf("uffizi.png"), listed("POI_IMAGE"))
    }

    @Test
    fun aFailedDownloadIsReportedAsADownloadError() {
        val trip = StoredTrip.store()
        val assets = DatabaseManager.getInstance(app).assetDao
        // Every TRAVEL_DOC asset is pointed at port 1 on loopback, so its fetch cannot connect.
        assets.queryForAll().filter { it.type == "TRAVEL_DOC" }.forEach {
            it.url = "http://127.0.0.1:1/tickets.pdf"
            assets.update(it)
        }

        // Only the travel-mode downloader is run, so the one error must come from it.
        ServiceRun.started().filter { it.getStringExtra("DOWNLOADER_MODE") == "TRAVEL_MODE" }.forEach { ServiceRun.start(it) }
        ServiceRun.await { errors.isNotEmpty() }

        assertEquals("travel", errors.single().downloadType)
        // Even after the failed fetch, the travel task counts as completed at least once.
        assertTrue(tasks[trip.id!!, "travel"]!!.isDownloadCompletedAtLeastOnce())
    }
}
