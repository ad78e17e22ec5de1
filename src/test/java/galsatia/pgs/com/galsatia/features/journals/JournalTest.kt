/*
 * Drives the journal screens end to end under Robolectric against TestServer: notes that are
 * typed, photographed, picked from the gallery, shared, edited, deleted, pushed and synced. Each
 * test starts from newProcess, which resets the stored state, drops FileProvider's cached roots
 * and empties the server's journals. Most tests then reach JournalActivity through
 * openJournalFromHome. The row helpers force a layout of the current day's RecyclerView, so that
 * the views they find match the adapter's data. Server effects only happen once runStartedSyncs
 * has run the SyncJournalService starts the app queued, and every asynchronous step is followed by
 * a waitFor that calls AppHost.settle between checks until its condition holds or it times out.
 */
package galsatia.pgs.com.galsatia.features.journals

import android.app.Activity
import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.support.v4.content.FileProvider
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.TextView
import com.appex.audley.R
import galsatia.pgs.com.galsatia.AppHost
import galsatia.pgs.com.galsatia.StoredTrip
import galsatia.pgs.com.galsatia.TestServer
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.features.TripScreens
import galsatia.pgs.com.galsatia.features.journals.service.SyncJournalService
import galsatia.pgs.com.galsatia.features.journals.view.adapter.DayPagerAdapter
import galsatia.pgs.com.galsatia.features.journals.view.activity.ImagePreviewActivity
import galsatia.pgs.com.galsatia.features.journals.view.activity.JournalActivity
import galsatia.pgs.com.galsatia.features.notifications.fcm.MyFcmListenerService
import galsatia.pgs.com.galsatia.features.sbi.view.binding.SbiDayFragment
import galsatia.pgs.com.galsatia.model.journal.Journal
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Base64
import java.net.HttpURLConnection
import java.net.URL

/**
 * The journal, opened from the home screen's journal button, against the stand-in server (Robolectric's network is
 * mobile data, so only pull to refresh syncs there). A tall screen, so that every note of a day is laid out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class JournalTest {
    /**
     * A getter rather than a stored value, so it always reads the application of the test that is
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The server's notes for the trip, as JSON objects keyed by uuid (the `own in notes` and
     * `"B-1" in notes` checks rely on this); it is empty when the trip has none.
     */
    private val notes get() = TestServer.server.journals[TestServer.TRIP].orEmpty()

    @Before
    fun newProcess() {
        StoredTrip.newProcess()
        // FileProvider keeps its roots process-wide, and each test has its own storage folders
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Only this test's notes are left on the server, so single() and `in` checks on `notes`
        // see nothing from earlier tests.
        TestServer.start().journals.clear()
    }

    @Test
    fun aNoteAddedHereReachesTheServerAndOtherTravellersNotesComeBack() {
        val journal = openJournalFromHome()
        addNote(journal, "Pizza in Trastevere")
        pullToRefresh(journal)
        // single fails if the pull posted the note zero times or more than once, so this line also
        // checks that it was uploaded exactly once.
        val own = notes.values.single { it["content"].asString == "Pizza in Trastevere" }["uuid"].asString

        // Posted straight to the server, as another device would post it; the journal only shows
        // it after the next pull.
        postAsOtherTraveller("B-1", "Ben's gelato")
        pullToRefresh(journal)
        assertEquals(setOf("Ben's gelato", "Pizza in Trastevere"), noteTexts(journal).toSet())
        assertEquals(View.GONE, row(journal, "Ben's gelato").findViewById<View>(R.id.editIcon).visibility) // not ours to edit

        // Option 0 in an own note's menu deletes it. The list drops the row at once, and the
        // server loses the note only after the next pull.
        row(journal, "Pizza in Trastevere").findViewById<View>(R.id.editIcon).performClick()
        chooseOption(0)
        waitFor { noteTexts(journal) == listOf("Ben's gelato") }
        pullToRefresh(journal)
        // `in` on the map tests the uuid keys.
        assertFalse(own in notes)
        assertTrue("B-1" in notes)
        assertEquals(listOf("Ben's gelato"), noteTexts(journal))
    }

    @Test
    fun aCameraPhotoIsPostedWithItsNoteAndOpensInThePreview() {
        val journal = openJournalFromHome()
        // as on a device, the public Pictures folder lies in the external storage that FileProvider's external-path names
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).parentFile.toPath())
        // Registers an app for ACTION_IMAGE_CAPTURE in the shadow package manager, so the camera
        // intent resolves to something.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        currentDay(journal).findViewById<View>(R.id.photoButton).performClick()
        // Option 0 of the photo dialog is the camera, which the app starts only after a permission
        // request.
        chooseOption(0)
        val ask = shadowOf(journal).lastRequestedPermission
        assertEquals(9122, ask.requestCode)
        // Also grants the permissions in the shadow application, so that later permission checks
        // agree with the callback.
        shadowOf(app).grantPermissions(*ask.requestedPermissions)
        // IntArray(2) holds two zeros, and zero is PackageManager.PERMISSION_GRANTED, so both
        // requested permissions count as granted.
        journal.onRequestPermissionsResult(9122, ask.requestedPermissions, IntArray(2))
        AppHost.settle()

        val camera = shadowOf(journal).nextStartedActivityForResult
        // The content URI the app expects the camera to write the photo to.
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // the camera app writes the photo into the file the content URI names (content://.../pictures/NAME)
        assertEquals("pictures", output.pathSegments[0])
        // Plays the camera app's part: the sample image is copied (overwriting) into the Pictures
        // file named by the URI's last segment.
        File("stubs/data/files/images/day1.png").copyTo(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), output.lastPathSegment!!), true)
        // The result has no data Intent, so the app must read the photo from the file it named in
        // EXTRA_OUTPUT.
        shadowOf(journal).receiveResult(camera.intent, Activity.RESULT_OK, null)
        AppHost.settle()
        currentDay(journal).findViewById<View>(R.id.sendButton).performClick()
        waitFor { rows(journal).isNotEmpty() }

        pullToRefresh(journal)
        // The pull uploads the photo; this waits until some server note has a photo field.
        waitFor { notes.values.any { it.has("photo") } }
        // Drains the started-activity queue so the only start left after the tap is the preview's.
        while (shadowOf(app).nextStartedActivity != null) Unit // the camera's request, already answered
        rows(journal)[0].findViewById<View>(R.id.photoView).performClick()
        val preview = AppHost.follow(journal)
        assertTrue(preview is ImagePreviewActivity)
        // PHOTO_URL carries a local file path; a non-empty file shows that the photo was saved on
        // the device.
        assertTrue(File(preview.intent.getStringExtra("PHOTO_URL")!!).length() > 0)
        assertEquals(View.VISIBLE, preview.findViewById<View>(R.id.touchImageView).visibility)
    }

    @Test
    fun aGalleryPhotoNoteIsSharedAndEditedFromItsOptions() {
        val journal = openJournalFromHome()
        noteBox(journal).findViewById<View>(R.id.photoButton).performClick()
        // Option 1 of the photo dialog is the gallery.
        chooseOption(1)
        val pick = shadowOf(journal).nextStartedActivityForResult
        // The app wraps the pick in a chooser, so the GET_CONTENT intent sits in EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // the gallery app answers with a content URI of its own
        val photo = File("stubs/data/files/images/day2.png").readBytes()
        val picked = Uri.parse("content://media/external/images/media/7")
        // After this, openInputStream on the URI returns the sample bytes, which is how the app
        // has to read a gallery pick.
        shadowOf(app.contentResolver).registerInputStream(picked, photo.inputStream())
        shadowOf(journal).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        // Waits until the box shows the picked image before typing, so the note is sent with the
        // photo.
        waitFor { noteBox(journal).findViewById<View>(R.id.photoTakenImage).visibility == View.VISIBLE }
        addNote(journal, "Colosseum at dawn")
        pullToRefresh(journal)

        row(journal, "Colosseum at dawn").findViewById<View>(R.id.editIcon).performClick()
        // Option 1 in an own note's menu shares it.
        chooseOption(1)
        // The share also goes through a chooser: EXTRA_TEXT holds the note text and EXTRA_STREAM a
        // URI the content resolver opens.
        val share = shadowOf(journal).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("Colosseum at dawn", share.getStringExtra(Intent.EXTRA_TEXT))
        // Byte equality shows that the shared photo is the picked one, unchanged.
        assertArrayEquals(photo, app.contentResolver.openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM)!!)!!.readBytes())

        row(journal, "Colosseum at dawn").findViewById<View>(R.id.editIcon).performClick()
        // Option 2 opens the edit screen for a result.
        chooseOption(2)
        val request = shadowOf(journal).nextStartedActivityForResult
        // Starts the edit screen from the app's own intent, so it gets the same extras as on a
        // device.
        val edit = AppHost.start(request.intent)
        // Waits until the edit field has been filled from the stored note.
        waitFor { edit.findViewById<EditText>(R.id.noteEditText).text.toString() == "Colosseum at dawn" }
        edit.findViewById<EditText>(R.id.noteEditText).setText("Colosseum at sunset")
        edit.findViewById<View>(R.id.sendButton).performClick()
        waitFor { edit.isFinishing }
        // Hands the edit screen's result back to the journal, as Android does once the screen
        // finishes.
        shadowOf(journal).receiveResult(request.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        waitFor { noteTexts(journal) == listOf("Colosseum at sunset") }
        pullToRefresh(journal)
        assertEquals("Colosseum at sunset", notes.values.single()["content"].asString)
        // The photo survives a text edit.
        assertTrue(notes.values.single().has("photo"))
    }

    @Test
    fun aDayOfTheItineraryInBriefOpensTheJournalAtThatDay() {
        val trip = TripScreens.storeTrip()
        TripScreens.runStartedServices()
        val brief = TripScreens.press(TripScreens.home(trip), R.id.button_travel) as FragmentActivity
        brief.findViewById<ViewPager>(R.id.sbi_view_pager).setCurrentItem(2, false) // day 2 (0 is the looped last day)
        AppHost.settle()
        // The ViewPager's adapter sets userVisibleHint only on the page being shown, so single()
        // finds the day just selected.
        val day = brief.supportFragmentManager.fragments.filterIsInstance<SbiDayFragment>().single { it.userVisibleHint }
        day.view!!.findViewById<View>(R.id.button_journal).findViewById<View>(R.id.panel_rl).performClick()
        val journal = AppHost.follow(brief)
        assertTrue(journal is JournalActivity)
        // Pager item 2 of the brief (day 2) opens journal page 1, so the journal's pages count
        // days from zero.
        assertEquals(1, journal.findViewById<ViewPager>(R.id.viewPager).currentItem)
    }

    @Test
    fun theNotesImagesDownloadInTheBackgroundAndShowInTheNotes() {
        // Posted before the trip is stored, so the note arrives with the trip.
        postAsOtherTraveller("B-3", "Ben's view", File("stubs/data/files/images/day2.png").readBytes())
        StoredTrip.store() // takes the trip's notes without their images, and starts its downloads
        // Runs the image downloads that storing the trip queued.
        TripScreens.runStartedServices()
        val journal = openJournalFromHome()
        rows(journal).single().findViewById<View>(R.id.photoView).performClick()
        val preview = AppHost.follow(journal)
        assertTrue(preview is ImagePreviewActivity)
        // Equal lengths show that the whole image was downloaded.
        assertEquals(File("stubs/data/files/images/day2.png").length(), File(preview.intent.getStringExtra("PHOTO_URL")!!).length())
    }

    @Test
    fun aNoteWithoutTextOrPhotoIsRefused() {
        val journal = openJournalFromHome()
        // addNote returns at once here, because its wait is satisfied by blank text.
        addNote(journal, "   ")
        assertEquals(app.getString(R.string.journal_note_empty), ShadowToast.getTextOfLatestToast())
        // Nothing was written to the local database.
        assertEquals(0, DatabaseManager.getInstance(app).journalDao.countOf())
    }

    @Test
    fun aNotePushBringsAnotherTravellersNoteAndPhoto() {
        val trip = StoredTrip.store()
        postAsOtherTraveller("B-2", "Ben's view", File("stubs/data/files/images/day2.png").readBytes())
        onWifi()
        // Hands the FCM service a NOTE message for the trip, as a push delivery would.
        Robolectric.buildService(MyFcmListenerService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("app").addData("type", "NOTE").addData("itinerary", TestServer.TRIP).build())
        // The push only queues a SyncJournalService start; runStartedSyncs runs it.
        waitFor { runStartedSyncs() > 0 }
        val db = DatabaseManager.getInstance(app)
        // refresh fills the asset's fields from its row, so localPath is read fresh on each try;
        // the wait ends once the download has stored a path.
        waitFor { db.journalDao.queryForId("B-2")?.asset?.let { db.assetDao.refresh(it); it.localPath } != null }
        val note = db.journalDao.queryForId("B-2")
        db.assetDao.refresh(note.asset)
        // The pushed note is attached to the stored trip.
        assertEquals(trip.id, note.itinerary.id)
        assertEquals(File("stubs/data/files/images/day2.png").length(), File(note.asset.localPath).length())
    }

    @Test
    fun aFailedSyncShowsTheJournalSyncError() {
        val trip = StoredTrip.store()
        // a note the server refuses as invalid (no text, no photo)
        val refused = Journal().apply { itinerary = trip; day = 1; content = ""; syncAction = "post_addition" }
        DatabaseManager.getInstance(app).journalDao.create(refused)
        SyncJournalService.startSyncById(app, trip.id!!)
        waitFor { runStartedSyncs() > 0 }
        // Waits until the app has shown its sync error toast.
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.journal_sync_error) }
    }

    // ---- helpers ----

    private fun addNote(journal: Activity, text: String) {
        // Types into the add-note box and sends. It waits until the text is a row, except for
        // blank text, which the app refuses, so there is nothing to wait for.
        noteBox(journal).findViewById<EditText>(R.id.noteEditText).setText(text)
        noteBox(journal).findViewById<View>(R.id.sendButton).performClick()
        waitFor { text.isBlank() || text in noteTexts(journal) }
    }

    private fun onWifi() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Arguments: detailed state, network type, subtype 0, available, then state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }

    /**
     * Stores the trip, launches home, taps the journal button's inner panel and follows the
     * activity it starts. It waits until the journal shows text before handing it back.
     */
    private fun openJournalFromHome(): Activity {
        StoredTrip.store()
        val home = AppHost.launch()
        home.findViewById<View>(R.id.button_journal).findViewById<View>(R.id.panel_rl).performClick()
        val journal = AppHost.follow(home)
        waitFor { AppHost.texts(journal).isNotEmpty() }
        return journal
    }

    private fun currentDay(journal: Activity): View {
        val pager = journal.findViewById<ViewPager>(R.id.viewPager)
        // Takes the view of the fragment the adapter cached for the current page; it throws if
        // that page has not been created yet.
        return (pager.adapter as DayPagerAdapter).getCachedFragment(pager.currentItem)!!.view!!
    }

    /**
     * The note rows of the current day, laid out now with the adapter's latest data (not at the next frame), so that
     * each row and the position its options carry match what the list holds; rows still animating out are left out.
     */
    private fun rows(journal: Activity): List<View> {
        // list() has just laid the RecyclerView out again. Of its children, only note rows have
        // noteText (the day indicator and the add box have none), and removed rows report
        // NO_POSITION.
        val list = list(journal)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .filter { it.findViewById<View>(R.id.noteText) != null && list.getChildAdapterPosition(it) != RecyclerView.NO_POSITION }
    }

    private fun list(journal: Activity): RecyclerView {
        val list = currentDay(journal).findViewById<RecyclerView>(R.id.recyclerView)
        // forceLayout, then an exact measure at the current size and a layout at the current
        // bounds, runs one layout pass right away. That makes the RecyclerView bind pending
        // adapter changes now, without resizing it.
        list.forceLayout()
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
        return list
    }

    /** The add-note row (after the day indicator), as laid out now. */
    private fun noteBox(journal: Activity): View = list(journal).findViewHolderForAdapterPosition(1)!!.itemView

    /**
     * Texts in the list's child order; the listOf comparisons depend on that order.
     */
    private fun noteTexts(journal: Activity) = rows(journal).map { it.findViewById<TextView>(R.id.noteText).text.toString() }

    /**
     * single fails if no row, or more than one row, shows the text.
     */
    private fun row(journal: Activity, text: String) = rows(journal).single { it.findViewById<TextView>(R.id.noteText).text.toString() == text }

    /** Pulls the list as the user does (the spinner shows, the listener runs) and waits until the sync has finished. */
    private fun pullToRefresh(journal: Activity) {
        val swipe = currentDay(journal).findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_view)
        // The listener is private to SwipeRefreshLayout, so it is read by reflection and called
        // just as a real swipe would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        // Set before the refresh, so that the later wait on !isRefreshing only passes once the app
        // itself turns the spinner off.
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { runStartedSyncs() > 0 }
        waitFor { !swipe.isRefreshing } // the reload after SyncFinishedEvent stops the spinner
    }

    /** Runs the sync services the app has started, with the app's own intents; returns how many ran. */
    private fun runStartedSyncs(): Int {
        // Drains every queued service start: SyncJournalService starts are run with startIds 1, 2,
        // … and all others are consumed unrun. A result of 0 means nothing was queued yet, so the
        // waitFor callers keep polling.
        var ran = 0
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: return ran
            if (intent.component?.className == SyncJournalService::class.java.name) {
                Robolectric.buildService(SyncJournalService::class.java, intent).create().startCommand(0, ++ran)
            }
        }
    }

    private fun chooseOption(which: Int) {
        // Settles first so the dialog is showing, then clicks the item by position, with a view
        // built from the list's adapter as a tap would.
        AppHost.settle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        list.performItemClick(list.adapter.getView(which, null, list), which, which.toLong())
        AppHost.settle()
    }

    private fun postAsOtherTraveller(uuid: String, text: String, photo: ByteArray? = null) {
        // Timestamps in seconds.
        val now = System.currentTimeMillis() / 1000
        // With a photo, this adds the Base64 file and imageLastUpdated fields, starting with the
        // comma that joins them after lastUpdated; without one it adds nothing.
        val file = if (photo == null) "" else ""","file":"${Base64.getEncoder().encodeToString(photo)}","imageLastUpdated":$now"""
        // text is inserted unescaped, so it must hold no double quote or backslash.
        val body = """{"user":{"deviceId":"bens-phone","fullname":"Ben Smith"},
            "notes":[{"uuid":"$uuid","day":1,"content":"$text","addedAt":$now,"lastUpdated":$now$file}]}"""
        val c = URL(TestServer.server.base() + "api/itineraries/${TestServer.TRIP}/journal").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray()) }
        // Requires the server to accept the post with 200.
        assertEquals(200, c.responseCode)
    }

    /**
     * Checks the condition before each settle, so a condition that already holds returns at once.
     * With the default of 15, end is now + 15000 ms, and the first check past that fails with
     * "timed out".
     */
    private fun waitFor(seconds: Int = 15, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            assertFalse("timed out", System.currentTimeMillis() > end)
            AppHost.settle()
        }
    }
}
