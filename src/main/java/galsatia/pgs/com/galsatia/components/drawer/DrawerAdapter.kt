/*
 * Supplies a ListView with drawer rows, each shown as the text of a string resource id held in
 * menuItems. The constructor fills the list with a compact or full set of entries. The
 * synchronized methods then add or remove optional entries, calling notifyDataSetChanged only when
 * the list really changed. getView recycles rows through a ViewHolder kept in each row's tag.
 * styleDrawer is a separate static helper that colours a ListView and its header views.
 */
package galsatia.pgs.com.galsatia.components.drawer

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.appex.audley.R

class DrawerAdapter(context: Context, private val compactMenu: Boolean) : BaseAdapter() {
    private val menuItems = ArrayList<Int>()
    /**
     * The context must be an Activity. Any other Context makes this cast throw ClassCastException
     * when the adapter is built.
     */
    private val inflater = (context as Activity).layoutInflater
    private val textColor: Int

    override fun getItem(position: Int): Any? {
        return getMenuItem(position)
    }

    override fun getCount(): Int {
        return this.menuItems.size
    }

    fun getMenuItem(index: Int): Int? {
        return this.menuItems[index]
    }

    override fun getItemId(position: Int): Long {
        // The string resource id doubles as the row id, so an entry keeps its id when it moves in
        // the list.
        return getMenuItem(position)!!.toLong()
    }

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        var rowView: View? = convertView
        val holder: ViewHolder
        // A null convertView means there is no row to recycle, so one is inflated and its views
        // are cached in a ViewHolder on its tag. Otherwise, that tag is read back.
        if (convertView == null) {
            holder = ViewHolder()
            rowView = inflater.inflate(R.layout.item_main_drawer_element, viewGroup, false)
            holder.titleView = rowView!!.findViewById<View>(R.id.drawer_item_title) as TextView?
            holder.countView = rowView.findViewById<View>(R.id.drawer_item_count) as TextView?
            rowView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        // Text and colour are set on every call, because a recycled row may still show an earlier
        // position's title.
        holder.titleView!!.setTextColor(this.textColor)
        holder.titleView!!.setText(getMenuItem(position)!!)
        return rowView!!
    }

    init {

        // The compact set has four entries and omits refresh, load-holiday and itineraries. The
        // full set has seven.
        if (compactMenu) {
            menuItems.add(R.string.menu_faq)
            menuItems.add(R.string.menu_about)
            menuItems.add(R.string.menu_terms)
            menuItems.add(R.string.settings)
        } else {
            menuItems.add(R.string.menu_refresh)
            menuItems.add(R.string.menu_faq)
            menuItems.add(R.string.menu_about)
            menuItems.add(R.string.menu_terms)
            menuItems.add(R.string.settings)
            menuItems.add(R.string.menu_load_holiday)
            menuItems.add(R.string.my_itineraries)
        }
        this.textColor = ContextCompat.getColor(context, R.color.drawer_text_color)
    }

    @Synchronized
    fun setInspirationsVisible(visible: Boolean) {
        // Returns early when membership already matches the request, so inspirations is never
        // added twice and no needless refresh runs.
        if (visible == this.menuItems.contains(R.string.inspirations)) {
            return
        }
        if (visible) {
            this.menuItems.add(R.string.inspirations)
        } else {
            this.menuItems.remove(R.string.inspirations)
        }
        this.notifyDataSetChanged()
    }

    @Synchronized
    fun hideNotifications() {
        if (this.menuItems.contains(R.string.notifications)) {
            this.menuItems.remove(R.string.notifications)
            this.notifyDataSetChanged()
        }
    }

    @Synchronized
    fun showNotifications() {
        if (this.menuItems.contains(R.string.notifications)) {
            return
        }
        val indexOf = this.menuItems.indexOf(R.string.menu_load_holiday)
        // Notifications goes right after load-holiday when that entry is present. In the full
        // menu, load-holiday is at index 5, so notifications is inserted at 6, ahead of
        // my_itineraries. In the compact menu, indexOf gives -1 and notifications is appended. An
        // index of 0 also leads to appending.
        if (indexOf > 0) {
            this.menuItems.add(indexOf + 1, R.string.notifications)
        } else {
            this.menuItems.add(R.string.notifications)
        }
        this.notifyDataSetChanged()
    }

    @Synchronized
    fun showFlights() {
        if (!this.menuItems.contains(R.string.flights)) {
            this.menuItems.add(R.string.flights)
            this.notifyDataSetChanged()
        }
    }

    @Synchronized
    fun hideFlights() {
        if (this.menuItems.contains(R.string.flights)) {
            this.menuItems.remove(R.string.flights)
            this.notifyDataSetChanged()
        }

    }

    private class ViewHolder {
        var titleView: TextView? = null
        var countView: TextView? = null

    }

    companion object {

        fun styleDrawer(listView: ListView?, titleView: TextView?, countView: TextView?) {
            // Does nothing unless all three views are given.
            if (listView == null || titleView == null || countView == null) {
                return
            }

            val context = listView.context
            var text = ""
            if (text.isEmpty()) {
                countView.visibility = View.GONE
            } else {
                countView.text = text
            }
            titleView.setTextColor(ContextCompat.getColor(context, R.color.drawer_header_text_color))
            titleView.setBackgroundColor(ContextCompat.getColor(context, R.color.drawer_header_background_color))
            listView.setBackgroundColor(ContextCompat.getColor(context, R.color.drawer_background))
            listView.divider = ColorDrawable(ContextCompat.getColor(listView.context, R.color.drawer_divider_color))
            // The divider height is 1dp converted to pixels and truncated, for example 3 px at
            // density 3.0 or 1 px at 1.5.
            listView.dividerHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics).toInt()
        }
    }
}
