/*
 * Runs a foreground service that downloads offline map tiles around every location and point of
 * interest of an itinerary, with several itineraries able to download side by side. Callers use
 * the companion helpers, which send an intent carrying an action code that onStartCommand
 * dispatches. A download registers a DownloadHolder in downloadHolders, loads the itinerary's
 * locations into it, then creates one offline region per location in sequence: each completed
 * region leads to createRegion for the next location in the queue. Progress and failure codes go
 * to DownloadTaskManager under the "mapOffline" task, and the average progress of running tasks
 * drives the foreground notification. The service stops itself once downloadHolders is empty.
 */
package galsatia.pgs.com.galsatia.features.maps.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.util.SparseArray

import com.appex.audley.R
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionError
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction

import java.nio.charset.Charset
import java.util.Arrays

import kotlin.math.cos
import kotlin.math.sin

import org.json.JSONObject

import galsatia.pgs.com.galsatia.components.base.app.BaseApp
import galsatia.pgs.com.galsatia.components.holders.ItineraryHolder
import galsatia.pgs.com.galsatia.components.services.ServiceLauncher
import galsatia.pgs.com.galsatia.components.taskmanager.DownloadTaskManager
import galsatia.pgs.com.galsatia.itinerary.LocationSyncer
import galsatia.pgs.com.galsatia.itinerary.PoiSync
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingSingleObserver
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.location.BaseLocation
import galsatia.pgs.com.galsatia.model.location.Location
import galsatia.pgs.com.galsatia.model.location.PointOfInterests
import galsatia.pgs.com.galsatia.utils.Log2.Logger

/**
 * onCreate sets the lateinit managers before any command arrives, while notificationBuilder is set
 * by showForegroundNotification, which each onStartCommand runs first; updateNotification depends
 * on that order.
 */
class OfflineMapsDownloadService : Service() {

    /**
     * Last rounded percentage shown in the foreground notification; only updateNotification writes
     * it.
     */
    private var currentProgress: Int = 0

    /**
     * Active downloads keyed by itinerary ID. A key is present while that itinerary is
     * downloading; stop, failure and completion paths remove it, and an empty array leads to
     * shutDown.
     */
    private val downloadHolders = SparseArray<DownloadHolder>()

    private lateinit var offlineManager: OfflineManager

    private lateinit var downloadTaskManager: DownloadTaskManager

    private lateinit var notificationBuilder: NotificationCompat.Builder

    private lateinit var notificationManager: NotificationManager

    /**
     * The managers are fetched here so that onStartCommand and the asynchronous download callbacks
     * can use them.
     */
    override fun onCreate() {
        super.onCreate()
        offlineManager = OfflineManager.getInstance(this)
        downloadTaskManager = DownloadTaskManager.getInstance(this)
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * Dispatches on the action code in STARTER_ACTION_KEY and returns the base class result in
     * every case. Example: START_DOWNLOAD for itinerary 7 starts a download only if 7 has no
     * holder yet; a second START for 7 only logs a warning.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs before the intent checks, so every start, including one with a null or action-less
        // intent, calls startForeground.
        showForegroundNotification()

        if (null == intent) {
            return super.onStartCommand(intent, flags, startId)
        }

        Logger.logInfoWithTag(javaClass, "Started service: $startId")

        val starterAction = intent.getIntExtra(STARTER_ACTION_KEY, -1)
        if (starterAction == -1) {
            return super.onStartCommand(intent, flags, startId)
        }

        // -1 stands for no itinerary; STOP_DOWNLOAD_ALL and RESTART_DOWNLOAD_ALL do not read it.
        val itineraryId = intent.getIntExtra(ITINERARY_ID_KEY, -1)

        when (starterAction) {
            START_DOWNLOAD -> {
                if (itineraryId == -1) {
                    Logger.logWarningWithTag(javaClass, "Starting download but no Itinerary ID was provided.")
                } else if (downloadHolders.get(itineraryId) != null) {
                    Logger.logWarningWithTag(javaClass, "Offline maps downloader is already running.")
                } else {
                    startDownload(itineraryId)
                }
            }
            STOP_DOWNLOAD -> {
                Logger.logInfoWithTag(javaClass, "Stopping download process for Itinerary: $itineraryId")
                stopItinerary(itineraryId)
            }
            STOP_DOWNLOAD_ALL -> {
                Logger.logInfoWithTag(javaClass, "Stopping download process for all")
                stopAll()
            }
            // Resumes each itinerary whose mapOffline task is still in progress but has no holder
            // here. It goes through the companion startDownload, which sends a new START_DOWNLOAD
            // intent rather than starting the download directly.
            RESTART_DOWNLOAD_ALL -> {
                var restarted = false
                downloadTaskManager.itineraryTasks.forEach {
                    if (it.getTask("mapOffline").isInProgress()) {
                        if (downloadHolders.get(it.itineraryId) == null) {
                            Logger.logInfoWithTag(javaClass, "Restarting offline download for itinerary: ${it.itineraryId}")
                            startDownload(this, it.itineraryId)
                            restarted = true
                        }
                    }
                }
                // With nothing restarted the service stops if idle; otherwise it returns without
                // the idle check, because the holders for the restarted itineraries only appear
                // once their START_DOWNLOAD intents are handled.
                if (!restarted) {
                    stopIfIdle()
                    return super.onStartCommand(intent, flags, startId)
                }
                return super.onStartCommand(intent, flags, startId)
            }
            RESTART_DOWNLOAD -> {
                restartDownload(itineraryId)
            }
            else -> {

            }
        }
        // A START whose download finished or failed within startDownload leaves no holder, so the
        // service shuts down here.
        stopIfIdle()
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Removes the foreground notification and disposes the companion-level disposables, which hold
     * the ItineraryObserver subscriptions.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopForeground(true)
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(NOTIFICATION_ID)
        disposables.dispose()
    }

    /**
     * Builds a fresh notificationBuilder on each call, so its progress bar is empty until
     * updateProgress runs again. Tapping the notification opens the app's launch activity, and the
     * action button sends STOP_DOWNLOAD_ALL back to this service.
     */
    private fun showForegroundNotification() {

        val appContext = applicationContext
        val notifyIntent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
        val contentIntent = PendingIntent.getActivity(appContext, 0, notifyIntent, 0)

        val intent = Intent(this, OfflineMapsDownloadService::class.java)
        intent.putExtra(STARTER_ACTION_KEY, STOP_DOWNLOAD_ALL)
        val stopButtonIntent = PendingIntent.getService(appContext, 0, intent, 0)

        val channelId = getString(R.string.maps_download_notification_channel_id)

        notificationBuilder = NotificationCompat.Builder(appContext, channelId)
                .setSmallIcon(R.drawable.ic_map_notification)
                .setContentIntent(contentIntent)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.map_download_notification))
                .setColor(ContextCompat.getColor(this, R.color.accent_color))
                .addAction(R.drawable.ic_close, getString(R.string.map_download_stop_notification_button), stopButtonIntent)

        startForeground(NOTIFICATION_ID, notificationBuilder.build())
    }

    /**
     * Holds the service lock while it stops any running download for the itinerary, drops its
     * holder and starts again, so the new DownloadHolder begins with empty lists, no region and
     * cleared error flags. With no holder it simply starts.
     */
    private fun restartDownload(itineraryId: Int) {
        synchronized(this@OfflineMapsDownloadService) {
            when {
                itineraryId == -1 -> {
                    Logger.logWarningWithTag(javaClass, "Restarting download but no Itinerary ID was provided.")
                }
                downloadHolders.get(itineraryId) != null -> {
                    Logger.logInfoWithTag(javaClass, "Stopping and restarting download service.")
                    stopDownload(itineraryId)
                    downloadHolders.remove(itineraryId)
                    startDownload(itineraryId)
                }
                else -> {
                    startDownload(itineraryId)
                    Logger.logInfoWithTag(javaClass, "Restarting download service.")
                }
            }
        }

    }

    /**
     * Drops the itinerary's holder and shuts the service down if none remain; every completion and
     * failure path ends here.
     */
    private fun clearItinerary(itineraryId: Int) {
        try {
            downloadHolders.remove(itineraryId)
        } catch (e: Throwable) {
            Logger.logWarningWithTag(javaClass, "DataHolder for Itinerary was not present.")
        }
        stopIfIdle()
    }

    private fun stopIfIdle() {
        if (downloadHolders.size() == 0) {
            shutDown()
        }
    }

    /**
     * Removes the foreground state and the progress notification before stopSelf; the error
     * notification uses ERROR_NOTIFICATION_ID and is left in place.
     */
    private fun shutDown() {
        stopForeground(true)
        notificationManager.cancel(NOTIFICATION_ID)
        stopSelf()

        Logger.logInfoWithTag(javaClass, "Service stopped.")
    }

    /**
     * Every region is stopped before the array is cleared, because stopDownload finds the region
     * through downloadHolders.
     */
    private fun stopAll() {
        if (downloadHolders.size() == 0) {
            shutDown()
            return
        }
        // keyAt walks the itinerary IDs by index, so each active itinerary gets its task progress
        // set to -1.
        for (i in 0 until downloadHolders.size()) {
            stopDownload(downloadHolders.keyAt(i))
        }
        downloadHolders.clear()
        shutDown()
    }

    /**
     * With no downloads at all it shuts down at once; otherwise clearItinerary removes the holder
     * and shuts down if it was the last one.
     */
    private fun stopItinerary(itineraryId: Int) {
        if (downloadHolders.size() == 0) {
            shutDown()
            return
        }
        stopDownload(itineraryId)
        clearItinerary(itineraryId)
    }

    /**
     * Pauses the itinerary's current region, if one was created, and writes progress -1 for its
     * task. It leaves the holder in place, so callers remove it.
     */
    private fun stopDownload(itineraryId: Int) {
        downloadHolders.get(itineraryId)?.region?.setDownloadState(OfflineRegion.STATE_INACTIVE)
        downloadTaskManager.setTaskProgress(itineraryId, "mapOffline", -1)
        Logger.logInfoWithTag(javaClass, "Stopped download for Itinerary: $itineraryId")
    }

    /**
     * Marks the task as downloading at 0%, registers a holder and loads the itinerary's locations.
     * The holder's queue is read right after loadRegions returns: a non-empty queue starts the
     * first region, and an empty one counts as finished at 100%. Later regions are started from
     * the status observer, one after another.
     */
    private fun startDownload(itineraryId: Int) {
        Logger.logInfoWithTag(javaClass, "Preparing download for Itinerary: $itineraryId")

        setMapOfflineFlag(itineraryId, true)
        updateProgress(itineraryId, 0)

        // Registered before loadRegions, because its success callback only adds locations to a
        // holder that already exists.
        downloadHolders.append(itineraryId, DownloadHolder(itineraryId))

        loadRegions(itineraryId)

        val holder = downloadHolders.get(itineraryId)
        // The holder is null here when loadRegions failed and its error path already cleared the
        // itinerary.
        if (holder != null && holder.locationsBeingDownloaded.size > 0) {

            Logger.logInfoWithTag(javaClass, "Creating regions and starting download. Regions count: ${holder.locationsBeingDownloaded.size}")
            createRegion(itineraryId, holder.locationsBeingDownloaded[0])

        } else if (holder != null) {
            Logger.logInfoWithTag(javaClass, "No download regions to download")
            // A progress of 100 also clears the downloading flag inside updateProgress.
            updateProgress(itineraryId, 100)
            clearItinerary(itineraryId)
        }
    }

    /**
     * Zips the itinerary's locations and points of interest into one list through LocationsZipper.
     * The list goes into loadedLocations, the fixed total used for progress shares, and into
     * locationsBeingDownloaded, the queue still to fetch. On error the task is marked failed
     * before the holder is dropped, since failDownload reads the holder.
     */
    private fun loadRegions(itineraryId: Int) {
        val context = applicationContext

        Observable.zip(
                LocationSyncer
                        .loadLocations(context, itineraryId)
                        .toObservable(),
                PoiSync
                        .loadPoiList(context, itineraryId)
                        .toObservable(),
                LocationsZipper
        ).subscribe({ pList ->
            val holder = downloadHolders.get(itineraryId)
            if (holder != null) {
                holder.loadedLocations.addAll(pList)
                holder.locationsBeingDownloaded.addAll(pList)
            }
        }, { e ->
            Logger.logException(Exception(e))
            failDownload(itineraryId, e.message)
            clearItinerary(itineraryId)
        })
    }

    /**
     * Defines a tile pyramid region over the box from getBounds, at zoom 0 to 18 and the screen
     * density, tagged with the itinerary metadata so removeOfflineMaps can find it later. Creation
     * is asynchronous; the callback either hands the new region to startRegionDownload or fails
     * the itinerary.
     */
    private fun createRegion(itineraryId: Int, location: BaseLocation) {
        val bounds = this.getBounds(location)
        val density = resources.displayMetrics.density

        val definition = OfflineTilePyramidRegionDefinition(
                "mapbox://styles/mapbox/outdoors-v10",
                bounds,
                0.0,
                18.0,
                density
        )

        // createMetadata returns null only when building the JSON throws.
        val metadata: ByteArray? = getMetadata(itineraryId)

        if (null == metadata) {
            failDownload(itineraryId, "mapbox metadata is null")
            clearItinerary(itineraryId)
        }

        // create the region and download
        offlineManager.createOfflineRegion(definition, metadata!!, object : OfflineManager.CreateOfflineRegionCallback {
            override fun onCreate(offlineRegion: OfflineRegion) {
                Logger.logInfoWithTag(this@OfflineMapsDownloadService.javaClass, "Created new offline region for: $location")
                startRegionDownload(itineraryId, offlineRegion, location)
            }

            // An error text equal to the disk-full message sets diskFull, so failDownload writes
            // -3 and shows the disk-full text.
            override fun onError(error: String) {
                if (error == "database or disk is full") {

                    downloadHolders.get(itineraryId)?.apply {
                        diskFull = true
                    }
                }

                Logger.logException(Exception(error))
                failDownload(itineraryId, error)
                clearItinerary(itineraryId)
            }
        })
    }

    /**
     * Activates the region, then attaches an observer that turns status updates into task progress
     * and, when the region completes, moves on to the next location in the queue.
     */
    private fun startRegionDownload(itineraryId: Int, region: OfflineRegion, location: BaseLocation) {

        // set the download state to STATE_ACTIVE
        region.setDownloadState(OfflineRegion.STATE_ACTIVE)

        // register an observer to listen for download events
        val holder = downloadHolders.get(itineraryId)
        // The itinerary may have been stopped while the region was being created; the new region
        // is set inactive again in that case.
        if (null == holder) {
            Logger.logWarningWithTag(javaClass, "DataHolder null. Downloader instance already removed.")
            region.setDownloadState(OfflineRegion.STATE_INACTIVE)


            // Shuts down only when no other itinerary is still downloading.
            if (downloadHolders.size() == 0) {
                shutDown()
            }
            return
        }
        // Kept so stopDownload can set this region inactive.
        holder.region = region

        val func = object : OfflineRegion.OfflineRegionObserver {
            // The holder is looked up first, because the observer can outlive the holder after a
            // stop or a failure.
            override fun onStatusChanged(status: OfflineRegionStatus) {
                if (null == downloadHolders.get(itineraryId)) {
                    Logger.logWarningWithTag(this@OfflineMapsDownloadService.javaClass, "DataHolder null. Downloader instance already removed.")

                    if (downloadHolders.size() == 0) {
                        shutDown()
                    }
                    return
                }

                /* Compute a percentage */
                var percentage = 0.0
                // Example: 300 of 1200 required resources gives 25.0.
                if (status.requiredResourceCount >= 0) {
                    percentage = status.completedResourceCount.toDouble() * 100.0 / status.requiredResourceCount.toDouble()
                }

                // Repeated completion events for the same location stop at the contains check, so
                // the queue advances once per location.
                if (status.isComplete) {
                    if (!holder.locationsBeingDownloaded.contains(location)) return

                    // With one entry left this was the last location: the queue empties, a
                    // completion event is tracked with operatorName, progress goes to 100 and the
                    // holder is cleared.
                    if (holder.locationsBeingDownloaded.size == 1) {
                        holder.locationsBeingDownloaded.remove(location)

                        Logger.logInfoWithTag(this@OfflineMapsDownloadService.javaClass, "Downloaded all locations")
                        (application as BaseApp).trackItineraryEvent(R.string.ga_event_category_maps, R.string.ga_event_action_maps_offline_download_completed, operatorName)
                        updateProgress(itineraryId, 100)
                        clearItinerary(itineraryId)
                    } else {
                        Logger.logInfoWithTag(this@OfflineMapsDownloadService.javaClass, "Downloaded location: $location")

                        // Computed while the finished location is still in the queue, so it counts
                        // as remaining with its whole share. Example: 4 loaded and 3 left gives
                        // step 25, 1 completed, and 25 + 25 = 50.
                        val newProgress = calculateProgress(holder.itineraryId, 100.0)

                        val task = downloadTaskManager.findItineraryTask(holder.itineraryId)
                        val lateProgress = task?.getTask("mapOffline")?.getProgress()
                                ?: 0

                        // Only a changed value is written, and -1, returned when the holder is
                        // gone, is never written.
                        if (lateProgress != newProgress) {
                            if (newProgress > -1) {
                                updateProgress(itineraryId, newProgress)
                            }
                        }

                        // The finished location leaves the queue, and the new head becomes the
                        // next region to create.
                        holder.locationsBeingDownloaded.remove(location)
                        createRegion(holder.itineraryId, holder.locationsBeingDownloaded[0])
                    }
                } else {
                    // Example: 4 loaded, 2 left and the current region at 40% gives 2 × 25 + 0.4 ×
                    // 25 = 60.
                    val newProgress = calculateProgress(holder.itineraryId, percentage)
                    val task = downloadTaskManager.findItineraryTask(holder.itineraryId)
                    val lateProgress = task?.getTask("mapOffline")?.getProgress()
                            ?: 0
                    if (lateProgress != newProgress) {
                        if (newProgress > -1) {
                            updateProgress(itineraryId, newProgress)
                        }
                    }
                }
            }

            // Deactivates the region and turns the error into the holder flags that failDownload
            // maps to a progress code, then drops the holder. isUnexpected is true only when the
            // reason is not a connection error and the message is not the disk-full text.
            override fun onError(error: OfflineRegionError) {
                region.setDownloadState(OfflineRegion.STATE_INACTIVE)
                val d = downloadHolders.get(itineraryId) ?: return
                var isUnexpected = false

                when {
                    "REASON_CONNECTION" == error.reason -> {
                        d.connectionError = true
                    }
                    "database or disk is full" == error.message -> {
                        d.diskFull = true
                    }
                    else -> {
                        isUnexpected = true
                    }
                }
                failDownload(itineraryId, error.message)
                Logger.logException(Exception(error.message), isUnexpected)
                clearItinerary(itineraryId)
            }

            // Neither flag is set on this path, so failDownload writes -2.
            override fun mapboxTileCountLimitExceeded(limit: Long) {
                val e: Exception = Exception("Mapbox Error. Tile limit exceeded")
                Logger.logException(e)
                failDownload(itineraryId, "mapbox tile limit exceeded")
                clearItinerary(itineraryId)
            }
        }

        region.setObserver(func)
    }

    /**
     * Delegates to the companion createMetadata, so createRegion and removeOfflineMaps work with
     * the same bytes for an ID.
     */
    fun getMetadata(itineraryId: Int): ByteArray? {
        return createMetadata(itineraryId)
    }

    /**
     * Builds a box reaching 2000 m each way from the location. The angular half-size is 2000
     * divided by the local earth radius for latitude, and by that radius times cos(latitude) for
     * longitude, since a degree of longitude narrows towards the poles. Example: at the equator
     * the radius is 6378137 m, so radLat is about 0.000314 rad, about 0.018 degrees. The location
     * must have both latitude and longitude set.
     */
    fun getBounds(mapPoint: BaseLocation): LatLngBounds {
        // Calculate the bounds for the map location's region
        val latitude = toRadians(mapPoint.latitude!!)
        val longitude = toRadians(mapPoint.longitude!!)
        val radius = earthRadius(latitude)
        val cos = Math.cos(latitude) * radius

        val radLat = 2000.0 / radius
        val minLat = toDegrees(latitude - radLat)
        val maxLat = toDegrees(latitude + radLat)

        val radLon = 2000.0 / cos
        val minLon = toDegrees(longitude - radLon)
        val maxLon = toDegrees(longitude + radLon)

        // Clamping keeps each corner within ±90 and ±180 when the box would reach past a pole or
        // the antimeridian.
        val boundNorthEast = LatLng(clampLatitude(minLat),
                clampLongitude(minLon))
        val boundSouthWest = LatLng(clampLatitude(maxLat),
                clampLongitude(maxLon))

        return LatLngBounds.Builder().include(boundSouthWest).include(boundNorthEast).build()
    }

    /**
     * Geocentric radius of the WGS84 ellipsoid at a latitude in radians: sqrt(((a²cosφ)² +
     * (b²sinφ)²) / ((a cosφ)² + (b sinφ)²)). At φ = 0 it reduces to sqrt(a⁴ / a²) = a, the
     * equatorial radius, and at the poles to b.
     */
    private fun earthRadius(latitude: Double): Double {

        // WGS84 ellipsoid constants

        val radiusEquator = 6378137.0         // length of Earth's semi-major axis in meters
        val radiusPolar = 6356752.3           // length of Earth's semi-minor axis in meters
        val sigma = cos(latitude) * (radiusEquator * radiusEquator)
        val delta = sin(latitude) * (radiusPolar * radiusPolar)
        val rho = (cos(latitude) * radiusEquator) * (cos(latitude) * radiusEquator) +
                (sin(latitude) * radiusPolar) * (sin(latitude) * radiusPolar)
        return Math.sqrt((sigma * sigma + delta * delta) / rho)
    }

    /**
     * Overall percentage for one itinerary: each loaded location is an equal share, finished
     * locations count in full and the current one by its own percentage. Returns -1 when the
     * holder is gone.
     */
    private fun calculateProgress(itineraryId: Int, eachLocationProgress: Double): Int {
        val holder = downloadHolders.get(itineraryId) ?: return -1
        val countLeft = holder.locationsBeingDownloaded.size
        val fullCount = holder.loadedLocations.size
        val step = 100f / fullCount.toDouble()
        val completedDownloads = fullCount - countLeft

        return ((completedDownloads) * step + eachLocationProgress / 100f * step).toInt()
    }

    /**
     * Clears the downloading flag, tracks a failure event and writes a negative progress code with
     * the message wrapped as an exception: -4 for a connection error, -3 for a full disk, -2
     * otherwise, with the connection error taking precedence when both flags are set. It must run
     * before clearItinerary, since it reads the holder's flags.
     */
    private fun failDownload(itineraryId: Int, message: String?) {
        val holder = downloadHolders.get(itineraryId)
        if (null == holder) {
            Logger.logWarningWithTag(javaClass, "DataHolder null. Downloader instance already removed.")

            if (downloadHolders.size() == 0) {
                shutDown()
            }
            return
        }

        downloadTaskManager.setTaskFlag(itineraryId, "mapOffline", false)

        val app = (application as BaseApp)
        app.trackItineraryEvent(R.string.ga_event_category_maps, R.string.ga_event_action_maps_offline_download_failed, operatorName)

        val error = message?.let {
            Exception(it)
        }

        val progress = when {
            holder.connectionError -> -4
            holder.diskFull -> -3
            else -> -2
        }

        downloadTaskManager.setTaskProgress(itineraryId, "mapOffline", progress, error)

        // Only when the app is not active does it post a separate auto-cancelling error
        // notification, using the disk-full text when diskFull is set.
        if (!(application as BaseApp).isActive) {
            val appContext = applicationContext
            val notifyIntent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
            val contentIntent = PendingIntent.getActivity(appContext, 0, notifyIntent, 0)

            var messageToDisplay = getString(R.string.map_download_error_notification)

            if (holder.diskFull) {
                messageToDisplay = getString(R.string.out_of_memory_dialog_msg)
            }

            val channelId = getString(R.string.maps_download_notification_channel_id)

            val notificationBuilder = NotificationCompat.Builder(appContext, channelId)
                    .setSmallIcon(R.drawable.ic_map_notification)
                    .setContentIntent(contentIntent)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(messageToDisplay)
                    .setColor(ContextCompat.getColor(this, R.color.accent_color))
                    .setAutoCancel(true)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(messageToDisplay))

            val notification = notificationBuilder.build()

            notificationManager.notify(ERROR_NOTIFICATION_ID, notification)
        }

    }

    private fun setMapOfflineFlag(itineraryId: Int, downloading: Boolean) {
        DownloadTaskManager.getInstance(this).setTaskFlag(itineraryId, "mapOffline", downloading)
    }

    /**
     * Writes the itinerary's progress, clearing the downloading flag at 100 or more, then shows
     * the average progress of all running mapOffline tasks in the notification, clamped to 0..100.
     * Example: running tasks at 40 and 80 give 60.
     */
    private fun updateProgress(itineraryId: Int, progress: Int) {

        if (progress >= 100) {
            downloadTaskManager.setTaskProgress(itineraryId, "mapOffline", 100)
            setMapOfflineFlag(itineraryId, false)
        } else {
            downloadTaskManager.setTaskProgress(itineraryId, "mapOffline", progress)
        }

        val allProgresses = downloadTaskManager.itineraryTasks
        var totalProgress = 0
        var runningTasksCount = 0

        for (task in allProgresses) {
            val dataHolder = task.getTask("mapOffline")
            if (dataHolder.isRunning()) {
                runningTasksCount++
                totalProgress += dataHolder.getProgress()
            }
        }

        // With no running task this is 0 / 0, which is NaN; NaN fails both comparisons below, and
        // Math.round turns it into 0.
        val progressThatShouldBe = totalProgress.toDouble() / runningTasksCount.toDouble()

        if (progressThatShouldBe <= 0) {
            updateNotification(0.0)
        } else if (progressThatShouldBe >= 100) {
            updateNotification(100.0)
        } else {
            updateNotification(progressThatShouldBe)
        }
    }

    /**
     * Reuses NOTIFICATION_ID, so the foreground notification is updated in place rather than a new
     * one being posted.
     */
    private fun updateNotification(progress: Double) {
        val locationBasedProgress = Math.round(progress).toInt()

        notificationBuilder.setProgress(100, locationBasedProgress, false)

        currentProgress = locationBasedProgress

        val notification = notificationBuilder.build()
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Latitudes outside -90..90 are pinned to the nearest pole.
     */
    private fun clampLatitude(latitude: Double): Double {
        if (latitude > 90) {
            return 90.0
        }
        if (latitude < -90) {
            return -90.0
        }
        return latitude
    }

    /**
     * Longitudes outside -180..180 are pinned to the nearest limit.
     */
    private fun clampLongitude(longitude: Double): Double {
        if (longitude > 180) {
            return 180.0
        }
        if (longitude < -180) {
            return -180.0
        }
        return longitude
    }

    private fun toRadians(degrees: Double): Double {
        return degrees * Math.PI / 180.0
    }

    private fun toDegrees(radians: Double): Double {
        return radians * 180.0 / Math.PI
    }

    /**
     * The service is only started through intents; returning null means clients cannot bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Per-itinerary download state. connectionError and diskFull select failDownload's progress
     * code, region is the one being downloaded, loadedLocations is the fixed total for progress,
     * and locationsBeingDownloaded is the queue whose head is the location being fetched.
     */
    class DownloadHolder(val itineraryId: Int) {
        var connectionError: Boolean = false
        var diskFull: Boolean = false
        var region: OfflineRegion? = null
        val loadedLocations: ArrayList<BaseLocation> = arrayListOf()
        val locationsBeingDownloaded: ArrayList<BaseLocation> = arrayListOf()
    }

    companion object {

        /**
         * Shared by every instance; it starts empty until ItineraryObserver sets it, and it is
         * sent with the tracked completion and failure events.
         */
        private var operatorName: String = ""

        /**
         * Sends START_DOWNLOAD only when DownloadTaskManager already holds a mapOffline task for
         * the itinerary; otherwise it logs and returns without starting the service. It also loads
         * the current itinerary to set operatorName.
         */
        fun startDownload(context: Context, itineraryId: Int) {
            val intent = Intent(context, OfflineMapsDownloadService::class.java)
            intent.putExtra(ITINERARY_ID_KEY, itineraryId)
            intent.putExtra(STARTER_ACTION_KEY, START_DOWNLOAD)

            Logger.logInfoWithTag(javaClass, "Starting offline maps download for Itinerary: $itineraryId")

            val manager = DownloadTaskManager.getInstance(context)
            val task = manager.get(itineraryId, "mapOffline")
            if (task == null) {
                Logger.logException(Exception("Offline maps download task was not created - can't start download."))
                return
            }

            ServiceLauncher.startForegroundOrService(context, intent, true)

            ItineraryHolder.getInstance(context)
                    .getItinerary()
                    .subscribe(ItineraryObserver())
        }

        /**
         * Adds its subscription to the shared disposables, so onDestroy disposes it.
         */
        class ItineraryObserver : ErrorLoggingSingleObserver<Any>() {

            override fun onSubscribe(d: Disposable) {
                disposables.add(d)
            }

            override fun onSuccess(t: Any) {
                handleItinerary(t as Itinerary)
            }

            fun handleItinerary(itinerary: Itinerary) {
                operatorName = itinerary.refPrefix
            }
        }

        /**
         * Sends STOP_DOWNLOAD; the service then pauses that itinerary's region and writes progress
         * -1.
         */
        fun stopDownload(context: Context, itineraryId: Int) {
            val intent = Intent(context, OfflineMapsDownloadService::class.java)
            intent.putExtra(STARTER_ACTION_KEY, STOP_DOWNLOAD)
            intent.putExtra(ITINERARY_ID_KEY, itineraryId)
            ServiceLauncher.startForegroundOrService(context, intent, true)
        }

        /**
         * Sends -1 as the itinerary ID; RESTART_DOWNLOAD_ALL ignores it and walks all tasks
         * instead.
         */
        fun restartAll(context: Context) {
            val intent = Intent(context, OfflineMapsDownloadService::class.java)
            intent.putExtra(ITINERARY_ID_KEY, -1)
            intent.putExtra(STARTER_ACTION_KEY, RESTART_DOWNLOAD_ALL)
            ServiceLauncher.startForegroundOrService(context, intent, true)
        }

        /**
         * Sends RESTART_DOWNLOAD, which stops and restarts a running download or starts one that
         * is not running.
         */
        fun restartDownload(context: Context, itineraryId: Int) {
            val intent = Intent(context, OfflineMapsDownloadService::class.java)
            intent.putExtra(ITINERARY_ID_KEY, itineraryId)
            intent.putExtra(STARTER_ACTION_KEY, RESTART_DOWNLOAD)
            ServiceLauncher.startForegroundOrService(context, intent, true)
        }

        /**
         * The bytes depend only on the ID, so the same ID always gives equal metadata, which
         * removeOfflineMaps compares with Arrays.equals. Returns null if building the JSON throws.
         */
        fun createMetadata(itineraryId: Int): ByteArray? {
            var metadata: ByteArray? = null
            try {
                val jsonObject = JSONObject()
                jsonObject.put("FIELD_REGION_NAME", "Itinerary " + itineraryId + " location")
                val json = jsonObject.toString()
                metadata = json.toByteArray(Charset.forName("UTF-8"))
            } catch (e: Exception) {
                Logger.logException(e)
            }

            return metadata
        }

        /**
         * Deletes the stored offline regions of the itinerary, found by the metadata that
         * createMetadata builds for it.
         */
        fun removeOfflineMaps(context: Context, itineraryId: Int) {
            val metadata = createMetadata(itineraryId)
            OfflineManager.getInstance(context).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                override fun onList(regions: Array<OfflineRegion>?) {
                    // Arrays.equals compares byte content, so regions stored in earlier runs of
                    // the service also match.
                    regions?.filter { Arrays.equals(it.metadata, metadata) }?.forEach {
                        it.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                            override fun onDelete() {
                                Logger.logInfoWithTag(OfflineMapsDownloadService::class.java, "Removed offline region of Itinerary: $itineraryId")
                            }

                            override fun onError(error: String?) {
                                Logger.logException(Exception("Mapbox error: $error"))
                            }
                        })
                    }
                }

                override fun onError(error: String?) {
                    Logger.logException(Exception("Mapbox error: $error"))
                }
            })
        }

        /**
         * Locations come first and points of interest after them, so the region queue downloads
         * them in that order.
         */
        private object LocationsZipper : BiFunction<List<Location>, List<PointOfInterests>, ArrayList<BaseLocation>> {

            override fun apply(locations: List<Location>, pois: List<PointOfInterests>): ArrayList<BaseLocation> {
                val combined: ArrayList<BaseLocation> = ArrayList(locations)
                combined.addAll(pois)
                return combined
            }
        }

        /**
         * Lives in the companion, so it outlives any single service instance until onDestroy
         * disposes it.
         */
        private val disposables = CompositeDisposable()

        private const val ITINERARY_ID_KEY = "ITINERARY_ID_KEY"
        private const val STARTER_ACTION_KEY = "STARTER_ACTION_KEY"

        /**
         * Action codes carried in STARTER_ACTION_KEY; any value not matched in onStartCommand only
         * leads to the idle check.
         */
        private const val START_DOWNLOAD = 100
        private const val STOP_DOWNLOAD = 101
        private const val STOP_DOWNLOAD_ALL = 102

        private const val RESTART_DOWNLOAD_ALL = 103
        private const val RESTART_DOWNLOAD = 104

        /**
         * Separate IDs keep the error notification from replacing the progress notification, or
         * being cancelled along with it in shutDown.
         */
        private const val NOTIFICATION_ID = 99300

        private const val ERROR_NOTIFICATION_ID = 99301
    }
}
