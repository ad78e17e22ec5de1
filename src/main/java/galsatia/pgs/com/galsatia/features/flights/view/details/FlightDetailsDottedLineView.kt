/*
 * Draws a horizontal dashed line through the view's vertical middle and a filled circle at each
 * end. Each of the three constructors calls initPaints, which reads the dash thickness, length and
 * gap from dimension resources and builds one fill paint and one stroke paint. onDraw only uses
 * these prepared values.
 */
package galsatia.pgs.com.galsatia.features.flights.view.details

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import com.appex.audley.R

/** Dotted line view for flight details, with a filled circle at each end
 */
class FlightDetailsDottedLineView : View {

    private var fillPaint: Paint? = null
    private var strokePaint: Paint? = null

    /**
     * Nullable, but initPaints sets it from every constructor, which is why onDraw uses !!.
     */
    private var lineHeight: Float? = null
    private var dashWidth: Float? = null
    private var dashSpacing: Float? = null

    /**
     * A scratch position shared across draws and reset to 0 at the start of each onDraw.
     */
    private var offsetX: Float = 0.toFloat()

    constructor(context: Context) : super(context) {
        initPaints(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initPaints(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initPaints(context)
    }

    private fun initPaints(context: Context) {
        lineHeight = context.resources.getDimensionPixelSize(R.dimen.flight_details_dotted_line_height).toFloat()
        dashWidth = context.resources.getDimensionPixelSize(R.dimen.flight_details_dotted_line_width).toFloat()
        dashSpacing = context.resources.getDimensionPixelSize(R.dimen.flight_details_dotted_line_spacing).toFloat()

        fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        fillPaint?.style = Paint.Style.FILL
        fillPaint?.color = ContextCompat.getColor(context, R.color.flight_view_background)

        strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        strokePaint?.style = Paint.Style.STROKE
        strokePaint?.strokeWidth = lineHeight!!
        strokePaint?.color = ContextCompat.getColor(context, R.color.flight_details_dotted_line_color)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        offsetX = 0f
        // Each step advances by dash plus gap, so that sum must be above zero for the loop to end.
        // With width 100, dash 4 and gap 6, dashes start at 0, 10 and so on up to 90, ten in all.
        while (offsetX < width) {
            canvas.drawLine(offsetX, height / 2f, offsetX + dashWidth!!, getHeight() / 2f, strokePaint)
            offsetX += dashWidth!! + dashSpacing!!
        }

        // The circles are centred on the left and right edges with a radius of half the height, so
        // only their inner halves fall inside the view. They are drawn after the dashes, so they
        // cover the line ends.
        canvas.drawCircle(0f, height / 2f, height / 2f, fillPaint)
        canvas.drawCircle(width.toFloat(), height / 2f, height / 2f, fillPaint)
    }

}
