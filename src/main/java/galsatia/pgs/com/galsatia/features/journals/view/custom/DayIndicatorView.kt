/*
 * A header with a date line, a day line and left and right arrows, inflated and bound once in
 * init. Callers set the two texts, attach click listeners to the arrows and choose an ArrowMode,
 * which arrowModeFor can compute from a list size and a current position.
 */
package galsatia.pgs.com.galsatia.features.journals.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.appex.audley.R

class DayIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : RelativeLayout(context, attrs, defStyle) {
    enum class ArrowMode {
        MODE_LEFT_DISABLED,
        MODE_RIGHT_DISABLED,
        MODE_BOTH_DISABLED,
        MODE_BOTH_ENABLED,
        MODE_HIDDEN
    }

    private lateinit var leftArrow: ImageView
    private lateinit var rightArrow: ImageView
    private lateinit var dateText: TextView
    private lateinit var dayText: TextView

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        View.inflate(context, R.layout.view_inspirations_day_indicator, this)

        leftArrow = findViewById<ImageView>(R.id.leftArrow)
        rightArrow = findViewById<ImageView>(R.id.rightArrow)
        dateText = findViewById<TextView>(R.id.dateText)
        dayText = findViewById<TextView>(R.id.dayText)
    }

    fun setDateText(text: CharSequence?) {
        dateText.text = text
    }

    fun setDayText(text: CharSequence?) {
        dayText.text = text
    }

    fun setLeftArrowClickListener(listener: View.OnClickListener) {
        leftArrow.setOnClickListener(listener)
    }

    fun setRightArrowClickListener(listener: View.OnClickListener) {
        rightArrow.setOnClickListener(listener)
    }

    /**
     * Null is treated like MODE_HIDDEN. Hiding changes only visibility and the other modes change
     * only isEnabled, so no mode here makes hidden arrows visible again.
     */
    fun setArrowMode(mode: ArrowMode?) {
        when (mode) {
            null,
            ArrowMode.MODE_HIDDEN -> {
                // INVISIBLE rather than GONE keeps the arrows occupying layout space.
                leftArrow.visibility = View.INVISIBLE
                rightArrow.visibility = View.INVISIBLE
            }
            ArrowMode.MODE_LEFT_DISABLED -> {
                leftArrow.isEnabled = false
                rightArrow.isEnabled = true
            }
            ArrowMode.MODE_RIGHT_DISABLED -> {
                leftArrow.isEnabled = true
                rightArrow.isEnabled = false
            }
            ArrowMode.MODE_BOTH_DISABLED -> {
                leftArrow.isEnabled = false
                rightArrow.isEnabled = false
            }
            ArrowMode.MODE_BOTH_ENABLED -> {
                leftArrow.isEnabled = true
                rightArrow.isEnabled = true
            }
        }
    }

    companion object {

        /**
         * Passes false for hidden availability, so this never returns MODE_HIDDEN. A single item
         * gives MODE_BOTH_DISABLED instead.
         */
        fun arrowModeFor(size: Int, currentIndex: Int): ArrowMode {
            return detectArrowMode(size, currentIndex, false)
        }

        private fun detectArrowMode(size: Int, currentIndex: Int, isModeHiddenAvailable: Boolean): ArrowMode {
            // Size 0 throws. The index itself is never range-checked.
            if (size == 0) {
                throw IllegalStateException("Cant detect arrow mode for 0")
            } else if (currentIndex == 0 && size == 1) {
                return if (isModeHiddenAvailable) ArrowMode.MODE_HIDDEN else ArrowMode.MODE_BOTH_DISABLED
            } else if (currentIndex == 0 && size != currentIndex + 1) {
                return ArrowMode.MODE_LEFT_DISABLED
            } else if (currentIndex != 0 && currentIndex + 1 == size) {
                return ArrowMode.MODE_RIGHT_DISABLED
            } else {
                return ArrowMode.MODE_BOTH_ENABLED
            }
        }
    }
}
