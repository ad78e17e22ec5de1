/*
 * Backs a list of POI icon rows, each with an on/off flag, and reports every change through
 * Listener. enabledList holds one flag per icon at the same index as poiIcons, and getView paints
 * a selected row white. The adapter serves as the list's item-click listener, which toggles one
 * row, and as the click listener for the all and clear buttons. selectPois restores a selection
 * from icon ids, and getSelectedPoiIds reads it back.
 */
package galsatia.pgs.com.galsatia.features.maps.view.poi

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.appex.audley.R
import galsatia.pgs.com.galsatia.features.maps.poi.PoiIcon
import galsatia.pgs.com.galsatia.utils.Log2.Logger

internal class PoiIconAdapter(private val context: Context,
                              private val poiIcons: ArrayList<PoiIcon>,
                              private val adapterListener: PoiIconAdapter.Listener) : BaseAdapter(), View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Parallel to poiIcons and sized once in init, so every index lookup assumes poiIcons keeps
     * the size it had at construction.
     */
    private val enabledList: ArrayList<Boolean>

    init {
        enabledList = ArrayList()

        // Every icon starts unselected; five icons give five false flags.
        for (i in poiIcons) {
            enabledList.add(false)
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: IconViewHolder
        val view: View

        // Recycled rows reuse the holder stored in the view's tag, so findViewById runs only when
        // a row is first inflated.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_drawer_poi_list_element, parent, false)
            holder = IconViewHolder()

            holder.layout = view.findViewById(R.id.poi_content) as RelativeLayout
            holder.label = view.findViewById(R.id.poi_text) as TextView
            holder.image = view.findViewById(R.id.poi_image) as ImageView

            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as IconViewHolder
        }

        holder.label!!.text = poiIcons[position].label

        // The file is decoded on every bind; a file that cannot be decoded gives a null bitmap and
        // an empty image.
        val bitmap = BitmapFactory.decodeFile(poiIcons[position].localPath)

        holder.image!!.setImageBitmap(bitmap)

        if (enabledList[position]) {
            holder.layout!!.setBackgroundColor(Color.WHITE)
        } else {
            holder.layout!!.setBackgroundColor(Color.TRANSPARENT)
        }

        return view
    }

    /**
     * The flag flips even when the label is null, but the listener hears about it only when a
     * label exists; the whole list is then redrawn.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val newValue = !enabledList[position]

        enabledList[position] = newValue

        if (poiIcons[position].label == null) {
            Logger.logError("PoiIcon error: " + poiIcons[position])
            Logger.logException(Exception("PoiIcon label was null."))
        } else  {
            adapterListener.onPoiToggled(poiIcons[position].label!!, newValue)
        }

        notifyDataSetChanged()
    }

    /**
     * Any view id other than the two buttons is ignored.
     */
    override fun onClick(view: View) {
        val id = view.id

        if (id == R.id.all_button) {
            selectAll()
        } else if (id == R.id.clear_button) {
            clearAll()
        }
    }

    /**
     * Every flag is set, but the listener receives a single onAllSelected call rather than one
     * onPoiToggled per icon.
     */
    private fun selectAll() {
        for (i in enabledList.indices) {
            enabledList[i] = true
        }

        adapterListener.onAllSelected()

        notifyDataSetChanged()
    }

    /**
     * Only turns rows on and never off. Icons with a missing or empty label are logged and stay
     * off. With ids [4, 9] and icons whose ids are 4 and 7, only the first row is enabled and
     * onPoiToggled is called once. The list is redrawn only if a row changed.
     */
    fun selectPois(poiIds: ArrayList<Int>) {
        if (poiIds.isEmpty()) {
            return
        }

        var update = false

        for (poiId in poiIds) {
            for (i in poiIcons.indices) {
                if (poiId == poiIcons[i].getIconId()) {
                    val label = poiIcons[i].label

                    if (label == null || label.isEmpty()) {
                        Logger.logError("PoiIcon error: " + poiIcons[i])
                        Logger.logException(Exception("PoiIcon label was null."))
                    } else {
                        // Keep track of the POIs that have been found (ids only)
                        enabledList[i] = true

                        // Send the toggle info to the map fragment
                        adapterListener.onPoiToggled(label, true)
                        update = true
                    }
                }
            }
        }

        if (update) {
            notifyDataSetChanged()
        }
    }

    /**
     * Ids come back in list order; enabled icons without an id are logged and left out.
     */
    fun getSelectedPoiIds(): ArrayList<Int> {
        val poiIds = ArrayList<Int>()

        for (i in enabledList.indices) {
            if (enabledList[i]) {
                if (poiIcons[i].getIconId() == null) {
                    Logger.logError("PoiIcon error: " + poiIcons[i])
                    Logger.logException(Exception("PoiIcon id was null."))
                } else {
                    poiIds.add(poiIcons[i].getIconId()!!)
                }
            }
        }

        return poiIds
    }

    /**
     * Mirrors selectAll: every flag is cleared, and a single onAllCleared call is made.
     */
    private fun clearAll() {
        for (i in enabledList.indices) {
            enabledList[i] = false
        }

        adapterListener.onAllCleared()

        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Any {
        return poiIcons[position]
    }

    /**
     * The row position doubles as the item id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return poiIcons.size
    }

    private class IconViewHolder {
        internal var layout: RelativeLayout? = null
        internal var label: TextView? = null
        internal var image: ImageView? = null
    }

    /**
     * onPoiToggled carries the icon label, not its id, so the receiver matches POIs by label.
     */
    interface Listener {
        fun onPoiToggled(label: String, isVisible: Boolean)
        fun onAllSelected()
        fun onAllCleared()
    }
}
