/*
 * Launches a background download for one itinerary: start() puts the id into an intent and
 * launches this service, and onHandleIntent tags that intent and hands it to the inherited
 * startDownload.
 */
package galsatia.pgs.com.galsatia.features.sbi.service

import android.content.Context
import android.content.Intent
import galsatia.pgs.com.galsatia.components.services.ServiceLauncher
import galsatia.pgs.com.galsatia.components.services.downloaders.DownloadService

class BriefDownloadService : DownloadService() {

    override fun onHandleIntent(workIntent: Intent?) {
        // A null intent throws here before anything is downloaded.
        workIntent!!.putExtra("DownloadTask", "brief")
        startDownload(workIntent, "BRIEF_DAILY_IMAGE", "BRIEF_DETAILS_DOC")
    }

    companion object {

        fun start(context: Context, itineraryId: Int, foreground: Boolean) {
            val intent = Intent(context, BriefDownloadService::class.java)
            intent.putExtra("ITINERARY_ID", itineraryId)
            ServiceLauncher.startForegroundOrService(context, intent, foreground)
        }
    }
}
