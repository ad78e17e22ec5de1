/*
 * Reads the Document rows of an itinerary filtered by category and sorted by ascending position.
 */
package galsatia.pgs.com.galsatia.components.dao

import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.RuntimeExceptionDao
import java.sql.SQLException
import galsatia.pgs.com.galsatia.model.assets.Document

class DocumentDao(dao: Dao<Document, Int>) : RuntimeExceptionDao<Document, Int>(dao) {

    /**
     * Same query as findByItineraryAndCategory with the category fixed to DESTINATION_DOC, but it
     * accepts a nullable itinerary id.
     */
    @Throws(SQLException::class)
    fun findDestinationDocs(itineraryId: Int?): List<Document> {
        return this.queryBuilder()
            .orderBy("position", true)
            .where().eq("itinerary_id", itineraryId).and()
            .eq("category", "DESTINATION_DOC").query()
    }

    /**
     * The TRAVEL_DOC counterpart: documents at positions 2, 0 and 1 come back in the order 0, 1,
     * 2.
     */
    @Throws(SQLException::class)
    fun findTravelDocs(itineraryId: Int?): List<Document> {
        return this.queryBuilder()
            .orderBy("position", true)
            .where().eq("itinerary_id", itineraryId).and()
            .eq("category", "TRAVEL_DOC").query()
    }

    @Throws(SQLException::class)
    fun findByItineraryAndCategory(itineraryId: Int, category: String): List<Document> {
        return this.queryBuilder()
                .orderBy("position", true)
                .where().eq("itinerary_id", itineraryId).and()
                .eq("category", category).query()
    }
}
