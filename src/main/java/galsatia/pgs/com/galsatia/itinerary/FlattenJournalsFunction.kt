/*
 * Turns one journal response into a stream that emits each note from getNotes(), in list order. An
 * empty list gives a stream that completes without items.
 */
package galsatia.pgs.com.galsatia.itinerary

import io.reactivex.Observable
import io.reactivex.functions.Function
import galsatia.pgs.com.galsatia.components.network.journal.JournalResponse
import galsatia.pgs.com.galsatia.model.journal.Journal

object FlattenJournalsFunction : Function<JournalResponse, Observable<Journal>> {

    override fun apply(journalResponse: JournalResponse): Observable<Journal> {
        return flattenJournals(journalResponse)
    }

    private fun flattenJournals(journalResponse: JournalResponse): Observable<Journal> {
        return Observable.fromIterable(journalResponse.getNotes())
    }

}
