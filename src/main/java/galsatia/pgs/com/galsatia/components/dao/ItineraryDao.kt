/*
 * Reads and updates Itinerary rows: ordered listings, lookups by id or reference number,
 * single-column updates and a refresh from ItineraryJson. Several lookups match with LIKE rather
 * than eq, and inspirations are reached through the itinerary's inspiration field. The setters
 * build an UPDATE with a where clause, so only the named column changes and the rest of the row is
 * untouched. observeOrdered returns an Observable over a list that is loaded and reordered when
 * the method is called.
 */
package galsatia.pgs.com.galsatia.components.dao

import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.RuntimeExceptionDao
import io.reactivex.Observable
import java.sql.SQLException
import galsatia.pgs.com.galsatia.components.network.json.ItineraryJson
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.inspirations.Inspiration
import galsatia.pgs.com.galsatia.utils.Log2.Logger

class ItineraryDao(dao: Dao<Itinerary, Int>) : RuntimeExceptionDao<Itinerary, Int>(dao) {

    @Throws(SQLException::class)
    fun findAllOrdered(): List<Itinerary> {
        return this.queryBuilder().orderBy("departureDate", true).query()
    }

    /**
     * Returns null both when no itinerary has this _id and when the one found has no inspiration.
     */
    @Throws(SQLException::class)
    fun findInspirationByItineraryId(id: Long): Inspiration? {
        val queryBuilder = queryBuilder()
        val itinerary = queryBuilder.where().eq("_id", id).queryForFirst()
        return itinerary?.inspiration
    }

    /**
     * A missing itinerary, a missing inspiration or a SQLException each yields an empty string
     * instead of null. Errors are only logged as a warning.
     */
    fun findReferenceCodeById(id: Long): String {
        try {
            val queryBuilder = queryBuilder()
            val itinerary = queryBuilder.where().like("_id", id).queryForFirst()
            return if (itinerary != null && itinerary.inspiration != null) {
                itinerary.inspiration.referenceCode
            } else {
                ""
            }
        } catch (e: SQLException) {
            Logger.logWarning(e.message)
            return ""
        }

    }

    /**
     * Matches a row whose _id equals id or whose inspiration_id equals inspirationId, and returns
     * that first row's inspiration. For example, id 4 with no such row still finds an itinerary
     * linked to inspiration 9.
     */
    @Throws(SQLException::class)
    fun findByIdOrInspiration(id: Long, inspirationId: Int): Inspiration? {
        val queryBuilder1 = queryBuilder()
        val whereId = queryBuilder1.where().like("_id", id).or().eq("inspiration_id", inspirationId).queryForFirst()
        return if (whereId != null) whereId.inspiration else null
    }

    @Throws(SQLException::class)
    fun findByRefNumber(refNum: String): Itinerary? {
        return queryBuilder().where().like("refNumber", refNum).queryForFirst()
    }

    /**
     * Rows are sorted by departure date, and a query error is logged as a warning and gives an
     * empty stream.
     */
    fun observeOrdered(currentRefNumber: String): Observable<Itinerary> {
        var itineraries: ArrayList<Itinerary>
        try {
            itineraries = queryBuilder().orderBy("departureDate", true).query() as ArrayList<Itinerary>
        } catch (e: SQLException) {
            itineraries = ArrayList()
            Logger.logWarningWithTag(this.javaClass, e.message)
        }

        // Move the itinerary with the current reference number to the front
        if (itineraries.size > 1) {
            // [R1, R2, R3] with currentRefNumber R2 becomes [R2, R1, R3], and the others keep
            // their date order.
            for (i in 0 until itineraries.size) {
                val itinerary = itineraries[i]
                if (itinerary.refNumber == currentRefNumber) {
                    if (i > 0) {
                        itineraries.removeAt(i)
                        itineraries.add(0, itinerary)
                    }
                    break
                }
            }
        }
        return Observable.fromIterable(itineraries)
    }

    /**
     * Each setter below issues one UPDATE that changes a single column for the rows matching its
     * key, and reports no row count.
     */
    @Throws(SQLException::class)
    fun setWeatherUpdateDate(id: Int, date: Long) {
        val builder = updateBuilder()
        val where = builder.where()
        where.eq("_id", id)
        builder.updateColumnValue("weatherUpdateDate", date)
        builder.update()
    }

    @Throws(SQLException::class)
    fun setFlightsUpdateDate(id: Int, date: Long) {
        val builder = updateBuilder()
        val where = builder.where()
        where.eq("_id", id)
        builder.updateColumnValue("flightsUpdateDate", date)
        builder.update()
    }

    @Throws(SQLException::class)
    fun setClientName(id: Int, name: String) {
        val builder = updateBuilder()
        val where = builder.where()
        where.eq("_id", id)
        builder.updateColumnValue("clientName", name)
        builder.update()
    }

    /**
     * This one is keyed on refNumber with LIKE instead of _id, so every row matching the reference
     * number gets the id.
     */
    @Throws(SQLException::class)
    fun setGcmRegisterId(refNumber: String, gcmId: String) {
        val builder = updateBuilder()
        val where = builder.where()
        where.like("refNumber", refNumber)
        builder.updateColumnValue("gcmRegisterId", gcmId)
        builder.update()
    }

    /**
     * Assigns each listed field straight from the network values, then saves through
     * createOrUpdate, which inserts the row if its id is not yet in the table.
     */
    fun updateFromNetwork(existingItinerary: Itinerary, data: ItineraryJson): Dao.CreateOrUpdateStatus {
        existingItinerary.operatorLogo = data.operatorLogo
        existingItinerary.operatorLogoLastUpdate = data.operatorLogoLastUpdate
        existingItinerary.destination = data.destination
        existingItinerary.setTravelerName(data.travelerName)
        existingItinerary.departureDate = data.departureDate
        existingItinerary.returnDate = data.returnDate
        existingItinerary.photo = data.photo
        existingItinerary.photoLastUpdate = data.photoLastUpdate
        existingItinerary.holidayType = data.holidayType
        existingItinerary.travelDocumentsLabel = data.travelDocumentsLabel
        existingItinerary.destinationDocumentsLabel = data.destinationDocumentsLabel
        // A null timeZone throws a NullPointerException before anything is saved. All spaces are
        // removed from the stored value.
        existingItinerary.timeZone = data.timeZone!!.replace(" ".toRegex(), "")
        existingItinerary.isHideDays = data.hideDays
        existingItinerary.leadName = data.leadName
        existingItinerary.overviewLabel = data.overviewLabel
        existingItinerary.myJournalLabel = data.myJournalLabel
        existingItinerary.isOperatorUserFeatureSbi = data.operatorUserFeatureSbi
        existingItinerary.isHideJournal = data.hideJournal
        existingItinerary.isOperatorUserFeatureNotifications = data.operatorUserFeatureNotifications
        return super.createOrUpdate(existingItinerary)
    }

}
