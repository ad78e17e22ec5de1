/*
 * Supplies a ViewPager with one InspirationOverlayFragment per inner overlay.
 * FragmentStatePagerAdapter calls getItem whenever it needs a page, and getItem builds a new
 * fragment each time. The page count follows the list size.
 */
package galsatia.pgs.com.galsatia.features.inspirations.view.pager

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.view.ViewGroup

import galsatia.pgs.com.galsatia.features.inspirations.model.OverlayInner
import galsatia.pgs.com.galsatia.features.inspirations.view.binding.InspirationOverlayFragment

class InnerOverlayPagerAdapter(fm: FragmentManager, private val innerOverlays : MutableList<OverlayInner>, private val overlayId: Long, private val mode : Int) : FragmentStatePagerAdapter(fm)
{
    override fun getItem(position: Int): Fragment? {
        // Only position 0 is flagged as the first page, and overlayId and mode go unchanged to
        // every page.
        var fragment = InspirationOverlayFragment.newInstance(innerOverlays.get(position), overlayId, position == 0, mode)
        return fragment as Fragment
    }

    override fun getCount(): Int {
        return innerOverlays.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return super.instantiateItem(container, position)
    }
}
