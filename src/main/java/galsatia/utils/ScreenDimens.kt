/*
 * Records the root view's size once, after its first global layout pass. The values go into
 * process-wide width and height, which read 0 until that happens.
 */
package galsatia.utils

import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewTreeObserver
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.pgs.com.galsatia.utils.ui.ViewUtils

object ScreenDimens {
    var width: Int = 0
        private set
    var height: Int = 0
        private set

    fun watchRootViewLayout(rootView: View) {

        rootView.viewTreeObserver.addOnGlobalLayoutListener(RootLayoutListener(rootView))
    }

    fun getDisplayMetrics(context: Context): DisplayMetrics {
        return context.resources.displayMetrics
    }

    /**
     * This is a one-shot listener: it copies the size, logs it and then unregisters itself, so
     * later layout changes are not tracked.
     */
    private class RootLayoutListener(private val view: View) : ViewTreeObserver.OnGlobalLayoutListener {

        override fun onGlobalLayout() {

            width = view.width
            height = view.height
            Logger.logDebug(this.javaClass, "RootView dimens h=$height,w=$width")
            ViewUtils.removeLayoutListener(view, this)
        }
    }
}
