/*
 * Blocks touch-driven scrolling in a ScrollView, while children still get their touches and
 * scrolling from code still works.
 */
package galsatia.pgs.com.galsatia.features.journals.view.custom

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

// Ignores touch-down and never intercepts, so the user cannot start a scroll by touch.
class LockedScrollView : ScrollView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Declining ACTION_DOWN means this view does not receive the rest of that gesture, so a
        // drag never reaches the scrolling code.
        return if (ev.action == MotionEvent.ACTION_DOWN) {
            false
        } else super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return false
    }
}
