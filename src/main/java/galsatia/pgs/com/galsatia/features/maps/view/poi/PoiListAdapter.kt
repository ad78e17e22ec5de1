/*
 * Builds a RecyclerView menu of map layers. It holds an optional labels row, a satellite row, one
 * row per labelled POI icon, and a show-all row that appears once there are at least three POIs.
 * Each row is a PoiItem. Control rows are identified only by their drawable in iconRes, so click
 * handling and every lookup compare iconRes with drawable ids rather than using fixed positions.
 * Clicks flip isSelected and report through PoiListListener. updateButtons keeps the
 * show-all/clear row in step with how many POIs are selected. selectPois, selectSatellite and
 * selectLabels apply a selection from code and report it through the same listener.
 */
package galsatia.pgs.com.galsatia.features.maps.view.poi

import android.content.Context
import android.graphics.BitmapFactory
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.appex.audley.R
import galsatia.pgs.com.galsatia.components.network.NetworkChecker
import galsatia.pgs.com.galsatia.features.maps.poi.PoiIcon
import galsatia.pgs.com.galsatia.utils.Log2.Logger

internal class PoiListAdapter(context: Context, poiIcons: ArrayList<PoiIcon>, showLabelsOption: Boolean, poiAdapterListener: PoiListAdapter.PoiListListener) : RecyclerView.Adapter<PoiListAdapter.PoiViewHolder>() {

    private val listener: PoiListListener
    /**
     * Order is labels row (if any), satellite row, POI rows in the order of poiIcons, then the
     * show-all row (if any).
     */
    private val poiList = ArrayList<PoiItem>()

    init {
        listener = poiAdapterListener

        // Because this row is optional, the satellite row sits at index 0 or 1, and lookups search
        // by iconRes instead.
        if (showLabelsOption) {
            val labelsItem = PoiItem(context.getString(R.string.maps_show_all_labels_icon_title), R.drawable.ic_maps_show_labels)
            poiList.add(labelsItem)
        }

        val satellitePoi = PoiItem(context.getString(R.string.maps_satellite_icon_title), R.drawable.ic_maps_satellite)
        poiList.add(satellitePoi)

        var count = 0

        for (icon in poiIcons) {
            // Icons without a label get no row and do not count toward the show-all threshold.
            if (icon.label == null) {
                Logger.logException(Exception("PoiIcon with null label"))

                continue
            }

            count++

            val item = PoiItem(icon.label!!, icon.localPath, icon.getIconId())
            poiList.add(item)
        }

        // With two labelled icons no show-all row is added; with three or more it is appended
        // last.
        if (count >= 3) {
            val showAllPoi = PoiItem(context.getString(R.string.maps_show_all_icon_title), R.drawable.ic_maps_show_all)
            poiList.add(showAllPoi)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PoiViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_poi_list_element, parent, false)

        return PoiViewHolder(view)
    }

    override fun onBindViewHolder(holder: PoiViewHolder, position: Int) {
        val item = poiList[position]

        holder.label.text = item.title

        if (item.isSelected) {
            holder.check.visibility = View.VISIBLE
        } else {
            holder.check.visibility = View.GONE
        }

        // POI rows draw from their file path and control rows from their resource; a POI row with
        // a null path does not set the image here.
        if (item.isPoi) {
            item.iconPath?.let { path ->
                holder.image.setImageBitmap(BitmapFactory.decodeFile(path))
            }
        } else {
            item.iconRes?.let { res ->
                holder.image.setImageResource(res)
            }
        }

        // A new listener is set on each bind and captures this bind's item and position.
        holder.rootView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val context = holder.rootView.context

                // These options are used to enable/disable the map feature
                if (item.iconRes == null || item.iconRes!! != R.drawable.ic_maps_satellite) {
                    if (item.iconRes == null || item.iconRes!! != R.drawable.ic_maps_show_labels) {
                        if (item.iconRes == null || item.iconRes!! != R.drawable.ic_maps_clear) {
                            if (item.iconRes == null || item.iconRes!! != R.drawable.ic_maps_show_all) {
                                // These options are used to enable/disable POIs
                                item.isSelected = !item.isSelected

                                listener.onPoiToggled(item.isSelected, item.title)

                                notifyItemChanged(position)

                                // After a single POI toggle, updateButtons decides whether the
                                // last row shows Clear or All.
                                updateButtons(context)
                            } else {
                                // SHOW ALL
                                for (i in poiList.indices) {
                                    // Only rows with a poiId are selected and reported, so a POI
                                    // row whose id is null is skipped, and rows already on are
                                    // reported again.
                                    if (poiList[i].poiId != null) {
                                        poiList[i].isSelected = true

                                        listener.onPoiToggled(true, poiList[i].title)

                                        notifyItemChanged(i)
                                    }
                                }

                                // The same row now acts as Clear, so its next click takes the
                                // CLEAR ALL branch.
                                item.iconRes = R.drawable.ic_maps_clear
                                item.title = context.getString(R.string.maps_clear_icon_title)

                                notifyItemChanged(position)
                            }
                        } else {
                            // CLEAR ALL
                            for (i in poiList.indices) {
                                // POI rows with an id are switched off and reported, and the
                                // labels row, if present, is deselected as well.
                                if (poiList[i].poiId != null) {
                                    poiList[i].isSelected = false

                                    listener.onPoiToggled(false, poiList[i].title)

                                    notifyItemChanged(i)
                                } else if (poiList[i].iconRes != null && poiList[i].iconRes!! == R.drawable.ic_maps_show_labels) {
                                    // Disable the labels also
                                    poiList[i].isSelected = false

                                    listener.onLabelsToggled(item.isSelected)

                                    notifyItemChanged(i)
                                }
                            }

                            // The row goes back to being the show-all row.
                            item.iconRes = R.drawable.ic_maps_show_all
                            item.title = context.getString(R.string.maps_show_all_icon_title)

                            notifyItemChanged(position)
                        }
                    } else {
                        // The labels row is a plain toggle with no network check.
                        item.isSelected = !item.isSelected

                        listener.onLabelsToggled(item.isSelected)

                        notifyItemChanged(position)
                    }
                } else {
                    // Satellite imagery can only be turned on or off while connected; when offline
                    // only a toast is shown and the row keeps its state.
                    if (NetworkChecker.isConnected(context)) {
                        item.isSelected = !item.isSelected

                        listener.onSatelliteToggled(item.isSelected)

                        notifyItemChanged(position)
                    } else {
                        Toast.makeText(context, context.getString(R.string.maps_satellite_error_no_internet), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return poiList.size
    }

    /**
     * Turns matching POI rows on and reports each match, even if the row was already on; nothing
     * is turned off. The context is needed only so updateButtons can load the button titles.
     */
    fun selectPois(context: Context, poiIds: ArrayList<Int>) {
        if (poiIds.isEmpty()) {
            return
        }

        var update = false

        for (poiId in poiIds) {
            for (i in poiList.indices) {
                if (poiId == poiList[i].poiId) {
                    poiList[i].isSelected = true

                    listener.onPoiToggled(true, poiList[i].title)

                    update = true
                }
            }
        }

        if (update) {
            notifyDataSetChanged()
            updateButtons(context)
        }
    }

    /**
     * Ids of selected POI rows in list order; control rows and POI rows with a null id are never
     * included.
     */
    fun getSelectedPoiIds(): ArrayList<Int> {
        val poiIds = ArrayList<Int>()

        for (poi in poiList) {
            if (poi.poiId != null) {
                if (poi.isSelected) {
                    poiIds.add(poi.poiId)
                }
            }
        }

        return poiIds
    }

    /**
     * Returns false when the adapter was built without the labels row.
     */
    fun isLabelsShown(): Boolean{
        var item: PoiItem? = null

        for (poi in poiList) {
            if (poi.iconRes != null && poi.iconRes!! == R.drawable.ic_maps_show_labels) {
                item = poi
                break
            }
        }

        if (item == null) {
            return false
        }

        return item.isSelected
    }

    fun isSatelliteOn(): Boolean {
        var item: PoiItem? = null

        for (poi in poiList) {
            if (poi.iconRes != null && poi.iconRes!! == R.drawable.ic_maps_satellite) {
                item = poi
                break
            }
        }

        if (item == null) {
            return false
        }

        return item.isSelected
    }

    /**
     * Turns satellite on without the network check used by a click, and reports true even if it
     * was already on.
     */
    fun selectSatellite() {
        var index: Int? = null

        for (i in poiList.indices) {
            if (poiList[i].iconRes != null && poiList[i].iconRes!! == R.drawable.ic_maps_satellite) {
                index = i

                break
            }
        }

        index?.let { position ->
            poiList[position].isSelected = true

            notifyItemChanged(position)

            listener.onSatelliteToggled(true)
        }
    }

    /**
     * Does nothing when there is no labels row; otherwise it selects the row and reports true.
     */
    fun selectLabels() {
        var index: Int? = null

        for (i in poiList.indices) {
            if (poiList[i].iconRes != null && poiList[i].iconRes!! == R.drawable.ic_maps_show_labels) {
                index = i

                break
            }
        }

        index?.let { position ->
            poiList[position].isSelected = true

            notifyItemChanged(position)

            listener.onLabelsToggled(true)
        }
    }

    /**
     * Counts selected POI rows and remembers the last row showing either the show-all or the clear
     * drawable. Without such a row (fewer than three POIs) it returns early. For example, three
     * POIs with one selected gives foundActive 1, and the row is switched to Clear.
     */
    private fun updateButtons(context: Context) {
        var buttonIndex = -1

        var foundActive = 0

        for (i in poiList.indices) {
            if (poiList[i].poiId != null && poiList[i].isSelected) {
                foundActive += 1
            }

            // Remember the position of the "All" / "Clear" button
            if ((poiList[i].iconRes != null && poiList[i].iconRes!! == R.drawable.ic_maps_show_all)
                    || (poiList[i].iconRes != null && poiList[i].iconRes!! == R.drawable.ic_maps_clear)) {
                buttonIndex = i
            }
        }

        if (buttonIndex == -1) {
            return
        }

        // Replace "All" layer by clear layer
        if (foundActive > 0) {
            if (poiList[buttonIndex].iconRes == null || poiList[buttonIndex].iconRes!! != R.drawable.ic_maps_clear) {
                poiList[buttonIndex].iconRes = R.drawable.ic_maps_clear
                poiList[buttonIndex].title = context.getString(R.string.maps_clear_icon_title)

                notifyItemChanged(buttonIndex)
            }
        }

        // Replace clear layer by "All" layer
        if (foundActive == 0) {
            if (poiList[buttonIndex].iconRes == null || poiList[buttonIndex].iconRes!! != R.drawable.ic_maps_show_labels) {
                poiList[buttonIndex].iconRes = R.drawable.ic_maps_show_all
                poiList[buttonIndex].title = context.getString(R.string.maps_show_all_icon_title)

                notifyItemChanged(buttonIndex)
            }
        }
    }

    /**
     * A row is either a control row built from a drawable or a POI row built from a file path and
     * id. title and iconRes are mutable because the show-all row swaps between All and Clear.
     */
    class PoiItem {
        var title: String
        var iconRes: Int? = null
        val iconPath: String?
        val poiId: Int?

        var isSelected: Boolean = false
        /**
         * Set only by the constructor; onBindViewHolder uses it to choose between iconPath and
         * iconRes.
         */
        val isPoi: Boolean

        constructor(title: String, iconRes: Int) {
            this.title = title
            this.iconRes = iconRes
            this.iconPath = null
            this.poiId = null

            this.isPoi = false
        }

        /**
         * A POI row may carry a null poiId. Such a row can still be toggled by a click, but
         * show-all, clear-all and the id lookups skip it.
         */
        constructor(title: String, iconPath: String?, poiId: Int?) {
            this.title = title
            this.iconRes = null
            this.iconPath = iconPath
            this.poiId = poiId

            this.isPoi = true
        }
    }

    /**
     * Looks up the four child views once per holder so binding does not search the layout again.
     */
    class PoiViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rootView: View = itemView.findViewById(R.id.poi_list_item_root_view)
        val label: TextView = itemView.findViewById(R.id.poi_list_item_label)
        val image: ImageView = itemView.findViewById(R.id.poi_list_item_image)
        val check: ImageView = itemView.findViewById(R.id.poi_list_item_check)
    }

    interface PoiListListener {
        fun onSatelliteToggled(isVisible: Boolean)
        fun onLabelsToggled(isVisible: Boolean)
        fun onPoiToggled(isVisible: Boolean, poiLabel: String)
    }

    companion object
}
