/*
 * Looks up Location rows by itinerary_id in two forms: findByItinerary lets a SQLException reach
 * the caller, while findByItinerarySafe logs it and returns an empty list.
 */
package galsatia.pgs.com.galsatia.components.dao

import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.RuntimeExceptionDao

import java.sql.SQLException

import galsatia.pgs.com.galsatia.model.location.Location
import galsatia.pgs.com.galsatia.utils.Log2.Logger

class LocationDao(dao: Dao<Location, Int>) :
    RuntimeExceptionDao<Location, Int>(dao) {
    @Throws(SQLException::class)
    fun findByItinerary(itineraryId: Int): List<Location> {
        return queryBuilder().where().eq("itinerary_id", itineraryId)
            .query()
    }

    fun findByItinerarySafe(itineraryId: Int): List<Location> {
        return try {
            queryBuilder().where().eq("itinerary_id", itineraryId)
                .query()
        } catch (e: SQLException) {
            Logger.logException(e)
            // A failed query and an itinerary with no locations both give the caller the same
            // empty list.
            emptyList<Location>()
        }
    }
}
