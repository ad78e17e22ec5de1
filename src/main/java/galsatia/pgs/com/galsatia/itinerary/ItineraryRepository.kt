/*
 * Keeps locally stored travel itineraries in step with the server and with everything that hangs
 * off them: clients, locations, points of interest, documents, briefs, journals, notifications,
 * flights, image assets, offline map regions and background downloads. Reads are wrapped in Rx
 * Singles that run their database query when subscribed. A new reference is looked up locally
 * first, then fetched from the API, then either saved as a full itinerary or turned into an
 * inspiration itinerary. A save or update first does synchronous database and scheduling work,
 * then zips one stream per related entity and emits the itinerary once every stream has produced
 * an item. After that, the active holder is switched and the per-type download services are
 * started from the itinerary's download task.
 */
package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import io.reactivex.Completable
import io.reactivex.CompletableOnSubscribe
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.functions.BiFunction
import com.j256.ormlite.stmt.DeleteBuilder
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import java.sql.SQLException
import java.util.ArrayList
import java.util.Arrays
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.holders.ItineraryHolder
import galsatia.pgs.com.galsatia.components.network.json.ItineraryJson
import galsatia.pgs.com.galsatia.components.taskmanager.DownloadTaskManager
import galsatia.pgs.com.galsatia.features.journals.service.SyncJournalService
import galsatia.pgs.com.galsatia.features.maps.service.OfflineMapsDownloadService
import galsatia.pgs.com.galsatia.features.notifications.NotificationScheduler
import galsatia.pgs.com.galsatia.features.settings.AppSettings
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.ReferenceHistory
import galsatia.pgs.com.galsatia.model.assets.Asset
import galsatia.pgs.com.galsatia.model.journal.Journal
import galsatia.utils.TimeMath
import galsatia.utils.ThreadUtils
import galsatia.pgs.com.galsatia.utils.files.FileUtils
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import retrofit2.Response
import galsatia.pgs.com.galsatia.components.network.retrofit.ApiClient
import galsatia.pgs.com.galsatia.components.network.retrofit.GalsatiaApiException
import galsatia.pgs.com.galsatia.components.services.downloaders.TravelOrDestinationDownloadService
import galsatia.pgs.com.galsatia.components.taskmanager.model.DownloadTask
import galsatia.pgs.com.galsatia.components.taskmanager.model.ItineraryDownloadTask
import galsatia.pgs.com.galsatia.features.journals.service.JournalDownloadService
import galsatia.pgs.com.galsatia.features.maps.service.MapAssetsDownloadService
import galsatia.pgs.com.galsatia.features.sbi.service.BriefDownloadService
import galsatia.pgs.com.galsatia.features.weather.service.WeatherService

/**
 * Singleton: the debug flag and the inspiration manager below are shared by every caller of this
 * repository.
 */
object ItineraryRepository {
    /**
     * Gates the informational logging in the update and asset paths; nothing in this object
     * assigns it, so it stays true.
     */
    private var debugLogging = true
    /**
     * One shared manager, used for creating, syncing and removing inspirations on saved
     * itineraries; some paths below build their own fresh instance instead.
     */
    private val inspirationHelper = InspirationManager()
    fun inspirationHelper(): InspirationManager {
        return inspirationHelper
    }

    /**
     * The query runs once per subscription, not when this method is called. A SQLException is
     * logged and delivered through onError.
     */
    fun getAllItineraries(context: Context): Single<List<Itinerary>> {
        return Single.create(SingleOnSubscribe<List<Itinerary>> { e ->
            try {
                e.onSuccess(DatabaseManager.getInstance(context).itineraryDao.findAllOrdered())
            } catch (e1: SQLException) {
                Logger.logException(e1)
                e.onError(e1)
            }
        })
    }

    /**
     * Looks up an itinerary by primary key when subscribed. Any RuntimeException thrown by the
     * lookup is logged and passed to onError.
     */
    @Suppress("SuspiciousIndentation")
    fun getItinerary(context: Context, id: Int): Single<Itinerary> {
        return Single.create { e ->
            try {
                val itinerary = DatabaseManager.getInstance(context)
                    .itineraryDao
                    .queryForId(id)
                if(itinerary==null)
                Single.error<Itinerary>(java.lang.Exception("Couldn't find Itinerary"))
                e.onSuccess(itinerary)
            } catch (e1: RuntimeException) {
                Logger.logException(e1)
                e.onError(e1)
            }
        }
    }

    /**
     * Resolves a stored itinerary by its reference number. A missing row becomes an error carrying
     * a plain Exception, and a SQLException is wrapped in IllegalStateException, so subscribers
     * can tell the two failures apart.
     */
    @Suppress("SuspiciousIndentation")
    fun getItineraryByReference(
        context: Context,
        referenceNumber: String
    ): Single<Itinerary> {
        return Single.create(SingleOnSubscribe<Itinerary> { e ->
            try {
                val itinerary: Itinerary? = DatabaseManager.getInstance(context)
                    .itineraryDao
                    .findByRefNumber(referenceNumber)
                if(itinerary==null)
                    e.onError(java.lang.Exception("Couldn't find Itinerary"))
                else
                    e.onSuccess(itinerary!!)
            } catch (e1: SQLException) {
                Logger.logException(e1)
                e.onError(IllegalStateException(e1))
            }
        })
    }

    /**
     * Synchronous lookup for callers outside Rx. It returns null both when no row matches and when
     * the query throws, after logging the exception.
     */
    fun findItinerary(context: Context, referenceNumber: String): Itinerary? {
        var itinerary: Itinerary? = null
        try {
            itinerary = DatabaseManager.getInstance(context).itineraryDao.findByRefNumber(referenceNumber)
        } catch (e1: SQLException) {
            Logger.logException(e1)
        }
        return itinerary
    }
    /**
     * Yields null when the itinerary lacks the SBI operator feature; otherwise it gives the trip
     * day for the current date.
     */
    fun getDayNumber(itinerary: Itinerary): Int? {
        if (!itinerary.isOperatorUserFeatureSbi) {
            return null
        }
        return calculateDayNumber(itinerary, null)
    }

    /**
     * Turns a date, or now when null, into a 1-based trip day. It compares start-of-day values:
     * the departure day is taken in the itinerary's time zone and today in the device default
     * zone. Results: 0 before departure, 1 on departure day and after the trip ends, otherwise the
     * day offset plus one. Example: tripDaysCount 5 and today two days after departure gives
     * dayNumber 2, so it returns 3; seven days after gives 7 > 5, so it returns 1.
     */
    fun calculateDayNumber(itinerary: Itinerary, date: Long?): Int {
        val departureDate = TimeMath.convertToMillis(itinerary.departureDate!!)
        val returnDate = TimeMath.convertToMillis(itinerary.returnDate!!)
        val tripDaysCount = TimeMath.daysBetween(departureDate, returnDate)
        // A trip whose departure and return share a day is always day 1, whatever the date, even
        // before departure.
        if (tripDaysCount == 0) {
            return 1
        }
        val departureDateTime = DateTime(departureDate, DateTimeZone.forTimeZone(TimeZone.getTimeZone(itinerary.timeZone))).withTimeAtStartOfDay()
        val todayDateTime = if (date == null) DateTime().withTimeAtStartOfDay() else DateTime(date).withTimeAtStartOfDay()
        val todayDay = todayDateTime.dayOfYear().get()
        val todayYear = todayDateTime.year
        val departureDay = departureDateTime.dayOfYear().get()
        val departureYear = departureDateTime.year
        var dayNumber = 0
        // Within one year the difference of day-of-year values is the elapsed day count.
        if (todayYear == departureYear) {
            dayNumber = todayDay - departureDay
        } else if (todayYear > departureYear) {
            // Worked case for crossing one year boundary: departure on day 364 of a 365-day year,
            // today on day 2 of the next. The loop runs once and adds 365, so dayNumber = 2 + 365
            // - 364 = 3.
            var tmp: DateTime = DateTime(departureDate, DateTimeZone.forTimeZone(TimeZone.getTimeZone(itinerary.timeZone))).withTimeAtStartOfDay()
            var daysOverLastDepYear = 0
            // add up the year lengths from the departure year up to the year before today
            for (i in departureYear..todayYear - 1) {
                daysOverLastDepYear += tmp.dayOfYear().maximumValue
                tmp = tmp.plusDays(1)
            }
            dayNumber = todayDay + daysOverLastDepYear - departureDay
        }
        // If today's year is earlier than the departure year, neither branch runs, dayNumber stays
        // 0, and the method returns 1, not 0.
        if (dayNumber < 0) {
            return 0
        }
        if (dayNumber == 0) {
            return 1
        }
        if (dayNumber > tripDaysCount) {
            return 1
        }
        return dayNumber + 1
    }

    /**
     * Works like getDayNumber but for an explicit epoch-millisecond date; a null date means now.
     */
    fun getDayNumberOn(itinerary: Itinerary, date: Long?): Int? {
        if (!itinerary.isOperatorUserFeatureSbi) {
            return null
        }
        return calculateDayNumber(itinerary, date)
    }

    /**
     * Removes everything tied to one itinerary, in this order: reference history rows, its
     * inspiration, scheduled notifications, the itinerary row, stored notifications, then files.
     * The download task call follows the row deletion. Only a SQLException reaches onError; any
     * other failure propagates out of the create block.
     */
    fun deleteItinerary(context: Context, id: Int, itineraryRefCode: String): Completable {
        return Completable.create(CompletableOnSubscribe { e ->
            try {
                val referenceHistoryDeleteBuilder: DeleteBuilder<ReferenceHistory, Int> =
                    DatabaseManager.getInstance(context).referenceHistoryDao.deleteBuilder()
                // Reference history is keyed by the upper-cased reference code, using the default
                // locale here.
                referenceHistoryDeleteBuilder.where().eq("refCode", itineraryRefCode.uppercase(Locale.getDefault()))
                referenceHistoryDeleteBuilder.delete()
                inspirationHelper().removeInspiration(context, id.toLong())
                NotificationScheduler.cancelAllForItinerary(context, id)
                NotificationScheduler.cancelAutoOpening(context, id)
                NotificationScheduler.cancelFlightReminders(context, id)

                DatabaseManager.getInstance(context).deleteItinerary(id)
                DatabaseManager.getInstance(context).notificationDao.deleteByItinerary(id)
                DownloadTaskManager.getInstance(context).ensureItineraryTask(id)
                FileUtils.deleteFileById(context, id)

                // Offline region listing is asynchronous. onComplete below is emitted without
                // waiting for it, so matching map regions may be deleted after subscribers see
                // completion, and Mapbox errors are only logged.
                OfflineManager.getInstance(context)
                    .listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                        override fun onList(regions: Array<OfflineRegion>?) {
                            if (regions == null || regions.size == 0) {
                                return
                            }
                            val metadata = OfflineMapsDownloadService.createMetadata(id)
                            for (region in regions) {
                                // A region belongs to this itinerary when its raw metadata bytes
                                // equal the metadata built from the itinerary id.
                                if (Arrays.equals(region.metadata, metadata)) {
                                    region.delete(RegionDeleteCallback())
                                }
                            }
                        }
                        override fun onError(error: String?) {
                            Logger.logException(Exception("Mapbox error: $error"))
                        }
                    })
                e.onComplete()
            } catch (e1: SQLException) {
                Logger.logException(e1)
                e.onError(e1)
            }
        })
    }

    /**
     * The database insert, download task setup, inspiration, map reminder and auto-opening
     * scheduling all run eagerly when this is called, not on subscription. The returned Observable
     * only drives the related-entity syncs.
     */
    @Throws(SQLException::class)
    fun saveNewItinerary(
        context: Context,
        referenceNumber: String,
        itineraryResponse: ItineraryJson
    ): Observable<Itinerary> {
        ThreadUtils.logOnMainThread("save new itinerary")
        // The reference number passed in is stored as given; saveItinerary upper-cases it before
        // calling here. The id assigned by create is used by every step that follows.
        val itinerary = Itinerary(itineraryResponse, referenceNumber)
        itinerary.loginTime = Date()
        DatabaseManager.getInstance(context).itineraryDao.create(itinerary)

        DownloadTaskManager.getInstance(context).applyItineraryResponse(itineraryResponse)

        if (itineraryResponse.overlay != null) {
            ItineraryRepository.inspirationHelper().createInspiration(context, itinerary, itineraryResponse.overlay!!)
        }

        val settings = AppSettings.getInstance(context)
        // one day after the download date
        settings.setMapReminder(
            itinerary.id,
            itinerary.downloadDate + 86400000L
        )

        // Auto-opening is only stored and scheduled when its time lies in the future. A past
        // auto-opening time leaves the flag set but creates no notification.
        itinerary.isAutoopeningEnabled = itineraryResponse.overlayEnabled
        if (itineraryResponse.overlayEnabled) {
            val autoopeningNotification = itineraryResponse.toNotification(itinerary, context)
            val createdAt = autoopeningNotification.createdAt
            if (createdAt > Date().time) {
                DatabaseManager.getInstance(context).notificationDao
                    .createOrUpdate(autoopeningNotification)
                Logger.logInfoWithTag(javaClass, "Autoopening time in future, scheduling")
                NotificationScheduler.scheduleAutoOpening(
                    context,
                    createdAt,
                    itinerary.id!!,
                    autoopeningNotification.id
                )
            }
        }

        // Zip waits for one item from each of the ten sources and then emits the saved itinerary,
        // discarding the items themselves. If any source completes without emitting, nothing is
        // emitted. The brief and notification fields are dereferenced with !! while the list is
        // built, so a response missing them throws before any Observable is returned.
        return Observable.zip<Any?, Itinerary>(listOf<ObservableSource<*>>(
            createAssetObservable(context, itinerary),
            ClientRepository.syncClientsWithItinerary(
                context,
                itineraryResponse.toClients(),
                itinerary
            ).toObservable(),
            LocationSyncer.createLocations(
                context,
                itinerary,
                itineraryResponse.toLocations()
            ).toObservable(),
            PoiSync.getPointsOfInterest(
                context,
                false,
                itinerary,
                itineraryResponse.toPointsOfInterest()
            ),
            DocumentSync.createDocuments(
                context,
                itinerary,
                itineraryResponse.toDestinationDocuments(),
                "DESTINATION_DOC"
            ).toObservable(),
            DocumentSync.createDocuments(
                context,
                itinerary,
                itineraryResponse.toTravelDocuments(),
                "TRAVEL_DOC"
            ).toObservable(),
            BriefManager.createBriefs(
                context,
                itinerary,
                itineraryResponse.brief!!
            ).toObservable(),
            JournalSynchronizer.createJournals(context, itinerary)
                .toObservable(),
            NotificationLoader.prepareNotifications(
                context,
                itineraryResponse.notifications!!.buildNotifications(itinerary),
                itinerary
            ).toObservable(),
            FlightRepository.syncFlights(
                context, itinerary.id,
                itineraryResponse.flightAlerts
            ).toObservable()
        )) { itinerary }
            .doOnError {
                // Any failing source rolls back the itinerary row inserted above. A failed
                // rollback is logged and rethrown as IllegalStateException, so it reaches the
                // subscriber together with the original error.
                try {
                    DatabaseManager.getInstance(context).deleteItinerary(itinerary.id!!)
                } catch (e1: SQLException) {
                    Logger.logException(
                        e1
                    )
                    throw IllegalStateException(e1)
                }
            }
    }

    /**
     * Applies a fresh server response to an existing itinerary. Inspiration and auto-opening
     * changes happen immediately; related entities are synced through the zipped streams, and the
     * itinerary row itself is written only after all of them emit.
     */
    @Throws(SQLException::class)
    fun updateItinerary(
        context: Context,
        itinerary: Itinerary,
        itineraryResponse: ItineraryJson
    ): Observable<Itinerary> {
        var itinerary = itinerary
        if (debugLogging) {
            ThreadUtils.logOnMainThread("updating itinerary")
        }
        if (itinerary.loginTime == null) {
            itinerary.loginTime = Date()
        }
        if (itineraryResponse.overlay != null) {
            // When an overlay is present, the local variable is replaced by the result of the
            // with-calls, and that instance is the one synced and persisted from here on.
            itinerary = itinerary.withShareCode(itineraryResponse.inspirationsLabel)
                .withOperatorLogo(itineraryResponse.operatorLogo)
            ItineraryRepository.inspirationHelper().syncInspiration(context, itinerary, itineraryResponse.overlay!!)
        } else {
            Logger.logInfoWithTag(javaClass, "checking if inspiration can be removed")
            // The removal path uses a new InspirationManager, not the shared one.
            val inspirationHelper = InspirationManager()
            if (itinerary.inspiration != null) {
                Logger.logInfoWithTag(javaClass, "trying to remove inspiration")
                inspirationHelper.removeInspiration(context, itinerary.id!!.toLong())
            }
        }
        val isAutoopeningEnabled = itineraryResponse.overlayEnabled
        itinerary.isAutoopeningEnabled = isAutoopeningEnabled
        if (isAutoopeningEnabled) {
            val notificationDao = DatabaseManager.getInstance(context).notificationDao
            val autoopeningNotification = itineraryResponse.toNotification(itinerary, context)
            val oldAutoopening = notificationDao.findAutoopenByItinerary(itinerary.id!!)
            // Rescheduling is skipped only when a stored auto-opening exists and its createdAt
            // matches exactly. Otherwise a future time is stored and rescheduled, while a past
            // time only cancels the alarm and leaves any stored row in place.
            if (oldAutoopening != null && autoopeningNotification.createdAt == oldAutoopening.createdAt) {
                Logger.logInfoWithTag(javaClass, "Autoopening date not changed.")
            } else {
                Logger.logInfoWithTag(javaClass, "Autoopening date different. Updating and rescheduling.")
                val createdAt = autoopeningNotification.createdAt
                val id = autoopeningNotification.id
                if (createdAt > Date().time) {
                    Logger.logInfoWithTag(javaClass, "New autoopening time in the future. Scheduling.")
                    notificationDao.createOrUpdate(autoopeningNotification)
                    NotificationScheduler.rescheduleAutoOpening(context, itinerary.id!!)
                } else {
                    Logger.logInfoWithTag(javaClass, "New autoopening time in past. Canceling old and not scheduling.")
                    NotificationScheduler.cancelAutoOpening(context, itinerary.id!!)
                }
            }
        } else {
            // When the server disables auto-opening, both the stored notification and its alarm
            // are removed.
            Logger.logInfoWithTag(javaClass, "Autoopening disabled. Canceling autoopening.")
            val notificationDao = DatabaseManager.getInstance(context).notificationDao
            notificationDao.deleteAutoopenByItinerary(itinerary.id!!)
            NotificationScheduler.cancelAutoOpening(context, itinerary.id!!)
        }
        // Pins the instance every zipped source and the final map step use, so later reassignment
        // cannot make them diverge.
        val finalItinerary = itinerary
        return Observable.zip<Any?, Itinerary>(listOf<ObservableSource<*>>(
            createAssetObservableUpdate(context, finalItinerary, itineraryResponse),
            ClientRepository.syncClientsWithItinerary(
                context,
                itineraryResponse.toClients(),
                finalItinerary
            ).toObservable(),
            LocationSyncer.updateLocations(
                context,
                finalItinerary,
                itineraryResponse.toLocations()
            ).toObservable(),
            PoiSync.getPointsOfInterest(
                context,
                true,
                finalItinerary,
                itineraryResponse.toPointsOfInterest()
            ),
            DocumentSync.syncDocuments(
                context,
                finalItinerary,
                itineraryResponse.toDestinationDocuments(),
                "DESTINATION_DOC"
            ).toObservable(),
            DocumentSync.syncDocuments(
                context,
                finalItinerary,
                itineraryResponse.toTravelDocuments(),
                "TRAVEL_DOC"
            ).toObservable(),
            BriefManager.syncBriefs(
                context,
                finalItinerary,
                itineraryResponse.brief!!
            ).toObservable(),
            Observable.just(finalItinerary).flatMap<List<Journal>> {
                // Journal sync is handed off to a service by id. An empty list is then emitted so
                // the zip still gets its item from this slot.
                SyncJournalService.startSyncById(
                    context, it.id!!
                )
                Observable.just(ArrayList<Journal>())
            },
            NotificationLoader.loadNotificationsForItinerary(
                context, itineraryResponse.notifications!!.buildNotifications(finalItinerary), finalItinerary
            ).toObservable(),
            FlightRepository.syncFlights(
                context, finalItinerary.id, itineraryResponse.flightAlerts
            ).toObservable()
        )) {
            finalItinerary
        }.map { t: Itinerary ->
            t.isOperatorUserFeatureSbi = itineraryResponse.operatorUserFeatureSbi
            // Persists the merged state, including the SBI flag set just above, only after all ten
            // sync sources have emitted.
            DatabaseManager.getInstance(context).itineraryDao.updateFromNetwork(t, itineraryResponse)
            t
        }
    }

    /**
     * Stores the push registration id on the itinerary matched by reference number; SQL failures
     * are logged and reported through onError.
     */
    fun saveGcmId(context: Context, refNumber: String, gcmId: String): Completable {
        return Completable.create(CompletableOnSubscribe { e ->
            try {
                DatabaseManager.getInstance(context).itineraryDao.setGcmRegisterId(refNumber, gcmId)
                e.onComplete()
            } catch (e1: SQLException) {
                Logger.logException(e1)
                e.onError(e1)
            }
        })
    }


    /**
     * Produces [photo, logo] for an update. Each slot replaces its asset only when the server
     * timestamp is present and differs from the local one; otherwise it emits an empty Asset()
     * placeholder so the zip still completes.
     */
    private fun createAssetObservableUpdate(
        context: Context, itinerary: Itinerary, itineraryNew: ItineraryJson
    ): Observable<List<Asset>> {
        val photoObservable = Observable.just(itineraryNew).flatMap<Asset> { newItinerary ->
            if (newItinerary.photoLastUpdate != null) {
                if (newItinerary.photoLastUpdate != itinerary.photoLastUpdate) {
                    return@flatMap AssetRepository.replaceItineraryAsset(context, itineraryNew.photo!!, itinerary, "ITINERARY_BACKGROUND_IMAGE")
                        .doOnSuccess {
                                // If the updated itinerary is the one currently held, the held
                                // copy's photo timestamp is also updated, so the next comparison
                                // sees the new value.
                                val activeItinerary = itinerary.id
                                val holderItineraryId = ItineraryHolder.getInstance(context).itineraryId
                                if (activeItinerary != null && activeItinerary == holderItineraryId) {
                                    ItineraryHolder.getInstance(context).getItinerary().subscribe { held -> held.photoLastUpdate =
                                        newItinerary.photoLastUpdate!! }
                                }
                                if (debugLogging) {
                                    Logger.logInfoWithTag(javaClass, "updated itinerary photo asset")
                                }
                            }
                        .toObservable()
                }
                if (debugLogging) {
                    Logger.logInfoWithTag(javaClass, "photo is up to date")
                }
            } else if (debugLogging) {
                Logger.logDebug(javaClass, "PhotoLastUpdate missing, can mean no bg")
            }
            Observable.just(Asset())
        }
        // Same rule as the photo slot, but without touching the holder after replacing the logo.
        val logoObservable = Observable.just(itineraryNew).flatMap<Asset> { newItinerary ->
            if (newItinerary.operatorLogoLastUpdate != null) {
                if (newItinerary.operatorLogoLastUpdate != itinerary.operatorLogoLastUpdate) {
                    return@flatMap AssetRepository.replaceItineraryAsset(context, itineraryNew.operatorLogo!!, itinerary, "ITINERARY_LOGO_IMAGE")
                        .doOnSuccess {
                                if (debugLogging) {
                                    Logger.logInfoWithTag(
                                        javaClass, "Updated itinerary logo asset"
                                    )
                                }
                            }
                        .toObservable()
                }
                if (debugLogging) {
                    Logger.logInfoWithTag(javaClass, "logo is up to date")
                }
            } else if (debugLogging) {
                Logger.logDebug(
                    javaClass, "OperatorLogoLastUpdate missing, can mean no logo"
                )
            }
            Observable.just(Asset())
        }

        // zipWith pairs the first item of each stream, so the list always holds the photo result
        // first and the logo second.
        val assets = photoObservable.zipWith(logoObservable, BiFunction<Asset, Asset, List<Asset>> { asset, asset2 ->
            if (debugLogging) {
                Logger.logInfoWithTag(javaClass, "assets parallel creation finished")
            }
            val list = ArrayList<Asset>()
            list.add(asset)
            list.add(asset2)
            list
        }
        )
        return assets
    }

    /**
     * Used on first save: creates both image assets and emits them as a two-element list, photo
     * first and logo second. Either creation failing fails the list and so the surrounding save
     * zip.
     */
    fun createAssetObservable(
        context: Context, itinerary: Itinerary
    ): Observable<List<Asset>> {
        val assets = Observable.zip<Asset, Asset, List<Asset>>(
            AssetRepository.createItineraryAsset(
                context, itinerary, "ITINERARY_BACKGROUND_IMAGE"
            ).toObservable(),
            AssetRepository.createItineraryAsset(
                context, itinerary, "ITINERARY_LOGO_IMAGE"
            ).toObservable()
        ) { photo: Asset, logo: Asset ->
            if (debugLogging) {
                Logger.logInfoWithTag(javaClass, "assets parallel creation finished")
            }
            val list = ArrayList<Asset>()
            list.add(photo)
            list.add(logo)
            list
        }
        return assets

    }

    /**
     * Updates the client name on the row with this id; SQL failures are logged and passed to
     * onError.
     */
    fun updateClientName(context: Context, id: Int, clientNewName: String): Completable {
        return Completable.create(CompletableOnSubscribe { e ->
            try {
                DatabaseManager.getInstance(context).itineraryDao
                    .setClientName(id, clientNewName)
                e.onComplete()
            } catch (e1: SQLException) {
                Logger.logException(e1)
                e.onError(e1)
            }
        })
    }

    /**
     * Deletion callback for offline map regions: success is ignored and errors are only logged.
     */
    private class RegionDeleteCallback : OfflineRegion.OfflineRegionDeleteCallback {
        override fun onDelete() = Unit
        override fun onError(error: String?) {
            Logger.logException(Exception("error while deleting offline region: $error"))
        }
    }

    /**
     * Returns the stored itinerary for the reference, or fetches it from the API
     * and either saves it or builds an inspiration itinerary from the response.
     */
    fun getItinerary(context: Context, refNumber: String): Observable<Itinerary> {
        // This lookup runs synchronously at call time, so a database exception is thrown to the
        // caller rather than emitted.
        val existingItinerary = DatabaseManager.getInstance(context).itineraryDao.findByRefNumber(refNumber)
        if (existingItinerary != null) {
            Logger.logInfoWithTag(javaClass, "itinerary with ref $refNumber exist")
            // A stored itinerary is not refreshed from the server here; it only becomes the active
            // one in the holder.
            return ItineraryHolder.getInstance(context).switchItinerary(existingItinerary.id!!).toObservable()
        } else {
            Logger.logInfoWithTag(javaClass, "Itinerary with ref $refNumber doesn't exist")
            return getItineraryOrInspiration(context, refNumber)
                    .flatMap { itineraryJson ->
                        if (!itineraryJson.isSuccessful || itineraryJson.body() == null) {
                            // A non-2xx response or an empty body is turned into an API exception
                            // carrying the HTTP message and code.
                            throw GalsatiaApiException(itineraryJson.message(), itineraryJson.code())
                        } else {
                            val body = itineraryJson.body()!!
                            // A response with a non-empty destination is saved as a full
                            // itinerary. Any other response becomes an inspiration itinerary that
                            // this path does not insert as an itinerary row.
                            if (hasRefCode(body)) {
                                saveItinerary(context, refNumber, body)
                            } else {
                                val inspirationItinerary = createInspirationItinerary(context, body)
                                inspirationItinerary.toObservable()
                            }
                        }
                    }
        }
    }

    /**
     * False for a null response and for a null or empty destination.
     */
    fun hasRefCode(itineraryResponse: ItineraryJson?): Boolean {
        val destination = itineraryResponse?.destination
        return destination != null && !destination.isEmpty()
    }

    /**
     * Fails early through getItineraryByReference when the reference is not stored locally; only
     * then is the API called. The holder is switched only when its itineraryName equals this
     * reference.
     */
    fun refreshItinerary(context: Context, refNumber: String, force: Boolean): Observable<Itinerary> {
        ThreadUtils.logOnMainThread("refreshItineraryByRefNumber")
        return ItineraryRepository.getItineraryByReference(context, refNumber)
                .toObservable()
                .flatMap { itinerary ->
                    getItineraryOrInspiration(context, refNumber)
                            .flatMap { itineraryJson ->
                                if (!itineraryJson.isSuccessful || itineraryJson.body() == null) {
                                    throw GalsatiaApiException(itineraryJson.message(), itineraryJson.code())
                                } else {
                                    val itineraryResponse = itineraryJson.body()!!
                                    if (ItineraryHolder.getInstance(context).itineraryName == refNumber) {
                                        updateItinerary(context, itineraryResponse, itinerary, true, force)
                                    } else {
                                        updateItinerary(context, itineraryResponse, itinerary, false, force)
                                    }
                                }
                            }
                }
    }

    /**
     * Ensures a download task exists (creating one, or adding the default subtasks to an existing
     * one) before the update, because the final step looks the task up again to start services.
     */
    @Throws(SQLException::class)
    fun updateItinerary(context: Context, itineraryResponse: ItineraryJson, itinerary: Itinerary, switchHolder: Boolean, force: Boolean): Observable<Itinerary> {
        ThreadUtils.logOnMainThread("update itinerary")
        val taskManager = DownloadTaskManager.getInstance(context)
        val itineraryTask = taskManager.findItineraryTask(itinerary.id!!)
        if (itineraryTask == null) {
            DownloadTaskManager.getInstance(context).ensureItineraryTask(itinerary.id!!)
        } else {
            itineraryTask.addDefaultTasks()
        }
        return ItineraryRepository.updateItinerary(context, itinerary, itineraryResponse)
                .flatMap { updated ->
                    Logger.logInfoWithTag(javaClass, "refreshing holder")
                    // Switching emits the holder's itinerary for this id; otherwise the updated
                    // instance passes through unchanged.
                    if (switchHolder) {
                        ItineraryHolder.getInstance(context)
                                .switchItinerary(updated.id!!)
                                .toObservable()
                    } else {
                        Observable.just(updated)
                    }
                }
                .doOnNext({ updated ->
                    Logger.logInfoWithTag(javaClass, "refreshing weather")
                    val weatherTaskManager = DownloadTaskManager.getInstance(context)
                    // The weather task is started through the task manager here and then
                    // dispatched again by startDownloadTasks below, where its state decides
                    // whether the service starts.
                    weatherTaskManager.startTask(updated.id!!, "weather")
                    Logger.logInfoWithTag(javaClass, "refreshing notifications")
                    NotificationScheduler.rescheduleItinerary(context, updated.id!!, updated.departureDate!!, updated.timeZone)
                    Logger.logInfoWithTag(javaClass, "refreshing starting download services")
                    val startTaskManager = DownloadTaskManager.getInstance(context)
                    // If no itinerary download task can be found, the thrown exception turns this
                    // emission into an error for the subscriber.
                    if (!startDownloadTasks(context, startTaskManager.findItineraryTask(updated.id!!), force)) {
                        throw IllegalStateException("download services where not started")
                    }
                })
    }

    /**
     * The overlay must be present, since it is dereferenced with !!. The Itinerary built first
     * only feeds inspiration creation; a second instance, built from the same response with no
     * reference number, is emitted with auto-opening on and the inspiration attached.
     */
    fun createInspirationItinerary(context: Context, itineraryResponse: ItineraryJson): Single<Itinerary> {
        val itinerary = Itinerary(itineraryResponse, null)
        val overlay = itineraryResponse.overlay!!
        return InspirationManager().createInspirationSingle(context, itinerary, overlay)
                .flatMap { inspiration ->
                    val inspirationItinerary = Itinerary(itineraryResponse, null)
                    inspirationItinerary.isAutoopeningEnabled = true
                    inspirationItinerary.inspiration = inspiration
                    Single.just(inspirationItinerary)
                }
    }

    @Throws(SQLException::class)
    fun saveItinerary(context: Context, login: String, itineraryResponse: ItineraryJson): Observable<Itinerary> {
        // Kotlin's no-argument uppercase() is locale-invariant, so the stored reference is upper
        // case independent of device locale.
        val upperCaseLogin = login.uppercase()
        ThreadUtils.logOnMainThread("save itinerary")
        return ItineraryRepository.saveNewItinerary(context, upperCaseLogin, itineraryResponse)
                .flatMap { itinerary ->
                    ItineraryHolder.getInstance(context)
                            .switchItinerary(itinerary.id!!)
                            .toObservable()
                }
                .doOnNext({ itinerary ->
                    val notificationDate = itinerary.departureDate!!
                    // Time-based notifications are registered from the departure date in the
                    // itinerary's time zone, after the holder has switched to the saved itinerary.
                    NotificationScheduler.registerTimeNotifications(context, itinerary.id!!, notificationDate, itinerary.timeZone)
                    Logger.logInfoWithTag(javaClass, "refreshing starting download services")
                    val taskManager = DownloadTaskManager.getInstance(context)
                    // The default force of false is used, so services start only for tasks whose
                    // state allows it.
                    if (!startDownloadTasks(context, taskManager.findItineraryTask(itinerary.id!!))) {
                        throw IllegalStateException("download services where not started")
                    }
                })
    }

    /**
     * Returns the raw Retrofit response so callers can check status and body themselves.
     */
    fun getItineraryOrInspiration(context: Context, refCode: String): Observable<Response<ItineraryJson>> {
        return ApiClient.getInstance(context).apiRequest.getItineraryOrInspiration(refCode)
    }

    /**
     * Tries the six download types in a fixed order: travel, destination, weather, map assets,
     * brief, journal. It returns false only when the itinerary task is missing; a missing subtask
     * is logged and skipped without changing the result.
     */
    private fun startDownloadTasks(context: Context, itineraryTask: ItineraryDownloadTask?, force: Boolean = false): Boolean {
        if (itineraryTask == null) {
            Logger.logException(Exception("No DownloadItineraryTask"))
            return false
        }
        val travelTask = itineraryTask.getTask("travel")
        startDownloadTask(context, itineraryTask.itineraryId, travelTask, force)
        val destinationTask = itineraryTask.getTask("destination")
        startDownloadTask(context, itineraryTask.itineraryId, destinationTask, force)
        val weatherTask = itineraryTask.getTask("weather")
        startDownloadTask(context, itineraryTask.itineraryId, weatherTask, force)
        val mapAssetsTask = itineraryTask.getTask("mapAssets")
        startDownloadTask(context, itineraryTask.itineraryId, mapAssetsTask, force)
        val briefTask = itineraryTask.getTask("brief")
        startDownloadTask(context, itineraryTask.itineraryId, briefTask, force)
        val journalTask = itineraryTask.getTask("journal")
        startDownloadTask(context, itineraryTask.itineraryId, journalTask, force)

        return true
    }

    /**
     * Dispatch rules: a null task is logged, a running task is left alone, and a failed,
     * in-progress or not-started task is started through the service for its type. Any other state
     * is only logged. isRunning is checked first, so a task reporting both running and in progress
     * is not restarted. An unknown type matches no branch and starts nothing.
     */
    private fun startDownloadTask(context: Context, itineraryId: Int, task: DownloadTask?, force: Boolean) {
        if (task == null) {
            Logger.logWarningWithTag(javaClass, "Task is null: " + task)
        } else if (task.isRunning()) {
            Logger.logWarningWithTag(javaClass, "already running $task")
        } else if (task.isFailed() || task.isInProgress() || task.isNotStarted()) {
            Logger.logInfoWithTag(javaClass, "[$itineraryId] starting $task")
            when (task.getType()) {
                "travel" -> TravelOrDestinationDownloadService.startTravelDownload(context, itineraryId, force)
                "destination" -> TravelOrDestinationDownloadService.startDestinationDownload(context, itineraryId, force)
                "weather" -> WeatherService.start(context, itineraryId, force)
                "mapAssets" -> MapAssetsDownloadService.start(context, itineraryId, force)
                "brief" -> BriefDownloadService.start(context, itineraryId, force)
                "journal" -> JournalDownloadService.start(context, itineraryId, force)
            }
        } else {
            Logger.logInfoWithTag(javaClass, "[$itineraryId] not started $task")
        }
    }
}
