/*
 * Exercises the download task manager's progress rules with made-up itinerary ids, so no stored
 * trip or server is needed. Negative progress values mean failure: travel then reads 100 and is
 * reported once as a DownloadError, weather reads 100 with no report, and brief stays failed
 * permanently with a NETWORK error. failTask leaves a task not started and reports nothing. The
 * progress broadcast is checked only after the main looper is idled.
 */
package galsatia.pgs.com.galsatia.components.taskmanager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import galsatia.pgs.com.galsatia.components.services.PostedEvents
import galsatia.pgs.com.galsatia.components.services.downloaders.model.DownloadError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class DownloadProgressRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager get() = DownloadTaskManager.getInstance(app)

    @get:Rule
    val posted = PostedEvents()
    private val errors get() = posted.of<DownloadError>()

    @Test
    fun aMajorTaskFailureReadsAsDoneAndIsReportedOnce() {
        // The itinerary's tasks are set up first, so the lookups with !! below find them.
        manager.ensureItineraryTask(9001)
        manager.setTaskProgress(9001, "travel", 50)
        assertTrue(manager[9001, "travel"]!!.isInProgress())

        // The failure with an IOException turns travel's progress to 100 and posts one
        // DownloadError naming travel.
        manager.setTaskProgress(9001, "travel", -2, IOException("offline"))
        assertEquals(100, manager[9001, "travel"]!!.getProgress())
        assertEquals(listOf("travel"), errors.map { it.downloadType })

        // Progressing again and failing a second time posts no further error, so travel's failure
        // is reported only once.
        manager.setTaskProgress(9001, "travel", 10)
        manager.setTaskProgress(9001, "travel", -2)
        assertEquals(1, errors.size)

        // weather also reads 100 after failing, but its failure adds no error.
        manager.setTaskProgress(9001, "weather", -2)
        assertEquals(100, manager[9001, "weather"]!!.getProgress())
        assertEquals(1, errors.size)
    }

    @Test
    fun aMinorTaskKeepsItsFailureAndFailTaskIsNotAnError() {
        manager.ensureItineraryTask(9002)
        manager.setTaskProgress(9002, "brief", -4)
        assertTrue(manager[9002, "brief"]!!.isFailedPermanently())
        assertEquals(listOf(DownloadError.ErrorType.NETWORK), errors.map { it.errorType })

        // failTask leaves journal and inspiration not started, and the error count stays at the
        // one from brief.
        manager.failTask(9002, "journal")
        assertTrue(manager[9002, "journal"]!!.isNotStarted())
        manager.failTask(9002, "inspiration")
        assertTrue(manager[9002, "inspiration"]!!.isNotStarted())
        assertEquals(1, errors.size)
    }

    @Test
    fun progressIsBroadcastForItsItinerary() {
        val received = ArrayList<Int>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received.add(DownloadTaskManager.getItineraryIdExtra(intent))
            }
        }, DownloadTaskManager.progressFilter)
        manager.ensureItineraryTask(9003)
        manager.startTask(9003, "mapAssets")
        // The broadcast is delivered only when the main looper is idled, so received is empty
        // before this line.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(9003), received)
    }
}
