/*
 * Manages the Client rows of an itinerary: bulk removal, lookup by full name and changing the
 * friendly name of a found client.
 */
package galsatia.pgs.com.galsatia.components.dao

import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.RuntimeExceptionDao
import java.sql.SQLException
import galsatia.pgs.com.galsatia.model.Client
import galsatia.pgs.com.galsatia.utils.Log2.Logger

class ClientDao(dao: Dao<Client, Int>) : RuntimeExceptionDao<Client, Int>(dao) {

    /**
     * SQLException is logged and swallowed, so a failed delete leaves the rows in place without
     * telling the caller.
     */
    fun deleteByItineraryId(itineraryId: Int) {
        try {
            val builder = deleteBuilder()
            val where = builder.where()
            where.eq("itinerary_id", itineraryId)
            builder.delete()
        } catch (e: SQLException) {
            Logger.logException(e)
        }

    }

    @Throws(SQLException::class)
    fun findByItineraryAndName(itineraryId: Int, name: String): Client? {
        return queryBuilder().where()
                .eq("fullname", name).and()
                .eq("itinerary_id", itineraryId)
                .queryForFirst()
    }

    /**
     * Looks the client up by full name, sets friendlyName and saves it. When no row matches,
     * nothing changes, and only the first match is renamed.
     */
    @Throws(SQLException::class)
    fun renameClient(itineraryId: Int, clientName: String, newFriendlyName: String) {
        val client = findByItineraryAndName(itineraryId, clientName)
        if (client != null) {
            client.friendlyName = newFriendlyName
            update(client)
        }
    }

}
