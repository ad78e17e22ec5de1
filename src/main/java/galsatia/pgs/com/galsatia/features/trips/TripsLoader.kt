/*
 * Loads the saved trips list off the main thread. It reads itineraries from the database and turns
 * each into a TripModel, then appends every inspiration returned by findSeparateInspirations. Both
 * DAOs come from the DatabaseManager singleton at construction.
 */
package galsatia.pgs.com.galsatia.features.trips

import android.content.Context
import android.support.v4.content.AsyncTaskLoader
import java.sql.SQLException
import galsatia.pgs.com.galsatia.components.dao.InspirationDao
import galsatia.pgs.com.galsatia.components.dao.ItineraryDao
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.features.trips.model.TripModel
import galsatia.pgs.com.galsatia.features.trips.model.TripModel.TripModelFactory
import galsatia.pgs.com.galsatia.utils.Log2.Logger

internal class TripsLoader(context: Context) : AsyncTaskLoader<List<TripModel>>(context) {

    private val itineraryDao: ItineraryDao = DatabaseManager.getInstance(context).itineraryDao

    private val inspirationRepository: InspirationDao = DatabaseManager.getInstance(context).inspirationDao

    override fun loadInBackground(): List<TripModel> {
        val trips = ArrayList<TripModel>()
        try {
            // Passing false to orderBy sorts descending, so the latest departureDate comes first.
            val itineraries = itineraryDao.queryBuilder()
                    .orderBy("departureDate", false)
                    .query()
            for (i in 0 until itineraries.size) {
                val itin = itineraries[i]
                trips.add(TripModelFactory.fromItinerary(itin, context))
            }
            val insps = inspirationRepository.findSeparateInspirations()
            for (insp in insps) {
                trips.add(TripModelFactory.fromInspiration(insp))
            }
        } catch (e: SQLException) {
            // Only SQLException is caught, and trips added before the failure stay in the list. A
            // failing inspiration query still returns the itineraries, and a failing itinerary
            // query returns an empty list.
            Logger.logException(e)
        }
        return trips
    }
}
