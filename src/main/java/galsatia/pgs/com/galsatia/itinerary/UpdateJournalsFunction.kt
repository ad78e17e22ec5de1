/*
 * Runs JournalSynchronizer.deleteRemovedJournals and then postEditedJournals for the itinerary, in
 * that order, and then passes the journal list on unchanged. The list is emitted only after both
 * succeed; if either fails, the Single fails and no list is emitted.
 */
package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import io.reactivex.Single
import io.reactivex.functions.Function
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.journal.Journal

/**
 * Maps [List<Journal>][Journal] to [Single] list of [Journal]
 */
internal class UpdateJournalsFunction(private val mContext: Context,
                                      private val itinerary: Itinerary) : Function<List<Journal>, Single<List<Journal>>> {

    @Throws(Exception::class)
    override fun apply(journals: List<Journal>): Single<List<Journal>> {
        return updateJournals(journals)
    }

    private fun updateJournals(journals: List<Journal>): Single<List<Journal>> {
        return JournalSynchronizer.deleteRemovedJournals(mContext, itinerary)
                .flatMap {
                    JournalSynchronizer.postEditedJournals(mContext, itinerary)
                }
                .map { journals }
    }

}
