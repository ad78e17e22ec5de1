/*
 * Starts journal image downloads for an itinerary. The companion's start puts the itinerary id
 * into an intent and passes it to ServiceLauncher. onHandleIntent marks that intent as a journal
 * task and hands it to the inherited startDownload with the JOURNAL_IMAGE type.
 */
package galsatia.pgs.com.galsatia.features.journals.service

import android.content.Context
import android.content.Intent
import galsatia.pgs.com.galsatia.components.services.ServiceLauncher
import galsatia.pgs.com.galsatia.components.services.downloaders.DownloadService

class JournalDownloadService : DownloadService() {

    override fun onHandleIntent(intent: Intent?) {
        intent!!.putExtra("DownloadTask", "journal")
        startDownload(intent, "JOURNAL_IMAGE")
    }

    companion object JournalDownloadCompanion {
        fun start(context: Context, itineraryId: Int, foreground: Boolean) {
            val intent = Intent(context, JournalDownloadService::class.java)
            intent.putExtra("ITINERARY_ID", itineraryId)
            ServiceLauncher.startForegroundOrService(context, intent, foreground)
        }
    }
}
