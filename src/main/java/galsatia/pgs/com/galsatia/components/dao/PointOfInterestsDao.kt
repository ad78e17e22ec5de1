/*
 * Collects an itinerary's POIs by walking its poiItineraryCollection link rows, and deletes a POI
 * by id only when PoiItineraryDao counts at most one link for it.
 */
package galsatia.pgs.com.galsatia.components.dao

import android.content.Context

import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.RuntimeExceptionDao

import java.util.ArrayList

import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.model.location.PointOfInterests

class PointOfInterestsDao(dao: Dao<PointOfInterests, Int>) :
    RuntimeExceptionDao<PointOfInterests, Int>(dao) {
    fun findPoisForItinerary(context: Context, itineraryId: Int): List<PointOfInterests?> {
        val itineraryDao = DatabaseManager.Companion.getInstance(context).itineraryDao
        val itinerary = itineraryDao.queryForId(itineraryId)
        val poiEntries = itinerary.poiItineraryCollection
        val pois: MutableList<PointOfInterests?> = ArrayList()
        for (poiEntry in poiEntries) {
            // Each link row contributes its poi, so the list keeps link order, and a POI linked
            // twice would appear twice.
            pois.add(poiEntry.poi)
        }
        return pois
    }

    fun deleteIfUnused(context: Context, poiId: Int) {
        val poiItineraryDao = DatabaseManager.Companion.getInstance(context).getPoiItineraryDao()
        // Two or more links keep the POI, while zero or one deletes it. The outcome therefore
        // depends on whether the caller's own link row still exists at this point.
        if (poiItineraryDao.isPoiSingleUse(poiId)) {
            this.deleteById(poiId)
        }
    }
}
