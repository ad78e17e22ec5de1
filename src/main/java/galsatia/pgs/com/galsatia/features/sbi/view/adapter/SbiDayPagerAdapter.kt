/*
 * Pager adapter that builds one SbiDayFragment per day view model and passes the compact and
 * read-only flags through. Each pager position is first mapped by LoopViewPager.toRealPosition
 * against the list size. getItem treats an out-of-range result as an error, while getDayAt returns
 * null for it.
 */
package galsatia.pgs.com.galsatia.features.sbi.view.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import galsatia.pgs.com.galsatia.features.sbi.loop.LoopViewPager
import galsatia.pgs.com.galsatia.features.sbi.view.binding.SbiDayFragment
import galsatia.pgs.com.galsatia.features.sbi.model.SbiDayViewModel
import galsatia.pgs.com.galsatia.utils.Log2.Logger

internal class SbiDayPagerAdapter(fm: FragmentManager, private val sbiDayVMs: List<SbiDayViewModel>, private val compactMode: Boolean, private val readOnly: Boolean) : FragmentPagerAdapter(fm) {

    /**
     * Lists of zero or one item fail at construction; two or more are accepted.
     */
    init {
        if (sbiDayVMs.size < 2) {
            throw IllegalStateException("list should have more that 1 item")
        }
    }


    override fun getItem(i: Int): Fragment {
        val index = LoopViewPager.toRealPosition(i, count)
        // The position is logged before throwing, so an unmapped position is both reported and
        // fatal.
        if (index < 0 || index >= count) {
            Logger.logException(Exception("fragment $index has no SBI"))
            throw IllegalStateException("There is no SBI for this position")
        }
        return SbiDayFragment.newInstance(sbiDayVMs[index], compactMode, readOnly)
    }

    override fun getCount(): Int {
        return sbiDayVMs.size
    }

    fun getDayAt(i: Int): SbiDayViewModel? {

        val index = LoopViewPager.toRealPosition(i, count)
        // This is the same range as in getItem, written as count - 1, but callers get null instead
        // of an exception.
        if (index < 0 || index > count - 1) {
            return null
        }

        return sbiDayVMs[index]
    }
}
