/*
 * Adds Weather queries on top of an ORMLite RuntimeExceptionDao. Each method catches SQLException,
 * logs it through Logger and falls back: null for the latest lookup, 0 for the count, and a plain
 * create for the upsert.
 */
package galsatia.pgs.com.galsatia.components.dao

import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.RuntimeExceptionDao
import galsatia.pgs.com.galsatia.model.Weather
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import java.sql.SQLException

class WeatherDao (dao: Dao<Weather, Int>) : RuntimeExceptionDao<Weather, Int>(dao) {
    fun getLatestForLocation(locationId: Int): Weather? {
        var rv: Weather? = null
        try {
            // Sorting _id descending and taking the first match returns the location's row with
            // the highest _id, or null when it has none.
            val weather = queryBuilder()
                    .orderBy("_id", false)
                    .where()
                    .eq("location_id", locationId)
                    .queryForFirst()
            rv = weather
        } catch (e: SQLException) {
            Logger.logException(e)
            rv = null
        }

        return rv
    }

    fun countByItineraryId(itineraryId: Int): Int {
        var rv: Int
        try {
            // Counts by loading every matching row and taking the list size.
            rv = queryBuilder().where()
                    .eq("itinerary_id", itineraryId)
                    .query()
                    .size
        } catch (e: SQLException) {
            Logger.logException(e)
            rv = 0
        }

        return rv
    }

    fun upsertForLocation(weather: Weather, locationId: Int) {
        try {
            val resultWeathers = queryBuilder().where().eq("location_id", locationId).query()
            if (resultWeathers.size > 0) {
                // Each existing row is overwritten with this weather's fields under its own id.
                // Afterwards, weather.id holds the last row's id.
                for (current in resultWeathers) {
                    weather.id = current.id
                    update(weather)
                }
            } else {
                create(weather)
            }
        } catch (e: SQLException) {
            Logger.logException(e)
            create(weather)
        }

    }
}
