/*
 * Hosts two notification lists in tabs, the current itinerary first and all itineraries second, in
 * a ViewPager whose adapter serves fragments built once in onCreate. The companion's start methods
 * put either an itinerary id or an inspiration id into the launching Intent. onCreate reads both
 * ids, defaulting each to -1, and hands them to the first fragment. Tab taps move the pager and
 * pager swipes move the tab, so the two stay in step.
 */
package galsatia.pgs.com.galsatia.features.notifications.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.Menu
import android.view.MenuItem
import com.appex.audley.R
import galsatia.pgs.com.galsatia.components.base.activity.BaseActivity
import galsatia.pgs.com.galsatia.components.holders.ItineraryHolder
import galsatia.pgs.com.galsatia.features.settings.view.SettingsActivity

class NotificationsActivity : BaseActivity() {
    private lateinit var pagerAdapter: NotificationsPagerAdapter

    override fun onCreate(bundle: Bundle?) {
        // Extras are read before super.onCreate. A missing extra gives -1, so startForInspiration
        // yields itinerary -1 and startCurrentItinerary yields inspiration -1.
        var currentItineraryId: Int = intent.getIntExtra(INTENT_ID, -1)
        val inspId = intent.getIntExtra(INSP_ID, -1)
        super.onCreate(bundle)
        setContentView(R.layout.activity_notifications)
        val tabLayout: TabLayout? = findViewById(R.id.tab_layout)
        if (tabLayout != null) {
            // Tab order must match the fragment order from createFragments, because a tab's
            // position is used directly as the pager index.
            tabLayout!!.addTab(tabLayout!!.newTab().setText(getString(R.string.notifications_current_itinerary)))
            tabLayout!!.addTab(tabLayout!!.newTab().setText(getString(R.string.notifications_all)))
            tabLayout!!.setTabGravity(TabLayout.GRAVITY_FILL)
        }
        this.pagerAdapter = NotificationsPagerAdapter(supportFragmentManager, createFragments(currentItineraryId, inspId))
        val viewPager: ViewPager? = findViewById(R.id.viewpager)
        if (viewPager != null) {
            viewPager!!.setAdapter(this.pagerAdapter)
            // Forwards swipes to the tab strip; the tab listener below covers the other direction.
            viewPager!!.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        }
        if (tabLayout != null) {
            tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    if (viewPager != null) {
                        viewPager!!.setCurrentItem(tab.position)
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}

                override fun onTabReselected(tab: TabLayout.Tab) {}
            })
        }
    }

    override fun onResume() {
        super.onResume()
        trackScreen(R.string.ga_notifications_activity_name)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.settings, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar home button closes the screen rather than navigating up.
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.settings -> {
                SettingsActivity.launch(this)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Only the current-itinerary fragment gets the ids. The all-itineraries fragment is built
     * without them.
     */
    private fun createFragments(i: Int, insp: Int): List<Fragment> {
        val fragments = ArrayList<Fragment>()
        fragments.add(NotificationsFragment.newInstance(this, NotificationsFragment.Filter.CURRENT_ITINERARY, i, insp))
        fragments.add(NotificationsFragment.newInstance(this, NotificationsFragment.Filter.ALL_ITINERARIES))
        return fragments
    }

    /**
     * Serves the fixed prebuilt list, so getCount is 2 here and getItem never creates fragments.
     */
    internal inner class NotificationsPagerAdapter  //Constructor to the class
        (
        fm: FragmentManager,
        private val fragments: List<Fragment>
    ) : FragmentPagerAdapter(fm) {

        override//Returns the fragment at the given position.
        fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override//Overriden method getCount to get the number of fragments
        fun getCount(): Int {
            return fragments.size
        }
    }
    companion object {

        private val INTENT_ID = "EXTRA_INTENT_ID"
        /**
         * Extra keys shared by the start methods and onCreate.
         */
        private val INSP_ID = "INSP_ID"

        fun startCurrentItinerary(context: Context) {
            val intent = Intent(context, NotificationsActivity::class.java)
            // Takes the itinerary id from ItineraryHolder at launch time rather than as a
            // parameter.
            intent.putExtra(INTENT_ID, ItineraryHolder.getInstance(context).itineraryId)
            context.startActivity(intent)
        }

        fun startForInspiration(context: Context, inspirationId: Int) {
            val intent = Intent(context, NotificationsActivity::class.java)
            intent.putExtra(INSP_ID, inspirationId)
            context.startActivity(intent)
        }
    }

}
