/*
 * Stores and fetches asset records through DatabaseManager's assetDao and moves their files on
 * disk, exposing each operation as an RxJava Single or Observable. Reads come in two kinds:
 * loadAssetList collects remote assets per type, and loadAssetArrayList returns locally stored
 * ones. Create and replace first persist a record, then call downloadAsset. downloadAsset resolves
 * the target file through getAssetFile, fetches it with ApiClient and writes the resulting
 * localPath back to the database. getAssetFile picks the directory by asset type and may save a
 * file name it derives from the URL.
 */
package galsatia.pgs.com.galsatia.itinerary

import android.content.Context
import android.text.TextUtils
import com.j256.ormlite.dao.ForeignCollection
import io.reactivex.Observable
import io.reactivex.Single
import org.jetbrains.annotations.NotNull
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.network.retrofit.ApiClient
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.model.assets.Asset
import galsatia.pgs.com.galsatia.model.location.PoiItinerary
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.pgs.com.galsatia.utils.files.FileUtils
import java.io.File
import java.io.IOException

object AssetRepository {

    /**
     * Chooses a source by type. POI_ICONS yields at most the single icon asset. POI_IMAGE and
     * POI_DOCS walk the itinerary's PoiItinerary links. Any other type asks the DAO for remote
     * assets. A RuntimeException is logged and swallowed, so the Single still succeeds with
     * whatever was collected, possibly an empty list.
     */
    private fun loadAssetList(@NotNull context: Context, @NotNull itineraryId: Int, @NotNull assetType: String): Single<MutableList<Asset>> {
        return Single.create { emitter ->

            var assetList = mutableListOf<Asset>()

            try {
                if (assetType == "POI_ICONS") {
                    val icons = DatabaseManager.getInstance(context).assetDao.findPoiIcon()
                    if (icons != null)
                        assetList.add(icons)
                    else
                        Logger.logWarning("POI ICONS asset not found")
                } else if (assetType == "POI_IMAGE" || assetType == "POI_DOCS") {
                    val itinerary = DatabaseManager.getInstance(context).itineraryDao.queryForId(itineraryId)
                    val poiItineraries: ForeignCollection<PoiItinerary> = itinerary.poiItineraryCollection

                    for (poiItinerary in poiItineraries) {
                        val poi = poiItinerary.poi
                        if (poi != null) {
                            // findByPoiId returns one asset, so each POI adds at most one entry. A
                            // POI whose asset has a different type adds nothing.
                            val poiAsset = DatabaseManager.getInstance(context).assetDao.findByPoiId(poi.id)
                            // Only assets of the requested type with a non-empty URL are kept; POI
                            // entries with no such asset or no URL are skipped.
                            if (poiAsset != null && poiAsset.type == assetType && !TextUtils.isEmpty(poiAsset.url)) {
                                assetList.add(poiAsset)
                            }
                        }
                    }
                } else {
                    // This replaces the list object rather than appending, so the result is
                    // exactly what the DAO returned.
                    assetList = DatabaseManager.getInstance(context).assetDao.findRemoteByItineraryAndType(itineraryId, assetType) as MutableList<Asset>
                }
            } catch (e: RuntimeException) {
                Logger.logException(e)
            }

            // A fresh ArrayList is emitted, so subscribers do not share the list instance the DAO
            // returned.
            emitter.onSuccess(ArrayList(assetList))
        }
    }

    /**
     * Unlike loadAssetList, a RuntimeException here becomes onError, so a failing type ends the
     * stream built on it.
     */
    private fun loadAssetArrayList(@NotNull context: Context, @NotNull itineraryId: Int, @NotNull assetType: String): Single<ArrayList<Asset>> {

        return Single.create { emitter ->
            try {
                val assetList = DatabaseManager.getInstance(context).assetDao.findLocalByItineraryAndType(itineraryId, assetType)
                emitter.onSuccess(ArrayList(assetList))
            } catch (e: RuntimeException) {
                Logger.logException(e)
                emitter.onError(e)
            }

        }

    }

    /**
     * Emits one ArrayList per requested type, and each may be empty. With no types the Observable
     * completes without items. flatMap can interleave results, so the order of lists is not tied
     * to the argument order by this code.
     */
    fun getAssetArrayListsByTypes(@NotNull context: Context, @NotNull itineraryId: Int, @NotNull vararg typesOfAsset: String): Observable<ArrayList<Asset>> {
        return Observable.fromIterable(typesOfAsset.asList())
                .flatMap { typeOfAsset: String  ->  loadAssetArrayList(context, itineraryId, typeOfAsset).toObservable() }
    }

    /**
     * Flattens each type's list, drops assets with an empty URL and regroups the rest into one
     * List per type. For POI_IMAGE and POI_DOCS that means two emissions. Because loadAssetList
     * swallows RuntimeExceptions, a failing type shows up as an empty list instead of an error.
     */
    fun getAssetListsByTypes(@NotNull context: Context, @NotNull itineraryId: Int, @NotNull vararg typesOfAsset: String): Observable<List<Asset>> {
        return Observable.fromIterable(typesOfAsset.asList())
                .flatMap { typeOfAsset: String ->
                    loadAssetList(context, itineraryId, typeOfAsset)
                            .toObservable()
                            .flatMap { assets: MutableList<Asset> ->
                                Observable.fromIterable(assets) }
                            .filter { asset: Asset -> !TextUtils.isEmpty(asset.url) }
                            .toList()
                            .toObservable()
                }
    }

    fun deleteAsset(@NotNull context: Context, @NotNull asset: Asset): Single<Boolean> {// TODO: rename and split methods
        return Single.create { emitter ->
            val assetDao = DatabaseManager.getInstance(context).assetDao
            // Reloads the row before anything else, so the file deleted next uses the stored
            // localPath rather than a possibly stale in-memory one.
            assetDao.refresh(asset)
            if (!TextUtils.isEmpty(asset.localPath)) {
                FileUtils.deleteFileAt(asset.localPath)
            }

            val result = assetDao.delete(asset)
            Logger.logInfoWithTag(javaClass, "deleted $asset")
            // Succeeds with true only when exactly one row was deleted. The file is removed before
            // the row, even if the row delete then affects nothing.
            emitter.onSuccess(result == 1)
        }
    }

    fun getAssetById(@NotNull context: Context, @NotNull id:Int): Single<Asset?> {
        return Single.create { emitter ->
            val asset = DatabaseManager.getInstance(context).assetDao.queryForId(id)
            emitter.onSuccess(asset)
        }
    }

    fun createItineraryAsset(@NotNull context: Context, @NotNull itinerary: Itinerary, @NotNull assetType: String ): Single<Asset> {
        // The work sits inside flatMap, so database writes and the download happen on
        // subscription, not when this method is called.
        return Single.just(assetType).flatMap {
            val assetDao = DatabaseManager.getInstance(context).assetDao
            val asset = Asset()
            asset.itinerary = itinerary

            asset.type = assetType
            // ITINERARY_BACKGROUND_IMAGE takes the itinerary photo. Every other type, whatever it
            // is, takes the operator logo.
            val url = when(assetType) {
                "ITINERARY_BACKGROUND_IMAGE" -> itinerary.photo
                else -> itinerary.operatorLogo
            }

            asset.url = url
            // TODO: Check if asset file exist by URL (slash/last/part) and use it if possible
            asset.fileName = FileUtils.getFileName(url)

            // The record is saved before downloading, so downloadAsset's later update targets an
            // existing row.
            assetDao.createOrUpdate(asset)
            Logger.logInfoWithTag(javaClass, "created $asset")

            downloadAsset(context, asset)
        }
    }

    /**
     * Reuses the record when exactly one matches: its file is deleted and its URL and file name
     * are replaced. With zero or several matches, all are deleted and a new record is built from
     * newUrl. A null result from the DAO fails the Single with IllegalStateException.
     */
    fun replaceItineraryAsset(@NotNull context: Context, newUrl: String, itinerary: Itinerary, assetType: String): Single<Asset> {
        return Single.just(assetType).flatMap {
            val assetDao = DatabaseManager.getInstance(context).assetDao

            val assets = assetDao.findByItineraryAndType(itinerary.id!!, assetType)

            val asset: Asset?

            if (assets == null) {
                Logger.logException(Exception("No such asset"))
                return@flatMap Single.error<Asset>(IllegalStateException("No such asset"))
            }

            if (assets.size == 1) {
                asset = assets[0]
                if (!TextUtils.isEmpty(asset.localPath)) {
                    FileUtils.deleteFileAt(asset.localPath)
                    Logger.logInfoWithTag(javaClass, "removed file ${asset.localPath}")
                }

            } else {
                // This branch handles both the empty and the duplicate case. After it, every
                // matching row and its file are gone, leaving room for the single new record.
                assets.forEach { remove ->
                    if (!TextUtils.isEmpty(remove.localPath)) {
                        FileUtils.deleteFileAt(remove.localPath)
                        Logger.logInfoWithTag(javaClass, "removed file ${remove.localPath}")
                    }

                    assetDao.delete(remove)
                    Logger.logInfoWithTag(javaClass, "removed $remove")
                }

                asset = null
            }

            // The apply block runs only when asset is null, so the reused record keeps its id and
            // the new one gets its fields here.
            var assetToUpdate: Asset = asset ?: Asset().apply {
                this.type = assetType
                this.itinerary = itinerary

                // TODO: Check if asset file exist by URL (slash/last/part) and use it if possible
                this.fileName = FileUtils.getFileName(newUrl)
                this.url = newUrl

                Logger.logInfoWithTag(this@AssetRepository.javaClass, "created new $this")
            }

            assetToUpdate.let {
                if (asset != null) {
                    // Clears the path of the file deleted above, so the row does not point at a
                    // missing file if the download fails.
                    it.localPath = null
                    // TODO: Check if asset file exist by URL (slash/last/part) and use it if possible
                    it.fileName = FileUtils.getFileName(newUrl)
                    it.url = newUrl
                }
            }

            assetDao.createOrUpdate(assetToUpdate)
            Logger.logInfoWithTag(javaClass, "updated $assetToUpdate")

            downloadAsset(context, assetToUpdate)
        }
    }

    /**
     * Runs as soon as it is called rather than on subscription; the returned Single only carries
     * the outcome. With an empty URL the asset comes back untouched and nothing is downloaded.
     * Only IOException is turned into an error Single; other exceptions reach the caller directly.
     */
    fun downloadAsset(@NotNull context: Context, @NotNull asset: Asset): Single<Asset> {
        if (TextUtils.isEmpty(asset.url)) {
            Logger.logWarningWithTag(javaClass, "Asset Url is empty")
            return Single.just(asset)
        }

        try {
            val localPath = downloadAssetFile(context, asset)
            asset.localPath = localPath
            DatabaseManager.getInstance(context).assetDao.update(asset)
        } catch (e: IOException) {
            Logger.logException(e)
            return Single.error(e)
        }

        return Single.just(asset)
    }


    private fun downloadAssetFile(@NotNull context: Context, @NotNull asset: Asset): String {
        // A null from getAssetFile becomes an IOException, so downloadAsset reports it as an error
        // Single.
        val file = getAssetFile(context, asset) ?: throw IOException("Wrong path ot filename")
        if (!file.exists()) {
            file.createNewFile()
        }

        ApiClient.getInstance(context).downloadFile(asset.url , file)
        return file.absolutePath
    }

    /**
     * The directory depends on the type. POI_ICONS share one icon directory. POI files go to
     * poiPath/type/id; for example, a POI_IMAGE asset with id 7 on POI 3 goes to
     * getPoiPath(context, 3) + "/POI_IMAGE/7". The two itinerary image types omit the id, giving
     * one folder per type. Returns null when the path or the file name cannot be determined.
     */
    fun getAssetFile(@NotNull context: Context, @NotNull asset: Asset): File? {

        val path = when (asset.type) {
            "POI_ICONS" -> {
                FileUtils.getPoiIconDir(context)
            }
            "POI_IMAGE", "POI_DOCS" -> {
                FileUtils.getPoiPath(context, asset.poi.id) + "/" + asset.type + "/" + asset.id
            }
            "OVERLAY_IMG" -> {
                FileUtils.getFilePath(context, asset.inspiration.id) + "/" + asset.type + "/" + asset.id
            }
            "ITINERARY_BACKGROUND_IMAGE", "ITINERARY_LOGO_IMAGE" -> {
                if (asset.itinerary == null) {
                    return null // TODO wrong asset
                }
                FileUtils.getFilePath(context, asset.itinerary.id) + "/" + asset.type
            }
            else -> {
                if (asset.itinerary == null) {
                    return null // TODO wrong asset
                }
                FileUtils.getFilePath(context, asset.itinerary.id) + "/" + asset.type + "/" + asset.id
            }
        }


        if (TextUtils.isEmpty(path)) {
            Logger.logException(Exception("Asset path is empty"))
            return null
        }

        // A file name or a URL is required, since the name can only be recovered from the URL.
        if (TextUtils.isEmpty(asset.fileName) && TextUtils.isEmpty(asset.url)){
            Logger.logException(Exception("Asset file name is null but URL is also a null"))
            return null
        }

        if (TextUtils.isEmpty(asset.fileName)) {
            val filenameFromURL = FileUtils.getFileName(asset.url)
            if (TextUtils.isEmpty(filenameFromURL)) {
                Logger.logException(Exception("Asset filename was null and can't recreate it from URL"))
                return null
            }
            // Side effect: the derived name is saved to the database, so later lookups find it
            // without parsing the URL again.
            asset.fileName = filenameFromURL
            DatabaseManager.getInstance(context).assetDao.update(asset)
        }

        val dir = File(path)
        // The directory is ensured before the File is returned, so downloadAssetFile can call
        // createNewFile in it.
        FileUtils.ensureDirectory(dir)
        return File(dir, asset.fileName)
    }
}
