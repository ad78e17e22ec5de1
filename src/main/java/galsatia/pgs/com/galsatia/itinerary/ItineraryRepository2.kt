package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.Response
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.holders.ItineraryHolder
import galsatia.pgs.com.galsatia.components.network.json.ItineraryJson
import galsatia.pgs.com.galsatia.components.network.retrofit.ApiClient
import galsatia.pgs.com.galsatia.components.network.retrofit.GalsatiaApiException
import galsatia.pgs.com.galsatia.components.services.downloaders.TravelOrDestinationDownloadService
import galsatia.pgs.com.galsatia.components.taskmanager.DownloadTaskManager
import galsatia.pgs.com.galsatia.components.taskmanager.model.DownloadTask
import galsatia.pgs.com.galsatia.components.taskmanager.model.ItineraryDownloadTask
import galsatia.pgs.com.galsatia.features.journals.service.JournalDownloadService
import galsatia.pgs.com.galsatia.features.maps.service.MapAssetsDownloadService
import galsatia.pgs.com.galsatia.features.notifications.NotificationScheduler
import galsatia.pgs.com.galsatia.features.sbi.service.BriefDownloadService
import galsatia.pgs.com.galsatia.features.weather.service.WeatherService
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.utils.ThreadUtils
import java.sql.SQLException

object ItineraryRepository2 {


    /**
     * Returns the stored itinerary for the reference, or fetches it from the API
     * and either saves it or builds an inspiration itinerary from the response.
     */
    fun getItinerary(context: Context, refNumber: String): Observable<Itinerary> {
        val existingItinerary = DatabaseManager.getInstance(context).itineraryDao.findByRefNumber(refNumber)
        if (existingItinerary != null) {
            Logger.logInfoWithTag(javaClass, "itinerary with ref $refNumber exist")
            // A stored itinerary must already have an id; it is made active without a network
            // call, so it is not refreshed here.
            return ItineraryHolder.getInstance(context).switchItinerary(existingItinerary.id!!).toObservable()
        } else {
            Logger.logInfoWithTag(javaClass, "Itinerary with ref $refNumber doesn't exist")
            return getItineraryOrInspiration(context, refNumber)
                    .flatMap { itineraryJson ->
                        if (!itineraryJson.isSuccessful || itineraryJson.body() == null) {
                            throw GalsatiaApiException(itineraryJson.message(), itineraryJson.code())
                        } else {
                            val body = itineraryJson.body()!!
                            // An empty or missing destination marks the response as an
                            // inspiration, which is built in memory and never saved or made the
                            // active itinerary.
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

    fun hasRefCode(itineraryResponse: ItineraryJson?): Boolean {
        val destination = itineraryResponse?.destination
        return destination != null && !destination.isEmpty()
    }

    fun refreshItinerary(context: Context, refNumber: String, force: Boolean): Observable<Itinerary> {
        ThreadUtils.logOnMainThread("refreshItineraryByRefNumber")
        // Fails through the stream if no itinerary with this reference is stored; the API is
        // called only after the lookup succeeds.
        return ItineraryRepository.getItineraryByReference(context, refNumber)
                .toObservable()
                .flatMap { itinerary ->
                    getItineraryOrInspiration(context, refNumber)
                            .flatMap { itineraryJson ->
                                if (!itineraryJson.isSuccessful || itineraryJson.body() == null) {
                                    throw GalsatiaApiException(itineraryJson.message(), itineraryJson.code())
                                } else {
                                    val itineraryResponse = itineraryJson.body()!!
                                    // The holder is switched only when the refreshed reference is
                                    // the one currently held by name, so refreshing a background
                                    // itinerary does not change the active one.
                                    if (ItineraryHolder.getInstance(context).itineraryName == refNumber) {
                                        updateItinerary(context, itineraryResponse, itinerary, true, force)
                                    } else {
                                        updateItinerary(context, itineraryResponse, itinerary, false, force)
                                    }
                                }
                            }
                }
    }

    @Throws(SQLException::class)
    fun updateItinerary(context: Context, itineraryResponse: ItineraryJson, itinerary: Itinerary, switchHolder: Boolean, force: Boolean): Observable<Itinerary> {
        ThreadUtils.logOnMainThread("update itinerary")
        val taskManager = DownloadTaskManager.getInstance(context)
        // Defaults are added to an existing task instead of recreating it, so progress already
        // recorded on its subtasks is kept.
        val itineraryTask = taskManager.findItineraryTask(itinerary.id!!)
        if (itineraryTask == null) {
            DownloadTaskManager.getInstance(context).ensureItineraryTask(itinerary.id!!)
        } else {
            itineraryTask.addDefaultTasks()
        }
        return ItineraryRepository.updateItinerary(context, itinerary, itineraryResponse)
                .flatMap { updated ->
                    Logger.logInfoWithTag(javaClass, "refreshing holder")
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
                    // The weather task is started here and again through startDownloadTasks; on
                    // the second call it is skipped if it now reports running.
                    weatherTaskManager.startTask(updated.id!!, "weather")
                    Logger.logInfoWithTag(javaClass, "refreshing notifications")
                    // Throws if the updated itinerary has no departure date, which fails the whole
                    // stream after the holder has already been switched.
                    NotificationScheduler.rescheduleItinerary(context, updated.id!!, updated.departureDate!!, updated.timeZone)
                    Logger.logInfoWithTag(javaClass, "refreshing starting download services")
                    val startTaskManager = DownloadTaskManager.getInstance(context)
                    // The task is looked up again after the update rather than reusing the earlier
                    // one, because ensureItineraryTask may have created it after that lookup.
                    if (!startDownloadTasks(context, startTaskManager.findItineraryTask(updated.id!!), force)) {
                        throw IllegalStateException("download services where not started")
                    }
                })
    }

    fun createInspirationItinerary(context: Context, itineraryResponse: ItineraryJson): Single<Itinerary> {
        val itinerary = Itinerary(itineraryResponse, null)
        // Inspiration responses must carry an overlay; a null one throws before any work is
        // started.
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
        // The login is stored upper-cased, so "abc12" is saved as "ABC12"; the lookup in
        // getItinerary uses the reference exactly as given.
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
                    NotificationScheduler.registerTimeNotifications(context, itinerary.id!!, notificationDate, itinerary.timeZone)
                    Logger.logInfoWithTag(javaClass, "refreshing starting download services")
                    val taskManager = DownloadTaskManager.getInstance(context)
                    // New itineraries always start downloads with force left false.
                    if (!startDownloadTasks(context, taskManager.findItineraryTask(itinerary.id!!))) {
                        throw IllegalStateException("download services where not started")
                    }
                })
    }

    fun getItineraryOrInspiration(context: Context, refCode: String): Observable<Response<ItineraryJson>> {
        return ApiClient.getInstance(context).apiRequest.getItineraryOrInspiration(refCode)
    }

    /**
     * Returns false only when the itinerary task is missing, and callers turn that into an
     * IllegalStateException. A null subtask is only logged, and a subtask in any other state is
     * skipped, so partial starts still count as success.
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

    private fun startDownloadTask(context: Context, itineraryId: Int, task: DownloadTask?, force: Boolean) {
        if (task == null) {
            Logger.logWarningWithTag(javaClass, "Task is null: " + task)
        } else if (task.isRunning()) {
            Logger.logWarningWithTag(javaClass, "already running $task")
        } else if (task.isFailed() || task.isInProgress() || task.isNotStarted()) {
            Logger.logInfoWithTag(javaClass, "[$itineraryId] starting $task")
            // Task types outside these six strings fall through silently with no service started.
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
