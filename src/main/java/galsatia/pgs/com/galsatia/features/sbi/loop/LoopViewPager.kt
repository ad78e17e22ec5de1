/*
 * Makes a ViewPager wrap around by giving ViewPager a wrapper adapter that reports two more pages
 * than the real one whenever it has at least two. It also listens for the pager to settle on an
 * edge copy. setAdapter builds the wrapper and shares it with edgeJumper, which reads its
 * realCount. The listener is registered in init, so it is active before any adapter is set. The
 * real adapter receives wrapped positions and must itself return the right page for 0 and count +
 * 1, for example by using toRealPosition.
 */
package galsatia.pgs.com.galsatia.features.sbi.loop

import android.content.Context
import android.os.Parcelable
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * ViewPager that loops: its adapter is wrapped with one extra page at each end, a copy of the last
 * page before the first and a copy of the first after the last. When the pager comes to rest on a
 * copy it jumps, without animation, to the real page, so swiping past the last day shows the first.
 *
 * Positions of this pager (currentItem, page listeners, the adapter's getItem) are the wrapped
 * ones, from 0 to count + 1; [toRealPosition] maps them back to the adapter's own range. The first
 * real page is position 1.
 */
class LoopViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    /**
     * Null until an adapter is set, or after setAdapter(null); edgeJumper then does nothing.
     */
    private var wrapper: LoopPagerAdapterWrapper? = null

    private val edgeJumper = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageScrollStateChanged(state: Int) {
            val realCount = wrapper?.realCount ?: return
            // Jumps only once scrolling has stopped, so a swipe finishes on the copy before the
            // silent switch. With fewer than two pages there are no copies to leave.
            if (state != ViewPager.SCROLL_STATE_IDLE || realCount < 2) return
            val position = currentItem
            // With 3 real days the positions are 0..4. Settling on 0 moves to 3, the last real
            // day, and settling on 4 moves to 1, the first.
            if (position == 0) {
                setCurrentItem(realCount, false)
            } else if (position == realCount + 1) {
                setCurrentItem(1, false)
            }
        }
    }

    init {
        addOnPageChangeListener(edgeJumper)
    }

    override fun setAdapter(adapter: PagerAdapter?) {
        // Stored before super.setAdapter, so edgeJumper sees the new wrapper on any page change
        // that call triggers.
        wrapper = adapter?.let { LoopPagerAdapterWrapper(it) }
        super.setAdapter(wrapper)
        // A position restored from saved state is kept; otherwise the pager starts on the first
        // real page instead of the copy of the last one.
        if (wrapper != null && wrapper!!.realCount > 1 && currentItem == 0) {
            setCurrentItem(1, false)
        }
    }

    /**
     * Passes every call on to the real adapter with the wrapped position, so a
     * FragmentPagerAdapter keeps one fragment per wrapped page and maps the position itself.
     */
    private class LoopPagerAdapterWrapper(val adapter: PagerAdapter) : PagerAdapter() {

        val realCount: Int
            get() = adapter.count

        /**
         * One real page gets no copies, so it cannot be swiped past, and zero pages stay zero.
         */
        override fun getCount(): Int = if (realCount > 1) realCount + 2 else realCount

        override fun startUpdate(container: ViewGroup) = adapter.startUpdate(container)

        /**
         * The position is passed unmapped. With a real count of 3, the real adapter gets positions
         * 0..4 and must treat 0 as its last page and 4 as its first.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any =
                adapter.instantiateItem(container, position)

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) =
                adapter.destroyItem(container, position, item)

        override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) =
                adapter.setPrimaryItem(container, position, item)

        override fun finishUpdate(container: ViewGroup) = adapter.finishUpdate(container)

        override fun isViewFromObject(view: View, item: Any): Boolean = adapter.isViewFromObject(view, item)

        /**
         * The state is the real adapter's; the wrapper keeps none of its own.
         */
        override fun saveState(): Parcelable? = adapter.saveState()

        override fun restoreState(state: Parcelable?, loader: ClassLoader?) = adapter.restoreState(state, loader)
    }

    companion object {

        /**
         * Maps a wrapped position to the adapter's range 0 until count: 0 gives count - 1 and
         * count + 1 gives 0.
         */
        @JvmStatic
        fun toRealPosition(position: Int, count: Int): Int {
            // With count 3: 0 gives -1 + 3 = 2, 2 gives 1, and 4 gives 3 % 3 = 0.
            val realPosition = position - 1
            return if (realPosition < 0) realPosition + count else realPosition % count
        }
    }
}
