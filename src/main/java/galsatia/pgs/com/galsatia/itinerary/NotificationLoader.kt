/*
 * Keeps the local notification table in step with notifications received as JSON, and builds
 * NotificationVM display models from the stored rows. loadNotificationsForItinerary reads an
 * itinerary's scheduled rows, deletes those whose backendId is absent from the JSON list, and then
 * saves every JSON notification. The two loaders merge several queries into one list:
 * notifications reached through itineraries, notifications marked showed, and an auto-open
 * notification. Along the way they filter by arrival time and read state, fill placeholders, and
 * convert each row through toViewModel. The remaining methods change read or showed flags, and the
 * object holds no state of its own; each call fetches its DAO through
 * DatabaseManager.getInstance(context).
 */
package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.appex.audley.R
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import io.reactivex.functions.Function3
import io.reactivex.functions.Predicate
import java.sql.SQLException
import java.util.ArrayList
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.features.notifications.model.NotificationVM
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.Notification
import galsatia.pgs.com.galsatia.model.inspirations.Inspiration
import galsatia.utils.TemperatureUtils
import galsatia.pgs.com.galsatia.utils.Log2.Logger

object NotificationLoader {
    /**
     * Each notification is saved against the itinerary as it passes, and once all are saved the
     * same objects are emitted as one list. Nothing is written until the Single is subscribed. An
     * exception thrown by saveNotification ends the Single with an error, and any notifications
     * after it are not saved.
     */
    fun prepareNotifications(context: Context, jsonNotifications: List<Notification>, itinerary: Itinerary): Single<List<Notification>> {
        val dao = DatabaseManager.getInstance(context).notificationDao
        return Observable.fromIterable(jsonNotifications)
                .doOnNext { notification -> dao.saveNotification(context, notification, itinerary) }
                .toList()
    }

    /**
     * Runs immediately on the calling thread rather than returning a reactive type, syncing each
     * notification with the inspiration in list order.
     */
    fun createOverlayNotifications(context: Context, notificationList: List<Notification>, inspiration: Inspiration) {
        Logger.logInfoWithTag(javaClass, "Creating overlay notifications listSize: " + notificationList.size)
        val dao = DatabaseManager.getInstance(context).notificationDao
        for (notification in notificationList) {
            dao.syncOverlayNotification(notification, inspiration)
        }
    }

    /**
     * The order matters: deletion compares against the database snapshot before anything is saved,
     * so a notification present in both lists survives and is saved again. For example, with
     * stored backendIds A and B and JSON backendIds B and C, A is deleted and B and C are saved;
     * the emitted list is the JSON list. itinerary.id is unwrapped when this method is called, so
     * a null id throws before any Single exists.
     */
    fun loadNotificationsForItinerary(context: Context, jsonNotifications: List<Notification>, itinerary: Itinerary): Single<List<Notification>> {
        return loadNotificationsFromDb(context, itinerary.id!!)
                .flatMap { dbNotifications ->
                    deleteMissingNotifications(context, dbNotifications, jsonNotifications)
                            .flatMap {
                                prepareNotifications(context, jsonNotifications, itinerary)
                            }
                }
    }

    /**
     * A stored row is deleted when no JSON notification has an equal backendId, so an empty JSON
     * list deletes every scheduled row of the itinerary. The deleted rows are emitted, but the
     * caller ignores them.
     */
    private fun deleteMissingNotifications(context: Context, dbNotifications: List<Notification>, jsonNotifications: List<Notification>): Single<List<Notification>> {
        val notificationDao = DatabaseManager.getInstance(context).notificationDao
        return Observable.fromIterable(dbNotifications)
                .filter { notification -> jsonNotifications.none { it.backendId == notification.backendId } }
                .doOnNext { notification ->
                    notificationDao.delete(notification)
                    Logger.logInfoWithTag(javaClass, "Deleted notification " + notification)
                }
                .toList()
    }

    /**
     * The query runs only on subscription, and its result is copied into a new ArrayList before it
     * is emitted.
     */
    private fun loadNotificationsFromDb(context: Context, itineraryId: Int): Single<List<Notification>> {
        return Single.create<List<Notification>> { observer ->
            val notificationList: List<Notification> = DatabaseManager.getInstance(context)
                    .notificationDao
                    .findScheduledByItinerary(itineraryId)
            observer.onSuccess(ArrayList(notificationList))
        }
    }

    /**
     * Loads the row, sets its read flag and writes it back when subscribed; the row returned by
     * findById is used without a null check.
     */
    fun setNotificationFlag(context: Context, notificationId: Long, isRead: Boolean): Completable {
        return Completable.create { observer ->
            val dao = DatabaseManager.getInstance(context).notificationDao
            val notification = dao.findById(notificationId)
            notification.isRead = isRead
            dao.updateNotification(notification)
            observer.onComplete()
        }
    }

    /**
     * Single.just evaluates its argument right away, so the full table is read on the calling
     * thread when this method is called, not on subscription. Every row is loaded only to take the
     * list size.
     */
    fun countNotifications(context: Context): Single<Int> {
        return Single.just(DatabaseManager.getInstance(context).notificationDao.queryForAll().size)
    }

    /**
     * Emits a single list containing the filtered notifications of every itinerary, followed by
     * all notifications marked showed. In activeOnly mode the showed ones are limited to unread
     * rows.
     */
    fun loadNotificationVms(context: Context, activeOnly: Boolean): Observable<MutableList<NotificationVM>> {
        val databaseNotifications = Single.create { observer: SingleEmitter<MutableList<Itinerary>> ->
            val itineraryDao = DatabaseManager.getInstance(context).itineraryDao
            observer.onSuccess(itineraryDao.queryForAll())
        }.flatMap { itinerary: MutableList<Itinerary> ->
            Observable.fromIterable(itinerary)
                    .flatMap(itineraryNotificationStream(context, activeOnly))
                    .toList()
        }

        // The showed query runs when this method is called, and each row is converted with a null
        // itinerary, so no itinerary data is available to toViewModel for these rows.
        val notificationList = Single.just<List<Notification>>(DatabaseManager.getInstance(context)
                .notificationDao.findByShowed(true))
                .flatMap { notifications: List<Notification> ->
                    val notificationList: MutableList<NotificationVM> = mutableListOf()
                    notifications.forEach { notification: Notification ->
                        if (activeOnly) {
                            if (!notification.isRead) {
                                notificationList.add(toViewModel(context, notification, null))
                            }
                        } else {
                            notificationList.add(toViewModel(context, notification, null))
                        }
                    }
                    notifications.forEach { }
                    return@flatMap Single.just(notificationList)
                }
        // Each source emits exactly one list, so zip emits once. The itinerary-derived models come
        // first, then the showed ones.
        return Observable.zip<List<NotificationVM>, List<NotificationVM>, MutableList<NotificationVM>>(
                databaseNotifications.toObservable(),
                notificationList.toObservable(),
                BiFunction<List<NotificationVM>, List<NotificationVM>, MutableList<NotificationVM>> { s1: List<NotificationVM>, s2: List<NotificationVM> ->
                    val list: MutableList<NotificationVM> = mutableListOf()
                    list.addAll(s1)
                    list.addAll(s2)
                    return@BiFunction list
                })
    }

    /**
     * Maps one itinerary to its view models. Each notification is first refreshed from the
     * database, then filtered by the itinerary's loginTime and by activeOnly. [LOCATION_OF_DAY] is
     * replaced by the location's name, or removed when there is no location. The itinerary is
     * passed to toViewModel so that type 1 timestamps and template fields can be resolved.
     */
    private fun itineraryNotificationStream(context: Context, activeOnly: Boolean):
            Function<Itinerary, Observable<NotificationVM>> {
        return Function { itinerary: Itinerary ->
            val onArrivalTime = itinerary.loginTime.time
            Observable.fromIterable(itinerary.notifications)
                    .doOnNext { notification: Notification ->
                        DatabaseManager.getInstance(context).notificationDao.refresh(notification)
                    }
                    .filter(timeFilter(onArrivalTime))
                    .filter(activeFilter(activeOnly))
                    .doOnNext { notification: Notification ->
                        if (notification.content.contains("[LOCATION_OF_DAY]")) {
                            // The location is refreshed before its name is read, because it may
                            // hold only its key until then.
                            DatabaseManager.getInstance(context).locationDao.refresh(notification.locationOfDay)
                            if (notification.locationOfDay != null) {
                                notification.content = notification
                                        .content.replace("[LOCATION_OF_DAY]",
                                                notification.locationOfDay.name)
                            } else {
                                notification
                                        .content = notification
                                        .content.replace("[LOCATION_OF_DAY]", "")
                            }
                        }
                    }
                    .flatMap { notification: Notification ->
                        Observable.just(toViewModel(context, notification, itinerary))
                    }
        }
    }

    /**
     * Combines three sources for one itinerary. The first holds its not-yet-delivered
     * notifications; these pass only the active filter, not the time filter. The second holds
     * every showed notification of the inspiration, with no filtering. The third holds the
     * auto-open notification, if one exists.
     */
    fun loadItineraryNotifications(context: Context, itineraryId: Int,
                                   inspirationId: Int, activeOnly: Boolean): Observable<MutableList<NotificationVM>> {
        val notificationDao = DatabaseManager.getInstance(context).notificationDao
        val itinerary = DatabaseManager.getInstance(context).itineraryDao.queryForId(itineraryId)
        // When the itinerary is not found, the arrival time stays 0, so the time filter keeps any
        // type 2 notification whose createdAt is positive.
        var onArrivalTime: Long = 0
        if (itinerary != null) {
            onArrivalTime = itinerary.loginTime.time
        }
        // This query runs when the method is called. The itinerary passed to toViewModel below may
        // be null if the lookup failed.
        val databaseNotifications = Observable.fromIterable(notificationDao
                .findNotDeliveredByItinerary(itineraryId))
                .doOnNext { notification: Notification ->
                    DatabaseManager.getInstance(context).notificationDao.refresh(notification)
                }
                .filter(activeFilter(activeOnly))
                .doOnNext { notification: Notification ->
                    if (notification.content.contains("[LOCATION_OF_DAY]")) {
                        DatabaseManager.getInstance(context).locationDao.refresh(notification.locationOfDay)
                        if (notification.locationOfDay != null) {
                            notification.content = notification.content.replace("[LOCATION_OF_DAY]",
                                    notification.locationOfDay.name)
                        } else {
                            notification.content = notification.content.replace("[LOCATION_OF_DAY]", "")
                        }
                    }
                }
                .flatMap { notification: Notification ->
                    Observable.just(toViewModel(context, notification, itinerary))
                }
                .toList()


        val inspirationList = Single.just<List<Notification>>(DatabaseManager.getInstance(context)
                .notificationDao.findByInspirationAndShowed(inspirationId, true))
                .flatMap { notifications: List<Notification> ->
                    val notificationList: MutableList<NotificationVM> = mutableListOf()
                    notifications.forEach { notification: Notification ->
                        notificationList.add(toViewModel(context, notification, null))
                    }
                    return@flatMap Single.just(notificationList)
                }

        // The default is an already-emitting empty list. combineLatest waits until every source
        // has emitted once, so a missing source would otherwise block the whole result. When the
        // auto-open row is filtered out, toList still emits an empty list.
        var autoopenNotification: Single<MutableList<NotificationVM>> = Single.just<MutableList<NotificationVM>>(mutableListOf())
        if (notificationDao.findAutoopenByItinerary(itineraryId) != null) {
            val autoOpen = notificationDao.findAutoopenByItinerary(itineraryId)
            if (autoOpen != null) {
                autoopenNotification = Observable.just(autoOpen)
                        .filter(timeFilter(onArrivalTime))
                        .filter(activeFilter(activeOnly))
                        .flatMap { notification: Notification ->
                            Observable.just(toViewModel(context, notification, null))
                        }
                        .toList()
            }
        }

        // Each source emits one list, so exactly one combined list is produced, ordered as
        // not-delivered, then inspiration, then auto-open.
        return Observable.combineLatest<MutableList<NotificationVM>, MutableList<NotificationVM>,
                MutableList<NotificationVM>, MutableList<NotificationVM>>(
                databaseNotifications.toObservable(),
                inspirationList.toObservable(),
                autoopenNotification.toObservable(),
                Function3<MutableList<NotificationVM>, MutableList<NotificationVM>,
                        MutableList<NotificationVM>, MutableList<NotificationVM>> {
                    t1: MutableList<NotificationVM>, t2: MutableList<NotificationVM>,
                    t3: MutableList<NotificationVM> ->
                    val notificationList = mutableListOf<NotificationVM>()
                    notificationList.addAll(t1)
                    notificationList.addAll(t2)
                    notificationList.addAll(t3)
                    return@Function3 notificationList
                })
    }

    /**
     * The comparison is strict. With an arrival time of 1000, a createdAt of 1000 is dropped and a
     * createdAt of 1001 is kept.
     */
    private fun timeFilter(onArrivalTime: Long): Predicate<Notification> {
        return Predicate { notification: Notification ->
            // Only type 2 notifications are checked against the arrival time
            if (notification.type == 2) {
                return@Predicate notification.createdAt
                        .compareTo(onArrivalTime) > 0
            }
            return@Predicate true
        }
    }

    /**
     * A notifiedAt of -1 always removes the notification. With activeOnly set, read notifications
     * are removed as well.
     */
    private fun activeFilter(activeOnly: Boolean):
            Predicate<Notification> {
        return Predicate { notification: Notification ->
            if (activeOnly) {
                return@Predicate notification.notifiedAt != -1L && !notification.isRead
            } else {
                return@Predicate  notification.notifiedAt != -1L
            }
        }
    }


    /**
     * If markAllReadAndShowed throws SQLException, onError is sent. The onComplete that follows is
     * dropped, because an RxJava emitter ignores a second terminal event. Exceptions of other
     * types escape the try and are still delivered as errors by Completable.create.
     */
    fun clearAllNotifications(context: Context): Completable {
        return Completable.create { observer: CompletableEmitter ->
            try {
                DatabaseManager.getInstance(context).notificationDao.markAllReadAndShowed()
            } catch (e: SQLException) {
                observer.onError(e)
            }
            observer.onComplete()
        }
    }

    /**
     * When no inspiration has this reference code, the !! throws NullPointerException. That is not
     * an SQLException, so it bypasses the catch and reaches the subscriber as an error.
     */
    fun applyInspiration(context: Context, refCode: String): Completable {
        return Completable.create { observer: CompletableEmitter ->
            try {
                val inspirationDao = DatabaseManager.getInstance(context).inspirationDao
                val inspiration = inspirationDao.findByReferenceCode(refCode)
                val notificationDao = DatabaseManager.getInstance(context).notificationDao
                notificationDao.markInspirationShowed(inspiration!!.id)
            } catch (e: SQLException) {
                observer.onError(e)
            }
            observer.onComplete()
        }
    }

    /**
     * Sets showed to true for the given itinerary's notifications, with the same error handling as
     * clearAllNotifications.
     */
    fun markItineraryRead(context: Context, itineraryId: Int): Completable {
        return Completable.create { observer: CompletableEmitter ->
            try {
                DatabaseManager.getInstance(context)
                        .notificationDao.markShowed(itineraryId, true)
            } catch (e: SQLException) {
                observer.onError(e)
            }
            observer.onComplete()
        }
    }

    /**
     * Builds the display model. An empty URL is left as null, and a URL that fails to parse is
     * logged and left as null. The timestamp comes from notifiedAt for types 0, 4 and 5, and from
     * createdAt for types 2 and 3. For type 1 it is computed from the itinerary's departure date
     * and time zone, which requires a non-null itinerary. Any other type keeps 0, which is the
     * epoch.
     */
    fun toViewModel(context: Context, notification: Notification, itinerary: Itinerary?): NotificationVM {
        var notificationUrl: Uri? = null
        if (!TextUtils.isEmpty(notification.url)) {
            try {
                notificationUrl = Uri.parse(notification.url)
            } catch (exception: Exception) {
                Logger.logException(exception)
            }
        }

        var timestamp: Long = 0
        when (notification.type) {
            0 -> {
                timestamp = notification.notifiedAt
            }
            1 -> {
                timestamp = Notification.toEpochMillis(notification, itinerary!!.departureDate!!, itinerary.timeZone)
            }
            2 -> {
                timestamp = notification.createdAt
            }
            3 -> {
                timestamp = notification.createdAt
            }
            4 -> {
                timestamp = notification.notifiedAt
            }
            5 -> {
                timestamp = notification.notifiedAt
            }
        }
        // Days are counted between calendar dates in the device's default zone. So 23:59 yesterday
        // against 00:01 today gives 1, even though only two minutes have passed.
        val dateTime = DateTime(timestamp, DateTimeZone.getDefault())
        val suffixDay = TemperatureUtils
                .formatOrdinal(dateTime.dayOfMonth, true)
        val dayOfWeek = dateTime.dayOfWeek().asText
        val now = DateTime(DateTimeZone.getDefault())
        val dataCompare = Days.daysBetween(dateTime.toLocalDate(), now.toLocalDate())
        val days = dataCompare.days
        var ago = ""
        // For example, a timestamp three dates back gives "3" followed by the days_ago string, and
        // a date two days ahead gives "in 2 days". That future text is fixed in English rather
        // than read from resources.
        if (days == 1) {
            ago = "$days ${context.getString(R.string.day_ago)}"
        } else if (days > 1) {
            ago = "$days ${context.getString(R.string.days_ago)}"
        } else if (days == 0) {
            ago = context.getString(R.string.today)
        } else if (days < 0) {
            ago = "in ${Math.abs(days)} days"
        }

        // The label reads as weekday, ordinal day of month, then the relative part, ending with a
        // colon.
        val notifiedAt = "$dayOfWeek $suffixDay, $ago:"

        // Types 0 and 1 have their content rewritten in place on the Notification object, and for
        // these types the itinerary must not be null.
        if (notification.type == 0 || notification.type == 1) {
            notification.substituteTemplateFields(itinerary!!)
        }

        return NotificationVM(notification.id, notification.content,
                notificationUrl, notifiedAt, notification.isRead, timestamp, notification.type)

    }

    /**
     * [USERNAME] becomes the friendlyName of the client whose fullname equals clientName, or
     * clientName when that client has no friendlyName. It becomes leadName when there are no
     * clients, no clientName, or no matching client. Because content is modified in place, a
     * second call finds no placeholders left and changes nothing.
     */
    private fun Notification.substituteTemplateFields(itinerary: Itinerary) {
        val itineraryClientName = itinerary.clientName
        if (itinerary.clients != null && itinerary.clients.size > 0 && itineraryClientName != null) {
            val client = itinerary.clients.firstOrNull { client ->
                client.fullname == itineraryClientName
            }
            if (client != null) {
                this.content = if (client.friendlyName != null) {
                    this.content.replace("[USERNAME]", client.friendlyName)
                } else {
                    this.content.replace("[USERNAME]", itineraryClientName)
                }
            } else {
                this.content = this.content.replace("[USERNAME]", itinerary.leadName)
            }
        } else {
            this.content = this.content.replace("[USERNAME]", itinerary.leadName)
        }

        if (this.type == 0) {
            this.content = this.content.replace("[LOCATION]", this.locationName)
        }

        this.content = this.content.replace("[LOCATION]", "")

        // [FIELD1] through [FIELD4] take destination, holidayType, leadName and leadSurname in
        // turn, and each is replaced by an empty string when its value is empty.
        if (!TextUtils.isEmpty(itinerary.destination)) {
            this.content = this.content.replace("[FIELD1]", itinerary.destination)
        } else {
            this.content = this.content.replace("[FIELD1]", "")
        }
        if (!TextUtils.isEmpty(itinerary.holidayType)) {
            this.content = this.content.replace("[FIELD2]", itinerary.holidayType)
        } else {
            this.content = this.content.replace("[FIELD2]", "")
        }
        if (!TextUtils.isEmpty(itinerary.leadName)) {
            this.content = this.content.replace("[FIELD3]", itinerary.leadName)
        } else {
            this.content = this.content.replace("[FIELD3]", "")
        }
        if (!TextUtils.isEmpty(itinerary.leadSurname)) {
            this.content = this.content.replace("[FIELD4]", itinerary.leadSurname)
        } else {
            this.content = this.content.replace("[FIELD4]", "")
        }
    }

}
