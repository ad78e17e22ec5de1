/*
 * Draws a map scale bar, a line with end ticks, plus a distance label in m/km or yd/mi. Nothing is
 * drawn until setMapboxMap supplies a projection. After that, each onDraw rebuilds the path in
 * updateScaleLine and draws the path and label onto a canvas shifted by xOffset/yOffset. Both
 * methods measure ground distance by projecting two screen points about one inch apart to map
 * coordinates and, when metric is true, round that distance to a 1/2/5 step and stretch the bar to
 * match. LoginViewStyler.isAudley() chooses between a bar above the bottom edge with ticks
 * pointing up and a bar at the top with ticks pointing down.
 */
package galsatia.pgs.com.galsatia.features.maps.view.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.appex.audley.R
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Projection
import galsatia.pgs.com.galsatia.utils.login.LoginViewStyler
import kotlin.math.roundToInt

/**
 * A view that draws a map scale bar overlay.
 */

class ScaleOverlay(context: Context, attrs: AttributeSet) : View(context, attrs) {

    companion object {

        /**
         * A single Rect shared by every ScaleOverlay instance and overwritten on each drawLabel
         * call.
         */
        private val textBounds = Rect()
    }

    private var projection: Projection? = null
    /**
     * Controls rounding with roundToNice only; the label units come from unit.
     */
    private var metric: Boolean = false

    private val path: Path
    private val bounds: Rect
    private val linePaint: Paint
    private val textPaint: Paint

    private var xOffset: Int = 0
    private var yOffset: Int = 0

    var xdpi: Float = 0.toFloat()
    var ydpi: Float = 0.toFloat()
    var screenWidth: Int = 0
    var screenHeight: Int = 0

    private var centimetersPerInch: Float = 0.toFloat()
    /**
     * Read from the first ScaleOverlay styleable attribute with a default of 0. The value 1
     * selects miles/yards in formatDistance, and any other value selects metres/kilometres.
     */
    var unit: Int = 0

    init {
        path = Path()
        bounds = Rect()

        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.ScaleOverlay, 0, 0)
        try {
            unit = typedArray.getInt(0, 0)
        } finally {
            // The TypedArray is recycled in finally, so it is released even if reading throws.
            typedArray.recycle()
        }

        val metrics = resources.displayMetrics
        val lineStrokeWidth = 1 * metrics.density

        linePaint = Paint().apply {
            color = Color.BLACK
            isAntiAlias = true
            style = Paint.Style.STROKE
            alpha = 255
            strokeWidth = lineStrokeWidth
        }
        // Both offsets equal 10dp in pixels and shift everything drawn in onDraw.
        xOffset = (metrics.density * 10).toInt()
        yOffset = (metrics.density * 10).toInt()


        val textSize = 10 * metrics.density // 10dp
        textPaint = Paint().apply {
            color = Color.BLACK
            isAntiAlias = true
            style = Paint.Style.FILL
            alpha = 255
            this.textSize = textSize
        }

        xdpi = metrics.xdpi // Pixels per inch
        ydpi = metrics.ydpi // Pixels per inch
        screenWidth = metrics.widthPixels // In Pixels
        screenHeight = metrics.heightPixels // In Pixels
        centimetersPerInch = 2.54f
    }

    fun setMapboxMap(mapboxMap: MapboxMap) {
        // Stores the projection used by both drawing methods, and invalidate schedules the first
        // draw.
        projection = mapboxMap.projection
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (projection == null)
            return

        updateScaleLine()

        canvas.apply {
            // save/restore keeps the translation from affecting anything drawn after the overlay.
            save()
            translate(xOffset.toFloat(), yOffset.toFloat())
            drawPath(path, linePaint)
            drawLabel(this)
            restore()
        }
    }

    private fun drawLabel(canvas: Canvas) {
        // xdpi/2.54 truncated is pixels per centimetre, and multiplying by 2.54 gives roughly one
        // inch of pixels. For example, xdpi 420 gives 165 and then 419 px.
        val screenMetersPerInch = (xdpi / 2.54).toInt()
        val pixelLength = (screenMetersPerInch * centimetersPerInch).toInt()

        val x1 = pixelLength / 2
        val x2 = pixelLength / 2

        // The two points straddle the screen centre horizontally at y = yOffset, so the label
        // matches the distance computed in updateScaleLine.
        val pointA = PointF((screenWidth / 2 - x1).toFloat(), yOffset.toFloat())
        val pointB = PointF((screenWidth / 2 + x2).toFloat(), yOffset.toFloat())

        val coordinateA = projection!!.fromScreenLocation(pointA)
        val coordinateB = projection!!.fromScreenLocation(pointB)

        val distance = coordinateA.distanceTo(coordinateB).toInt()
        var roundedDistance = distance.toDouble()
        if (metric)
            roundedDistance = roundToNice(roundedDistance)

        // Scales the pixel length by rounded/actual distance. For example, 419 px covering 347 m,
        // rounded to 200 m, gives a 241 px bar.
        val size = (pixelLength * roundedDistance / distance).toInt()

        val text = formatDistance(roundedDistance.toInt())
        textPaint.getTextBounds(text, 0, text.length, textBounds)

        val textHeight = textBounds.height()
        val spacing = (textHeight / 5.0).toInt()

        // Centres the text horizontally over the bar length.
        val x = (size / 2 - textBounds.width() / 2).toFloat()

        val y: Float
        if (LoginViewStyler.isAudley()) {
            val scaleBarHeight = resources.getDimension(R.dimen.maps_poi_bottom_bar_height)
            val margin = resources.getDimension(R.dimen.maps_scale_bottom_margin)
            // Audley: the baseline sits at the top of the upward ticks, above the bottom bar and
            // margin. Otherwise it sits just below the text height plus spacing, between the top
            // bar line and its downward tick ends.
            y = this.height - scaleBarHeight - margin - spacing * 2.toFloat()
        } else {
            y = (textBounds.height() + spacing).toFloat()
        }
        canvas.drawText(text, x, y, textPaint)
    }

    private fun updateScaleLine() {
        val screenMetersPerInch = (xdpi / 2.54).toInt()
        val screenVerticalMetersPerInch = (ydpi / 2.54).toInt()
        val pixelsInMeter = screenMetersPerInch * centimetersPerInch
        val verticalPixelsInMeter = screenVerticalMetersPerInch * centimetersPerInch
        val pixelLength = pixelsInMeter.toInt()
        val verticalPixelLength = verticalPixelsInMeter.toInt()

        val x1 = pixelLength / 2
        val x2 = pixelLength / 2

        val verticalX1 = verticalPixelLength / 2
        val verticalX2 = verticalPixelLength / 2

        val pointA = PointF((screenWidth / 2 - x1).toFloat(), yOffset.toFloat())
        val pointB = PointF((screenWidth / 2 + x2).toFloat(), yOffset.toFloat())

        val coordinateA = projection!!.fromScreenLocation(pointA)
        val coordinateB = projection!!.fromScreenLocation(pointB)

        // Distance in m
        val horizontalDistance = coordinateA.distanceTo(coordinateB).toInt()
        var roundedHorizontalDistance = horizontalDistance.toDouble()
        if (metric)
            roundedHorizontalDistance = roundToNice(roundedHorizontalDistance)
        val scaleLength = (pixelLength * roundedHorizontalDistance / horizontalDistance).toInt()


        // The vertical pair spans the same one-inch distance through the screen centre.
        val pointACentre = PointF((screenWidth / 2).toFloat(), (screenHeight / 2 - verticalX1).toFloat())
        val pointBCentre = PointF((screenWidth / 2).toFloat(), (screenHeight / 2 + verticalX2).toFloat())

        val coordinateACentre = projection!!.fromScreenLocation(pointACentre)
        val coordinateBCentre = projection!!.fromScreenLocation(pointBCentre)

        // Distance in m

        val verticalDistance = coordinateACentre.distanceTo(coordinateBCentre).toInt()
        val roundedVerticalDistance = if (metric) roundToNice(verticalDistance.toDouble()).toInt() else verticalDistance

        val text = formatDistance(roundedHorizontalDistance.toInt())
        val bounds = Rect()
        textPaint.getTextBounds(text, 0, text.length, bounds)
        val textHeight = bounds.height()

        val spacing = (textHeight / 5.0).toInt()

        val verticalText = formatDistance(roundedVerticalDistance)
        val verticalBounds = Rect()
        textPaint.getTextBounds(verticalText, 0, verticalText.length, verticalBounds)

        val scaleBarHeight = bounds.height()

        // rewind clears the segments from the previous draw; without it each frame would add
        // another bar to the path.
        path.rewind()

        // Audley places the bar's horizontal line above the bottom bar and margin; otherwise it is
        // at 0, the top of the translated canvas.
        val baseline = if (LoginViewStyler.isAudley()) {
            height - resources.getDimensionPixelSize(R.dimen.maps_poi_bottom_bar_height) - resources.getDimensionPixelSize(R.dimen.maps_scale_bottom_margin)
        } else 0

        path.apply {
            val start = if (LoginViewStyler.isAudley()) {
                baseline - scaleBarHeight - spacing * 2
            } else baseline + scaleBarHeight + spacing * 2

            // Traces a tick at the right end, the horizontal line back to x 0, then a tick at the
            // left end. Each tick is one text height plus two spacings long, pointing up for
            // Audley and down otherwise.
            this.moveTo(scaleLength.toFloat(), start.toFloat())
            this.lineTo(scaleLength.toFloat(), baseline.toFloat())
            this.lineTo(0f, baseline.toFloat())
            this.lineTo(0f, (if (LoginViewStyler.isAudley()) {
                baseline - scaleBarHeight - spacing * 2
            } else baseline + scaleBarHeight + spacing * 2).toFloat())
        }

        this.bounds.apply {
            this.set(0, baseline, scaleLength, baseline + scaleBarHeight + spacing * 2)
        }
    }

    /**
     * Reduces the value to a mantissa in [1, 10), counting powers of ten, then snaps it to 1, 2 or
     * 5. For example, 347 becomes 3.47 × 10², which gives 2 × 10² = 200. An input of 0 skips both
     * loops and returns 1.0.
     */
    private fun roundToNice(`val`: Double): Double {
        var roundVal = `val`
        var metricScale = 0L
        while (roundVal >= 10) {
            roundVal /= 10.0
            metricScale++
        }
        while (roundVal < 1 && roundVal > 0) {
            roundVal *= 10.0
            metricScale--
        }
        roundVal =
                when {
                    roundVal < 2 -> 1.0
                    roundVal < 5 -> 2.0
                    else -> 5.0
                }

        return roundVal * Math.pow(10.0, metricScale.toDouble())
    }

    private fun formatDistance(distance: Int): String {

        // With unit 1, 1609 m is about 0.9998 mi and shows "1.00 mi", while 500 m falls under
        // 0.999 mi and shows as 547 yd. The %.2f formats use the default locale's decimal
        // separator.
        return if (unit == 1) {
            val miles = 0.000621371192 * distance

            if (miles >= 5) {
                miles.roundToInt().toString() + " mi"
            } else if (miles >= .999) {
                String.format("%.2f mi", miles)
            } else {
                var yards = distance * 1.0936133
                yards.roundToInt().toString() + " yd"
            }
        } else {

            // Integer division truncates, so 7500 m shows "7 km"; 1500 m shows "1.50 km" and 300 m
            // shows "300 m".
            if (distance >= 5000) {
                (distance / 1000).toString() + " km"
            } else if (distance >= 999) {
                String.format("%.2f km", distance / 1000.0)
            } else {
                distance.toString() + " m"
            }
        }
    }

}
