/*
 * Builds the day pages on demand and tracks which page fragments are alive. getItem creates a
 * fragment whose arguments hold its day, arrow mode and participants flag; instantiateItem and
 * destroyItem keep cachedFragments in step with the pager, so getCachedFragment reaches only live
 * pages.
 */
package galsatia.pgs.com.galsatia.features.journals.view.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.util.SparseArray
import android.view.ViewGroup
import galsatia.pgs.com.galsatia.features.journals.view.custom.DayIndicatorView
import galsatia.pgs.com.galsatia.features.journals.view.fragment.JournalFragment
import galsatia.pgs.com.galsatia.features.sbi.model.SbiDayViewModel

/**
 * One JournalFragment page per itinerary day. The arrows of each page's day indicator follow its
 * place in the list, so the first day cannot go back and the last cannot go forward.
 *
 * @param hasParticipants passed on to every page; shows the author of each note.
 */
class DayPagerAdapter(fm: FragmentManager, private val days: List<SbiDayViewModel>,
                      private val hasParticipants: Boolean) : FragmentStatePagerAdapter(fm) {

    /** Fragments currently instantiated by the pager, by position. */
    private val cachedFragments = SparseArray<JournalFragment>()

    override fun getItem(position: Int): Fragment {
        val fragment = JournalFragment()
        // The arrow mode depends only on the number of days and this position.
        fragment.arguments = JournalFragment.newInstance(days[position],
                DayIndicatorView.arrowModeFor(days.size, position), hasParticipants)
        return fragment
    }

    override fun getCount(): Int {
        return days.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // super returns an existing or restored fragment when there is one, without calling
        // getItem, so caching here also covers pages getItem never built.
        val item = super.instantiateItem(container, position)
        if (item is JournalFragment) {
            cachedFragments.put(position, item)
        }
        return item
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        // Removed before super, so the cache never returns a fragment that is being destroyed.
        cachedFragments.remove(position)
        super.destroyItem(container, position, item)
    }

    /**
     * Returns the page's fragment while the pager holds it, or null for a page not created or
     * already destroyed.
     */
    fun getCachedFragment(position: Int): JournalFragment? {
        return cachedFragments.get(position)
    }
}
