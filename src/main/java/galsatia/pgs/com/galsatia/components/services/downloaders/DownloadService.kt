/*
 * Downloads an itinerary's missing asset files one by one and records each local path in the asset
 * table. While this runs, DownloadTaskManager holds a running flag and a progress value for the
 * task, and the flag is cleared however the run ends. Subclasses supply the asset types and may
 * override validateDownload to reject a saved file; a rejection ends the run early. The service is
 * put in the foreground only when the intent asks for it.
 */
package galsatia.pgs.com.galsatia.components.services.downloaders

import android.app.IntentService
import android.content.Intent
import android.text.TextUtils
import java.io.File
import java.io.IOException
import galsatia.pgs.com.galsatia.components.dao.AssetDao
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.network.retrofit.ApiClient
import galsatia.pgs.com.galsatia.components.taskmanager.DownloadTaskManager
import galsatia.pgs.com.galsatia.features.notifications.NotificationHelper
import galsatia.pgs.com.galsatia.itinerary.AssetRepository
import galsatia.pgs.com.galsatia.model.assets.Asset
import galsatia.pgs.com.galsatia.utils.Log2.Logger

/**
 * Base of the asset downloaders. A subclass tags the intent with its task ("DownloadTask" extra)
 * and calls startDownload with the asset types it fetches; the files of the itinerary in
 * "ITINERARY_ID" are then downloaded one after another and the task's progress is reported to
 * DownloadTaskManager: 0..100, -2 for a failure, -3 when the storage is full.
 */
abstract class DownloadService : IntentService("DownloadService") {

    /**
     * Set in onCreate; startDownload dereferences it with !!, so it must not be called before the
     * service is created.
     */
    protected var assetDao: AssetDao? = null

    /**
     * Kept in a field so sendLoadingProgress, which subclasses also call from validateDownload,
     * reports against the task read from the current intent.
     */
    private var taskType: String = ""

    override fun onCreate() {
        super.onCreate()
        assetDao = DatabaseManager.getInstance(this).assetDao
    }

    /**
     * Downloads every asset of the given types that has a URL but no file yet.
     */
    fun startDownload(intent: Intent, vararg types: String) {
        // Started with startForegroundService (ServiceLauncher), so the service must go to the
        // foreground right away.
        val foreground = intent.getBooleanExtra("FOREGROUND_KEY", false)
        if (foreground) {
            startForeground(DOWNLOAD_NOTIFICATION_ID, NotificationHelper.createDataRefreshNotification(applicationContext))
        }

        // A missing id reads as -1 and is passed on unchanged to the repository and the task
        // manager.
        val itineraryId = intent.getIntExtra("ITINERARY_ID", -1)
        taskType = intent.getStringExtra("DownloadTask") ?: ""
        val taskManager = DownloadTaskManager.getInstance(this)
        // The flag goes up before the asset query, so a failure while listing is still covered by
        // the finally block that clears it.
        taskManager.setTaskFlag(itineraryId, taskType, true)
        try {
            val assets = AssetRepository.getAssetListsByTypes(this, itineraryId, *types)
                    .flatMapIterable { it }
                    .filter { !isDownloaded(it) }
                    .toList()
                    .blockingGet()
            // Only assets with no existing local file make it into the list, so a rerun skips what
            // is already on disk.
            taskManager.startTask(itineraryId, taskType)

            for ((index, asset) in assets.withIndex()) {
                // A null file means a wrong type, path or file name, already logged; it is skipped.
                val file = AssetRepository.getAssetFile(this, asset) ?: continue
                if (!file.exists()) {
                    // The file must exist before downloadFile writes into it.
                    file.createNewFile()
                }
                ApiClient.getInstance(this).downloadFile(asset.url, file)
                asset.localPath = file.absolutePath
                assetDao!!.update(asset)

                // A failed validation has reported its own progress code.
                if (!validateDownload(itineraryId, asset, file)) {
                    // The return still runs the finally block, so the flag is cleared and the
                    // foreground is stopped.
                    return
                }
                // Integer percent after each file: with 3 assets this sends 33, 66 and 100.
                sendLoadingProgress((index + 1) * 100 / assets.size, itineraryId, null)
            }
            // Also covers an empty list: the loop never divides by zero and 100 is still sent.
            sendLoadingProgress(100, itineraryId, null)
        } catch (e: IOException) {
            Logger.logException(e)
            // The check matches the whole exception message exactly, so any other text counts as a
            // general failure with -2.
            if (e.message == "write failed: ENOSPC (No space left on device)") {
                sendLoadingProgress(-3, itineraryId, e)
            } else {
                sendLoadingProgress(-2, itineraryId, e)
            }
        } finally {
            taskManager.setTaskFlag(itineraryId, taskType, false)
            if (foreground) {
                stopForeground(true)
            }
        }
    }

    /**
     * Checks a saved file; returns false when the download must be treated as failed, after
     * reporting the failure with sendLoadingProgress.
     */
    open fun validateDownload(taskId: Int, asset: Asset, savedFile: File): Boolean = true

    /**
     * Reports the progress (or a negative failure code) of this service's task for the itinerary
     * [taskId].
     */
    fun sendLoadingProgress(code: Int, taskId: Int, e: Throwable?) {
        DownloadTaskManager.getInstance(this).setTaskProgress(taskId, taskType, code, e)
    }

    /**
     * True only when a path is recorded and the file is still present; a recorded path whose file
     * was deleted is downloaded again.
     */
    private fun isDownloaded(asset: Asset): Boolean =
            !TextUtils.isEmpty(asset.localPath) && File(asset.localPath).exists()

    companion object {
        private const val DOWNLOAD_NOTIFICATION_ID = 99400
    }
}
