/*
 * Reconciles a server journal response with local storage for one itinerary. It first loads the
 * local journals whose sync action is none, delete or post_edition. It then passes them and the
 * response notes to deleteOrphanJournals. Only after that succeeds does it pass them to
 * updateExisting, with fullSync. The nested flatMaps enforce this order.
 */
package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import io.reactivex.Single
import io.reactivex.functions.Function
import galsatia.pgs.com.galsatia.components.network.journal.JournalResponse
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.journal.Journal

class SyncJournalsFunction(private val context: Context,
                           private val itinerary: Itinerary,
                           private val fullSync: Boolean) : Function<JournalResponse, Single<List<Journal>>> {

    override fun apply(journalResponse: JournalResponse): Single<List<Journal>> {
        return syncJournals(journalResponse)
    }

    private fun syncJournals(journalResponse: JournalResponse): Single<List<Journal>> {
        val responseJournals = journalResponse.getNotes()

        return JournalSynchronizer.fetchForActions(context, itinerary.id, "none", "delete", "post_edition")
                .flatMap { dbJournals ->
                    JournalSynchronizer.deleteOrphanJournals(context, dbJournals, responseJournals!!)
                            .flatMap {
                                JournalSynchronizer.updateExisting(context, dbJournals, responseJournals, itinerary, fullSync)
                            }
                }
    }

}
