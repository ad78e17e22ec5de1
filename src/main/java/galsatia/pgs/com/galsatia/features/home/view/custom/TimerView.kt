/*
 * Shows a trip timer. Before departure it shows a days, hours, minutes and seconds countdown, and
 * afterwards a "day N" label. bindItinerary stores the itinerary dates, cancels any running timers
 * and starts one of two java.util.Timer tasks that tick every second on a background thread. Each
 * task computes its values off the UI thread and applies view changes through post, so those
 * changes run on the main thread. When the countdown reaches zero, it starts the days timer if the
 * return date is still ahead. The days task hides the view once the current time falls outside the
 * trip. setOnTimerChangeListener must be called before the first tick, because timerListener is
 * lateinit.
 */
package galsatia.pgs.com.galsatia.features.home.view.custom

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.appex.audley.R

import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Seconds

import galsatia.pgs.com.galsatia.itinerary.ItineraryRepository
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.utils.TimeMath

class TimerView : LinearLayout {

    /**
     * Set while a switch or hide runnable is queued, so later ticks don't post duplicates. It is
     * written from both the timer thread and the main thread.
     */
    internal var isTimerLocked = false

    internal lateinit var daysTextView: TextView
    internal lateinit var hoursTextView: TextView
    internal lateinit var minutesTextView: TextView
    internal lateinit var secondsTextView: TextView
    private lateinit var firstSeparator: TextView
    private lateinit var secondSeparator: TextView
    private lateinit var thirdSeparator: TextView
    internal lateinit var timerLinearLayout: LinearLayout
    internal lateinit var timerTextView: TextView

    /**
     * firstTimer runs CountdownTask before departure, and secondTimer runs DaysUpdateTask.
     * bindItinerary, startDaysTimer and onDetachedFromWindow cancel or replace both.
     */
    internal var firstTimer: Timer? = null
    internal var secondTimer: Timer? = null

    internal var departureDateUtc: Long = 0
    internal var returnDateUtc: Long = 0
    /**
     * Raw offset of the itinerary's time zone in milliseconds. TimeZone.rawOffset leaves out
     * daylight saving.
     */
    internal var itineraryTimeZoneRawOffset: Int = 0

    internal var itinerary: Itinerary? = null

    internal lateinit var timerListener: TimerListener

    interface TimerListener {

        fun onTimerFinished()
    }

    /**
     * True when either the countdown row or the day label is showing.
     */
    val isTimerVisible: Boolean
        get() = timerLinearLayout.visibility == View.VISIBLE || timerTextView.visibility == View.VISIBLE

    /**
     * Every constructor inflates the layout, so the lateinit views are set whichever constructor
     * the inflater uses.
     */
    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews()
    }

    fun bindItinerary(itinerary: Itinerary) {
        this.itinerary = itinerary

        val timeZone = TimeZone.getTimeZone(itinerary.timeZone)
        itineraryTimeZoneRawOffset = timeZone.rawOffset

        // returnDate and departureDate must be non-null, because the !! operator throws otherwise.
        val utcReturnDate = TimeMath.convertToMillis(itinerary.returnDate!!)
        returnDateUtc = toLocalMillis(utcReturnDate, itineraryTimeZoneRawOffset)

        val utcDepartureDate = TimeMath.convertToMillis(itinerary.departureDate!!)
        departureDateUtc = toLocalMillis(utcDepartureDate, itineraryTimeZoneRawOffset)

        val dt = DateTime.now().withZone(DateTimeZone.getDefault())

        val localTimeInMillis = dt.millis

        // Old timers are cancelled first, so rebinding never leaves two tasks updating the same
        // views.
        if (firstTimer != null) {
            firstTimer!!.cancel()
            firstTimer = null
        }

        if (secondTimer != null) {
            secondTimer!!.cancel()
            secondTimer = null
        }

        // The countdown is scheduled with delay 0, so its first tick runs at once on the timer
        // thread.
        if (localTimeInMillis < departureDateUtc) {
            timerTextView.visibility = View.GONE
            firstTimer = Timer()
            firstTimer!!.schedule(CountdownTask(), 0, 1000)
        } else {
            timerLinearLayout.visibility = View.GONE
            startDaysTimer()
        }
    }

    private fun toLocalMillis(utcMillis: Long, offset: Int): Long {
        val utc = DateTime(utcMillis)
        // A fixed-offset zone is built from the raw offset, so daylight saving changes are not
        // applied.
        val dt = utc.withZone(DateTimeZone.forOffsetMillis(offset))
        return dt.millis
    }

    private fun initViews() {
        val root = View.inflate(context, R.layout.view_main_timer, this)

        timerTextView = root.findViewById(R.id.timer_label)
        daysTextView = root.findViewById(R.id.tv_days)
        hoursTextView = root.findViewById(R.id.tv_hours)
        minutesTextView = root.findViewById(R.id.tv_minutes)
        secondsTextView = root.findViewById(R.id.tv_seconds)
        timerLinearLayout = root.findViewById(R.id.ll_timer)
        firstSeparator = root.findViewById(R.id.sep1)
        secondSeparator = root.findViewById(R.id.sep2)
        thirdSeparator = root.findViewById(R.id.sep3)

        applyTypefaces()
    }

    fun applyTypefaces() {
        setTypefaces(daysTextView, hoursTextView, minutesTextView, secondsTextView, firstSeparator, secondSeparator, thirdSeparator)
    }

    private fun setTypefaces(vararg textViews: TextView) {
        // One Typeface is loaded from assets per call and shared by every view passed in.
        val typeface = Typeface.createFromAsset(context.assets, "fonts/Roboto-Thin.ttf")
        textViews.forEach { it.typeface = typeface }
    }

    fun startDaysTimer() {
        // Cancelling first keeps only one DaysUpdateTask running.
        if (secondTimer != null) {
            secondTimer!!.cancel()
            secondTimer = null
        }
        secondTimer = Timer()
        secondTimer!!.schedule(DaysUpdateTask(), 0, 1000)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // cancel stops future runs and purge drops cancelled tasks. The fields are then nulled,
        // because a cancelled Timer cannot be scheduled again and the next bind must create fresh
        // timers.
        if (firstTimer != null) {
            firstTimer!!.cancel()
            firstTimer!!.purge()
            firstTimer = null
        }
        if (secondTimer != null) {
            secondTimer!!.cancel()
            secondTimer!!.purge()
            secondTimer = null
        }
    }

    fun setOnTimerChangeListener(listener: TimerListener) {
        timerListener = listener
    }

    private fun hideTimer() {
        // The lock stops repeated ticks from queuing more hide runnables before the first one has
        // run. It is released on the main thread inside the runnable.
        if (!isTimerLocked) {
            isTimerLocked = true
            post(Runnable {
                timerLinearLayout.visibility = View.GONE
                timerTextView.visibility = View.GONE
                if (secondTimer != null) {
                    secondTimer!!.cancel()
                    secondTimer!!.purge()
                }
                isTimerLocked = false
            })
        }
    }

    private inner class CountdownTask : TimerTask() {
        override fun run() {
            val currentTime = DateTime(System.currentTimeMillis())

            val departureTime = DateTime(departureDateUtc)
            val timeDifference = Seconds.secondsBetween(currentTime, departureTime)

            if (timeDifference.seconds > 0) {
                // Each unit subtracts the whole larger units already counted. For example, 90061
                // seconds gives 1 day, 25 - 24 = 1 hour, 1501 - 1500 = 1 minute and 90061 - 90060
                // = 1 second.
                val days = timeDifference.toStandardDays().days
                val hours = timeDifference.toStandardHours().hours - days * 24
                val minutes = timeDifference.toStandardMinutes().minutes - (timeDifference.toStandardHours().hours * 60)
                val seconds = timeDifference.seconds - timeDifference.toStandardMinutes().minutes * 60

                val hourText = TimeMath.formatTimeText(hours.toLong())
                val minutesText = TimeMath.formatTimeText(minutes.toLong())
                val secondsText = TimeMath.formatTimeText(seconds.toLong())

                // View updates are posted because a TimerTask runs on its Timer's own thread, not
                // the main thread.
                post {
                    daysTextView.text = days.toString()
                    hoursTextView.text = hourText
                    minutesTextView.text = minutesText
                    secondsTextView.text = secondsText
                    timerLinearLayout.visibility = View.VISIBLE
                    timerTextView.visibility = View.GONE
                    timerListener.onTimerFinished()
                }
            } else if (!isTimerLocked) {
                isTimerLocked = true
                post {
                    if (System.currentTimeMillis() <= returnDateUtc) {
                        startDaysTimer()
                    }
                    timerLinearLayout.visibility = View.GONE
                    timerTextView.visibility = View.VISIBLE
                    timerListener.onTimerFinished()
                    firstTimer?.cancel()
                    firstTimer?.purge()
                    isTimerLocked = false
                }
            }
        }
    }

    private inner class DaysUpdateTask : TimerTask() {
        override fun run() {
            // Both counts are measured up to returnDateUtc. A currentDay outside the range 0 to
            // totalDays hides the view.
            val totalDays = TimeMath.daysBetween(departureDateUtc, returnDateUtc)
            val currentDay = TimeMath.daysBetween(System.currentTimeMillis(), returnDateUtc)

            if (currentDay < 0 || currentDay > totalDays) {
                hideTimer()
            } else {
                // itinerary!! relies on bindItinerary having run first. A day number of zero or
                // below also hides the view.
                val dayNumber = ItineraryRepository.calculateDayNumber(itinerary!!, null)

                if (dayNumber <= 0) {
                    hideTimer()
                } else {
                    post {
                        timerTextView.text = "${resources.getString(R.string.day)} $dayNumber"
                        timerTextView.visibility = View.VISIBLE
                        timerListener.onTimerFinished()
                    }
                }
            }
        }
    }

    companion object
}
