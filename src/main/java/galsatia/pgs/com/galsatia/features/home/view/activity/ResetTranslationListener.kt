/*
 * Returns the given view to zero horizontal translation when an animation ends. Start and repeat
 * are ignored, and a null view means nothing happens.
 */
package galsatia.pgs.com.galsatia.features.home.view.activity

import android.view.View
import android.view.animation.Animation

class ResetTranslationListener(private val view: View?) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {
        view?.translationX = 0f
    }

    override fun onAnimationRepeat(animation: Animation) {}
}
