/*
 * A translate animation that can hold still. While paused is set, it records how far the animation
 * had run on the first paused frame. It then moves the start time forward on each frame, so the
 * elapsed time stays fixed.
 */
package galsatia.pgs.com.galsatia.features.home.view.animation

import android.view.animation.Transformation
import android.view.animation.TranslateAnimation

internal class PausableTranslateAnimation(
    fromXDelta: Float,
    toXDelta: Float,
    fromYDelta: Float,
    toYDelta: Float
) : TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta) {

    private var pauseOffset: Long = 0
    private var paused = false

    override fun getTransformation(currentTime: Long, outTransformation: Transformation): Boolean {
        // While paused, keep shifting the start time so the animation holds its position
        if (paused && pauseOffset == 0L) {
            // A pauseOffset of 0 means no offset has been recorded yet. For example, pausing at
            // time 1500 with a start time of 1000 stores 500, and every later paused frame sets
            // the start time to currentTime minus 500.
            pauseOffset = currentTime - startTime
        }
        if (paused) {
            startTime = currentTime - pauseOffset
        }
        return super.getTransformation(currentTime, outTransformation)
    }
}
