/*
 * Takes the position found for the incoming journal in the journals list. It either updates the
 * existing entry at that position or creates a new one, in both cases through JournalSynchronizer,
 * with the remote flag passed through.
 */
package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import io.reactivex.Single
import io.reactivex.functions.Function
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.journal.Journal
import galsatia.pgs.com.galsatia.utils.Log2.Logger

/**
 * Maps position [Int] to [Single] [Journal]
 */
internal class JournalIndexFunction(private val journals: List<Journal>,
                                    private val newJournal: Journal,
                                    private val context: Context,
                                    private val itinerary: Itinerary,
                                    private val remote: Boolean) : Function<Int, Single<Journal>> {

    @Throws(Exception::class)
    override fun apply(index: Int): Single<Journal> {
        return findJournal(index)
    }

    private fun findJournal(index: Int): Single<Journal> {
        // -1 marks "no match". For example, index 2 updates using journals[2] as the old journal,
        // while -1 creates a new journal. Any other out-of-range index throws
        // IndexOutOfBoundsException.
        if (index != -1) {
            val oldJournal = journals[index]
            if (JournalSynchronizer.DEBUG) {
                Logger.logInfoWithTag(JournalSynchronizer::class.java, "comparing:\nold:$oldJournal\nnew:$newJournal")
            }
            return JournalSynchronizer.updateJournal(context, itinerary, newJournal, oldJournal, remote)
        } else {
            return JournalSynchronizer.createJournal(context, itinerary, newJournal, remote)
        }
    }

}
