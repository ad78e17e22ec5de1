/*
 * Turns one DAO query, an itinerary's journals filtered by sync action, into a Single source that
 * emits the list once, or logs the SQLException and passes it on as the error.
 */
package galsatia.pgs.com.galsatia.itinerary

import android.content.Context

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

import java.sql.SQLException

import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.model.journal.Journal
import galsatia.pgs.com.galsatia.utils.Log2.Logger

/**
 * Loads the journal entries of an itinerary for the given action from the database.
 */
internal class JournalsFromDatabase(private val context: Context, private val id: Int, private val action: String) : SingleOnSubscribe<List<Journal>> {
    
    override fun subscribe(observer: SingleEmitter<List<Journal>>) {
        try {
            // The query runs on the subscribing thread, so callers pick the thread with
            // subscribeOn.
            val journalList = DatabaseManager.getInstance(context).journalDao.queryByItineraryAndSyncAction(id, action)
            observer.onSuccess(journalList)
        } catch (sqle: SQLException) {
            Logger.logException(sqle)
            observer.onError(sqle)
        }
    }
}
