package galsatia.pgs.com.galsatia.features.inspirations.view.custom

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet

/**
 * Pager of the pages inside one inspiration section; unlike the outer NonSwipeableViewPager it
 * pages on swipes.
 */
class SwipeViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : ViewPager(context, attrs)
