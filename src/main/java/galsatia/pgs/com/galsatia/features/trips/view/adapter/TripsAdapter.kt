/*
 * Shows the saved trips in a RecyclerView and handles opening and deleting them for
 * SavedTripsActivity. A row whose reference equals currentReference is drawn highlighted with a
 * Current label, and the open button passes the row's reference to activity.switchTrip. Delete
 * asks for confirmation first. An inspiration then leaves the list at once, while an itinerary is
 * deleted on the io scheduler and leaves the list only when that completes. Both paths notify the
 * server through ReferenceHistoryService, and if the removed trip was the current one, they switch
 * to the last reference in history.
 */
package galsatia.pgs.com.galsatia.features.trips.view.adapter

import android.content.DialogInterface
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.appex.audley.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import galsatia.pgs.com.galsatia.components.base.activity.sendAnalyticsEvent
import galsatia.pgs.com.galsatia.components.services.ReferenceHistoryService
import galsatia.pgs.com.galsatia.components.taskmanager.DownloadTaskManager
import galsatia.pgs.com.galsatia.itinerary.InspirationManager
import galsatia.pgs.com.galsatia.itinerary.ItineraryRepository
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingCompletableObserver
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingSingleObserver
import galsatia.pgs.com.galsatia.features.maps.service.OfflineMapsDownloadService
import galsatia.pgs.com.galsatia.features.notifications.events.readstate.ReadStateEventsHolder
import galsatia.pgs.com.galsatia.features.trips.model.TripModel
import galsatia.pgs.com.galsatia.features.trips.view.activity.SavedTripsActivity
import galsatia.utils.LocaleUtils
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.pgs.com.galsatia.utils.login.LoginViewStyler
import galsatia.pgs.com.galsatia.utils.ui.ViewUtils
import galsatia.pgs.com.galsatia.utils.ui.adapter.BaseListAdapter

internal class TripsAdapter(
        val activity: SavedTripsActivity,
        val currentReference: String?,
        private val mReferenceHistoryService: ReferenceHistoryService) : BaseListAdapter<TripModel, TripsAdapter.TripViewHolder>() {

    private val layoutInflater: LayoutInflater

    /**
     * Resolved once in init and reused for every highlighted row.
     */
    private val selectionColor: Int

    init {
        layoutInflater = LayoutInflater.from(activity)
        selectionColor = ContextCompat.getColor(activity, R.color.trips_selection_color)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TripViewHolder {
        val holder: TripViewHolder
        val itemView = layoutInflater.inflate(R.layout.item_trips_list_itinerary_element, parent, false)
        holder = TripViewHolder(itemView)
        // Listeners are attached once per holder, so the row is found from getAdapterPosition at
        // click time. The position is NO_POSITION while a removal or layout is pending, and in
        // that case the click only logs a warning.
        holder.deleteButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val position = holder.getAdapterPosition()
                if (position != RecyclerView.NO_POSITION) {
                    val tripModel = this@TripsAdapter.getItem(position)
                    val isInsp = tripModel.inspiration
                    this@TripsAdapter.showDeleteDialog(isInsp, tripModel)
                } else {
                    Logger.logWarning("no position while trying to delete")
                }
            }
        })
        holder.openButton.setOnClickListener { v ->
            val adapterPosition = holder.getAdapterPosition()
            if (adapterPosition != RecyclerView.NO_POSITION) {
                val tripViewModel = this@TripsAdapter.getItem(adapterPosition)
                Logger.logInfoWithTag(javaClass,
                        "Open button clicked, tripmode ref:" + tripViewModel.referenceNumber +
                                ", isInsp:" + tripViewModel.inspiration)
                activity.switchTrip(this@TripsAdapter.getItem(adapterPosition).referenceNumber,
                        currentReference,
                        tripViewModel.inspiration)
            } else {
                Logger.logWarning("no position while trying to open")
            }
        }
        return holder
    }

    private fun showDeleteDialog(inspiration: Boolean, tripModel: TripModel) {
        val adb = AlertDialog.Builder(activity)
        adb.setTitle(activity.resources.getString(R.string.delete_itinerary_title))
        adb.setMessage(activity.resources.getString(R.string.delete_itinerary_message))
        // Itineraries are matched by id rather than by the clicked position, because the list can
        // change while the dialog is open. Inspirations pass the model straight through.
        adb.setPositiveButton(activity.resources.getString(R.string.yes), { dialog, which ->
            if (!inspiration) {
                deleteItinerary(items.indexOfFirst { it.id == tripModel.id })
            } else {
                deleteInspiration(tripModel)
            }
        })
        adb.setNegativeButton(activity.resources.getString(R.string.no), NoOpClickListener)
        adb.create().show()
    }

    /**
     * The row leaves the adapter first, then the stored inspiration is removed, then the server is
     * told. Unlike itineraries, nothing here waits for a result before the list changes. Analytics
     * gets the reference with its region stripped by LocaleUtils.
     */
    protected fun deleteInspiration(tripModel: TripModel) {
        Logger.logInfoWithTag(javaClass, "Remove button clicked for inspiration ref: " + tripModel.referenceNumber)
        val itemRef = tripModel.referenceNumber
        removeTripById(tripModel.id)
        InspirationManager().removeInspirationByRef(activity, itemRef)
        mReferenceHistoryService.sendRemoveInfoToServer(itemRef).subscribe(createRemoveObserver())
        handleRemovedReference(itemRef)
        activity.sendAnalyticsEvent(R.string.ga_event_category_delete, R.string.ga_event_action_inspiration_delete, {
            LocaleUtils.stripRegion(itemRef)
        })
    }

    protected fun deleteItinerary(position: Int) {
        // The dialog looks the position up again on confirm, so an itinerary already removed
        // meanwhile gives -1.
        if (position in 0 until items.size) {
            val itineraryId = getItem(position).id
            val ref = getItem(position).referenceNumber
            Logger.logInfoWithTag(javaClass, "Removing itinerary at pos " + position + " with ref: " + ref)
            // The server notice is sent before the local delete and independently of it, so it
            // goes out even if the database delete fails.
            mReferenceHistoryService.sendRemoveInfoToServer(ref).subscribe(createRemoveObserver())
            // observeOn the main thread is needed because onComplete changes the adapter list and
            // its views. The captured itineraryId picks the row instead of the position, since
            // positions can shift before completion.
            ItineraryRepository.deleteItinerary(activity.applicationContext, itineraryId, ref)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ErrorLoggingCompletableObserver() {
                        override fun onSubscribe(d: Disposable) {

                        }

                        override fun onComplete() {
                            removeTripById(itineraryId)
                            EventBus.getDefault().post(ReadStateEventsHolder())
                            handleRemovedReference(ref)
                            activity.sendAnalyticsEvent(R.string.ga_event_category_delete, R.string.ga_event_action_itinerary_delete, { LocaleUtils.stripRegion(ref) })
                        }
                    })
            // The itinerary's offline map download is stopped and its mapOffline task failed right
            // away, without waiting for the delete to complete.
            OfflineMapsDownloadService.stopDownload(activity, itineraryId)
            DownloadTaskManager.getInstance(activity).failTask(itineraryId, "mapOffline")
        } else {
            Logger.logWarning("Position higher than adapter items size")
        }
    }

    /**
     * Each call builds a new observer. On success it only logs, and the disposable is not kept, so
     * nothing here cancels the request.
     */
    private fun createRemoveObserver(): ErrorLoggingSingleObserver<ResponseBody> {
        return object : ErrorLoggingSingleObserver<ResponseBody>() {

            override fun onSubscribe(d: Disposable) {

            }

            override fun onSuccess(t: ResponseBody) {
                Logger.logInfoWithTag(javaClass, "Info about removing refcode sent to server")
            }
        }
    }

    /**
     * Acts only when the removed reference is the current one, and then falls back to the last
     * reference in history. For example, deleting current reference A while history holds B
     * switches to B with an empty current reference. With an empty history, it only refreshes the
     * notification state.
     */
    protected fun handleRemovedReference(ref: String) {
        if (ref == currentReference) {
            val refModel = mReferenceHistoryService.getLastRefCode()
            val refCode = refModel.refCode
            val inspiration = refModel.isInspiration
            if (TextUtils.isEmpty(refCode)) {
                activity.refreshNotificationsState()
            } else {
                activity.switchTrip(refCode, "", inspiration)
            }
        }
    }

    override fun onBindViewHolder(holder: TripViewHolder, position: Int) {
        val tripModel = getItem(position)
        holder.dateView.text = tripModel.date
        holder.titleView.text = tripModel.title
        holder.daysView.text = tripModel.duration
        // When this LoginViewStyler check passes, the day count is shown and the title gets extra
        // bottom spacing.
        if (LoginViewStyler.isAudley()) {
            holder.daysView.visibility = View.VISIBLE
            val context = holder.daysView.context
            val resources = context.resources
            // Converts 8 dp to pixels for the display density, for example 16 px at density 2.0,
            // truncated by toInt. The result is used as both the bottom padding and the bottom
            // margin of the title.
            val values = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
            holder.titleView.setPadding(0, 0, 0, values)
            val titleMarginParams = holder.titleView.layoutParams as ViewGroup.MarginLayoutParams
            titleMarginParams.setMargins(0, 0, 0, values)
        }
        // Recycled holders keep their earlier styling, so both branches set the row background,
        // the text colors, and the open button's background, label and color. As ARGB ints, -0x1
        // is opaque white and -0x1000000 is opaque black.
        if (currentReference == tripModel.referenceNumber) {
            holder.itemView.setBackgroundColor(selectionColor)
            holder.dateView.setTextColor(-0x1)
            holder.titleView.setTextColor(-0x1)
            holder.daysView.setTextColor(-0x1)
            holder.deleteButton.setBackgroundResource(R.drawable.btn_trips_current_background)
            holder.deleteButton.setTextColor(-0x1000000)
            holder.openButton.setBackgroundResource(R.drawable.btn_trips_current_background)
            holder.openButton.setText(R.string.current)
            holder.openButton.setTextColor(-0x1000000)
        } else {
            ViewUtils.setBackgroundCompat(holder.itemView,
                    ContextCompat.getDrawable(holder.itemView.context, R.drawable.shape_my_trips_inactive_background))
            holder.dateView.setTextColor(-0x1000000)
            holder.titleView.setTextColor(-0x1000000)
            holder.daysView.setTextColor(-0x1000000)
            holder.openButton.setBackgroundResource(R.drawable.btn_standard_selector)
            holder.openButton.setText(R.string.open)
            holder.openButton.setTextColor(-0x1)
        }
    }

    /**
     * Scans the list and removes only the first row with the id, calling notifyItemRemoved at that
     * index so the list animates. An empty list or an unknown id changes nothing.
     */
    protected fun removeTripById(idToBeRemoved: Int) {
        Logger.logInfoWithTag(javaClass, "Want to remove trip from adapter id: " + idToBeRemoved)
        val maxPos = items.size - 1
        if (maxPos >= 0) {
            var index = 0
            while (index <= maxPos) {
                if (items[index].id == idToBeRemoved) {
                    Logger.logInfoWithTag(javaClass, "Item found, removing")
                    items.removeAt(index)
                    notifyItemRemoved(index)
                    break
                }
                index++
            }
        }
    }

    /**
     * Looks up the row's views once per holder, so binding does not repeat findViewById.
     */
    class TripViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateView: TextView = itemView.findViewById(R.id.date_tv)

        val titleView: TextView = itemView.findViewById(R.id.title_tv)

        val deleteButton: TextView = itemView.findViewById(R.id.delete_btn)

        val daysView: TextView = itemView.findViewById(R.id.days_num_tv)

        val openButton: TextView = itemView.findViewById(R.id.open_btn)

    }

    /**
     * Does nothing on No, because AlertDialog dismisses itself when a button is pressed.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
        }
    }
}
