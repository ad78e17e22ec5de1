/*
 * Counts the poi_id link rows; a POI linked zero times or once counts as single use.
 */
package galsatia.pgs.com.galsatia.components.dao

import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.RuntimeExceptionDao

import galsatia.pgs.com.galsatia.model.location.PoiItinerary

class PoiItineraryDao(dao: Dao<PoiItinerary, Int>) :
    RuntimeExceptionDao<PoiItinerary, Int>(dao) {
    /**
     * Returns if poi is single use.
     */
    fun isPoiSingleUse(poiId: Int): Boolean {
        val count: Long
        count = queryBuilder().where().eq("poi_id", poiId).countOf()
        return count.toInt() <= 1
    }
}
