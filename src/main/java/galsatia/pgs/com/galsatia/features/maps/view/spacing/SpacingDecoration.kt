/*
 * Sets each RecyclerView item's left and right offsets so the items share the width of the
 * display. Items are treated as having the fixed bottom-bar element width. When that many items
 * would reach the display width, the leftover of one full row is shared among the items that fit
 * in a row; otherwise the whole unused width is divided among all items.
 */
package galsatia.pgs.com.galsatia.features.maps.view.spacing

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import com.appex.audley.R

/**
 * Spreads the items evenly across the width of the screen.
 */
class SpacingDecoration : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        // Uses the full display width from WindowManager, not the RecyclerView's own width.
        val wm = parent.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        wm.getDefaultDisplay().getMetrics(displayMetrics)

        val displayWidth = displayMetrics.widthPixels

        val adapterItemsCount = parent.adapter?.itemCount ?: 0
        val adapterWidth = parent.context.resources.getDimension(R.dimen.maps_poi_bottom_bar_element_width) * adapterItemsCount

        // Example: a 1080 px display, 300 px elements and 5 items give 1500 ≥ 1080, so 3 fit per
        // row with 180 px left over, 60 px per item, and 30 px on each side.
        if (adapterWidth >= displayWidth) {
            val elementsInRow = Math.floor(displayWidth.toDouble() / parent.context.resources.getDimension(R.dimen.maps_poi_bottom_bar_element_width).toDouble())
            val restWidth = displayWidth - elementsInRow * parent.context.resources.getDimension(R.dimen.maps_poi_bottom_bar_element_width).toDouble()
            val spacing = restWidth / elementsInRow
            outRect.right = spacing.toInt() / 2
            outRect.left = spacing.toInt() / 2
        } else {
            // Example: 2 items of 300 px on a 1080 px display leave 480 px, 240 px per item, and
            // 120 px on each side.
            val spacing = (displayWidth - adapterWidth) / adapterItemsCount.toFloat()
            outRect.right = spacing.toInt() / 2
            outRect.left = spacing.toInt() / 2
        }
    }
}
