/*
 * Decides what happens when the user asks for the itinerary map. Depending on the state of the
 * offline maps download and on connectivity, it opens the map straight away, warns that a download
 * is still running, offers a choice between online use and downloading, or reports that there is
 * no connection. showMapDialog is the entry point: it reads the task manager state from
 * ItineraryHolder and the progress of the "mapOffline" task, then branches to one of the private
 * dialogs. Each dialog builds its own AlertDialog, and its buttons open MapActivity's itinerary
 * route, start or stop OfflineMapsDownloadService, or record an analytics event.
 * showStoringMapsDialog is public as well, so a download can be confirmed without going through
 * the map flow.
 */
package galsatia.pgs.com.galsatia.features.maps

import android.app.Activity
import android.support.v7.app.AlertDialog
import com.appex.audley.R
import galsatia.pgs.com.galsatia.components.base.activity.BaseActivity
import galsatia.pgs.com.galsatia.components.base.activity.sendAnalyticsEvent
import galsatia.pgs.com.galsatia.components.base.app.BaseApp
import galsatia.pgs.com.galsatia.components.holders.ItineraryHolder
import galsatia.pgs.com.galsatia.features.home.view.activity.MainActivity
import galsatia.pgs.com.galsatia.features.maps.service.OfflineMapsDownloadService
import galsatia.pgs.com.galsatia.features.maps.view.activity.MapActivity

class OfflineMapsDialogs {

    /**
     * Checks if offline maps are downloading and if so offers a choice to either use the map with
     * online data or stop the download.
     * @param activity needed for creating dialog
     * @param daysFromStart passed on to the map screen and the download service
     * @param dayId needed to show right day in map
     * @param itineraryOperatorName is used for analytics tracking
     */
    fun showMapDialog(activity: Activity, daysFromStart: Int, dayId: Int? = null,
                      itineraryOperatorName: String = "") {

        val taskManager = ItineraryHolder.getInstance(activity).getTaskManagerState()
        // Connectivity is read once, before any dialog opens, and only the choice dialog path uses
        // it; it is not checked again when a button is pressed.
        val isConnected = (activity.application as BaseApp).isConnected()

        if(taskManager == null) {  // maps download has not started yet
            showMapsChoice(activity, daysFromStart, isConnected, dayId, itineraryOperatorName)
        }
        else {  // maybe download is in progress

            val task = taskManager.getTask("mapOffline")
            val progress = task.getProgress()
            // Progress from 0 to 99 counts as in progress, and 100 or more counts as finished. Any
            // negative value, for example -1, falls through to the last branch and is handled the
            // same way as having no task manager.
            if (progress > -1 && progress < 100) {
                // task is not completed yet
                showDownloadDialog(activity, daysFromStart, dayId, itineraryOperatorName)
            }
            else if (progress >= 100) {
                // start map activity with offline maps
                (activity.application as BaseApp).trackItineraryEvent(R.string.ga_event_category_maps,
                        R.string.ga_event_action_maps_usage_offline, itineraryOperatorName)
                // A finished download opens the map directly, with no dialog and no connectivity
                // check.
                MapActivity.itineraryRoute.open(activity, daysFromStart, dayId)
            }
            else {
                showMapsChoice(activity, daysFromStart, isConnected, dayId, itineraryOperatorName)
            }
        }
    }

    private fun showMapsChoice(activity: Activity, daysFromStart: Int, connected: Boolean,
                               dayId: Int?, itineraryOperatorName: String) {

        // Only a connected device is offered online use or a download; without a connection the
        // user gets a notice with no path to the map or to a download.
        if (connected) {
            showOnlineOnlyDialog(activity, daysFromStart, dayId, itineraryOperatorName)
        }
        else {
            showNoInternetDialog(activity)
        }
    }

    /**
     * Shown while the download runs. The positive button opens the map on online data and leaves
     * the download going. The negative button stops the download for the same daysFromStart and
     * does not open the map.
     */
    private fun showDownloadDialog(activity: Activity, daysFromStart: Int, dayId: Int?,
                                   itineraryOperatorName: String) {

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(activity.resources.getString(R.string.maps_downloading_dialog_title))
        builder.setMessage(activity.resources.getString(R.string.maps_data_transfer_message_both))
        builder.setPositiveButton(activity.resources.getString(R.string.data_transfer_online)) { _, _ ->
            (activity.application as BaseApp).trackItineraryEvent(R.string.ga_event_category_maps,
                    R.string.ga_event_action_maps_usage_online, itineraryOperatorName)
            MapActivity.itineraryRoute.open(activity, daysFromStart, dayId)
        }
        builder.setNegativeButton(activity.resources.getString(R.string.map_download_stop_notification_button)) { _, _ ->
            OfflineMapsDownloadService.stopDownload(activity, daysFromStart)
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * The negative button does not download by itself; it chains to showStoringMapsDialog, so the
     * user confirms a second time before anything starts.
     */
    private fun showOnlineOnlyDialog(activity: Activity, daysFromStart: Int, dayId: Int?, itineraryOperatorName: String) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(activity.resources.getString(R.string.download_off_maps))
        builder.setMessage(activity.resources.getString(R.string.maps_data_transfer_message_online_only))
        builder.setPositiveButton(activity.resources.getString(R.string.data_transfer_online)) { _, _ ->
            (activity.application as BaseApp).trackItineraryEvent(R.string.ga_event_category_maps,
                    R.string.ga_event_action_maps_usage_online, itineraryOperatorName)
            MapActivity.itineraryRoute.open(activity, daysFromStart, dayId)
        }
        builder.setNegativeButton(activity.resources.getString(R.string.load_offline_maps)) { _, _ ->
            showStoringMapsDialog(activity, daysFromStart)
        }
        builder.show()
    }

    /**
     * Shows a dialog for the user to confirm starting the offline maps download
     * @param activity needed for creating dialog
     * @param daysFromStart passed on to the download service
     */
    fun showStoringMapsDialog(activity: Activity, daysFromStart: Int){
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(activity.resources.getString(R.string.storing_offline_maps))
        builder.setMessage(activity.resources.getString(R.string.map_downloading_info))
        // The download starts only on this button, and a MainActivity also refreshes its progress
        // display. The activity must be a BaseActivity, or the cast below throws
        // ClassCastException after startDownload has already run.
        builder.setPositiveButton(activity.resources.getString(R.string.continue_download_message)) { _, _ ->
            OfflineMapsDownloadService.startDownload(activity, daysFromStart)
            if (activity is MainActivity) {
                activity.setMapProgress()
            }

            (activity as BaseActivity).sendAnalyticsEvent(R.string.ga_event_category_maps,
                    R.string.ga_event_action_maps_offline_download_start)
        }
        // Cancel only closes the dialog, with no download and no analytics event.
        builder.setNegativeButton(activity.resources.getString(R.string.cancel_map_download)) { _, _ -> }
        builder.show()
    }

    /**
     * The only button is a dismiss button, so nothing is opened or started from here.
     */
    private fun showNoInternetDialog(activity: Activity) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(activity.resources.getString(R.string.no_maps_internet_dialog))
        builder.setMessage(activity.resources.getString(R.string.no_maps_internet_dialog_msg))
        builder.setPositiveButton(activity.resources.getString(R.string.dismiss)) { _, _ -> }
        builder.show()
    }
}
