/*
 * Feeds a ViewPager with one OverlayFragment per overlay, telling each fragment whether it is the
 * first or last page. It also exposes overlay titles, either raw or as non-null page titles.
 */
package galsatia.pgs.com.galsatia.features.inspirations.view.pager

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import galsatia.pgs.com.galsatia.features.inspirations.model.Overlay
import galsatia.pgs.com.galsatia.features.inspirations.view.binding.OverlayFragment

class OverlayPagerAdapter(fm: FragmentManager, private val overlays : List<Overlay>, private val inspirationId: Int)
    : FragmentStatePagerAdapter(fm)
{

    override fun getItem(position: Int): Fragment?
    {
        var first = false
        var last = false

        if (position == 0)
        {
            first = true
        }
        // With a single overlay, both first and last are true.
        if (position == overlays.size-1)
        {
            last = true
        }

        var fragment = OverlayFragment.newInstance(overlays[position], inspirationId, first, last)
        return fragment as Fragment
    }

    fun getOverlayTitle(position: Int) : String?
    {
        // Returns the raw title, which may be null, and throws for an out-of-range position.
        return overlays[position].title
    }

    override fun getCount(): Int
    {
        return overlays.size
    }

    override fun getPageTitle(position: Int): CharSequence
    {
        var title : String? = ""
        try
        {
            title = overlays[position].title
        }
        catch(e: IndexOutOfBoundsException) // an out-of-range position keeps the empty title
        {

        }
        // A null title also becomes an empty string, so the pager always gets a non-null title.
        return title ?: ""
    }

}
