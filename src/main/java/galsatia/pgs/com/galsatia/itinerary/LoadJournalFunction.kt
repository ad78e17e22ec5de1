/*
 * For each journal received, stores it under the fixed itinerary through
 * JournalSynchronizer.createJournal with remote set to false. The result is emitted as a one-item
 * Observable.
 */
package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import io.reactivex.Observable
import io.reactivex.functions.Function
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.journal.Journal

/**
 * Creates the [journal][Journal] for the itinerary without downloading its image
 */
class LoadJournalFunction(private val context: Context,
                          private val itinerary: Itinerary) : Function<Journal, Observable<Journal>> {

    override fun apply(journal: Journal): Observable<Journal> {
        return mapJournal(journal)
    }

    private fun mapJournal(journal: Journal): Observable<Journal> {
        return JournalSynchronizer.createJournal(context, itinerary, journal, false).toObservable()
    }

}
