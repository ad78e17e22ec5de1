/*
 * A compound view that shows how long ago data was last updated, next to a refresh icon or a
 * progress bar. setLastUpdateTime draws the text at once and starts a Timer that runs every 10
 * seconds. On each tick the Timer posts a Runnable to the UI thread, which recomputes the relative
 * text. Detaching cancels the timer, and re-attaching restarts it if a time has been set.
 * showRefreshProgress and showRefreshButton switch between the icon and the spinner.
 */
package galsatia.pgs.com.galsatia.utils.ui

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.appex.audley.R
import java.util.Timer
import java.util.TimerTask
import org.joda.time.Duration

class LastUpdateView : FrameLayout {

    private lateinit var lastUpdateTextView: TextView
    private lateinit var refreshIcon: ImageView
    private lateinit var refreshProgressBar: ProgressBar

    /**
     * Stays null until setLastUpdateTime is called. onAttachedToWindow reads it to restart the
     * timer.
     */
    private var lastUpdateTime: Long? = null

    /**
     * Null before the first update and after detaching. A cancelled Timer cannot schedule again,
     * so a fresh one is created each time.
     */
    private var refreshTimer: Timer? = null

    /**
     * This constructor reads no XML attributes, so the icon and progress bar keep the visibility
     * set by the layout.
     */
    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews()
        applyAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initViews()
        applyAttributes(context, attrs)
    }

    private fun initViews() {
        View.inflate(context, R.layout.view_last_update, this)
        lastUpdateTextView = findViewById(R.id.last_update_text_view) as TextView
        refreshIcon = findViewById(R.id.last_update_refresh_icon) as ImageView
        refreshProgressBar = findViewById(R.id.last_update_progress_bar) as ProgressBar
    }

    private fun applyAttributes(context: Context, attrs: AttributeSet) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.LastUpdateView)
        // Only the attributes actually set in XML are visited, and getIndex maps each one to its
        // position in the styleable.
        for (i in 0..array.indexCount - 1) {
            val attr = array.getIndex(i)
            // Attribute indices within the LastUpdateView styleable
            when (attr) {
                0 -> setRefreshPossibility(array.getBoolean(attr, false))
                1 -> lastUpdateTextView.setTextColor(array.getColor(attr, ContextCompat.getColor(context, R.color.text_color)))
                2 -> lastUpdateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, array.getDimension(attr, resources.getDimension(R.dimen.last_update_text_size)))
            }
        }
        // The TypedArray goes back to the shared pool, so it must not be read after this.
        array.recycle()
    }

    /**
     * Both branches hide the progress bar; only the icon's visibility depends on canRefresh.
     */
    private fun setRefreshPossibility(canRefresh: Boolean) {
        if (canRefresh) {
            refreshIcon.visibility = View.VISIBLE
            refreshProgressBar.visibility = View.GONE
        } else {
            refreshIcon.visibility = View.GONE
            refreshProgressBar.visibility = View.GONE
        }
    }

    fun setLastUpdateTime(time: Long) {
        val context = context
        lastUpdateTextView.text = formatLastUpdate(context, time)

        lastUpdateTime = time

        // A running timer is cancelled and purged before being replaced, so no more than one
        // periodic task is scheduled.
        if (refreshTimer == null)
            refreshTimer = Timer()
        else {
            refreshTimer!!.cancel()
            refreshTimer!!.purge()
            refreshTimer = Timer()
        }

        val timerTask = LastUpdateTimerTask()
        // The first tick runs with no delay, then every 10 000 ms.
        refreshTimer!!.schedule(timerTask, 0, 10000)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val time = lastUpdateTime
        // The null check restarts the timer only after a detach. If a time was set before the
        // first attach, its timer is already running and is left alone.
        if (time != null && refreshTimer == null)
            setLastUpdateTime(time)
    }

    override fun onDetachedFromWindow() {
        refreshTimer?.cancel()
        refreshTimer = null
        super.onDetachedFromWindow()
    }

    fun showRefreshProgress() {
        lastUpdateTextView.isEnabled = false
        refreshIcon.visibility = View.GONE
        refreshProgressBar.visibility = View.VISIBLE
    }

    fun showRefreshButton() {
        lastUpdateTextView.isEnabled = true
        refreshIcon.visibility = View.VISIBLE
        refreshProgressBar.visibility = View.GONE
    }

    fun setRefreshIconClickListener(clickListener: View.OnClickListener?) {
        refreshIcon.setOnClickListener(clickListener)
    }

    private fun formatLastUpdate(context: Context, lastUpdate: Long): String {
        // Each toStandard* call gives a total, not a remainder. 90 min ago gives days 0 and hours
        // 1, so the singular hour text. 30 h ago gives days 1, so the singular day text. 45 s ago
        // gives minutes 0, so "just now".
        val interval = Duration(System.currentTimeMillis() - lastUpdate)
        val days = interval.toStandardDays().days
        val hours = interval.toStandardHours().hours
        val minutes = interval.toStandardMinutes().minutes

        var formattedTime: String

        if (days != 0 || hours != 0) {
            // A time more than an hour in the future makes hours negative with days 0, so it falls
            // to the days format with 0.
            if (hours > 0 && days == 0) {
                if (hours == 1)
                    formattedTime = context.getString(R.string.weather_last_update_hour_format, hours)
                else
                    formattedTime = context.getString(R.string.weather_last_update_hours_format, hours)
            } else {
                if (days == 1)
                    formattedTime = context.getString(R.string.weather_last_update_day_format, days)
                else
                    formattedTime = context.getString(R.string.weather_last_update_days_format, days)
            }
        } else {
            if (minutes < 1) {
                formattedTime = context.getString(R.string.weather_last_update_just_now)
            } else if (minutes == 1) {
                formattedTime = context.getString(R.string.weather_last_update_minute_format, minutes)
            } else {
                formattedTime = context.getString(R.string.weather_last_update_minutes_format, minutes)
            }
        }
        return formattedTime
    }

    private inner class LastUpdateTimerTask : TimerTask() {

        override fun run() {
            // Runs on the Timer's background thread, so the view is updated only through post,
            // which runs the Runnable on the UI thread. lastUpdateTime is re-read on each tick.
            val time = lastUpdateTime
            time?.let {
                this@LastUpdateView.post(UpdateRunnable(it, this))
            }
        }

        internal inner class UpdateRunnable(private val time: Long, private val task: TimerTask) : Runnable {

            override fun run() {
                val context = context
                lastUpdateTextView.text = formatLastUpdate(context, time)
            }
        }
    }

    companion object
}
