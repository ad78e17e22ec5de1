/*
 * Shows one of three bundled HTML pages (about, terms or FAQ) in a WebView. The page is picked by
 * an integer mode that the launcher functions put in the intent and onCreate reads back. onCreate
 * wires a WebViewClient that keeps every link out of this WebView: web links go to
 * WebViewActivity, and mail or phone links go to external apps. A WebChromeClient drives the
 * progress bar. loadContent then sets the title and either loads the asset page or restores saved
 * WebView state, while back presses walk the WebView history before closing.
 */
package galsatia.pgs.com.galsatia.features.faq

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.appex.audley.R
import galsatia.pgs.com.galsatia.components.base.activity.BaseActivity
import galsatia.pgs.com.galsatia.components.base.activity.sendAnalyticsEvent
import galsatia.pgs.com.galsatia.components.webview.WebViewActivity
import galsatia.pgs.com.galsatia.utils.linkify.LinkPatterns

class FaqTermsAboutActivity : BaseActivity() {
    private var webView: WebView? = null
    /**
     * Assigned only after loadContent has started the page load, so the client callbacks reach it
     * through null-safe calls.
     */
    protected var progressBar: ProgressBar? = null

    // 0 = about, 1 = terms, 2 = FAQ
    private var mode: Int = -1
    /**
     * Set by loadContent from the matching asset getter for the current mode.
     */
    private var url: String? = null

    /**
     * Each launcher starts this activity with the "extra_mode" key that onCreate reads, so the key
     * and the 0/1/2 values must stay in step with every when block on mode below.
     */
    companion object Launcher {
        fun openAbout(context: Context) {
            val intent = Intent(context, FaqTermsAboutActivity::class.java).apply {
                putExtra("extra_mode", 0)
            }
            context.startActivity(intent)
        }

        fun openTerms(context: Context) {
            val intent = Intent(context, FaqTermsAboutActivity::class.java).apply {
                putExtra("extra_mode", 1)
            }
            context.startActivity(intent)
        }

        fun openFaq(context: Context) {
            val intent = Intent(context, FaqTermsAboutActivity::class.java).apply {
                putExtra("extra_mode", 2)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        webView = findViewById(R.id.webviewHolder)
        // Must be read before loadContent and the analytics switch, because both branch on it.
        mode = intent.getIntExtra("extra_mode", -1)
        webView!!.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Hides the bar when the page finishes, alongside the 100% check in
                // onProgressChanged.
                progressBar?.visibility = View.GONE
            }

            // Every link is handled here: web links open in-app, mail and phone links go to external apps
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri: Uri
                when {
                    // Web links are tested first (a mailto: link holds a domain too, so it is kept
                    // for the mail branch) and open in WebViewActivity under this screen's title.
                    !url.startsWith("mailto:") && LinkPatterns.WEB_LINK_PATTERN.toRegex().containsMatchIn(url) -> WebViewActivity.launch(this@FaqTermsAboutActivity, url, this@FaqTermsAboutActivity.title.toString())

                    // Handles a bare address matched by MAIL_PATTERN or a mailto: link. A bare
                    // address gets the mailto: scheme prefixed so the view intent reaches a mail
                    // app, and if no app can handle it the tap silently does nothing.
                    LinkPatterns.MAIL_PATTERN.toRegex().containsMatchIn(url) || url.startsWith("mailto:") -> {
                        uri = Uri.parse(url)
                        val emailUri = if (url.startsWith("mailto:")) uri else Uri.parse("mailto:" + url)
                        val emailIntent = Intent(Intent.ACTION_VIEW, emailUri)
                        try { startActivity(emailIntent) } catch (e: ActivityNotFoundException) { }
                    }

                    // Phone numbers are handled the same way: a bare number gets tel: prefixed,
                    // and if no app handles tel: URIs the tap is ignored.
                    LinkPatterns.PHONE_PATTERN.toRegex().containsMatchIn(url) || url.startsWith("tel:") -> {
                        uri = Uri.parse(url)
                        val phoneUri = if (url.startsWith("tel:")) uri else Uri.parse("tel:" + url)
                        val dialIntent = Intent(Intent.ACTION_VIEW, phoneUri)
                        try { startActivity(dialIntent) } catch (e: ActivityNotFoundException) { }
                    }
                    else -> {}
                }
                // Returning true for every URL, unmatched ones included, means this WebView never
                // follows a tapped link itself.
                return true
            }
        }
        webView!!.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressBar?.progress = newProgress
                // At 100% the bar is hidden, and any lower value shows it again, so a later load
                // brings the bar back.
                if (newProgress == 100) {
                    progressBar?.visibility = View.GONE
                } else if (progressBar != null && progressBar!!.visibility == View.GONE) {
                    progressBar!!.visibility = View.VISIBLE
                }
            }
        }
        webView!!.settings.javaScriptEnabled = true
        webView!!.settings.javaScriptCanOpenWindowsAutomatically = true
        webView!!.settings.domStorageEnabled = true

        // Runs after both clients are installed, so the first load already goes through their
        // callbacks.
        loadContent(savedInstanceState)

        progressBar = findViewById(R.id.pageLoadingProgress)
        progressBar?.visibility = View.VISIBLE
        // The event is sent only on a fresh start, not when the activity is recreated from saved
        // state. An unknown mode returns from onCreate here and skips the event.
        if (savedInstanceState == null) {
            val actionId = when (mode) {
                0 -> R.string.ga_event_action_about_opened
                1 -> R.string.ga_event_action_terms_opened
                2 -> R.string.ga_event_action_faq_opened
                else -> return
            }
            sendAnalyticsEvent(R.string.ga_event_category_faq_terms_about, actionId)
        }
    }

    override fun onResume() {
        super.onResume()
        // Maps the same mode to a screen name string for setScreenTitle, and an unknown mode
        // returns without calling it.
        val titleId: Int = when (mode) {
            0 -> R.string.ga_about_activity_name
            1 -> R.string.ga_terms_activity_name
            2 -> R.string.ga_faq_activity_name
            else -> return
        }
        setScreenTitle(titleId)
    }

    /**
     * Sets the visible title and picks the asset URL for the mode. With no saved state the page is
     * loaded fresh; otherwise the WebView's saved back/forward list is restored instead of
     * reloading.
     */
    private fun loadContent(savedInstanceState: Bundle?) {
        when (mode) {
            0 -> {
                setTitle(R.string.menu_about)
                if (webView != null) {
                    url = aboutUrl
                }
            }
            1 -> {
                setTitle(R.string.menu_terms)
                if (webView != null) {
                    url = termsUrl
                }
            }
            2 -> {
                setTitle(R.string.menu_faq)
                if (webView != null) {
                    url = faqUrl
                }
            }
        }
        if (savedInstanceState == null) {
            webView!!.loadUrl(url)
        } else {
            webView!!.restoreState(savedInstanceState)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Reads back the WebView state that saveState wrote in onSaveInstanceState.
        webView!!.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView!!.saveState(outState)
    }

    override fun onBackPressed() {
        // Back first steps through pages visited inside the WebView, and the activity closes only
        // when that history is empty.
        if (webView!!.canGoBack()) {
            webView!!.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button finishes the activity at once, without walking the WebView
        // history the way onBackPressed does.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Each getter builds a file URL into the app's assets html folder; the three differ only in
     * file name, for example about.html.
     */
    val aboutUrl: String
        get() = "file:///android_asset/html/" + "about" + ".html"

    val faqUrl: String
        get() = "file:///android_asset/html/" + "faq" + ".html"

    val termsUrl: String
        get() = "file:///android_asset/html/" + "terms" + ".html"
}
