package galsatia.pgs.com.galsatia.components.dao

import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.RuntimeExceptionDao

import java.sql.SQLException

import galsatia.pgs.com.galsatia.model.journal.Journal

/**
 * Wraps the ORMLite DAO for journals keyed by String; the query methods still declare SQLException
 * instead of converting it.
 */
class JournalDao(dao: Dao<Journal, String>) :
    RuntimeExceptionDao<Journal, String>(dao) {
    @Throws(SQLException::class)
    fun queryByItineraryAndSyncAction(itineraryId: Int, syncAction: String): List<Journal> {
        return queryBuilder().where().eq("itinerary_id", itineraryId)
            .and().eq("sync_action", syncAction).query()
    }

    @Throws(SQLException::class)
    fun findActiveByItinerary(itineraryId: Int): List<Journal> {
        // Newest first by lastUpdated; entries whose sync_action is "delete" are left out, so
        // pending deletions stay hidden.
        return queryBuilder().orderBy("lastUpdated", false)
            .where().eq("itinerary_id", itineraryId).and().not()
            .eq("sync_action", "delete").query()
    }

    /**
     * Returns items sorted by last update DESC
     */
    @Throws(SQLException::class)
    fun findByItineraryAndDay(itineraryId: Int, day: Int): List<Journal> {
        return queryBuilder().orderBy("lastUpdated", false)
            .where().eq("itinerary_id", itineraryId).and().eq("day", day).and().not()
            .eq("sync_action", "delete").query()
    }

    @Throws(SQLException::class)
    fun findSyncActionByUuid(journalUuid: String): String {
        // like() with no wildcards in journalUuid acts as an exact match; if nothing matches,
        // queryForFirst returns null and an empty string is returned.
        val journal = queryBuilder().where().like("uuid", journalUuid).queryForFirst() ?: return ""
        return journal.syncAction
    }
}
