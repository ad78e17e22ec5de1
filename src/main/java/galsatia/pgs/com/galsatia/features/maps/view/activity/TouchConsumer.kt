/*
 * Returning true marks each touch as handled, so the view's own onTouchEvent never runs.
 */
package galsatia.pgs.com.galsatia.features.maps.view.activity

import android.view.MotionEvent
import android.view.View

// Consumes every touch event.
internal object TouchConsumer : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent) = true
}
