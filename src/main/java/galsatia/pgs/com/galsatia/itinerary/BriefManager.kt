/*
 * Keeps the brief rows of an itinerary in the local database in step with the per-day brief list
 * from the server, and turns the stored briefs into per-day view models. syncBriefs first deletes
 * stored briefs whose day is gone from the response, then matches the rest against the response,
 * merging changed ones and creating new ones. Every brief created here gets exactly two linked
 * assets, a daily image and a details document, and mergeBrief relies on that count. Whenever a
 * brief is created or changed, a "brief" download task is started for the itinerary.
 * loadBriefItems reads the briefs back, refreshes their linked rows and builds one SbiDayViewModel
 * per brief.
 */
package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import android.text.TextUtils
import io.reactivex.Observable
import io.reactivex.Single
import java.sql.SQLException
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.dao.AssetDao
import galsatia.pgs.com.galsatia.components.dao.BriefAssetDao
import galsatia.pgs.com.galsatia.components.dao.BriefDao
import galsatia.pgs.com.galsatia.components.network.json.DayBrief
import galsatia.pgs.com.galsatia.components.network.weather.WeatherForecast
import galsatia.pgs.com.galsatia.components.network.retrofit.ApiClient
import galsatia.pgs.com.galsatia.components.taskmanager.DownloadTaskManager
import galsatia.pgs.com.galsatia.features.sbi.model.SbiDayViewModel
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.assets.Asset
import galsatia.pgs.com.galsatia.model.assets.Brief
import galsatia.pgs.com.galsatia.model.assets.BriefAsset
import galsatia.utils.ThreadUtils
import galsatia.pgs.com.galsatia.utils.files.FileUtils
import galsatia.pgs.com.galsatia.utils.Log2.Logger

internal object BriefManager {
    /**
     * When true, mapResponsesToBriefs logs both versions of each matched brief and notes when
     * nothing changed.
     */
    private val debugLogging = false

    /**
     * Wraps the database query in a Single, so it runs when subscribed rather than when called.
     * The result is copied into a new ArrayList, so callers can remove items from it without
     * touching the DAO's list.
     */
    private fun loadBriefsByItinerary(context: Context, itineraryId: Int): Single<List<Brief>> {
        return Single.create { emitter ->
            try {
                val list = DatabaseManager
                        .getInstance(context)
                        .briefDao
                        .findAllByItineraryId(itineraryId)
                emitter.onSuccess(ArrayList(list))
            } catch (e: SQLException) {
                Logger.logException(e)
                emitter.onError(e)
            }
        }
    }

    /**
     * Example: stored days 1, 2, 3 and response days 2, 3, 4. Brief 1 is deleted, briefs 2 and 3
     * are compared with their responses, and day 4 is created. The emitted list holds one brief
     * per response, in response order.
     */
    fun syncBriefs(
            context: Context,
            pItinerary: Itinerary,
            pBriefResponseList: List<DayBrief>): Single<List<Brief>> {
        val assetDao = DatabaseManager.getInstance(context).assetDao
        val briefAssetDao = DatabaseManager.getInstance(context).briefAssetDao
        val briefDao = DatabaseManager.getInstance(context).briefDao

        ThreadUtils.logOnMainThread("updating briefs")
        // The id is force-unwrapped, so an itinerary without an id throws before any database work
        // starts.
        return loadBriefsByItinerary(context, pItinerary.id!!).flatMap { dbBriefs ->
            deleteStaleBriefs(
                    dbBriefs,
                    pBriefResponseList,
                    briefAssetDao,
                    assetDao,
                    briefDao
            ).flatMap {
                // briefs still present in the response are matched against the fresh data
                val copy = ArrayList(dbBriefs)
                // Removing the deleted briefs leaves only survivors to match by indexOf in
                // mapResponsesToBriefs.
                copy.removeAll(it)
                mapResponsesToBriefs(
                        copy,
                        pBriefResponseList,
                        context,
                        pItinerary,
                        assetDao,
                        briefDao,
                        briefAssetDao
                )
            }
        }
    }

    /**
     * Builds a Brief from each response and looks for a stored one that Brief's equals treats as
     * equal. A changed match is merged, an unchanged match only has its URLs copied, and a
     * response with no match becomes a new brief. The object emitted for each response is always
     * newBrief, never the stored instance.
     */
    private fun mapResponsesToBriefs(
            briefs: List<Brief>,
            responses: List<DayBrief>,
            context: Context,
            itinerary: Itinerary,
            assetDao: AssetDao,
            briefDao: BriefDao,
            briefAssetDao: BriefAssetDao): Single<List<Brief>> {
        return Observable.fromIterable(responses)
                .flatMap { pBriefResponse ->
                    var newBrief = fromBriefResponse(pBriefResponse)
                    val oldBriefIndex = briefs.indexOf(newBrief)
                    if (oldBriefIndex != -1) {
                        val oldBrief = briefs[oldBriefIndex]
                        if (debugLogging) {
                            Logger.logInfoWithTag(
                                    javaClass,
                                    "comparing:\nold:$oldBrief\nnew:$newBrief"
                            )
                        }
                        if (!oldBrief.isSameBrief(newBrief)) {
                            newBrief = mergeBrief(
                                    newBrief,
                                    oldBrief,
                                    assetDao,
                                    briefDao,
                                    briefAssetDao
                            )
                            // Starts the download task once per changed brief, so one sync can
                            // call startTask several times.
                            scheduleBriefTask(context, itinerary.id!!)
                        } else {
                            // Even when isSameBrief reports no change, the stored brief and its
                            // assets still take the response's file and photo URLs.
                            copyBriefFields(oldBrief, newBrief, assetDao, briefDao)
                            if (debugLogging) {
                                Logger.logInfoWithTag(javaClass, "nothing has changed")
                            }
                        }
                    } else {
                        newBrief = createBrief(
                                itinerary,
                                newBrief,
                                briefDao,
                                assetDao,
                                briefAssetDao
                        )
                        scheduleBriefTask(context, itinerary.id!!)
                    }
                    Observable.just(newBrief)
                }.toList()
    }

    /**
     * Copies the two URL fields onto the stored brief and points its matching assets at them. Each
     * asset is refreshed first so its type field is loaded before it is compared.
     */
    private fun copyBriefFields(oldBrief: Brief,
                                newBrief: Brief,
                                assetDao: AssetDao,
                                briefDao: BriefDao) {
        oldBrief.fileUrl = newBrief.fileUrl
        oldBrief.dailyPhoto = newBrief.dailyPhoto
        // Iterates over a copy of the brief's asset collection, so DAO calls cannot alter the
        // loop's source. Entries with no asset are skipped.
        for (briefAsset in ArrayList(oldBrief.briefAssets)) {
            val asset = briefAsset.asset ?: continue
            assetDao.refresh(asset)
            if (asset.type == "BRIEF_DAILY_IMAGE") {
                asset.url = newBrief.dailyPhoto
                assetDao.update(asset)
            }
            if (asset.type == "BRIEF_DETAILS_DOC") {
                asset.url = newBrief.fileUrl
                assetDao.update(asset)
            }
        }
        briefDao.update(oldBrief)
    }

    /**
     * Keeps only stored briefs whose day appears in no response, and deletes each one inside
     * doOnNext. The emitted list holds exactly the deleted briefs, so syncBriefs can remove them
     * from its working copy.
     */
    private fun deleteStaleBriefs(dbBriefs: List<Brief>,
                                  pBriefResponseList: List<DayBrief>,
                                  briefAssetDao: BriefAssetDao,
                                  assetDao: AssetDao,
                                  briefDao: BriefDao): Single<List<Brief>> {
        return Observable.fromIterable(dbBriefs)
                .filter { dbBrief ->
                    !pBriefResponseList.any { it.day == dbBrief.day }
                }
                .doOnNext { brief ->
                    val briefAssets = ArrayList(brief.briefAssets)
                    // For each linked asset, the downloaded file is removed first, then the asset
                    // row, then the join row. The brief row is deleted last, after every row that
                    // links to it is gone.
                    var j = 0
                    while (j < briefAssets.size) {
                        val briefAsset = briefAssets[j]
                        if (briefAsset != null && briefAsset.asset != null) {
                            val asset = briefAsset.asset
                            assetDao.refresh(asset)
                            if (!TextUtils.isEmpty(asset.localPath)) {
                                FileUtils.deleteFileAt(asset.localPath!!)
                            }

                            assetDao.delete(asset)
                            Logger.logInfoWithTag(javaClass, "deleted $asset")

                            briefAssetDao.delete(briefAsset)
                            Logger.logInfoWithTag(javaClass, "deleted $briefAsset")
                        }
                        j++
                    }

                    briefDao.delete(brief)
                    Logger.logInfoWithTag(javaClass, "deleted $brief")
                }
                .toList()
    }

    /**
     * The "brief" key names the task kind for this itinerary in DownloadTaskManager.
     */
    private fun scheduleBriefTask(context: Context, pItineraryId: Int) {
        DownloadTaskManager.getInstance(context).startTask(pItineraryId, "brief")
    }

    /**
     * Used for a first import: every response becomes a new brief with its two assets, and nothing
     * is compared or deleted. An empty response list marks the itinerary's brief task as failed
     * before the empty list is emitted.
     */
    fun createBriefs(
            context: Context,
            itinerary: Itinerary,
            pBriefResponseList: List<DayBrief>): Single<List<Brief>> {
        val briefDao = DatabaseManager.getInstance(context).briefDao
        val briefAssetDao = DatabaseManager.getInstance(context).briefAssetDao
        val assetDao = DatabaseManager.getInstance(context).assetDao

        ThreadUtils.logOnMainThread("Creating briefs")
        markEmptyBriefTask(context, itinerary.id!!, pBriefResponseList)
        return Observable.fromIterable(pBriefResponseList)
                .flatMap { pBriefResponse ->
                    val newBrief = fromBriefResponse(pBriefResponse)
                    createBrief(itinerary, newBrief, briefDao, assetDao, briefAssetDao)
                    Observable.just<Brief>(newBrief)
                }.toList()
    }

    /**
     * Keeps the stored row's identity while taking the new content. A brief with two assets has
     * its asset URLs and file names replaced and its old files deleted. Any other non-zero count
     * only logs a warning and leaves the assets as they are.
     */
    private fun mergeBrief(newBrief: Brief,
                           oldBrief: Brief,
                           assetDao: AssetDao,
                           briefDao: BriefDao,
                           briefAssetDao: BriefAssetDao): Brief {
        val briefAssets = ArrayList(oldBrief.briefAssets)
        // An old brief with no assets gets a fresh set created through createBrief. newBrief takes
        // over oldBrief's id first, so that call rewrites the existing row.
        if (briefAssets.size == 0) {
            Logger.logInfoWithTag(
                    javaClass,
                    "old brief had 0 assets creating"
            )
            newBrief.id = oldBrief.id
            // Returns early, so the id and itinerary assignment below is skipped; createBrief sets
            // the itinerary itself.
            return createBrief(
                    oldBrief.itinerary!!,
                    newBrief,
                    briefDao,
                    assetDao,
                    briefAssetDao
            )
        } else if (briefAssets.size == 2) {
            refreshBriefAssetFiles(newBrief, assetDao, briefAssets)
        } else {
            Logger.logWarningWithTag(
                    javaClass,
                    "old brief has wrong amount of BriefAssets"
            )
        }
        // Setting the old id makes update write over the existing row instead of adding one.
        newBrief.id = oldBrief.id
        newBrief.itinerary = oldBrief.itinerary
        briefDao.update(newBrief)
        Logger.logInfoWithTag(javaClass, "updated $newBrief")
        return newBrief
    }

    /**
     * For each linked asset, the stale local file is deleted and localPath is cleared. The URL is
     * then taken from newBrief by asset type, and fileName is derived from that URL.
     */
    private fun refreshBriefAssetFiles(newBrief: Brief,
                                       assetDao: AssetDao,
                                       briefAssets: ArrayList<BriefAsset>) {
        var i = 0
        while (i < briefAssets.size) {
            val briefAsset = briefAssets[i]
            val asset = briefAsset.asset
            if (asset != null) {
                assetDao.refresh(asset)
                if (!TextUtils.isEmpty(asset.localPath)) {
                    FileUtils.deleteFileAt(asset.localPath!!)
                    Logger.logInfoWithTag(javaClass, "deleted file " + asset.localPath)
                    asset.localPath = null
                }
                val type = asset.type
                // An asset type other than the two brief types is logged as an exception and ends
                // up with a null url.
                val url: String? = when (type) {
                    "BRIEF_DETAILS_DOC" -> newBrief.fileUrl
                    "BRIEF_DAILY_IMAGE" -> newBrief.dailyPhoto
                    else -> {
                        Logger.logException(Exception("brief has wrong type of asset"))
                        null
                    }
                }
                asset.url = url
                asset.fileName = FileUtils.getFileName(url)
                // createOrUpdate persists both the cleared localPath and the new URL in one write.
                assetDao.createOrUpdate(asset)
                Logger.logInfoWithTag(javaClass, "updated $asset")
            } else {
                Logger.logException(Exception("no asset in $briefAsset"))
            }
            i++
        }
    }

    /**
     * Saves the brief first, so the join rows created below can refer to it. It then creates the
     * image asset and the document asset, each saved before its BriefAsset join row. Each asset's
     * fileName is derived from its URL.
     */
    fun createBrief(pItinerary: Itinerary, pNewBrief: Brief, pBriefDao: BriefDao,
                    pAssetDao: AssetDao, pBriefAssetDao: BriefAssetDao): Brief {
        pNewBrief.itinerary = pItinerary
        // createOrUpdate updates the row in place when pNewBrief already carries an id, as it does
        // when called from mergeBrief.
        pBriefDao.createOrUpdate(pNewBrief)
        Logger.logInfoWithTag(javaClass, "created $pNewBrief")
        val asset = Asset()
        asset.itinerary = pItinerary
        asset.type = "BRIEF_DAILY_IMAGE"
        asset.url = pNewBrief.dailyPhoto
        asset.fileName = FileUtils.getFileName(pNewBrief.dailyPhoto)
        pAssetDao.createOrUpdate(asset)
        Logger.logInfoWithTag(javaClass, "Created $asset")
        val briefAsset = BriefAsset()
        briefAsset.setBrief(pNewBrief)
        briefAsset.asset = asset
        pBriefAssetDao.createOrUpdate(briefAsset)
        Logger.logInfoWithTag(javaClass, "Created $briefAsset")
        val docAsset = Asset()
        docAsset.type = "BRIEF_DETAILS_DOC"
        docAsset.url = pNewBrief.fileUrl
        docAsset.itinerary = pItinerary
        docAsset.fileName = FileUtils.getFileName(pNewBrief.fileUrl)
        pAssetDao.createOrUpdate(docAsset)
        Logger.logInfoWithTag(javaClass, "Created $docAsset")
        val briefDocAsset = BriefAsset()
        briefDocAsset.setBrief(pNewBrief)
        briefDocAsset.asset = docAsset
        pBriefAssetDao.createOrUpdate(briefDocAsset)
        Logger.logInfoWithTag(javaClass, "Created $briefDocAsset")
        return pNewBrief
    }

    /**
     * Does nothing for a non-empty list. An empty list means there is no brief to download, so the
     * itinerary's "brief" task is marked failed.
     */
    private fun markEmptyBriefTask(context: Context, pItineraryId: Int, pBriefResponseList: List<DayBrief>) {
        if (pBriefResponseList.isEmpty()) {
            DownloadTaskManager.getInstance(context).failTask(pItineraryId, "brief")
            Logger.logInfoWithTag(javaClass, "Set BRIEF as empty")
        }
    }

    /**
     * The returned Brief has no id and no itinerary; those are set later by createBrief or
     * mergeBrief.
     */
    fun fromBriefResponse(pBriefResponse: DayBrief): Brief {
        val briefModel = Brief()
        briefModel.day = pBriefResponse.day
        briefModel.headline = pBriefResponse.headline
        briefModel.lastUpdate = pBriefResponse.lastUpdate
        briefModel.shortInformation = pBriefResponse.shortInformation
        briefModel.dailyPhoto = pBriefResponse.dailyPhoto
        briefModel.fileUrl = pBriefResponse.detailsFileUrl
        briefModel.webpageUrl = pBriefResponse.detailsWebpageUrl
        briefModel.location = pBriefResponse.toLocation()
        return briefModel
    }

    fun getBriefItems(context: Context, itinerary: Itinerary): Single<List<SbiDayViewModel>> {
        return getBriefItemsWithFlag(context, itinerary, false)
    }

    /**
     * The itinerary's departure date is used as the current time, and a null date throws.
     */
    private fun getBriefItemsWithFlag(
            context: Context,
            pItinerary: Itinerary,
            pOfflineMode: Boolean): Single<List<SbiDayViewModel>> {
        val currentTime = pItinerary.departureDate!!
        return loadBriefItems(context, pItinerary, currentTime, pOfflineMode)
    }

    /**
     * In online mode, each brief's location, the location's asset and every weather row are
     * refreshed from the database. The brief's own assets are refreshed in both modes, because
     * buildBriefItem reads their localPath and type.
     */
    fun loadBriefItems(context: Context, itinerary: Itinerary, currentTime: Long,
                       offlineMode: Boolean): Single<List<SbiDayViewModel>> {
        val assetDao = DatabaseManager.getInstance(context).assetDao
        val locationDao = DatabaseManager.getInstance(context).locationDao
        val weatherDao = DatabaseManager.getInstance(context).weatherDao

        return loadBriefsByItinerary(context, itinerary.id!!)
                .toObservable()
                .flatMap { briefs -> Observable.fromIterable(briefs) }
                .doOnNext { brief ->
                    if (!offlineMode) {
                        if (brief.location != null) {
                            locationDao.refresh(brief.location)
                            if (brief.location!!.asset != null) {
                                assetDao.refresh(brief.location!!.asset)
                            }

                            if (brief.location!!.weatherList != null) {
                                for (weather in brief.location!!.weatherList!!) {
                                    weatherDao.refresh(weather)
                                }
                            }
                        }
                    }

                    if (brief.briefAssets != null) {
                        for (briefAsset in brief.briefAssets) {
                            if (briefAsset.asset != null) {
                                assetDao.refresh(briefAsset.asset)
                            }
                        }
                    }
                }
                .map<SbiDayViewModel> { brief -> buildBriefItem(context, itinerary, brief, currentTime, offlineMode) }
                .toList()
    }

    /**
     * Builds the view model, then attaches whatever content is available. Weather and location
     * documents are attached only online, and each file-backed asset is attached only when its
     * localPath is not empty.
     */
    private fun buildBriefItem(context: Context, itinerary: Itinerary, brief: Brief, currentTime: Long,
                               offlineMode: Boolean): SbiDayViewModel {
        val day = SbiDayViewModel(context, itinerary, brief, currentTime)
        val briefLocation = brief.location
        if (!offlineMode && briefLocation != null) {
            if (briefLocation.weatherList != null) {
                if (briefLocation.weatherList!!.isNotEmpty()) {
                    // Only the first weather row in iteration order is used; any later rows are
                    // ignored.
                    val weather = briefLocation.weatherList!!.iterator().next()
                    var weatherForecast: WeatherForecast? = null
                    if (!TextUtils.isEmpty(weather.json)) {
                        val retrofitSingleton: ApiClient = ApiClient.getInstance(context)
                        weatherForecast = retrofitSingleton.nullSerializingGson.fromJson(
                                weather.json,
                                WeatherForecast::class.java
                        )
                    }

                    // When the stored JSON is empty, the forecast set on the view model is null
                    // rather than left unset.
                    day.setWeatherForecast(weatherForecast)
                }
            }

            val locationAsset = briefLocation.asset
            if (locationAsset != null) {
                if (!TextUtils.isEmpty(locationAsset.localPath)) {
                    if (locationAsset.type == "LOCATION_DOCS") {
                        day.setLocationDocs(briefLocation.asset)
                    }
                }
            }
        }

        val briefAssetList = brief.briefAssets
        if (briefAssetList != null) {
            for (briefAsset in briefAssetList) {
                if (briefAsset.asset != null) {
                    if (!TextUtils.isEmpty(briefAsset.asset!!.localPath)) {
                        if (briefAsset.asset!!.type == "BRIEF_DAILY_IMAGE") {
                            day.setDailyImage(briefAsset.asset)
                        }

                        // The daily image is attached in both modes, but the details document is
                        // attached only when online.
                        if (!offlineMode) {
                            if (briefAsset.asset!!.type == "BRIEF_DETAILS_DOC") {
                                day.setDetailsDoc(briefAsset.asset)
                            }
                        }
                    }
                }
            }
        }
        return day
    }

}
