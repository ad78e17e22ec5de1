/*
 * Shows one inner page of an inspiration overlay: a background image, an optional description with
 * clickable links inside a scroll view, and, on the first page only, the operator logo.
 * newInstance packs the page data into the arguments. onCreate then runs injection, onCreateView
 * inflates and binds the views, and onViewCreated reads the remaining arguments and fills in the
 * content. The scroll view's leading spacer is resized after the first layout pass so the text
 * starts below the logo and toolbar area. Every touch on the scroll view is broadcast on the
 * default EventBus.
 */
package galsatia.pgs.com.galsatia.features.inspirations.view.binding

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.appex.audley.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import org.greenrobot.eventbus.EventBus
import galsatia.pgs.com.galsatia.components.base.app.BaseApp
import galsatia.pgs.com.galsatia.components.holders.InspirationHolder
import galsatia.pgs.com.galsatia.components.webview.WebViewActivity
import galsatia.pgs.com.galsatia.features.inspirations.detail.InspirationsHolder
import galsatia.pgs.com.galsatia.features.inspirations.model.OverlayInner
import galsatia.pgs.com.galsatia.utils.linkify.CustomClickURLSpan
import galsatia.pgs.com.galsatia.utils.linkify.LinkPatterns
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.pgs.com.galsatia.utils.ui.ViewUtils

class InspirationOverlayFragment: Fragment() {

    /**
     * Read only in bindViews when this is the first element, so it must be assigned before
     * onCreateView runs and its inspiration must be non-null, or the !! throws.
     */
    lateinit var inspirationHolder: InspirationHolder

    private var uid = 0L

    /**
     * Must be set before bindViews runs, because bindViews decides from it whether to load the
     * logo.
     */
    private var firstElement: Boolean = false

    /**
     * Assigned in onViewCreated, so anything that reads it earlier in the lifecycle throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currentOverlayInner: OverlayInner

    private var parentPosition: Int = 0

    private lateinit var backgroundImageView: ImageView

    private lateinit var initialSpace: View

    private lateinit var descriptionTextView: TextView

    private var innerRootLayout: RelativeLayout? = null

    private lateinit var scrollView: ScrollView

    private lateinit var logoImageView: ImageView

    private lateinit var leftClickMargin: FrameLayout

    private lateinit var rightClickMargin: FrameLayout

    private lateinit var contactEmptySpace: View

    private lateinit var bottomFadeGradientView: View

    private lateinit var descriptionContainerView: View

    private lateinit var toolbarTopEmptySpace: View

    private lateinit var contactButtonGradientView: View

    companion object Factory {

        const val UID: String = "UID"

        const val INNER_OVERLAY: String = "INNER"

        const val FIRST_ELEMENT_EXTRA_KEY: String = "FIRST_ELEMENT_EXTRA_KEY"

        const val PARENT_POSITION_KEY: String = "PARENT_POSITION_KEY"

        /**
         * Stores all four values in the arguments Bundle rather than in fields, so the framework
         * can restore them when it recreates the fragment.
         */
        fun newInstance(overlayInner: OverlayInner, uid: Long, firstElement: Boolean, parentPosition: Int): InspirationOverlayFragment {
            val bundle = Bundle().apply {
                putParcelable(INNER_OVERLAY, overlayInner)
                putLong(UID, uid)
                putBoolean(FIRST_ELEMENT_EXTRA_KEY, firstElement)
                putInt(PARENT_POSITION_KEY, parentPosition)
            }
            val newOverlayInner = InspirationOverlayFragment()
            newOverlayInner.arguments = bundle
            return newOverlayInner
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity!!.application as BaseApp).appScopedComponent.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_overlay_inner, container, false)
        // Read here rather than in onViewCreated because bindViews, called on the next line,
        // already depends on it.
        firstElement = arguments!!.getBoolean(FIRST_ELEMENT_EXTRA_KEY, false)
        bindViews(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Throws if the arguments lack INNER_OVERLAY, since the lateinit non-null property cannot
        // take a null result.
        currentOverlayInner = arguments!!.getParcelable(INNER_OVERLAY)
        uid = arguments!!.getLong(UID)
        parentPosition = arguments!!.getInt(PARENT_POSITION_KEY)

        bindDescription(currentOverlayInner.description)

        // Image
        val requestOptions = RequestOptions()
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)

        // No placeholder or crossfade; failures are only logged through ImageErrorListener, so the
        // view stays empty when loading fails.
        Glide.with(this)
                .load(currentOverlayInner.imageUrl)
                .apply(requestOptions)
                .listener(ImageErrorListener())
                .into(backgroundImageView)

    }

    /**
     * Binds description text and makes its links clickable
     */
    private fun bindDescription(description: String?) {
        // If null or empty, dont show
        if (description == null || description.isEmpty()) {
            // With no text, the description block and its fade are hidden, both spacers become
            // transparent, and the gradient behind the contact button is shown instead.
            descriptionContainerView.visibility = View.GONE
            bottomFadeGradientView.visibility = View.GONE
            initialSpace.setBackgroundColor(ContextCompat.getColor(context!!, android.R.color.transparent))
            contactEmptySpace.setBackgroundColor(ContextCompat.getColor(context!!, android.R.color.transparent))
            contactButtonGradientView.visibility = View.VISIBLE
        } else {
            val spannedText = SpannableString(description)

            // A tapped link is checked as a URL, then as an email, then as a phone number, and the
            // first match wins. Text that matches none of the three does nothing on click.
            LinkPatterns.LinkifyPatterns.linkify(spannedText, object : CustomClickURLSpan.OnUrlClickListener {
                override fun onUrlClick(view: View, url: String) {
                    if (url.matches(Regex(LinkPatterns.LinkifyPatterns.getUrlPattern()))) {
                        // Passes an empty string as the third argument.
                        WebViewActivity.launch(context!!,url,"")
                    } else if (url.matches(Regex(LinkPatterns.LinkifyPatterns.getEmailPattern()))) {
                        val emailIntent = Intent(Intent.ACTION_VIEW, Uri.parse("mailto:$url"))
                        // If no app can handle mailto, the exception is swallowed and the tap
                        // simply does nothing; the same holds for tel below.
                        try { startActivity(emailIntent) } catch (e: ActivityNotFoundException) { }
                    } else if (url.matches(Regex(LinkPatterns.LinkifyPatterns.getPhonePattern()))) {
                        val phoneIntent = Intent(Intent.ACTION_VIEW, Uri.parse("tel:$url"))
                        try { startActivity(phoneIntent) } catch (e: ActivityNotFoundException) { }
                    }
                }
            })

            descriptionTextView.text = spannedText
            // Without LinkMovementMethod the spans render but never receive clicks.
            descriptionTextView.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun bindViews(view: View) {
        backgroundImageView = view.findViewById(R.id.backgroundImage)
        descriptionTextView = view.findViewById(R.id.description)
        innerRootLayout = view.findViewById(R.id.innerRoot)
        initialSpace = view.findViewById(R.id.initial_space)
        scrollView = view.findViewById(R.id.scroll_view)
        logoImageView = view.findViewById(R.id.logoHolder)
        leftClickMargin = view.findViewById(R.id.leftClickMargin)
        rightClickMargin = view.findViewById(R.id.rightClickMargin)
        contactEmptySpace = view.findViewById(R.id.contact_empty_space)
        bottomFadeGradientView = view.findViewById(R.id.insp_bottom_fade_gradient_view)
        descriptionContainerView = view.findViewById(R.id.insp_description_container_view)
        toolbarTopEmptySpace = view.findViewById(R.id.insp_toolbar_top_empty_space)
        contactButtonGradientView = view.findViewById(R.id.contact_button_gradient_view)

        // Only the first page of the overlay shows the operator logo.
        if (firstElement) {
            val requestOptions = RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter()

            Glide.with(this)
                    .load(inspirationHolder.inspiration!!.operatorLogo)
                    .apply(requestOptions)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            // With no target there is nothing to retry into, so false hands the
                            // failure back to Glide's default handling.
                            if (target == null) {
                                return false
                            }
                            // Retry from the cache only
                            val handler = Handler()
                            // The cache-only retry is posted rather than started inline, so it
                            // begins after this failure callback has returned. It targets the same
                            // view.
                            handler.post {
                                val offlineRequestOptions = RequestOptions().onlyRetrieveFromCache(true)

                                Glide.with(context!!)
                                        .load(model)
                                        .apply(offlineRequestOptions)
                                        .into(target)
                            }
                            // True marks the failure as handled, so Glide does not apply its own
                            // error handling to the target.
                            return true
                        }

                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            return false
                        }

                    })
                    .into(logoImageView)

        }

        // Only registers a listener here; the actual resize waits until the views have been
        // measured.
        adjustScrollHeight()

        // Shared listener object: it posts an event and never consumes the touch.
        scrollView.setOnTouchListener(OverlayTouchListener)
    }

    /**
     * Adjust initial space inside the scrollview depending on the other views
     */
    private fun adjustScrollHeight() {
        // The listener removes itself on its first call, so the resize happens only once per view
        // creation.
        initialSpace.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                ViewUtils.removeLayoutListener(initialSpace, this)
                val height = scrollView.measuredHeight
                val logoHeight = logoImageView.measuredHeight
                val toolbarHeight = toolbarTopEmptySpace.measuredHeight
                // Example: scroll 1800 px, logo 200 px, toolbar 150 px gives 1450. On a phone at
                // density 3, 64 dp is 192 px, which leaves 1258. Tablets subtract 128 dp instead.
                var newHeight = height - logoHeight

                newHeight -= toolbarHeight

                newHeight = if (resources.getBoolean(R.bool.isTablet))
                    newHeight - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 128F, resources.displayMetrics).toInt() else
                    newHeight - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64F, resources.displayMetrics).toInt()

                // Replaces the spacer's layout params with full width and the computed height.
                initialSpace.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, newHeight)
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * A single instance serves every fragment. It posts a fresh InspirationsHolder on every touch
     * event (down, move and up). It returns false so the ScrollView still scrolls.
     */
    private object OverlayTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, e: MotionEvent): Boolean {
            EventBus.getDefault().post(InspirationsHolder())
            return false
        }
    }

    /**
     * Logs the model that failed and returns false so Glide continues with its normal failure
     * handling.
     */
    private class ImageErrorListener : RequestListener<Drawable> {

        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
            return false
        }

        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
            // Wraps the failure in a new Exception whose message carries the model. The
            // GlideException itself is not logged.
            Logger.logException(Exception("Glide: Inner image error mode: $model"))
            return false
        }

    }
}
