/*
 * When run, fades the given arrow image to transparent if it is visible; a hidden or gone arrow is
 * left alone.
 */
package galsatia.pgs.com.galsatia.features.maps.view.activity

import android.view.View
import android.widget.ImageView

internal class HideArrowRunnable(private val rightArrowImageView: ImageView) : Runnable {
    override fun run() {
        if (rightArrowImageView.visibility ==  View.VISIBLE) {
            rightArrowImageView.animate().alpha(0f)
        }
    }
}
