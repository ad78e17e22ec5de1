/*
 * Both ViewPager touch hooks are overridden to return false, so the pager never takes a gesture
 * from its children and never consumes one itself.
 */
package galsatia.pgs.com.galsatia.features.inspirations.view.custom

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * Pager of the inspiration sections: it ignores swipes, so sections change only through the
 * arrows and the names bar (setCurrentItem); touches go to the pages.
 */
class NonSwipeableViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : ViewPager(context, attrs) {

    /**
     * Without this, ViewPager would claim horizontal drags from the pages.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false also hands an unhandled touch back to the parent instead of moving
        // pages.
        return false
    }
}
