package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import android.text.TextUtils

import io.reactivex.Observable
import io.reactivex.Single

import java.sql.SQLException

import galsatia.pgs.com.galsatia.components.dao.AssetDao
import galsatia.pgs.com.galsatia.components.dao.LocationDao
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.taskmanager.DownloadTaskManager
import galsatia.pgs.com.galsatia.features.maps.service.OfflineMapsDownloadService
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.assets.Asset
import galsatia.pgs.com.galsatia.model.location.Location
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.pgs.com.galsatia.utils.files.FileUtils

/**
 * This module will create, delete and update [Location]s of an itinerary, together with their
 * [galsatia.pgs.com.galsatia.model.assets.Asset]s, and restarts the map downloads when needed.
 */
object LocationSyncer {
    /**
     * Says what must be redone for an existing location's asset: the database row, the downloaded
     * file, or both.
     */
    enum class AssetChangeType {
        NO_CHANGES,
        UPDATE_MODEL,
        UPDATE_ASSETS_FILES,
        UPDATE_MODEL_AND_ASSETS_FILES
    }

    /**
     * Load a fresh location list from database.
     */
    fun loadLocations(context: Context, id: Int) = Single.create<ArrayList<Location>> { observer ->
        try {
            // The result is copied into a new ArrayList so callers get a mutable list of that
            // type.
            val locations = DatabaseManager.getInstance(context).locationDao.findByItinerary(id)
            observer.onSuccess(ArrayList(locations))

        } catch (sqle: SQLException) {
            Logger.logException(sqle)
            observer.onError(sqle)
        }
    }

    /**
     * Update an existing list of [Location] by comparing it to a new, fresh one.
     */
    fun updateLocations(context: Context, itinerary: Itinerary, jsonLocations: List<Location>): Single<List<Location>> {
        // Both DAOs come from the same DatabaseManager instance that the later steps use.
        val locationDao = DatabaseManager.getInstance(context).locationDao
        val assetDao = DatabaseManager.getInstance(context).assetDao

        //1 query all db locations of the itinerary
        val dbLocations = locationDao.findByItinerarySafe(itinerary.id!!)

        // The database list is fetched once, before the stream starts. Both the deletion step and
        // the later index lookups use this snapshot.
        Logger.logInfoWithTag(javaClass, "Updating locations")
        return Observable.fromIterable(dbLocations)
                //2 filter all db locations which are not on fresh locations
                .filter { location -> !jsonLocations.contains(location) }
                //3 delete non existing
                .doOnNext { location ->

                    //delete asset
                    val asset = location.asset
                    // A removed location's asset is deleted along with its local file, so no
                    // orphan files stay on disk.
                    if (asset != null) {

                        // The asset is refreshed first so that localPath reflects the stored row
                        // rather than a stale reference.
                        assetDao.refresh(asset)
                        if (!TextUtils.isEmpty(asset.localPath)) {
                            //delete file
                            FileUtils.deleteFileAt(asset.localPath)
                        }

                        assetDao.delete(asset)
                        Logger.logInfoWithTag(javaClass, "Deleted $asset")
                    }

                    //delete location
                    locationDao.delete(location)
                    // Deletion finishes for every stale location before toList completes. Only
                    // after that does the update and create step run.
                    Logger.logInfoWithTag(javaClass, "Deleted $location")
                }.toList()
                //4 update existing and create missing
                .flatMap {
                    Observable.fromIterable(jsonLocations)
                            .toList()
                            .doOnSuccess { it ->

                                var areAssetsChanged = false
                                var areCoordsChanged = false

                                //update existing or create missing
                                for (newLocation in it) {
                                    // Matching relies on Location equality, the same rule
                                    // contains() uses in the filter step.
                                    val indexOf = dbLocations.indexOf(newLocation)
                                    // Flags are only ever raised, never lowered. One changed
                                    // location is enough to trigger a restart.
                                    fun setAssetsOrCoords(result: Pair<Boolean, Boolean>) {
                                        if (result.first) {
                                            areAssetsChanged = true
                                        }
                                        if (result.second) {
                                            areCoordsChanged = true
                                        }
                                    }
                                    //update existing
                                    if (indexOf != -1) {
                                        val dbLocation = dbLocations[indexOf]
                                        setAssetsOrCoords(updateLocation(newLocation, dbLocation, assetDao, locationDao))

                                        //create missing
                                    } else {
                                        // A new location always counts as changing both assets and
                                        // coordinates.
                                        createLocationAndAsset(itinerary, newLocation, assetDao, locationDao)
                                        areAssetsChanged = true
                                        areCoordsChanged = true
                                    }
                                }

                                //restart maps
                                if (areAssetsChanged) {
                                    // The map assets download is restarted once per sync, not once
                                    // per location.
                                    DownloadTaskManager.getInstance(context).startTask(itinerary.id, "mapAssets")
                                    Logger.logInfoWithTag(javaClass, "Changes in assets, restarting map assets download.")

                                }
                                //restart offline maps
                                if (areCoordsChanged) {
                                    // Completed offline maps are cleared and in-progress ones are
                                    // cancelled. Nothing is done if there is no task.
                                    handleOfflineMapsTask(context, itinerary.id)
                                    Logger.logInfoWithTag(javaClass, "Changes in coordinates, restarting offline maps download.")
                                }
                            }
                }
    }

    /**
     * Create [Location]s and [galsatia.pgs.com.galsatia.model.assets.Asset]s linked to their parent.
     */
    fun createLocations(context: Context, itinerary: Itinerary, jsonLocations: List<Location>): Single<List<Location>> {
        val locationDao = DatabaseManager.getInstance(context).locationDao
        val assetDao = DatabaseManager.getInstance(context).assetDao
        Logger.logInfoWithTag(javaClass, "Creating locations")

        // The itinerary must already have an id. A null id throws before anything is written.
        val itineraryId = itinerary.id!!

        //Set map assets and weather as empty if no locations found on created itinerary
        handleEmptyLocations(context, itineraryId, jsonLocations)

        return Observable.fromIterable(jsonLocations)
                .doOnNext { jsonLocation -> createLocationAndAsset(itinerary, jsonLocation, assetDao, locationDao) }
                .toList()
    }

    /**
     * Only acts on an empty list. The weather task is failed and the map assets task is dealt with
     * by cancelMapAssets.
     */
    private fun handleEmptyLocations(context: Context, itineraryId: Int, jsonLocations: List<Location>) {
        if (jsonLocations.isEmpty()) {
            //============= maps
            cancelMapAssets(itineraryId, DownloadTaskManager.getInstance(context))

            //============= weather
            DownloadTaskManager.getInstance(context).failTask(itineraryId, "weather")
            Logger.logInfoWithTag(javaClass, "Set MAP_ASSET and WEATHER as empty")
        }
    }

    private fun cancelMapAssets(itineraryId: Int, downloadTaskManager: DownloadTaskManager) {
        val mapTaskIfAny = downloadTaskManager.get(itineraryId, "mapAssets")
        // The task is only marked as failed if it exists and has already left the not-started state.
        if (mapTaskIfAny != null && !mapTaskIfAny.isNotStarted()) {
            downloadTaskManager.failTask(itineraryId, "mapAssets")
        }
    }

    private fun handleOfflineMapsTask(appContext: Context, itineraryId: Int) {
        val downloadTask = DownloadTaskManager.getInstance(appContext).get(itineraryId, "mapOffline")

        if (downloadTask != null) {
            // A completed download has files to remove. A running one is stopped instead.
            if (downloadTask.isCompleted()) {
                OfflineMapsDownloadService.removeOfflineMaps(appContext, itineraryId)

            } else if (downloadTask.isInProgress()) {
                OfflineMapsDownloadService.stopDownload(appContext, itineraryId)
            }
        }
    }

    /**
     * Returns a [Pair] of flags indicating if assets or coordinates have been modified and require a map restart. The first [Pair] field will
     * store if models or files changed and the second one if coordinates changed.
     */
    private fun updateLocation(apiLocation: Location, dbLocation: Location, assetDao: AssetDao, locationDao: LocationDao): Pair<Boolean, Boolean> {
        // Returns (assets changed, coordinates changed). Coordinates count as changed on any
        // difference in latitude or longitude.
        var asset = dbLocation.asset
        var changeType = AssetChangeType.NO_CHANGES
        var areLocationCoordsChanged = false
        var areMapAssetsChanged = false

        if (asset != null) {
            assetDao.refresh(asset)
            changeType = resolveAssetChange(asset, apiLocation, dbLocation)

        } else {
            // There is no stored asset, but the fresh data has a PDF. A new LOCATION_DOCS asset is
            // built and forced through the save below.
            if (!apiLocation.pdfUrl.isNullOrEmpty()) {
                // json has asset but db does NOT: create
                asset = Asset()
                asset.itinerary = dbLocation.itinerary
                asset.type = "LOCATION_DOCS"
                Logger.logWarningWithTag(javaClass, "Location had no asset but it should have")
                areMapAssetsChanged = true
            }
        }

        //DATABASE (ASSET) UPDATES
        if (asset != null && (changeType == AssetChangeType.UPDATE_MODEL || changeType == AssetChangeType.UPDATE_MODEL_AND_ASSETS_FILES || areMapAssetsChanged)) {
            val pdfUrl = apiLocation.pdfUrl
            asset.url = pdfUrl
            asset.fileName = FileUtils.getFileName(pdfUrl)
            assetDao.createOrUpdate(asset)
            Logger.logDebug(javaClass, "Updated asset: $asset")
        }


        //DATABASE (LOCATION) UPDATES
        apiLocation.itinerary = dbLocation.itinerary
        // The asset must be saved before this line so the location references a persisted asset.
        apiLocation.asset = asset //always after createOrUpdate asset!
        if (dbLocation.latitude != apiLocation.latitude || dbLocation.longitude != apiLocation.longitude) {
            areLocationCoordsChanged = true
        }

        // A files change marks map assets as changed without rewriting the asset row.
        if (changeType == AssetChangeType.UPDATE_ASSETS_FILES || changeType == AssetChangeType.UPDATE_MODEL_AND_ASSETS_FILES) {
            areMapAssetsChanged = true
        }

        // The location is always written, using the fresh object with the stored itinerary and
        // asset attached.
        locationDao.update(apiLocation)

        if (!apiLocation.isSameContent(dbLocation))
            Logger.logDebug(javaClass, "Updated location: $dbLocation")

        return Pair(areMapAssetsChanged, areLocationCoordsChanged)
    }

    /**
     * May delete the old local file and clear localPath as a side effect. The caller persists the
     * cleared path only when the model is updated.
     */
    private fun resolveAssetChange(oldAsset: Asset, apiLocation: Location, dbLocation: Location): AssetChangeType {

        // has old local file: decide based on last tag
        if (!oldAsset.localPath.isNullOrEmpty()) {

            // both last update tags exist and are NOT equal: drop the old file
            if (!dbLocation.pdfUrlLastUpdate.isNullOrEmpty()
                    && !apiLocation.pdfUrlLastUpdate.isNullOrEmpty()
                    && dbLocation.pdfUrlLastUpdate != apiLocation.pdfUrlLastUpdate) {

                FileUtils.deleteFileAt(oldAsset.localPath)
                Logger.logInfoWithTag(javaClass, "Cleaned file: " + oldAsset.localPath)
                oldAsset.localPath = null
                return AssetChangeType.UPDATE_MODEL_AND_ASSETS_FILES

            }

        }

        // A null or empty URL counts as a removed PDF.
        val isPdfRemoved = apiLocation.pdfUrl.isNullOrEmpty()
        return when {
            // db has file but json DOES NOT: delete
            isPdfRemoved && !oldAsset.localPath.isNullOrEmpty() -> {
                FileUtils.deleteFileAt(oldAsset.localPath)
                Logger.logInfoWithTag(javaClass, "Cleaned file: " + oldAsset.localPath)
                oldAsset.localPath = null
                AssetChangeType.UPDATE_MODEL
            }

            // json has url but db has no file: create
            !isPdfRemoved && oldAsset.localPath.isNullOrEmpty() -> AssetChangeType.UPDATE_MODEL_AND_ASSETS_FILES

            // otherwise nothing changed
            else -> AssetChangeType.NO_CHANGES
        }
    }

    /**
     * Every new location gets an asset, even without a PDF. In that case the url and fileName come
     * from a null or empty pdfUrl.
     */
    private fun createLocationAndAsset(itinerary: Itinerary, jsonLocation: Location, assetDao: AssetDao, locationDao: LocationDao) {
        //create asset
        val asset = Asset()
        asset.itinerary = itinerary
        asset.type = "LOCATION_DOCS"
        asset.url = jsonLocation.pdfUrl
        asset.fileName = FileUtils.getFileName(jsonLocation.pdfUrl)

        // The asset is stored before the location so the location can reference it.
        assetDao.createOrUpdate(asset)
        Logger.logInfoWithTag(javaClass, "created $asset")

        //create location
        jsonLocation.asset = asset
        jsonLocation.itinerary = itinerary
        locationDao.createOrUpdate(jsonLocation)
        Logger.logInfoWithTag(javaClass, "created $jsonLocation")
    }
}
