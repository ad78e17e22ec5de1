/*
 * Shows a drawable that the user can pinch-zoom between 1x and 3x of its fitted size and drag
 * while zoomed, without letting the picture slide past the view edges. onMeasure fits the drawable
 * into the view, centred with its aspect ratio kept, and stores the fitted size in
 * matchViewWidth/matchViewHeight. The touch listener passes every event to the
 * ScaleGestureDetector first and then handles drag and tap. ScaleListener multiplies superScale
 * and post-scales drawMatrix. Every drag, scale and measure ends in fixTrans, which reads the
 * translation back from the matrix and shifts it inside the allowed range; the listener then
 * assigns drawMatrix to imageMatrix and invalidates.
 */
package galsatia.pgs.com.galsatia.features.maps.view.activity.image

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.ImageView

/**
 * ImageView that supports zoom and drag. No presets, as all settings are
 * final private variables.
 */

class TouchImageView : ImageView {

    /**
     * determine drag translation
     */
    private fun computeFixDragTrans(trans: Float, viewSize: Float, contentSize: Float): Float {
        // When the scaled content fits inside the view on this axis, the drag delta is dropped so
        // the image cannot slide. For example, a fitted width of 1080 in a 1080 px view at
        // superScale 1 gives 0.
        return if (contentSize <= viewSize) {
            0f
        } else {
            trans
        }
    }

    /**
     * transformation applied to the image
     */
    private var drawMatrix: Matrix? = null

    /**
     * mode is set to DRAG on ACTION_DOWN and to ZOOM when a pinch begins, so ACTION_MOVE events
     * during a pinch do not translate the image.
     */
    companion object {
        /**
         * Mode: none
         */
        private const val NONE = 0

        /**
         * Mode: drag
         */
        private const val DRAG = 1

        /**
         * Mode: scale
         */
        private const val ZOOM = 2
    }

    /**
     * translation needed to keep the content inside the view
     */
    private fun computeFixTrans(trans: Float, viewSize: Float, contentSize: Float): Float {
        // Returns the correction to add to trans, not the new translation. The allowed range is
        // [0, view-content] when the content is smaller and [view-content, 0] when it is larger.
        // For example, with a 1000 px view and 1500 px content the range is [-500, 0]: trans 100
        // returns -100 and trans -600 returns 100.
        val minTrans: Float
        val maxTrans: Float

        if (contentSize <= viewSize) {
            minTrans = 0f
            maxTrans = viewSize - contentSize

        } else {
            minTrans = viewSize - contentSize
            maxTrans = 0f
        }

        if (trans < minTrans)
            return -trans + minTrans
        if (trans > maxTrans)
            return -trans + maxTrans
        return 0f
    }

    /**
     * Scratch buffer for Matrix.getValues in fixTrans; it holds the nine entries of the 3x3
     * matrix.
     */
    private var matrixValues: FloatArray? = null

    private var mode = NONE
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0
    /**
     * Drawable size after the fit scale from onMeasure; multiplied by superScale it gives the
     * current on-screen content size used for clamping.
     */
    private var matchViewWidth: Float = 0.toFloat()
    private var matchViewHeight: Float = 0.toFloat()
    private var prevViewWidth: Int = 0
    private var prevViewHeight: Int = 0

    private var scaleDetector: ScaleGestureDetector? = null

    private val last = PointF()
    private val start = PointF()
    private val minScale = 1f
    private val maxScale = 3f
    /**
     * Cumulative zoom relative to the fitted size, kept within minScale..maxScale by onScale;
     * onMeasure refits only while it equals 1.
     */
    private var superScale = 1f

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    private fun init(context: Context) {
        // Clickable so that performClick on a tap is delivered; ScaleType.MATRIX is needed for
        // imageMatrix to take effect.
        super.setClickable(true)
        scaleDetector = ScaleGestureDetector(context, ScaleListener())
        drawMatrix = Matrix()
        matrixValues = FloatArray(9)
        imageMatrix = matrix
        scaleType = ImageView.ScaleType.MATRIX

        setOnTouchListener(object : OnTouchListener {

            override fun onTouch(view: View, event: MotionEvent): Boolean {
                // The detector sees every event before the when block, so onScaleBegin can switch
                // mode to ZOOM before ACTION_MOVE is handled.
                scaleDetector!!.onTouchEvent(event)
                val currentPoint = PointF(event.x, event.y)

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        last.set(currentPoint)
                        start.set(last)
                        mode = DRAG
                    }

                    MotionEvent.ACTION_MOVE -> if (mode == DRAG) {
                        val deltaX = currentPoint.x - last.x
                        val deltaY = currentPoint.y - last.y
                        // The delta is taken from the previous event rather than from start, and
                        // fixTrans afterwards clamps the accumulated translation.
                        val fixTransX = computeFixDragTrans(deltaX, viewWidth.toFloat(),
                                matchViewWidth * superScale)
                        val fixTransY = computeFixDragTrans(deltaY, viewHeight.toFloat(),
                                matchViewHeight * superScale)
                        drawMatrix!!.postTranslate(fixTransX, fixTransY)
                        fixTrans()
                        last.set(currentPoint.x, currentPoint.y)
                    }

                    MotionEvent.ACTION_UP -> {
                        mode = NONE
                        val xDiff = Math.abs(currentPoint.x - start.x).toInt()
                        val yDiff = Math.abs(currentPoint.y - start.y).toInt()
                        // A release within 3 px of the down point on both axes counts as a tap;
                        // for example, a 2.7 px offset truncates to 2 and triggers performClick.
                        if (xDiff < 3 && yDiff < 3)
                            performClick()
                    }

                    // Lifting a second finger ends the pinch, and the remaining finger does not
                    // drag until the next ACTION_DOWN.
                    MotionEvent.ACTION_POINTER_UP -> mode = NONE
                }

                // The matrix is reapplied and the view redrawn for every event, including ignored
                // ones.
                imageMatrix = drawMatrix
                invalidate()
                return true // indicate event was handled
            }
        })
    }

    private fun fixTrans() {
        drawMatrix!!.getValues(matrixValues)
        val transX = matrixValues!![Matrix.MTRANS_X]
        val transY = matrixValues!![Matrix.MTRANS_Y]

        val fixTransX = computeFixTrans(transX, viewWidth.toFloat(), matchViewWidth * superScale)
        val fixTransY = computeFixTrans(transY, viewHeight.toFloat(), matchViewHeight * superScale)

        if (fixTransX != 0f || fixTransY != 0f)
            drawMatrix!!.postTranslate(fixTransX, fixTransY)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        viewHeight = MeasureSpec.getSize(heightMeasureSpec)

        // Skips the fit while either measured size is 0, leaving earlier fields unchanged.
        if (prevViewHeight == viewWidth && prevViewHeight == viewHeight
                || viewWidth == 0 || viewHeight == 0)
            return

        prevViewHeight = viewHeight
        prevViewWidth = viewWidth

        if (superScale == 1f) {
            // Without a drawable, or with a zero intrinsic size, the matrix is left as it was.
            val bmDraw = drawable ?: return
            val bmWidth = bmDraw.intrinsicWidth
            val bmHeight = bmDraw.intrinsicHeight
            if (bmWidth == 0 || bmHeight == 0)
                return

            Log.d("bmSize", "bmWidth: " + bmWidth + " bmHeight : " + bmHeight)

            // Example: a 1080x1920 view and a 2000x1000 bitmap give scaleX 0.54 and scaleY 1.92,
            // so the scale is 0.54. The image becomes 1080x540, is shifted down by 690, and
            // matchViewWidth/matchViewHeight become 1080/540.
            val scaleX = viewWidth.toFloat() / bmWidth.toFloat()
            val scaleY = viewHeight.toFloat() / bmHeight.toFloat()
            val scale = Math.min(scaleX, scaleY)
            drawMatrix!!.setScale(scale, scale)

            val redundantYSpace = viewHeight - scale * bmHeight
            val redundantXSpace = viewWidth - scale * bmWidth

            drawMatrix!!.postTranslate(redundantXSpace / 2, redundantYSpace / 2)
            matchViewWidth = viewWidth - 2 * (redundantXSpace / 2)
            matchViewHeight = viewHeight - 2 * (redundantYSpace / 2)
            imageMatrix = drawMatrix
        }
        // Runs even when zoomed, so a size change re-clamps the existing translation.
        fixTrans()
    }

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            mode = ZOOM
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            var mScaleFactor = detector.scaleFactor
            val origScale = superScale
            // When the new scale passes a limit, the factor is recomputed so the matrix lands
            // exactly on it. For example, superScale 2.5 with a factor of 1.4 gives 3.5, which is
            // clamped to 3 with the factor reset to 1.2.
            superScale *= mScaleFactor
            if (superScale > maxScale) {
                superScale = maxScale
                mScaleFactor = maxScale / origScale
            } else if (superScale < minScale) {
                superScale = minScale
                mScaleFactor = minScale / origScale
            }

            // While the content still fits on either axis, zooming pivots on the view centre;
            // otherwise it pivots on the fingers' focus point, and fixTrans then pulls the edges
            // back inside.
            if (matchViewWidth * superScale <= viewWidth || matchViewHeight * superScale <= viewHeight) {
                drawMatrix!!.postScale(mScaleFactor, mScaleFactor, (viewWidth / 2).toFloat(), (viewHeight / 2).toFloat())
            } else
                drawMatrix!!.postScale(mScaleFactor, mScaleFactor, detector.focusX, detector.focusY)

            fixTrans()
            return true
        }
    }
}
