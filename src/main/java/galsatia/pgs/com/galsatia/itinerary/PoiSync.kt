/*
 * Keeps the points of interest linked to an itinerary, and their file assets, in the local
 * database in step with a new POI list, and refreshes the metadata of the shared POI icon bundle.
 * getPointsOfInterest pairs one of two POI paths with IconsDownloader.downloadIcons and emits only
 * the POI list once both finish. fetchPois compares the new list with the stored one: it deletes
 * what is gone, updates matches through syncSinglePoi and adds the rest through createPoi. It then
 * restarts the map asset and offline map download tasks if assets or coordinates changed. The icon
 * request sends a last-modified time kept in SharedPreferences, and a 304 answer counts as up to
 * date.
 */
package galsatia.pgs.com.galsatia.itinerary

import com.appex.audley.BuildConfig
import android.content.Context
import android.text.TextUtils
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import retrofit2.Response
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.dao.AssetDao
import galsatia.pgs.com.galsatia.components.dao.PointOfInterestsDao
import galsatia.pgs.com.galsatia.components.network.json.MetaResponse
import galsatia.pgs.com.galsatia.components.network.retrofit.ApiClient
import galsatia.pgs.com.galsatia.components.network.retrofit.GalsatiaApiException
import galsatia.pgs.com.galsatia.components.taskmanager.DownloadTaskManager
import galsatia.pgs.com.galsatia.features.maps.poi.PoiWithAsset
import galsatia.pgs.com.galsatia.features.maps.service.OfflineMapsDownloadService
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.assets.Asset
import galsatia.pgs.com.galsatia.model.location.PoiItinerary
import galsatia.pgs.com.galsatia.model.location.PointOfInterests
import galsatia.utils.ThreadUtils
import galsatia.pgs.com.galsatia.utils.files.FileUtils
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object PoiSync {

    /**
     * Runs when subscribed and emits one PoiWithAsset for each itinerary link that has a non-null
     * poi, pairing it with the asset looked up by that POI id. The POI object already placed in
     * the list is then refreshed through the POI DAO.
     */
    fun loadMapPois(context: Context, itineraryId: Int): Single<ArrayList<PoiWithAsset>> {
        return Single.create {
            val itinerary = DatabaseManager.getInstance(context).itineraryDao.queryForId(itineraryId)
            val list = ArrayList<PoiWithAsset>()
            for (poiItinerary in itinerary.poiItineraryCollection) {
                val poi = poiItinerary.poi
                if (poi != null) {
                    val asset = DatabaseManager.getInstance(context)
                            .assetDao
                            .findByPoiId(poi.id)
                    list.add(PoiWithAsset(poi, asset))
                    DatabaseManager.getInstance(context)
                            .getPointOfInterestDao()
                            .refresh(poi)
                }
            }
            it.onSuccess(list)
        }
    }

    /**
     * Unlike loadMapPois, every link is mapped to its poi without a null check, and each entry is
     * refreshed before the list is emitted.
     */
    fun loadPoiList(context: Context, itineraryId: Int): Single<ArrayList<PointOfInterests>> {
        return Single.create {
            val itinerary = DatabaseManager
                    .getInstance(context)
                    .itineraryDao
                    .queryForId(itineraryId)

            val poiList = itinerary.poiItineraryCollection.map { it.poi }
            for (poi in poiList) {
                DatabaseManager.getInstance(context)
                        .getPointOfInterestDao()
                        .refresh(poi)
            }
            it.onSuccess(ArrayList(poiList))
        }
    }

    /**
     * zip waits for both Singles, and the BiFunction drops the icon Boolean, so subscribers see
     * only the POI list. Because downloadIcons resumes every error as true or false, an icon
     * failure never fails this stream, but an error from the POI side does.
     */
    fun getPointsOfInterest(context: Context,
                            checkAssets: Boolean,
                            i: Itinerary,
                            pointsOfInterests: List<PointOfInterests>)
            : Observable<List<PointOfInterests>> {

        return if (checkAssets) {
            Observable.zip(fetchPois(context, i, pointsOfInterests).toObservable(),
                    IconsDownloader.downloadIcons(context, i).toObservable(),
                    BiFunction<List<PointOfInterests>, Boolean, List<PointOfInterests>> { poi, _ -> poi })
        } else {
            Observable.zip(prepareDownloadedPois(context, i, pointsOfInterests).toObservable(),
                    IconsDownloader.downloadIcons(context, i).toObservable(),
                    BiFunction<List<PointOfInterests>, Boolean, List<PointOfInterests>> { poi, _ -> poi })
        }
    }

    /**
     * The stored POIs are read when fetchPois is called, not on subscription. Matching uses equals
     * through contains and indexOf. Example: with stored [A, B] and new [B, C], A is deleted, B
     * goes through syncSinglePoi and C through createPoi. Because C is created, both download
     * restarts run.
     */
    private fun fetchPois(
            context: Context,
            itinerary: Itinerary,
            newPois: List<PointOfInterests>
    ): Single<List<PointOfInterests>> {
        val assetsDao = DatabaseManager.getInstance(context).assetDao
        val poisDao = DatabaseManager.getInstance(context).getPointOfInterestDao()
        val stored = poisDao
                .findPoisForItinerary(context, itinerary.id)

        ThreadUtils.logOnMainThread("Updating poi")
        return Observable.fromIterable(stored)
                .filter { input -> !newPois.contains(input) }
                .doOnNext { input ->
                    val asset = DatabaseManager.getInstance(context)
                            .assetDao
                            .findByPoiId(input!!.id)
                    // The asset is refreshed first so that localPath reflects the database before
                    // its file is deleted.
                    if (asset != null) {
                        assetsDao.refresh(asset)
                        if (!TextUtils.isEmpty(asset.localPath)) {
                            FileUtils.deleteFileAt(asset.localPath)
                        }
                        assetsDao.delete(asset)
                        Logger.logInfoWithTag(javaClass, "deleted " + asset)
                    }
                    // The POI row is handed to deleteIfUnused only after its asset row and file
                    // are gone.
                    poisDao.deleteIfUnused(context, input.id)
                    Logger.logInfoWithTag(javaClass, "deleted " + input)
                }
                .toList()
                .flatMap {
                    Observable
                            .fromIterable(newPois)
                            .toList()
                            .doOnSuccess { newList ->
                                var assetsUpdated = false
                                var coordinatesUpdated = false

                                for (poi in newList) {
                                    // A match is found by equals, so field values may still
                                    // differ, and syncSinglePoi compares them itself.
                                    val inputIndex = stored.indexOf(poi)
                                    if (inputIndex != -1) {
                                        val input = stored[inputIndex]!!
                                        val result = syncSinglePoi(context, poi, input, assetsDao, poisDao)

                                        if (result.first) assetsUpdated = true
                                        if (result.second) coordinatesUpdated = true
                                    } else {
                                        createPoi(context, itinerary, poi, assetsDao, poisDao)
                                        assetsUpdated = true
                                        coordinatesUpdated = true
                                    }
                                }

                                // Unlike startMapAssetsTask, this starts the map asset task
                                // whether or not it exists or has started.
                                if (assetsUpdated) {
                                    DownloadTaskManager.getInstance(context).startTask(itinerary.id, "mapAssets")
                                    Logger.logInfoWithTag(javaClass, "Changes in assets, restarting map assets download.")
                                }
                                if (coordinatesUpdated) {
                                    handleOfflineMapsTask(context, itinerary.id)
                                    Logger.logInfoWithTag(javaClass, "Changes in coordinates, restarting offline maps download.")
                                }
                            }
                }
    }

    /**
     * Creates every given POI with no comparison to stored rows. toList then emits the same input
     * list once each createPoi call has returned.
     */
    private fun prepareDownloadedPois(context: Context,
                                      itinerary: Itinerary,
                                      pointsOfInterests: List<PointOfInterests>)
            : Single<List<PointOfInterests>> {

        val assetsDao = DatabaseManager
                .getInstance(context)
                .assetDao
        val poisDao = DatabaseManager
                .getInstance(context)
                .getPointOfInterestDao()
        return Observable.fromIterable(pointsOfInterests)
                .doOnNext { newPoi -> createPoi(context, itinerary, newPoi, assetsDao, poisDao) }
                .toList()
    }

    object IconsDownloader {

        /**
         * On a successful response with a body, the map asset task is restarted and the icon asset
         * is saved. Any other response is thrown as GalsatiaApiException with its message and
         * code, and the error handler turns that into a plain Boolean. Nulls hit by the !!
         * operators in saveIconsAsset also end up in the handler and yield false.
         */
        fun downloadIcons(context: Context, itinerary: Itinerary): Single<Boolean> {
            ThreadUtils.logOnMainThread("Downloading poi icons")

            return requestIcons(context, formatLastUpdate(context))
                    .flatMap { iconsJson ->
                        if (iconsJson.isSuccessful && iconsJson.body() != null) {
                            startMapAssetsTask(context, itinerary.id)
                            saveIconsAsset(context, iconsJson.body()!!)
                        } else {
                            throw GalsatiaApiException(iconsJson.message(), iconsJson.code())
                        }
                    }
                    .onErrorResumeNext(Function<Throwable, Single<Boolean>> {
                        // 304 means the stored icons are still current
                        if (it is GalsatiaApiException && it.status == 304) {
                            Logger.logInfoWithTag(javaClass, "POI Icons up to date")
                            Single.just(true)
                        } else {
                            Logger.logException(it)
                            Single.just(false)
                        }
                    })
        }

        /**
         * Locale.US keeps the month abbreviations in English, and the UTC zone makes the appended
         * GMT suffix accurate. Example: a missing stored value of 0 gives "01 Jan 1970 00:00:00
         * GMT".
         */
        private fun formatLastUpdate(context: Context): String {
            val lastUpdate = getLastUpdate(context)

            val dateFormat = SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            val formattedDate = dateFormat.format(Date(lastUpdate))

            val lastModified = formattedDate + " GMT"
            Logger.logInfoWithTag(javaClass, "POI_ICONS_LAST_UPDATE formatted " + lastModified)
            return lastModified
        }

        /**
         * Passes the formatted time straight to the icons endpoint of the API request object and
         * returns the raw Response so that downloadIcons can check its code.
         */
        private fun requestIcons(
                context: Context,
                lastModified: String
        ): Single<Response<MetaResponse>> = ApiClient.getInstance(context)
                .getApiRequest()
                .getIcons(lastModified)

        /**
         * Reuses the single POI_ICONS asset if findPoiIcon returns one, otherwise builds a new
         * one. The URL is the configured server base, or a built-in default when that is empty,
         * followed by the zip path. localPath is cleared so the asset shows no downloaded file.
         * The current device time is stored as the last update before the row is written.
         */
        private fun saveIconsAsset(context: Context, metadataResponse: MetaResponse): Single<Boolean> {
            ThreadUtils.logOnMainThread("saving asset for poi icons")

            return Single.create {
                val dbManager = DatabaseManager.getInstance(context)
                val zipMeta = metadataResponse.meta
                var asset = dbManager.assetDao.findPoiIcon()

                if (asset == null) {
                    asset = Asset()
                    asset.type = "POI_ICONS"
                }

                asset.url = (if (BuildConfig.SERVER.isEmpty()) "https://api.travelguide.example/" else BuildConfig.SERVER) + zipMeta!!.pathToZip!!
                asset.fileName = FileUtils.getFileName(zipMeta.pathToZip)
                asset.localPath = null

                storeLastUpdate(context)
                dbManager.assetDao.createOrUpdate(asset)
                Logger.logInfoWithTag(javaClass, "saved poi $asset")

                it.onSuccess(true)
            }
        }

        /**
         * Stores the device clock in milliseconds, not a time taken from the server response.
         */
        private fun storeLastUpdate(context: Context) {
            getPrefs(context)
                    .edit()
                    .putLong("POI_ICONS_LAST_UPDATE", System.currentTimeMillis())
                    .apply()
        }

        /**
         * Returns 0 when no time was ever stored, so the first request carries the epoch date.
         */
        private fun getLastUpdate(context: Context) = getPrefs(context).getLong("POI_ICONS_LAST_UPDATE", 0)

        private fun getPrefs(context: Context) = context.getSharedPreferences("POI_ICONS", Context.MODE_PRIVATE)
    }

    /**
     * A completed offline map task is started again, and one in progress is restarted. A missing
     * or not-yet-started task is left alone.
     */
    private fun handleOfflineMapsTask(context: Context, id: Int) {
        val task = DownloadTaskManager.getInstance(context)
                .get(id, "mapOffline")
        if (task != null) {
            if (task.isCompleted()) {
                OfflineMapsDownloadService.startDownload(context, id)
            } else if (task.isInProgress()) {
                OfflineMapsDownloadService.restartDownload(context, id)
            }
        }
    }

    /**
     * Only a task that exists and has left the not-started state is started again, so icon changes
     * never launch a map asset download that was never begun.
     */
    private fun startMapAssetsTask(context: Context, id: Int) {
        val task = DownloadTaskManager.getInstance(context)
                .get(id, "mapAssets")
        if (task != null
                && !task.isNotStarted()) {
            DownloadTaskManager.getInstance(context).startTask(id, "mapAssets")
        }
    }

    /**
     * Returns Pair(asset files changed, coordinates changed) for fetchPois to fold into its
     * restart flags. Example: an asset with a local file whose POI lastUpdate moves from 1 to 2
     * has its file deleted by resolveChangeType, has its url, fileName and type rewritten, and
     * sets the first flag.
     */
    private fun syncSinglePoi(context: Context,
                              updatedPoi: PointOfInterests,
                              storedPoi: PointOfInterests,
                              assetDao: AssetDao,
                              poisDao: PointOfInterestsDao)
            : Pair<Boolean, Boolean> {
        var asset = DatabaseManager.getInstance(context)
                .assetDao
                .findByPoiId(storedPoi.id)
        var updateAssetFiles = UpdateAction.NO_CHANGES
        var assetCreated = false
        var coordinatesUpdated = false
        var assetUpdated = false
        if (asset != null) {
            assetDao.refresh(asset)
            updateAssetFiles = resolveChangeType(asset, updatedPoi, storedPoi)
        } else if (!updatedPoi.fileUrl.isNullOrEmpty()) {
            asset = Asset()
            asset.poi = storedPoi
            assetCreated = true
            Logger.logWarningWithTag(javaClass, "POI had no asset but it should have")
        }
        // When fileUrl is now empty, url becomes null while fileName and type keep their old
        // values.
        if (asset != null &&
                (updateAssetFiles == UpdateAction.UPDATE_MODEL || updateAssetFiles == UpdateAction.UPDATE_MODEL_AND_ASSETS_FILES || assetCreated)) {
            asset.apply {
                url = updatedPoi.fileUrl
                if (!updatedPoi.fileUrl.isNullOrEmpty()) {
                    fileName = FileUtils.getFileName(updatedPoi.fileUrl)
                    type = resolveAssetType(fileName)
                }
            }
            assetDao.createOrUpdate(asset)
            Logger.logInfoWithTag(javaClass, "Update $asset")
        }
        // Coordinates are compared for exact equality, so any change at all in latitude or
        // longitude triggers the offline map restart.
        if (storedPoi.latitude != updatedPoi.latitude
                || storedPoi.longitude != updatedPoi.longitude) {
            coordinatesUpdated = true
        }

        if (updateAssetFiles == UpdateAction.UPDATE_ASSETS_FILES || updateAssetFiles == UpdateAction.UPDATE_MODEL_AND_ASSETS_FILES || assetCreated) {
            assetUpdated = true
        }
        // The updated POI is always written, and hasSameFields only decides whether a log line is
        // written.
        poisDao.update(updatedPoi)
        if (!updatedPoi.hasSameFields(storedPoi)) {
            Logger.logInfoWithTag(javaClass, "Updated POI: $storedPoi")
        }
        return Pair(assetUpdated, coordinatesUpdated)
    }

    /**
     * Besides choosing an action, this can delete the local file and null the asset's localPath as
     * side effects. The asset row is written only if the caller then sees a model action. Example:
     * no local file and a new fileUrl gives UPDATE_MODEL_AND_ASSETS_FILES.
     */
    private fun resolveChangeType(asset: Asset, updatedPoi: PointOfInterests, currentPoi: PointOfInterests): UpdateAction {
        return if (asset.localPath.isNullOrEmpty()) {
            if (updatedPoi.fileUrl.isNullOrEmpty()) {
                UpdateAction.NO_CHANGES // POI didn't have and still not have asset
            } else {
                UpdateAction.UPDATE_MODEL_AND_ASSETS_FILES // POI asset has been added
            }
        } else {
            // A redownload needs both lastUpdate values to be non-empty and different, so a
            // missing value on either side never counts as a change.
            if (!updatedPoi.lastUpdate.isNullOrEmpty()
                    && !currentPoi.lastUpdate.isNullOrEmpty()
                    && updatedPoi.lastUpdate != currentPoi.lastUpdate) {
                FileUtils.deleteFileAt(asset.localPath)
                Logger.logInfoWithTag(javaClass, "Cleaned file: " + asset.localPath)
                asset.localPath = null
                UpdateAction.UPDATE_MODEL_AND_ASSETS_FILES // Content updated at server - redownload data
            } else if (updatedPoi.fileUrl.isNullOrEmpty()) {
                if (!asset.localPath.isNullOrEmpty()) {
                    FileUtils.deleteFileAt(asset.localPath)
                    Logger.logInfoWithTag(javaClass, "Cleaned file: " + asset.localPath)
                    asset.localPath = null
                    UpdateAction.UPDATE_MODEL // POI asset has been deleted
                } else {
                    UpdateAction.NO_CHANGES
                }
            } else {
                UpdateAction.NO_CHANGES // POI asset file exists and attached.
            }
        }
    }

    /**
     * Writes the POI, then a PoiItinerary row linking it to the itinerary, and then an asset if it
     * has a fileUrl. If no file name can be read from the URL, an IllegalStateException is thrown.
     * Inside fetchPois that fails the Single and therefore the whole zip.
     */
    private fun createPoi(context: Context,
                          itinerary: Itinerary,
                          storedPoi: PointOfInterests,
                          assetsDao: AssetDao,
                          poisDao: PointOfInterestsDao) {
        val poiItinerary = PoiItinerary()
        poiItinerary.setItinerary(itinerary)
        poiItinerary.poi = storedPoi
        poisDao.createOrUpdate(storedPoi)
        DatabaseManager.getInstance(context)
                .getPoiItineraryDao()
                .create(poiItinerary)

        val fileUrl = storedPoi.fileUrl
        if (!TextUtils.isEmpty(fileUrl)) {
            val asset = Asset()
            asset.url = fileUrl
            asset.poi = storedPoi
            val filename = FileUtils.getFileName(fileUrl) ?: run {
                Logger.logException(Exception("no filename and cant detect type"))
                throw IllegalStateException("no filename and cant detect type")
            }
            asset.fileName = filename
            asset.type = resolveAssetType(filename)

            assetsDao.createOrUpdate(asset)
            Logger.logInfoWithTag(javaClass, "create $asset")
        } else {
            Logger.logInfoWithTag(javaClass, "creating POI without asset")
        }
        // The POI is written once more after the asset has been created.
        poisDao.update(storedPoi)
        Logger.logInfoWithTag(javaClass, "create $storedPoi")
    }

    // PDF files are stored as documents, everything else as images
    private fun resolveAssetType(fileName: String?): String? {
        if (TextUtils.isEmpty(fileName)) {
            return fileName
        }
        return if (fileName!!.endsWith(".pdf")) "POI_DOCS" else "POI_IMAGE"
    }

    /**
     * syncSinglePoi rewrites the asset row for the two values that include the model, and reports
     * changed asset files for the two values that include asset files.
     */
    enum class UpdateAction {
        NO_CHANGES,
        UPDATE_MODEL, // Something changed in POI table only
        UPDATE_ASSETS_FILES, // Something changed in ASSET table only
        UPDATE_MODEL_AND_ASSETS_FILES // Something changed in POI and ASSET table
    }

}
