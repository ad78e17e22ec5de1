/*
 * Reads, reorders, deletes and refreshes Inspiration rows, returning lists either directly or as
 * RxJava Observables built from an already loaded list. Only rows flagged separateInspiration
 * appear in the observable streams. Deletion removes overlay rows by hand through the
 * overlayRowDao from DatabaseManager, which is why it needs a Context. A network refresh copies
 * three fields onto an existing entity before createOrUpdate.
 */
package galsatia.pgs.com.galsatia.components.dao

import android.content.Context
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.RuntimeExceptionDao
import io.reactivex.Observable
import java.sql.SQLException
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.network.inspiration.InspirationOverlay
import galsatia.pgs.com.galsatia.model.inspirations.Inspiration
import galsatia.pgs.com.galsatia.utils.Log2.Logger

class InspirationDao(dao: Dao<Inspiration, Int>) : RuntimeExceptionDao<Inspiration, Int>(dao) {

    /**
     * Matches referenceCode with LIKE and returns the first hit. On SQLException the code is
     * logged and the error is rethrown wrapped in RuntimeException.
     */
    fun findByReferenceCode(refNumber: String): Inspiration? {

        try {
            val queryBuilder = queryBuilder()
            return queryBuilder.where().like("referenceCode", refNumber).queryForFirst()
        } catch (e: SQLException) {
            Logger.logErrorWithTag(this.javaClass, "queryForRefNumber threw exception on: $refNumber")
            Logger.logException(e)
            throw RuntimeException(e)
        }
    }

    fun findSeparateInspirations(): List<Inspiration> {
        try {
            val queryBuilder = queryBuilder()
            return queryBuilder.where().eq("separateInspiration", true).query()
        } catch (e: SQLException) {
            Logger.logException(e)
            throw RuntimeException(e)
        }
    }

    /**
     * A query error gives an empty stream instead of an error. The query runs when this method is
     * called, not on subscription.
     */
    fun findInspirationsStartingWith(firstRefNumber: String): Observable<Inspiration> {
        var inspirations: ArrayList<Inspiration>
        try {
            inspirations = queryBuilder().where().eq("separateInspiration", true).query() as ArrayList<Inspiration>
        } catch (e: SQLException) {
            inspirations = ArrayList()
            Logger.logException(e)
        }

        // Move the inspiration with the given reference code to the front
        if (inspirations.size > 1) {
            // With codes [A, B, C] and firstRefNumber C, index 2 is removed and reinserted at 0,
            // giving [C, A, B]. If no code matches, the order stays as queried.
            for (i in 0 until inspirations.size) {
                val inspiration = inspirations[i]
                if (inspiration.referenceCode == firstRefNumber) {
                    if (i > 0) {
                        inspirations.removeAt(i)
                        inspirations.add(0, inspiration)
                    }
                    break
                }
            }
        }

        return Observable.fromIterable(inspirations)
    }

    /**
     * Separate inspirations whose itineraries collection is null are dropped. The list is read
     * eagerly, so a query failure throws here rather than in the stream.
     */
    fun observeWithItineraries(): Observable<Inspiration> {
        val separateInspirations = findSeparateInspirations()
        val items = Observable.fromIterable(separateInspirations)
        return items
            .filter{inspiration -> inspiration.itineraries != null}
    }

    /**
     * Each overlay row is deleted first and the inspiration row last. Returns the deleted-row
     * count.
     */
    fun deleteInspiration(data: Inspiration, ctx: Context): Int {
        val overlayRowDao = DatabaseManager.getInstance(ctx).overlayRowDao
        val rows = data.overlayRows
        for (row in rows) {
            overlayRowDao.deleteRow(row, ctx)
        }
        return super.delete(data)
    }

    /**
     * Only the operator code, contact email and phone are overwritten before saving.
     */
    fun updateFromNetwork(existingInspiration: Inspiration, data: InspirationOverlay): Dao.CreateOrUpdateStatus {
        existingInspiration.operatorCode = data.getOperatorCode()
        existingInspiration.contactEmail = data.getContactEmail()
        existingInspiration.contactPhoneNumber = data.getContactPhoneNumber()
        return super.createOrUpdate(existingInspiration)
    }

}
