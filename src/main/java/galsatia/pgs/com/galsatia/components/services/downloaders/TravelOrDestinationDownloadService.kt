/*
 * Service that runs one of two document downloads, chosen by the DOWNLOADER_MODE extra. The
 * companion starters set that extra along with ITINERARY_ID and launch through ServiceLauncher.
 * onHandleIntent maps the mode to a task name and a document type, then hands the same intent to
 * startDownload.
 */
package galsatia.pgs.com.galsatia.components.services.downloaders

import android.content.Context
import android.content.Intent

import galsatia.pgs.com.galsatia.components.services.ServiceLauncher

class TravelOrDestinationDownloadService : DownloadService() {
    override fun onHandleIntent(intent: Intent?) {
        // intent!! throws when the service receives a null intent. An unknown or missing mode
        // matches no branch, so nothing is downloaded.
        val mode: String? = intent!!.getStringExtra("DOWNLOADER_MODE")
        when (mode) {
            "TRAVEL_MODE" -> {
                intent.putExtra("DownloadTask", "travel")
                startDownload(intent, "TRAVEL_DOC")
            }
            "DESTINATION_MODE" -> {
                intent.putExtra("DownloadTask", "destination")
                startDownload(intent, "DESTINATION_DOC")
            }
        }
    }

    companion object {

        /**
         * For example, startDestinationDownload(ctx, 7, false) sends DESTINATION_MODE with
         * ITINERARY_ID 7 through startService on every API level.
         */
        fun startDestinationDownload(context: Context, itineraryId: Int, foreground: Boolean) {
            val travelDownloadIntent = Intent(context, TravelOrDestinationDownloadService::class.java)
            travelDownloadIntent.putExtra("DOWNLOADER_MODE", "DESTINATION_MODE")
            travelDownloadIntent.putExtra("ITINERARY_ID", itineraryId)

            ServiceLauncher.startForegroundOrService(context, travelDownloadIntent, foreground)
        }

        fun startTravelDownload(context: Context, itineraryId: Int, foreground: Boolean) {
            val travelDownloadIntent = Intent(context, TravelOrDestinationDownloadService::class.java)
            travelDownloadIntent.putExtra("DOWNLOADER_MODE", "TRAVEL_MODE")
            travelDownloadIntent.putExtra("ITINERARY_ID", itineraryId)
            ServiceLauncher.startForegroundOrService(context, travelDownloadIntent, foreground)
        }
    }
}
