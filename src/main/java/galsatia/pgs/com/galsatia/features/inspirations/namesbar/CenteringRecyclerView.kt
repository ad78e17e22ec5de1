/*
 * RecyclerView that can bring any item to its horizontal centre with a smooth scroll, whether or
 * not the item is currently laid out. Only a LinearLayoutManager is handled; with any other
 * manager the calls do nothing.
 */
package galsatia.pgs.com.galsatia.features.inspirations.namesbar

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View

/**
 * Horizontal names bar that can scroll a given item to its middle.
 */
class CenteringRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : RecyclerView(context, attrs, defStyle) {

    /**
     * Smoothly centres the item at position. An item that is not laid out yet is first brought to
     * the edge it is entered from (the left one when moving backwards, the right one otherwise)
     * and centred after the next layout.
     */
    fun scrollToCenter(position: Int, backwards: Boolean) {
        val manager = layoutManager as? LinearLayoutManager ?: return
        val view = manager.findViewByPosition(position)
        if (view != null) {
            smoothScrollBy(distanceToCenter(view), 0)
            return
        }
        if (backwards) {
            // Offset 0 lays the item out at the start (left) edge.
            manager.scrollToPositionWithOffset(position, 0)
        } else {
            // scrollToPosition moves only as far as needed, so an item ahead comes in at the right
            // edge.
            manager.scrollToPosition(position)
        }
        post {
            // Runs after the pending layout; if the item still has no view then, nothing scrolls.
            manager.findViewByPosition(position)?.let { smoothScrollBy(distanceToCenter(it), 0) }
        }
    }

    /**
     * Centres newPosition, moving backwards when it lies before oldPosition.
     */
    fun smoothScrollToCenter(newPosition: Int, oldPosition: Int) {
        scrollToCenter(newPosition, newPosition < oldPosition)
    }

    private fun distanceToCenter(view: View): Int {
        // Signed distance from the item's centre to the list's centre. E.g. left 300, right 500,
        // width 1080: 400 - 540 = -140, so the content scrolls 140px toward the start.
        return (view.left + view.right) / 2 - width / 2
    }
}
