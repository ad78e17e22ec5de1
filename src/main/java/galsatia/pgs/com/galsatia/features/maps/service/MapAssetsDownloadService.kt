/*
 * Downloads the map assets of one itinerary through the shared DownloadService flow and unpacks
 * the POI icon archive into the POI icon directory. start packs the itinerary id into an Intent
 * and hands it to ServiceLauncher. onHandleIntent tags that intent as the "mapAssets" task and
 * requests four asset types. validateDownload then rejects a saved icon archive that fails to
 * unzip.
 */
package galsatia.pgs.com.galsatia.features.maps.service

import android.content.Context
import android.content.Intent
import java.io.File
import java.io.IOException
import galsatia.pgs.com.galsatia.components.services.ServiceLauncher
import galsatia.pgs.com.galsatia.components.services.downloaders.DownloadService
import galsatia.pgs.com.galsatia.model.assets.Asset
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.utils.ZipExtractor
import galsatia.pgs.com.galsatia.utils.files.FileUtils

class MapAssetsDownloadService : DownloadService() {

    companion object {
        /**
         * The foreground flag is passed straight to ServiceLauncher, which picks how the service
         * is started.
         */
        fun start(context: Context, itineraryId: Int, foreground: Boolean) {
            val intent = Intent(context, MapAssetsDownloadService::class.java)
            intent.putExtra("ITINERARY_ID", itineraryId)

            ServiceLauncher.startForegroundOrService(context, intent, foreground)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        // The intent is marked as the "mapAssets" task before startDownload reads it; a null
        // intent throws here.
        intent!!.putExtra("DownloadTask", "mapAssets")

        startDownload(intent, "POI_ICONS", "LOCATION_DOCS", "POI_DOCS", "POI_IMAGE")
    }

    /**
     * Returns true for every asset that is not POI_ICONS, and also for POI_ICONS when the icon
     * directory still does not exist after mkdirs. Returns false only when unzipping throws an
     * IOException.
     */
    override fun validateDownload(taskId: Int, asset: Asset, savedFile: File): Boolean{
        if (asset.type == "POI_ICONS") {
            val dir = FileUtils.getPoiIconDir(this)
            val file = File(dir)

            file.mkdirs()

            // Unzip files into icons directory
            Logger.logDebug(javaClass, "Saving poi icons zip to " + file.absolutePath)
            // mkdirs returns false for a directory that already exists, so this exists check
            // covers both new and existing directories.
            if (file.exists()) {

                try {
                    ZipExtractor.unzip(savedFile, file)
                } catch (e: IOException) {
                    Logger.logException(e)

                    // Clearing localPath and saving it stops the asset from being recorded as
                    // present on disk after a failed unzip.
                    asset.localPath = null
                    assetDao!!.update(asset)

                    // -3 reports a full storage, -2 any other failure
                    if (e.message == "write failed: ENOSPC (No space left on device)") {
                        sendLoadingProgress(-3, taskId, e)
                    } else {
                        sendLoadingProgress(-2, taskId, e)
                    }

                    return false
                }
            }
        }

        return true
    }
}
