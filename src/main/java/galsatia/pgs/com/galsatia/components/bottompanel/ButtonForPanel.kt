/*
 * A compound panel button that inflates a layout holding a clickable container, a label, an image,
 * a progress wheel and a refresh button. setState then decides which of these are shown and
 * enabled. Constructors inflate the children before reading XML attributes, because the attribute
 * handlers write into those children. setProgress turns a percentage into degrees on the wheel
 * after setState has shown it. showPanel and syncProgressToImage wait for the next layout pass,
 * then make the wheel a square matching the image height.
 */
package galsatia.pgs.com.galsatia.components.bottompanel

import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.appex.audley.R
import com.todddavies.components.progressbar.ProgressWheel
import galsatia.pgs.com.galsatia.components.bottompanel.ButtonPanel.ButtonState
import galsatia.pgs.com.galsatia.utils.ui.ViewUtils

class ButtonForPanel : RelativeLayout {

    private lateinit var refreshButton: ImageButton
    internal lateinit var panelProgress: ProgressWheel
    internal lateinit var panelButtonImage: AppCompatImageView
    private lateinit var panelButton: TextView
    private lateinit var panelRl: RelativeLayout
    /**
     * When true, setState and setProgress also write a percent label into the wheel.
     */
    private var showPercentText: Boolean = false

    constructor(context: Context) : super(context) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews(context)
        // Must run after initViews, because setText and setRefreshImage touch lateinit children
        // that would otherwise throw UninitializedPropertyAccessException.
        initAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initViews(context)
        initAttributes(context, attrs)
    }

    /**
     * Walks only the attributes actually present in the XML, using getIndex, so attributes left
     * out keep the layout's defaults.
     */
    private fun initAttributes(context: Context, attrs: AttributeSet) {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.ButtonForPanel)

        (0..attributes.indexCount - 1)
                .map(attributes::getIndex)
                .forEach { attr ->
                    when (attr) {
                        // refresh image attribute
                        1 ->
                            setRefreshImage(attributes.getResourceId(attr, R.drawable.ic_refresh_white_24dp))
                        // text attribute
                        2 -> setText(attributes.getString(attr))
                    }
                }
        // Returns the TypedArray to its pool, so it must not be read after this line.
        attributes.recycle()
    }

    private fun initViews(context: Context) {
        // Inflating with this as root attaches the layout as children, so the findViewById calls
        // below search this view's own subtree.
        val view = View.inflate(context, R.layout.view_button_for_panel, this)
        panelRl = view.findViewById(R.id.panel_rl)
        panelButton = view.findViewById(R.id.panel_button)
        panelButtonImage = view.findViewById(R.id.panel_button_image)
        panelProgress = view.findViewById(R.id.panel_progress)
        refreshButton = view.findViewById(R.id.refresh_button)

        // The wheel starts hidden, at zero and without text, so nothing shows until setState picks
        // a progress state.
        panelProgress.setBarLength(280)
        panelProgress.setVisibility(View.INVISIBLE)
        panelProgress.setProgress(0)
        panelProgress.setText("")
    }

    fun setText(text: String) {
        panelButton.setText(text)
    }

    /**
     * Does not call super, so this layout's own enabled flag never changes; isEnabled reports the
     * label's state instead.
     */
    override fun setEnabled(isEnabled: Boolean) {
        panelRl.setEnabled(isEnabled)
        panelButton.setEnabled(isEnabled)
        panelButtonImage.setEnabled(isEnabled)
    }

    override fun isEnabled(): Boolean {
        return panelButton.isEnabled()
    }

    /**
     * Clicks go to the inner container, so they stop whenever setState disables it, which is every
     * state except Enabled.
     */
    override fun setOnClickListener(l: View.OnClickListener?) {
        panelRl.setOnClickListener(l)
    }

    /**
     * StateListDrawable uses the first matching entry. The negative state_enabled entry matches
     * only when disabled, and the empty set matches anything, so the order of addState calls is
     * required.
     */
    fun setButtonDrawables(backgroundRes: Int, disabledRes: Int) {
        val background = VectorDrawableCompat.create(resources, backgroundRes, context.theme)
        val disabled = VectorDrawableCompat.create(resources, disabledRes, context.theme)

        val drawable = StateListDrawable()
        drawable.addState(intArrayOf(-android.R.attr.state_enabled), disabled)
        drawable.addState(intArrayOf(), background)

        panelButtonImage.setImageDrawable(drawable)
    }

    /**
     * Below SDK 23 the vector is loaded through VectorDrawableCompat; from 23 on, the platform
     * loads it with the current theme.
     */
    private fun setRefreshImage(image: Int) {
        val refreshDrawable =
                if (Build.VERSION.SDK_INT < 23) {
                    VectorDrawableCompat.create(resources, image, context.theme) as Drawable
                } else {
                    resources.getDrawable(image, context.theme)
                }
        refreshButton.setImageDrawable(refreshDrawable)
    }

    fun syncProgressToImage() {
        // The listener removes itself on its first call, so it runs once. If the image still has
        // zero height then, the wheel keeps its old size and nothing retries.
        panelButtonImage.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                ViewUtils.removeLayoutListener(panelButtonImage, this)

                if (panelButtonImage.height > 0) {
                    val params = panelProgress.layoutParams
                    params.width = panelButtonImage.height
                    params.height = panelButtonImage.height
                    panelProgress.layoutParams = params
                }
            }
        })
    }

    private fun setPanelEnabled(_enabled: Boolean) {
        panelRl.setEnabled(_enabled)
        panelButton.setEnabled(_enabled)
        panelButtonImage.setEnabled(_enabled)
    }

    /**
     * Every state hides at least one of the wheel and the refresh button, and only Enabled leaves
     * the panel clickable.
     */
    fun setState(state: ButtonState) {
        when (state) {
            ButtonState.Enabled -> {
                panelProgress.setVisibility(View.INVISIBLE)
                setPanelEnabled(true)
                refreshButton.setVisibility(View.GONE)
            }

            ButtonState.Disabled -> {
                panelProgress.setVisibility(View.INVISIBLE)
                setPanelEnabled(false)
                refreshButton.setVisibility(View.GONE)
            }

            ButtonState.Refresh -> {
                panelProgress.setVisibility(View.INVISIBLE)
                setPanelEnabled(false)
                refreshButton.setVisibility(View.VISIBLE)
            }

            ButtonState.SpinningProgress -> {
                panelProgress.setVisibility(View.VISIBLE)
                refreshButton.setVisibility(View.GONE)
                setPanelEnabled(false)
                // Progress is not reset here, so an earlier percentage value is not cleared.
                panelProgress.startSpinning()
            }

            // Stops any spinning first, so switching from SpinningProgress gives a still wheel
            // that restarts at zero.
            ButtonState.PercentageProgress -> {
                if (panelProgress.isSpinning()) {
                    panelProgress.stopSpinning()
                }
                setPanelEnabled(false)
                refreshButton.setVisibility(View.GONE)
                panelProgress.setVisibility(View.VISIBLE)
                panelProgress.setProgress(0)

                if (showPercentText) {
                    panelProgress.setText("0%")
                }
            }
        }
    }

    // Progress is drawn in degrees and capped at 359
    fun setProgress(_percentage: Int) {
        // Example: 50 gives 180 degrees, 33 gives 118.8, and 100 gives 360.
        val progressInDegrees = (_percentage / 100f) * 360f

        when {
            // The degree test catches exactly 100, whose 360 degrees would otherwise pass through
            // uncapped; the clamp to 359 still labels the wheel 100%.
            _percentage > 100 || progressInDegrees > 359 -> {
                panelProgress.setProgress(359)
                if (showPercentText) {
                    panelProgress.setText("100%")
                }
            }
            // Zero and negative inputs both draw an empty wheel.
            _percentage <= 0 -> {
                panelProgress.setProgress(0)
                if (showPercentText) {
                    panelProgress.setText("0%")
                }
            }
            else -> {
                // toInt truncates, so 33 percent draws 118 degrees.
                panelProgress.setProgress(progressInDegrees.toInt())
                if (showPercentText) {
                    panelProgress.setText("$_percentage%")
                }
            }
        }
    }

    /**
     * Unlike syncProgressToImage, this copies the image height even when it is zero.
     */
    fun showPanel() {
        visibility = View.VISIBLE

        panelButtonImage.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                ViewUtils.removeLayoutListener(panelButtonImage, this)

                val params = panelProgress.layoutParams
                params.width = panelButtonImage.height
                params.height = panelButtonImage.height
                panelProgress.layoutParams = params
            }
        })
    }

    fun hidePanel() {
        // GONE removes the panel from layout entirely, not just from view.
        visibility = View.GONE
    }

    /**
     * The width is in pixels and stays 0 until the label has been laid out.
     */
    fun getTextViewWidth(): Float {
        return panelButton.width.toFloat()
    }

    fun getTextViewPaint(): Paint {
        return panelButton.paint
    }

    companion object
}
