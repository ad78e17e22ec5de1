/*
 * Appends every journal from the second list to the end of the first, mutable list, in place and
 * in order. Duplicates are kept. The signature matches the accumulator shape of an Rx collect.
 */
package galsatia.pgs.com.galsatia.itinerary

import io.reactivex.functions.BiConsumer
import galsatia.pgs.com.galsatia.model.journal.Journal

/**
 * Merging [MutableList][Journal]
 */
object JournalListMerger : BiConsumer<MutableList<Journal>, List<Journal>> {

    override fun accept(journals: MutableList<Journal>, newJournals: List<Journal>) {
        addAllJournals(journals, newJournals)
    }

    private fun addAllJournals(targetJournals: MutableList<Journal>, sourceJournals: List<Journal>) {
        targetJournals.addAll(sourceJournals)
    }

}
