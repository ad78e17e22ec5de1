package galsatia.pgs.com.galsatia.features.inspirations.view.pager

import android.support.v4.app.Fragment
import android.support.v4.app.j
import android.support.v4.app.n
import android.view.ViewGroup

import galsatia.pgs.com.galsatia.features.inspirations.model.OverlayInner
import galsatia.pgs.com.galsatia.features.inspirations.view.binding.InspirationOverlayFragment

class InnerOverlayPagerAdapter(fm: j, private val innerOverlays : MutableList<OverlayInner>, private val overlayId: Long, private val mode : Int) : n(fm)
{
    override fun a(position: Int): Fragment? {
        // Only the first page is flagged, and the mode is passed unchanged to every fragment.
        var fragment = InspirationOverlayFragment.newInstance(innerOverlays.get(position), overlayId, position == 0, mode)
        return fragment as Fragment
    }

    override fun b(): Int {
        return innerOverlays.size
    }

    /**
     * Delegates straight to the parent implementation without changing the result.
     */
    override fun a(container: ViewGroup, position: Int): Any {
        return super.a(container, position)
    }
}
