/*
 * Tracks the slide offset of one drawer view and calls DrawerOpenListener.onDrawerOpened once each
 * time that drawer is pulled open past a threshold. The callback is re-armed only after the drawer
 * slides back to fully closed. Events from other drawers in the same DrawerLayout are ignored.
 */
package galsatia.pgs.com.galsatia.features.home.view.custom

import android.support.v4.widget.DrawerLayout
import android.view.View

class RightDrawerListener (

    private val rightDrawer: View,
    private val listener: DrawerOpenListener

) : DrawerLayout.DrawerListener {
    private var opened: Boolean = false
    private var lastSlideOffset: Float = 0.0F

    interface DrawerOpenListener {
        fun onDrawerOpened()
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        if (drawerView == rightDrawer) {
            if (slideOffset > lastSlideOffset) {
                // The callback fires only while the offset is rising and crosses 12.5%. For
                // example, 0.1 then 0.2 fires once, and the opened flag blocks repeats until the
                // offset returns to exactly 0.
                if (slideOffset > 0.125F && !opened) {
                    opened = true
                    listener.onDrawerOpened()
                }
            } else if (opened && slideOffset == 0.0F) {
                opened = false
            }

            // The previous offset is kept so the next event can tell opening from closing.
            lastSlideOffset = slideOffset
        }
    }

    override fun onDrawerStateChanged(newState: Int) { }

    override fun onDrawerOpened(drawerView: View) { }

    override fun onDrawerClosed(drawerView: View) { }

    companion object
}
