/*
 * RecyclerView adapter that lists day view models, one row per day, and sends every button tap to
 * SbiListActivity, which opens a link, asset, overview or journal. Click listeners are attached
 * once per holder and look up the row's current position when tapped. selectedPosition is the
 * shared state between those listeners and onBindViewHolder: it marks the single row whose short
 * text is expanded. setItems swaps the whole list and redraws.
 */
package galsatia.pgs.com.galsatia.features.sbi.view.adapter

import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.appex.audley.R
import galsatia.pgs.com.galsatia.features.sbi.view.activity.SbiListActivity
import galsatia.pgs.com.galsatia.features.sbi.model.SbiDayViewModel

class SbiListAdapter(val briefActivity: SbiListActivity, private val hideDates: Boolean, private val hideJournal: Boolean) : RecyclerView.Adapter<SbiListAdapter.ViewHolder>() {

    /**
     * Backing list, replaced only through setItems; every click listener indexes it by adapter
     * position.
     */
    val sbiDayVms = ArrayList<SbiDayViewModel>()
    /**
     * -1 means no row is expanded; at most one row is expanded at a time.
     */
    var selectedPosition: Int = -1

    /**
     * Null or empty makes binding fall back to the R.string.overview text.
     */
    private var overviewLabel: String? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val dayText: TextView = view.findViewById(R.id.dayText)
        val dateText: TextView = view.findViewById(R.id.dateText)
        val shortInfoText: TextView = view.findViewById(R.id.shortInfoText)
        val overviewButton: TextView = view.findViewById(R.id.overviewButton)
        val detailsButton: TextView = view.findViewById(R.id.detailsButton)
        val journalButton: TextView = view.findViewById(R.id.journalButton)
        val accommodationImage: ImageView = view.findViewById(R.id.accomodationImage)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val view = this.briefActivity.layoutInflater.inflate(R.layout.item_itinerary_in_brief_list_element, viewGroup, false)

        val holder = ViewHolder(view)

        // Listeners outlive any single bind, so they read adapterPosition at tap time; -1 (no
        // position, e.g. while a change is pending) is ignored.
        holder.accommodationImage.setOnClickListener {
            holder.adapterPosition.takeIf { it != -1 }?.also {
                val sbiDayVm = sbiDayVms[it]
                if (sbiDayVm.hasAccommodation) {

                    val link = sbiDayVm.accommodationName
                    val title = viewGroup.context.getString(R.string.accommodation)
                    // A non-empty link wins; otherwise accommodationAsset must be non-null or the
                    // !! throws.
                    if (!link.isNullOrEmpty()) {
                        this.briefActivity.openLink(link!!, title)
                    } else {
                        val assetUrl = sbiDayVm.accommodationAsset!!
                        this.briefActivity.openAsset(assetUrl, title)
                    }
                }
            }

        }

        holder.overviewButton.setOnClickListener {
            holder.adapterPosition.takeIf { it != -1 }?.also {
                val sbiDayVm = sbiDayVms[it]
                // itemId is required to be non-null for any row whose overview can be tapped.
                this.briefActivity.openOverview(sbiDayVm.itemId!!)
            }
        }

        holder.detailsButton.setOnClickListener {
            holder.adapterPosition.takeIf { it != -1 }?.also {
                val sbiDayVm = sbiDayVms[it]
                // This uses the same link-first, asset-fallback order as the accommodation image.
                if (sbiDayVm.hasDetails) {
                    val title = viewGroup.context.getString(R.string.details)
                    val link = sbiDayVm.detailsName
                    if (!link.isNullOrEmpty()) {
                        this.briefActivity.openLink(link!!, title)
                    } else {
                        val assetUrl = sbiDayVm.detailsAsset!!
                        this.briefActivity.openAsset(assetUrl, title)
                    }
                }
            }

        }

        holder.journalButton.setOnClickListener {
            holder.adapterPosition.takeIf { it != -1 }?.also {
                val sbiDayVm = sbiDayVms[it]
                this.briefActivity.openJournal(sbiDayVm.itemId!!)
            }
        }

        holder.shortInfoText.setOnClickListener {
            val position = holder.adapterPosition
            if (position == -1) return@setOnClickListener
            // Example: nothing open, tap row 2 gives selected 2; tap row 5 refreshes 2, selects 5,
            // refreshes 5; tap row 5 again refreshes 5, clears to -1, refreshes 5.
            if (selectedPosition == -1) {
                // there is no opened item
                selectedPosition = position
            } else {
                // there is an item that is already opened
                this@SbiListAdapter.notifyItemChanged(selectedPosition)
                if (position == selectedPosition) {
                    selectedPosition = -1
                } else {
                    selectedPosition = position
                }
            }
            this@SbiListAdapter.notifyItemChanged(position)
        }

        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, i: Int) {
        val sbiDayVm = sbiDayVms[i]

        // Each visibility is set in both branches because holders are recycled; otherwise a view
        // hidden for one day would stay hidden for the next.
        if (hideDates) {
            holder.dateText.visibility = View.GONE
            holder.dayText.visibility = View.GONE
        } else {
            holder.dateText.visibility = View.VISIBLE
            holder.dayText.visibility = View.VISIBLE
            holder.dateText.text = sbiDayVm.dateLabel
            holder.dayText.text = sbiDayVm.dayTitle
        }

        if (hideJournal) {
            holder.journalButton.visibility = View.GONE
        } else {
            holder.journalButton.visibility = View.VISIBLE
        }

        // The expanded row shows its whole text, and every other row is capped at three lines.
        if (i == this.selectedPosition) {
            holder.shortInfoText.maxLines = Integer.MAX_VALUE
        } else {
            holder.shortInfoText.maxLines = 3
        }

        holder.shortInfoText.text = sbiDayVm.shortInfo

        if (TextUtils.isEmpty(overviewLabel)) {
            holder.overviewButton.setText(R.string.overview)
        } else {
            holder.overviewButton.text = overviewLabel
        }

        if (sbiDayVm.hasAccommodation) {
            holder.accommodationImage.visibility = View.VISIBLE
        } else {
            holder.accommodationImage.visibility = View.GONE
        }

        if (sbiDayVm.hasDetails) {
            holder.detailsButton.visibility = View.VISIBLE
        } else {
            holder.detailsButton.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return sbiDayVms.size
    }

    fun setItems(sbiDayVMs: Collection<SbiDayViewModel>) {
        // The lock lives in the companion object, so it is shared by all instances. It covers only
        // the clear and addAll, and notification follows outside it.
        synchronized(lock) {
            sbiDayVms.clear()
            sbiDayVms.addAll(sbiDayVMs)
        }
        // Every row rebinds. selectedPosition is left unchanged, so it now points at the same
        // index in the new list.
        notifyDataSetChanged()
    }

    fun setOverviewLabel(overviewBtnLabel: String) {
        // The label applies to every row, so all rows are redrawn.
        this.overviewLabel = overviewBtnLabel
        notifyDataSetChanged()
    }

    companion object {
        private val lock = Any()
    }
}
