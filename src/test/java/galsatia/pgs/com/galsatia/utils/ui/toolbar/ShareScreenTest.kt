/*
 * Presses the home screen's share button after storing a trip, and checks the chooser it starts.
 * The chooser must wrap an image send whose stream is a FileProvider content URI. Reading that URI
 * through the content resolver must give the same bytes as the screenshot file in the app's files
 * directory.
 */
package galsatia.pgs.com.galsatia.utils.ui.toolbar

import android.content.Intent
import android.net.Uri
import android.view.View
import com.appex.audley.R
import galsatia.pgs.com.galsatia.AppHost
import galsatia.pgs.com.galsatia.StoredTrip
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun newProcess() = StoredTrip.newProcess()

    @Test
    fun theHomeScreensShareSendsItsScreenshotThroughTheFileProvider() {
        StoredTrip.store()
        val home = AppHost.launch()

        home.findViewById<View>(R.id.shareButton).performClick()

        // Takes the start the click recorded; with none it is null and the next line fails.
        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/*", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI ends in share/image_to_share.jpg, the same relative path as the file read next.
        assertEquals("content://com.appex.audley.files/files/share/image_to_share.jpg", uri.toString())
        val file = File(app.filesDir, "share/image_to_share.jpg")
        // Matching bytes through the resolver show the provider maps the URI back to that very
        // file.
        assertArrayEquals(file.readBytes(), app.contentResolver.openInputStream(uri)!!.readBytes())
    }
}
