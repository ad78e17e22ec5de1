/*
 * Stores and queries Notification rows for itineraries and inspirations through ORMLite, and the
 * integer type column decides which queries see a row. Types 0 and 1 carry location or time
 * fields, type 2 belongs to an inspiration and its showed flag, and type 3 has its own find and
 * delete per itinerary. Types 4 and 5 are created already notified. A notifiedAt of -1 marks a row
 * as not yet delivered, and markNotified replaces it with the current time. saveNotification and
 * syncOverlayNotification match existing rows by backendId, and other DAOs are reached through the
 * DatabaseManager singleton for a Context.
 */
package galsatia.pgs.com.galsatia.components.dao

import android.content.Context

import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.RuntimeExceptionDao
import com.j256.ormlite.stmt.SelectArg

import java.sql.SQLException

import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.itinerary.ItineraryRepository
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.Notification
import galsatia.pgs.com.galsatia.model.inspirations.Inspiration
import galsatia.pgs.com.galsatia.utils.Log2.Logger

class NotificationDao(dao: Dao<Notification, Long>) :
    RuntimeExceptionDao<Notification, Long>(dao) {
    /**
     * Returns only the undelivered rows (notifiedAt still -1) of this itinerary and type. A
     * SQLException is logged and rethrown inside a RuntimeException, so callers never get null or
     * an empty list for a failure.
     */
    fun findByItineraryAndType(itineraryId: Int, type: Int): List<Notification> {
        return try {
            val builder = queryBuilder()
            val where = builder.where()
            where.eq("itinerary_id", itineraryId)
            where.and().eq("type", type)
            where.and().eq("notifiedAt", -1)
            builder.query()
        } catch (e: SQLException) {
            Logger.logException(e)
            throw RuntimeException(e)
        }
    }

    @Throws(SQLException::class)
    fun createMessageNotification(
        context: Context,
        message: String,
        itineraryRefNumber: String,
    ): Long {
        // Builds a type 4 row for the itinerary found by reference number. createdAt and
        // notifiedAt share one timestamp, so the row counts as delivered at once; it starts unread
        // but already showed. The id is read back from the object after create().
        val notification = Notification()
        notification.setItinerary(
            DatabaseManager.Companion.getInstance(context).itineraryDao.findByRefNumber(
                itineraryRefNumber
            )
        )
        notification.content = message
        notification.type = 4
        val now = System.currentTimeMillis()
        notification.createdAt = now
        notification.notifiedAt = now
        notification.isRead = false
        notification.setShowed(true)
        create(notification)
        return notification.id
    }

    @Throws(SQLException::class)
    fun createNotificationForItinerary(
        context: Context,
        message: String,
        itineraryRefNumber: String,
    ): Long {
        // Finds the itinerary by reference number and then follows the same path as
        // createNotificationForItineraryId: both end in createItineraryNotification.
        return createItineraryNotification(
            message,
            DatabaseManager.Companion.getInstance(context).itineraryDao.findByRefNumber(
                itineraryRefNumber
            )
        )
    }

    fun createNotificationForItineraryId(
        context: Context,
        message: String,
        itineraryId: Int,
    ): Long {
        // queryForId returns null when no itinerary has this id, and that null is passed on as the
        // notification's itinerary.
        return createItineraryNotification(
            message,
            DatabaseManager.Companion.getInstance(context).itineraryDao.queryForId(itineraryId)
        )
    }

    /**
     * Builds a type 5 row stamped with a single now value for both createdAt and notifiedAt, so
     * queries filtering on notifiedAt == -1 never return it as pending.
     */
    private fun createItineraryNotification(message: String, itinerary: Itinerary?): Long {
        val notification = Notification()
        notification.setItinerary(itinerary)
        notification.content = message
        notification.type = 5

        val now = System.currentTimeMillis()
        notification.createdAt = now
        notification.notifiedAt = now // notification is notified right away
        notification.isRead = false // notification is initially unread
        notification.setShowed(true)
        create(notification)
        return notification.id
    }

    /**
     * Filters on itinerary and type only. It returns every row of the itinerary except type 3,
     * whatever its notifiedAt, and logs a SQLException and returns null instead of a list.
     */
    fun findNotDeliveredByItinerary(itineraryId: Int): List<Notification>? {
        try {
            val where = queryBuilder().where()
            where.eq("itinerary_id", itineraryId)
            where.and()
            where.ne("type", 3)
            return where.query()
        } catch (e: SQLException) {
            Logger.logException(e)
        }
        return null
    }

    /**
     * Any SQLException counts as not found, so saveNotification then takes its insert branch.
     */
    private fun existsBackendId(backendId: Long): Boolean {
        var count: Long = 0
        try {
            count =
                queryBuilder().where().eq("backendId", backendId).countOf()
        } catch (e: SQLException) {
            return false
        }
        return count != 0L
    }

    /**
     * Returns the first row with this backendId, or null both when none exists and when the query
     * fails.
     */
    private fun findByBackendIdOrNull(backendId: Long): Notification? {
        return try {
            queryBuilder().where().eq("backendId", backendId)
                .queryForFirst()
        } catch (ignore: SQLException) {
            null
        }
    }

    @Throws(SQLException::class)
    fun markShowed(id: Int, showed: Boolean) {
        val builder = updateBuilder()
        builder.updateColumnValue("showed", showed)
        builder.where().eq("_id", id)
        builder.update()
    }


    @Throws(SQLException::class)
    fun markAllReadAndShowed() {
        val builder = updateBuilder()
        builder.updateColumnValue("read", true)
        builder.updateColumnValue("showed", true)
        builder.where().eq("showed", true)
            .or()
            .ne("notifiedAt", -1)
        builder.update()
    }

    /**
     * Mark as read and showed.
     */
    @Throws(SQLException::class)
    fun markInspirationShowed(inspirationId: Int) {
        // Matches unshowed rows of any type for the inspiration and sets both read and showed.
        // markInspirationNotificationsShowed differs: it is limited to type 2 and leaves read
        // alone.
        val builder = updateBuilder()

        builder.updateColumnValue("showed", true)
        builder.updateColumnValue("read", true)

        builder.where().eq(
            "inspiration_id",
            inspirationId
        ).and().eq("showed", false)
        builder.update()
    }

    fun findByInspirationAndShowed(inspirationId: Int, showed: Boolean): List<Notification>? {
        return try {
            // Sorts newest first by createdAt and keeps type 2 only; it returns null, not an empty
            // list, when the query throws.
            queryBuilder().orderBy("createdAt", false).where()
                .eq("inspiration_id", inspirationId)
                .and().eq("showed", showed)
                .and().eq("type", 2).query()
        } catch (e: SQLException) {
            Logger.logException(e)
            null
        }
    }

    fun findByShowed(showed: Boolean): List<Notification>? {
        // Uses the same ordering and type 2 filter as findByInspirationAndShowed, but across all
        // inspirations.
        return try {
            queryBuilder().orderBy("createdAt", false).where()
                .eq("showed", showed).and().eq("type", 2)
                .query()
        } catch (e: SQLException) {
            Logger.logException(e)
            null
        }
    }

    fun findFirstByShowed(showed: Boolean): Notification? {
        // There is no try here, so a SQLException from queryForFirst reaches the caller; null
        // means no row matched.
        return queryBuilder().orderBy("createdAt", false)
            .where()
            .eq("showed", showed).and().eq("type", 2)
            .queryForFirst()
    }

    /**
     * The newest type 2 notification of the inspiration [inspirationId] not showed yet.
     */
    fun findFirstUnshowedForInspiration(inspirationId: Int): Notification? {
        // Because rows are sorted by createdAt descending, queryForFirst returns the newest match.
        return queryBuilder().orderBy("createdAt", false)
            .where()
            .eq("showed", false).and().eq("type", 2).and().eq("inspiration_id", inspirationId)
            .queryForFirst()
    }

    /**
     * Set showed to true for the not yet showed type 2 notifications of the inspiration
     * with [inspirationRefNumber].
     */
    fun showForInspirationRef(context: Context, inspirationRefNumber: String) {
        // A reference code with no inspiration is logged as an exception, and nothing is updated.
        val inspiration: Inspiration? =
            DatabaseManager.Companion.getInstance(context).inspirationDao
                .findByReferenceCode(inspirationRefNumber)
        if (inspiration == null) {
            Logger.logException(Exception("Inspiration was null"))
            return
        }
        markInspirationNotificationsShowed(inspiration.id)
    }

    private fun markInspirationNotificationsShowed(inspirationId: Int) {
        val inspUpdateBuilder = updateBuilder()

        // mark as showed all not yet showed type 2 notifications for this inspiration
        inspUpdateBuilder.updateColumnValue("showed", true)
        inspUpdateBuilder.where().eq("inspiration_id", inspirationId)
            .and().eq("type", 2)
            .and().eq("showed", false)
        inspUpdateBuilder.update()
    }

    fun findAutoopenByItinerary(itineraryId: Int): Notification? {
        return try {
            // queryForFirst yields null when the itinerary has no type 3 row.
            queryBuilder().where().eq("type", 3)
                .and().eq("itinerary_id", itineraryId).queryForFirst()
        } catch (e: SQLException) {
            Logger.logException(e)
            Notification()
        }
    }

    /**
     * Find notifications scheduled for delivery by their dates/days.
     * @return list of found notifications
     */
    fun findScheduledByItinerary(itineraryId: Int): List<Notification> {
        // Runs two queries, type 0 and then type 1, and appends the second list to the first, so
        // all type 0 rows come before the type 1 rows. A failure gives an empty list.
        return try {
            val where = queryBuilder().where()
            where.eq("itinerary_id", itineraryId)
                .and().eq("type", 0)
            val where2 = queryBuilder().where()
            where2.eq("itinerary_id", itineraryId)
                .and().eq("type", 1)
            val result = where.query()
            val result2 = where2.query()
            result.addAll(result2)
            result
        } catch (e: SQLException) {
            Logger.logException(e)
            emptyList()
        }
    }

    fun findById(id: Long): Notification {
        return this.queryForId(id)
    }

    fun updateNotification(notification: Notification) {
        update(notification)
    }

    fun syncOverlayNotification(
        backendNotification: Notification,
        inspiration: Inspiration,
    ) {
        // The backend's id is looked up in the local backendId column, not in the local primary
        // key.
        val localNotification = findByBackendIdOrNull(backendNotification.id)
        if (localNotification != null) {
            Logger.logInfoWithTag(this.javaClass, "Overlay notification exists, updating")
            // Only inspiration, showAt, content and deliveryAt are copied; the local row's other
            // fields, such as read and showed, keep their values.
            localNotification.setInspiration(inspiration)
            localNotification.showAt = backendNotification.showAt
            localNotification.content = backendNotification.content
            localNotification.deliveryAt = backendNotification.deliveryAt
            update(localNotification)
        } else {
            Logger.logInfoWithTag(this.javaClass, "Overlay notification not exists, creating")
            // The inserted row records the backend id in backendId, so later syncs find it through
            // findByBackendIdOrNull.
            backendNotification.backendId = backendNotification.id // for clarity
            create(backendNotification)
        }
    }

    /**
     * Saves notification and returns if notification should be delivered
     * now, because its delivery time has elapsed.
     */
    fun saveNotification(
        context: Context,
        newNotification: Notification,
        itinerary: Itinerary,
    ): Boolean {
        // The update branch for an existing backendId always returns false. Only a newly inserted
        // type 1 row whose delivery time has already passed returns true.
        if (existsBackendId(newNotification.backendId)) {
            // update basic and type-specific params
            try {
                val updateBuilder = updateBuilder()
                // content is wrapped in SelectArg so it is bound as a statement argument rather
                // than placed into the UPDATE text.
                updateBuilder.updateColumnValue(
                    "content",
                    SelectArg(newNotification.content)
                )
                updateBuilder.updateColumnValue("url", newNotification.url)

                // update type specific params
                when (newNotification.type) {
                    // Type 0 refreshes its coordinates, day range and location name.
                    0 -> {
                        updateBuilder.updateColumnValue("latitude", newNotification.latitude)
                        updateBuilder.updateColumnValue(
                            "longitude",
                            newNotification.longitude
                        )
                        updateBuilder.updateColumnValue("fromDay", newNotification.fromDay)
                        updateBuilder.updateColumnValue("toDay", newNotification.toDay)
                        updateBuilder.updateColumnValue(
                            "locationName",
                            newNotification.locationName
                        )
                    }
                    // Type 1 refreshes its timing fields; every other type updates only content
                    // and url.
                    1 -> {
                        updateBuilder.updateColumnValue("showAt", newNotification.showAt)
                        updateBuilder.updateColumnValue(
                            "deliveryAt",
                            newNotification.deliveryAt
                        )
                    }
                }

                // recompute brief location
                if (newNotification.notifiedAt != -1L) {
                    attachBriefLocation(context, newNotification, itinerary, newNotification.notifiedAt)
                }
                // Every row sharing this backendId is updated, not just the first.
                updateBuilder.where().eq("backendId", newNotification.backendId)
                updateBuilder.update()
            } catch (e: SQLException) {
                // A failed update is only logged, and the method still returns false.
                Logger.logException(e)
            }
        } else {
            var deliveryNow = false
            if (newNotification.type == 1) {
                // The delivery moment comes from the departure date and the itinerary time zone;
                // departureDate!! throws when there is no departure date. For example, if
                // deliveryAt resolves to 09:00 and it is now 10:00, notifiedAt takes the 09:00
                // value and true is returned.
                val deliveryAt = Notification.toEpochMillis(
                    newNotification,
                    itinerary.departureDate!!, itinerary.timeZone
                )
                if (deliveryAt < System.currentTimeMillis()) {
                    newNotification.notifiedAt = deliveryAt // notify now
                    attachBriefLocation(context, newNotification, itinerary, deliveryAt)
                    deliveryNow = true
                }
            }
            // createdAt is set on every inserted row; notifiedAt keeps the caller's value unless
            // the past-due case above replaced it.
            newNotification.createdAt = System.currentTimeMillis()
            create(newNotification)
            return deliveryNow
        }
        return false
    }

    private fun attachBriefLocation(
        context: Context,
        notification: Notification,
        itinerary: Itinerary,
        deliveryAt: Long,
    ) {
        // Only content containing the [LOCATION_OF_DAY] placeholder gets a location. The day
        // number is computed from the itinerary for the deliveryAt moment and picks that day's
        // brief.
        if (notification.content.contains("[LOCATION_OF_DAY]")) {
            try {
                val brief =
                    DatabaseManager.Companion.getInstance(context).briefDao.findBriefForDay(
                        itinerary, ItineraryRepository.getDayNumberOn(
                            itinerary,
                            deliveryAt
                        )
                    )
                if (brief != null && brief.location != null) {
                    // refresh reloads the location's fields from the database before it is
                    // assigned to the notification.
                    DatabaseManager.Companion.getInstance(context)
                        .locationDao.refresh(brief.location)
                    notification.locationOfDay = brief.location
                }
            } catch (e: SQLException) {
                // On failure the notification's locationOfDay is left unchanged.
                Logger.logException(e)
            }
        }
    }

    /**
     * Counts all unread delivered notifications
     */
    @Throws(SQLException::class)
    fun countUnread(): Int {
        // Counts delivered, unread rows of type 0 or 1. For example, a type 1 row with notifiedAt
        // 1000 and read false counts, the same row with notifiedAt -1 does not, and a type 2 row
        // never does. where.or joins the two eq clauses before the and() chain.
        val where = queryBuilder().where()
        where.or(
            where.eq("type", 1),
            where.eq("type", 0)
        ).and().ne("notifiedAt", -1)
            .and().eq("read", false)
        return where.countOf().toInt()
    }

    @Throws(SQLException::class)
    fun markNotified(id: Int) {
        // Stamps the current time as notifiedAt and sets showed. This takes the row out of the
        // notifiedAt == -1 queries, and it counts in countUnread if it is type 0 or 1 and unread.
        val builder = updateBuilder()
        val now = System.currentTimeMillis()
        builder.updateColumnValue("notifiedAt", now)
        builder.updateColumnValue("showed", true)
        builder.where().eq("_id", id)
        builder.update()
    }

    fun deleteByItinerary(itineraryId: Int) {
        // Deletes every notification of the itinerary, whatever its type. A SQLException is logged
        // and swallowed, so callers cannot tell a failed delete from one that had nothing to
        // remove.
        val builder = deleteBuilder()
        Logger.logInfoWithTag(
            javaClass,
            "Removing notifications for itinerary id: $itineraryId"
        )
        try {
            builder.where().eq("itinerary_id", itineraryId)
            builder.delete()
        } catch (e: SQLException) {
            Logger.logException(e)
        }
    }

    fun deleteAutoopenByItinerary(itineraryId: Int) {
        // Follows the same pattern as deleteByItinerary but deletes only the itinerary's type 3
        // rows.
        val builder = deleteBuilder()
        Logger.logInfoWithTag(
            javaClass,
            "Removing autoopening notifications for itinerary id: $itineraryId"
        )
        try {
            builder.where().eq("itinerary_id", itineraryId).and()
                .eq("type", 3)
            builder.delete()
        } catch (e: SQLException) {
            Logger.logException(e)
        }
    }

    fun deleteByInspiration(inspirationId: Int) {
        // Removes the inspiration's rows of any type, whether showed or not; failures are only
        // logged.
        val builder = deleteBuilder()
        Logger.logInfoWithTag(
            javaClass,
            "Removing notifications for inspiration id: $inspirationId"
        )
        try {
            builder.where().eq("inspiration_id", inspirationId)
            builder.delete()
        } catch (e: SQLException) {
            Logger.logException(e)
        }
    }
}
