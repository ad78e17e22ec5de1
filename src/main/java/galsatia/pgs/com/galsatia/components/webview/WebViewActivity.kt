/*
 * Hosts a single WebView that loads the URL from its intent. Links with an http or https scheme
 * stay inside the view; any other scheme is handed to the system as a VIEW intent. A progress bar
 * tracks loading and hides at 100 or when the page finishes. Page history is saved with the
 * activity state and restored on recreation, and Back walks that history before closing the
 * screen.
 */
package galsatia.pgs.com.galsatia.components.webview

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
import galsatia.pgs.com.galsatia.utils.Log2.Logger

/**
 * Shows one web page (a document's web page, a link from a notification or from an HTML text)
 * inside the app, under the title the caller passes.
 */
class WebViewActivity : BaseActivity() {
    private var webView: WebView? = null
    private var progressBar: ProgressBar? = null

    companion object Launcher {
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_TITLE = "extra_title"

        /**
         * The default empty title leaves the screen's own title in place. A null title is stored
         * as null and leaves it too.
         */
        fun launch(context: Context, url: String, title: String? = "") {
            val intent = Intent(context, WebViewActivity::class.java).apply {
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_TITLE, title)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview_page)
        webView = findViewById(R.id.webview_page)
        // Both views must exist in activity_webview_page; the later !! uses of webView throw if
        // the id is missing.
        progressBar = findViewById(R.id.webview_page_progress)

        // An empty title keeps the screen's default title.
        val title = intent.getStringExtra(EXTRA_TITLE)
        if (!title.isNullOrEmpty()) {
            setTitle(title)
        }

        webView!!.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Hides the bar even when no progress callback reached 100.
                progressBar?.visibility = View.GONE
            }

            // Web pages stay in this WebView; other schemes (mailto:, tel:, ...) go to the app
            // that handles them.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // Returning false lets the WebView load the page itself.
                    return false
                }
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                    Logger.logException(e)
                }
                // True tells the WebView not to load the URL, whether or not an app was found for
                // it.
                return true
            }
        }
        webView!!.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressBar?.progress = newProgress
                // The bar is shown again on any value below 100, so it reappears for each new page
                // load.
                progressBar?.visibility = if (newProgress == 100) View.GONE else View.VISIBLE
            }
        }
        // Both are set before the first load, so the first page already runs with JavaScript and
        // DOM storage.
        webView!!.settings.javaScriptEnabled = true
        webView!!.settings.domStorageEnabled = true

        // On recreation the saved history and page are restored instead of loading the URL again.
        if (savedInstanceState == null) {
            // A missing URL extra loads an empty string instead of throwing.
            webView!!.loadUrl(intent.getStringExtra(EXTRA_URL) ?: "")
        } else {
            webView!!.restoreState(savedInstanceState)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView's history in the same bundle that restoreState reads in onCreate.
        webView!!.saveState(outState)
    }

    /**
     * Back steps through pages visited inside this WebView before leaving the screen.
     */
    override fun onBackPressed() {
        if (webView!!.canGoBack()) {
            webView!!.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            // The toolbar's Up button closes the screen at once, without stepping back through the
            // WebView history.
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
