/*
 * Returns the flights of one itinerary sorted by ascending departureScheduledTimestamp, so the
 * earliest scheduled departure comes first; SQLException is not caught.
 */
package galsatia.pgs.com.galsatia.components.dao

import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.RuntimeExceptionDao
import galsatia.pgs.com.galsatia.features.flights.model.database.Flight

class FlightDao(dao: Dao<Flight, Int>) : RuntimeExceptionDao<Flight, Int>(dao) {

    fun findByItinerary(itineraryId: Int): MutableList<Flight>{
        return queryBuilder().orderBy("departureScheduledTimestamp", true).where().eq("itinerary_id", itineraryId).query()
    }

}
