/*
 * Each test stores one trip, drives JournalSynchronizer directly and then reads journalDao for the
 * syncAction and content left on a note. An unsent note carries post_addition, an edit to a posted
 * note carries post_edition, and a posted note that is removed carries delete. markPosted stands
 * in for a finished upload by setting the action to "none". received builds the server's copy from
 * JSON with the same uuid, so updateJournal has to choose between the two by lastUpdated.
 */
package galsatia.pgs.com.galsatia.itinerary

import galsatia.pgs.com.galsatia.StoredTrip
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.journal.Journal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the journal sync rests on: which action a note carries, and which copy wins. */
@RunWith(RobolectricTestRunner::class)
class JournalSyncRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val journals get() = DatabaseManager.getInstance(app).journalDao
    private lateinit var trip: Itinerary

    @Before
    fun storeTrip() {
        StoredTrip.newProcess()
        trip = StoredTrip.store()
    }

    private fun add(text: String): Journal =
        JournalSynchronizer.delayedJournalRequest(app, trip.id!!, text, "", 1).blockingFirst()

    private fun markPosted(journal: Journal) {
        journal.syncAction = "none"
        // Writes the "none" action back, so later calls treat the note as already posted.
        journals.update(journal)
    }

    @Test
    fun aNewNoteIsPostedAsAnAdditionUntilItHasBeenPosted() {
        val note = add("first")
        assertEquals("post_addition", journals.queryForId(note.uuid).syncAction)
        JournalSynchronizer.updateByUuid(app, note.uuid, "first, edited", "").blockingGet()
        // An edit before the first post keeps post_addition, since the server has never seen the
        // note, yet the content is updated.
        assertEquals("post_addition", journals.queryForId(note.uuid).syncAction)
        assertEquals("first, edited", journals.queryForId(note.uuid).content)

        markPosted(note)
        JournalSynchronizer.updateByUuid(app, note.uuid, "edited again", "").blockingGet()
        // Once posted, the same edit yields post_edition.
        assertEquals("post_edition", journals.queryForId(note.uuid).syncAction)
    }

    @Test
    fun aDeletedNoteIsDroppedIfNeverPostedElseMarkedForTheServerAndHidden() {
        val unsent = add("unsent")
        assertTrue(JournalSynchronizer.hasJournal(app, unsent.uuid).blockingGet())
        // hasJournal is the call that deletes here: it emits true, and the never-posted note is
        // removed from the table outright.
        assertNull(journals.queryForId(unsent.uuid))

        val posted = add("posted")
        markPosted(posted)
        assertTrue(JournalSynchronizer.hasJournal(app, posted.uuid).blockingGet())
        assertEquals("delete", journals.queryForId(posted.uuid).syncAction)
        // The posted note stays in the table marked delete for the server, but the day's query no
        // longer returns it.
        assertEquals(emptyList<Journal>(), journals.findByItineraryAndDay(trip.id!!, 1))
    }

    @Test
    fun aNewerLocalCopyWinsOverAnOlderReceivedOneAndANewerReceivedOneIsTaken() {
        val local = add("local")
        JournalSynchronizer.updateByUuid(app, local.uuid, "local, edited", "").blockingGet()
        // Re-read after the edit, so stored carries that edit's lastUpdated and addedAt.
        val stored = journals.queryForId(local.uuid)

        val older = received(stored, "older on the server", stored.lastUpdated - 60)
        // A received copy 60 below the local lastUpdated loses: both the returned note and the
        // stored one keep the local text.
        assertEquals("local, edited", JournalSynchronizer.updateJournal(app, trip, older, stored, false).blockingGet().content)
        assertEquals("local, edited", journals.queryForId(local.uuid).content)

        val newer = received(stored, "newer on the server", stored.lastUpdated + 60)
        JournalSynchronizer.updateJournal(app, trip, newer, stored, false).blockingGet()
        assertEquals("newer on the server", journals.queryForId(local.uuid).content)
        // A copy 60 above wins and its text is stored, while the action stays post_addition
        // because the note was never posted.
        assertEquals("post_addition", journals.queryForId(local.uuid).syncAction)
    }

    /** The copy of [local] a sync receives from the server: same uuid, other text and time. */
    private fun received(local: Journal, text: String, lastUpdated: Long): Journal {
        // Built by string templates, so text must hold no quotes or backslashes; the uuid and
        // addedAt are the local note's, with only content and lastUpdated differing.
        val json = """{"uuid":"${local.uuid}","day":1,"content":"$text","addedAt":${local.addedAt},"lastUpdated":$lastUpdated,"username":"Anna","isOwner":true}"""
        return com.google.gson.Gson().fromJson(json, Journal::class.java)
    }
}
