/*
 * Looks up Brief rows for an itinerary, either all of them sorted by ascending day or the one for
 * a single day.
 */
package galsatia.pgs.com.galsatia.components.dao

import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.RuntimeExceptionDao
import java.sql.SQLException
import galsatia.pgs.com.galsatia.itinerary.ItineraryRepository
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.assets.Brief

class BriefDao(dao: Dao<Brief, Int>) : RuntimeExceptionDao<Brief, Int>(dao) {

    @Throws(SQLException::class)
    fun findAllByItineraryId(itineraryId: Int): List<Brief> {
        return this.queryBuilder()
                .orderBy("day", true)
                .where().eq("itinerary_id", itineraryId).query()
    }

    /**
     * The day comes from ItineraryRepository.getDayNumber. When that gives null, findBriefForDay
     * returns null without querying.
     */
    @Throws(SQLException::class)
    fun findBriefForItinerary(itinerary: Itinerary): Brief? {
        val dayNumber = ItineraryRepository.getDayNumber(itinerary)
        return findBriefForDay(itinerary, dayNumber)
    }

    /**
     * Matches both itinerary and day: itinerary 7 and day 3 gives the first brief with
     * itinerary_id 7 and day 3.
     */
    @Throws(SQLException::class)
    fun findBriefForDay(itinerary: Itinerary, day: Int?): Brief? {
        return if (day != null)
            queryBuilder()
                    .where().eq("itinerary_id", itinerary.id).and().eq("day", day)
                    .queryForFirst()
        else
            null
    }

}
