/*
 * Styles a shared login screen differently for each app brand, with the brand fixed at build time
 * by BuildConfig.BRAND and the build type by BuildConfig.BUILD_TYPE. The brand helpers compare
 * BuildConfig.BRAND with a literal name, and isReleaseBuild checks BUILD_TYPE the same way.
 * styleLoginView finds every login view by id and sets each optional text view's visibility from
 * whether its string resource is empty. It then applies at most one brand-specific block of
 * colours, padding, fonts, layout params or spanned text.
 */
package galsatia.pgs.com.galsatia.utils.login

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.appex.audley.BuildConfig
import com.appex.audley.R
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.pgs.com.galsatia.utils.ui.ViewUtils

/**
 * Holds no state, so each answer depends only on build constants and the context or view passed
 * in, and calls can happen in any order.
 */
object LoginViewStyler {
    fun isAudley() = isBrand("audley")
    fun isAction() = isBrand("action")
    /**
     * True when the build is either of these two brands; isBrand matches exact strings.
     */
    fun isAudleyOrSailing() = isBrand("audley") || isBrand("sailing")

    /**
     * An empty footer string, or null, gives false, so a caller can hide the footer when the
     * resource is blank.
     */
    fun hasFooterText(context: Context): Boolean {
        val footer = context.getString(R.string.login_footer_text)
        return !(footer == null || footer.isEmpty())
    }

    /**
     * The root view must contain every id looked up below. findViewById returns null for a missing
     * id, and the first use of that null view would then throw.
     */
    fun styleLoginView(rootView: View) {
        val context = rootView.context
        val assets = context.assets
        val resources = context.resources

        // All views are looked up once, even though each brand branch below uses only some of
        // them.
        val logoImageView = rootView.findViewById<ImageView>(R.id.login_logo)
        val loginScrollView = rootView.findViewById<ScrollView>(R.id.login_scroll_view)
        val submitButton = rootView.findViewById<TextView>(R.id.login_submit_button)
        val userNameEditText = rootView.findViewById<EditText>(R.id.login_user_id_edit_text)
        val passwordEditText = rootView.findViewById<EditText>(R.id.login_password_edit_text)
        val fieldHeadingTextView = rootView.findViewById<TextView>(R.id.login_fields_header_text)
        val footerTextView = rootView.findViewById<TextView>(R.id.login_footer_text_view)
        val welcomeBelowLogoTextView = rootView.findViewById<TextView>(R.id.login_welcome_below_logo_text_view)
        val descriptionTextView1 = rootView.findViewById<TextView>(R.id.login_description_first_text_view)
        val descriptionTextView2 = rootView.findViewById<TextView>(R.id.login_description_second_text_view)
        val aboveSubmitTextView = rootView.findViewById<TextView>(R.id.login_text_above_submit_text_view)

        // Set this up here, styles may wish to hide/show it again
        if (context.getString(R.string.login_welcome_text).isNullOrEmpty()) {
            welcomeBelowLogoTextView.visibility = View.GONE
        } else {
            welcomeBelowLogoTextView.visibility = View.VISIBLE
        }

        // Same rule as the welcome text: an empty resource gives GONE, which takes no layout
        // space, and anything else gives VISIBLE. A brand branch below may still change this.
        if (context.getString(R.string.login_description_text_first).isNullOrEmpty()) {
            descriptionTextView1.visibility = View.GONE
        } else {
            descriptionTextView1.visibility = View.VISIBLE
        }

        if (context.getString(R.string.login_description_text_second).isNullOrEmpty()) {
            descriptionTextView2.visibility = View.GONE
        } else {
            descriptionTextView2.visibility = View.VISIBLE
        }

        if (context.getString(R.string.login_header_text).isNullOrEmpty()) {
            fieldHeadingTextView.visibility = View.GONE
        } else {
            fieldHeadingTextView.visibility = View.VISIBLE
        }

        if (context.getString(R.string.login_above_submit_text).isNullOrEmpty()) {
            aboveSubmitTextView.visibility = View.GONE
        } else {
            aboveSubmitTextView.visibility = View.VISIBLE
        }

        // Brands with no branch here, and any unknown brand, keep only the visibility setup above,
        // because the when has no else.
        when (BuildConfig.BRAND) {
            "action" -> {
                // The user id field is hidden entirely. The password field gets the text class
                // alone, with no password variation flag.
                userNameEditText.visibility = View.GONE
                passwordEditText.inputType = InputType.TYPE_CLASS_TEXT
            }
            "lightfoot" -> {
                rootView.setBackgroundColor(ContextCompat.getColor(context, R.color.default_background))
                // Converts 8dp to pixels. At density 2.0 that is 16f, giving 16 px; at 1.5 it is
                // 12 px. toInt truncates any fraction.
                val dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources
                        .displayMetrics).toInt()
                rootView.setPadding(dp, dp, dp, dp)

                // The scroll view gets a different colour from the root, so the 8dp padding shows
                // as a border of the root colour around it.
                loginScrollView.setBackgroundColor(ContextCompat.getColor(context, R.color.login_background))

                // The footer string is run through ViewUtils.toSpanned before it is assigned, not
                // set as raw text.
                footerTextView.text = ViewUtils.toSpanned(context.getString(R.string.login_footer_text))
            }
            "nws" -> {
                footerTextView.text = ViewUtils.toSpanned(context.getString(R.string.login_footer_text))
            }
            "steppes" -> {
                rootView.setBackgroundColor(ContextCompat.getColor(context, R.color.accent_color))
                val dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources
                        .displayMetrics).toInt()
                rootView.setPadding(dp, dp, dp, dp)

                loginScrollView.setBackgroundColor(ContextCompat.getColor(context, R.color.login_background))

                // createFromAsset is called before any assignment, so if the font asset fails to
                // load, no view changes typeface. The error is logged and styling goes on.
                try {
                    val brandonGrotesque = Typeface.createFromAsset(assets, "fonts/BrandonGrotesque-Regular.otf")
                    fieldHeadingTextView.typeface = brandonGrotesque
                    welcomeBelowLogoTextView.typeface = brandonGrotesque
                    submitButton.typeface = brandonGrotesque
                    userNameEditText.typeface = brandonGrotesque
                    passwordEditText.typeface = brandonGrotesque
                    footerTextView.typeface = brandonGrotesque
                } catch (e: Exception) {
                    Logger.logException(e)
                }
            }
            "nst" -> {
                welcomeBelowLogoTextView.setBackgroundColor(ContextCompat.getColor(context, R.color.accent_color))
                // The welcome text now has a coloured background, so the horizontal login_margin
                // padding sits inside that colour. Vertical padding is zero.
                welcomeBelowLogoTextView.setPadding(context.resources.getDimensionPixelSize(R
                        .dimen.login_margin), 0, context.resources.getDimensionPixelSize(R.dimen.login_margin), 0)
                // Uses the same horizontal margin as the welcome text, plus a separate top padding
                // from login_text_1_bottom_padding.
                descriptionTextView1.setPadding(context.resources.getDimensionPixelSize(R.dimen
                        .login_margin), context.resources.getDimensionPixelSize(R.dimen
                        .login_text_1_bottom_padding), context.resources.getDimensionPixelSize(R.dimen
                        .login_margin), 0)

                // Both fonts load before any view changes. If the second fails after the first
                // succeeds, nothing is assigned.
                try {
                    val montserrat = Typeface.createFromAsset(assets, "fonts/Montserrat.otf")
                    val openSans = Typeface.createFromAsset(assets, "fonts/OpenSans.ttf")

                    welcomeBelowLogoTextView.typeface = montserrat
                    // Passes the Montserrat typeface set on the previous line as the base, so the
                    // bold style derives from it. If the two lines were swapped, the bold would
                    // apply to the old typeface and then be overwritten.
                    welcomeBelowLogoTextView.setTypeface(welcomeBelowLogoTextView.typeface, Typeface.BOLD)
                    descriptionTextView1.typeface = openSans
                    descriptionTextView2.typeface = openSans
                } catch (e: Exception) {
                    Logger.logException(e)
                }
            }
            "scottdunn" -> {
                rootView.setBackgroundColor(ContextCompat.getColor(context, R.color.default_background))
                val dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources
                        .displayMetrics).toInt()
                rootView.setPadding(dp, dp, dp, dp)

                loginScrollView.setBackgroundColor(ContextCompat.getColor(context, R.color.login_background))

                // A null base typeface means the default family in bold, which replaces any
                // typeface set before.
                descriptionTextView1.setTypeface(null, Typeface.BOLD)
                fieldHeadingTextView.setTextColor(ContextCompat.getColor(context, R.color.accent_color))
            }
            "galsatia" -> {
                val logoLp = LinearLayout.LayoutParams(resources.getDimension(R.dimen
                        .login_logo_width).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)

                // Tablets get a 128dp top margin and other devices 64dp. At density 3 that is 384
                // px or 192 px.
                val logoTopMargin = if (resources.getBoolean(R.bool.isTablet))
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 128f, resources.displayMetrics)
                            .toInt()
                else
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64f, resources.displayMetrics)
                            .toInt()

                // getDimension returns float pixels and toInt truncates them. Left and right
                // margins share one resource.
                logoLp.setMargins(resources.getDimension(R.dimen.login_logo_left_right_margin).toInt(),
                        logoTopMargin,
                        resources.getDimension(R.dimen.login_logo_left_right_margin).toInt(),
                        resources.getDimension(R.dimen.login_logo_bottom_margin).toInt())

                logoLp.gravity = Gravity.CENTER_HORIZONTAL
                // These params replace whatever the layout set for the logo, so its width and
                // margins come only from the values built here.
                logoImageView.layoutParams = logoLp
            }
            "audley" -> {
                // This view is looked up only for this brand, so the layout must contain it for
                // this build.
                val logoBgImageView =
                        rootView.findViewById<ImageView>(R.id.login_logo_background_image)
                logoBgImageView.setImageResource(R.drawable.audley_logo_bg)
                logoBgImageView.visibility = View.VISIBLE
            }
            "imaginetravel" -> {
                footerTextView.text = ViewUtils.toSpanned(context.getString(R.string.login_footer_text))
            }
            "journeysbydesign" -> {
                try {
                    val garamond = Typeface.createFromAsset(assets, "fonts/Garamond.otf")
                    descriptionTextView1.typeface = garamond
                    fieldHeadingTextView.typeface = garamond
                    footerTextView.typeface = garamond
                } catch (e: Exception) {
                    Logger.logException(e)
                }
                // Header and footer text are re-set as spanned text. The header's visibility was
                // already decided above from the same string.
                fieldHeadingTextView.text =
                        ViewUtils.toSpanned(context.getString(R.string.login_header_text))
                footerTextView.text = ViewUtils.toSpanned(context.getString(R.string.login_footer_text))
            }
            "studylink" -> {
                try {
                    val openSans = Typeface.createFromAsset(assets, "fonts/OpenSans.ttf")
                    fieldHeadingTextView.typeface = openSans
                    submitButton.typeface = openSans
                    userNameEditText.typeface = openSans
                    passwordEditText.typeface = openSans
                    footerTextView.typeface = openSans
                } catch (e: Exception) {
                    Logger.logException(e)
                }
            }
            "blacktomato" -> {
                footerTextView.text = ViewUtils.toSpanned(context.getString(R.string.login_footer_text))
                // Link colour is forced to white, separately from the spanned footer text set just
                // above.
                footerTextView.setLinkTextColor(ContextCompat.getColor(context, android.R.color.white))
            }
            "oliverstravels" -> {
                // The first description is re-set as spanned text. Its visibility was already
                // decided from the same resource.
                descriptionTextView1.text = ViewUtils.toSpanned(context.getString(R.string.login_description_text_first))
                footerTextView.text = ViewUtils.toSpanned(context.getString(R.string.login_footer_text))
            }
            "abc" -> {
                // Each call with a null base resets the view to the default family in bold.
                welcomeBelowLogoTextView.setTypeface(null, Typeface.BOLD)
                descriptionTextView2.setTypeface(null, Typeface.BOLD)
                fieldHeadingTextView.setTypeface(null, Typeface.BOLD)
                descriptionTextView1.text = ViewUtils.toSpanned(context.getString(R.string.login_description_text_first))
                footerTextView.text = ViewUtils.toSpanned(context.getString(R.string.login_footer_text))
                // Removes all padding from the second description, whatever the layout gave it.
                descriptionTextView2.setPadding(0, 0, 0, 0)
            }
            "mnt" -> {
                footerTextView.text = ViewUtils.toSpanned(context.getString(R.string.login_footer_text))
            }
            "vivid" -> {
                // Unlike the other branches, a failure here is swallowed without logging. If
                // futura fails, nothing changes. If gotham fails after futura loads, neither
                // description gets futura, because the assignments come after the gotham load.
                try {
                    val futura = Typeface.createFromAsset(assets, "fonts/futura.otf")
                    welcomeBelowLogoTextView.typeface = Typeface.createFromAsset(assets, "fonts/gotham.ttf")

                    descriptionTextView1.typeface = futura
                    descriptionTextView2.typeface = futura
                } catch (e: Exception) {
                    // we are quite fine with default typeface
                }
            }
        }
    }

    /**
     * A case-sensitive exact match against the build-time brand constant.
     */
    private fun isBrand(brand: String): Boolean {
        return BuildConfig.BRAND == brand
    }

    /**
     * True only for the two build type names listed. Every other build type, such as debug, gives
     * false.
     */
    fun isReleaseBuild(): Boolean {
        // Also covers releaseLogs builds
        return BuildConfig.BUILD_TYPE == "releaseLogs" || BuildConfig.BUILD_TYPE == "release"
    }
}
