/*
 * Opens the about, terms and FAQ pages from the login screen's drawer and checks that each loads
 * its bundled HTML asset containing a link. It then checks how the page's web view client routes
 * links: web links start the app's web view screen with the address as extra_url, while mail and
 * phone links start a view intent whose data is the link itself.
 */
package galsatia.pgs.com.galsatia.features.faq

import android.content.Intent
import android.webkit.WebView
import com.appex.audley.R
import galsatia.pgs.com.galsatia.AppHost
import galsatia.pgs.com.galsatia.StoredTrip
import galsatia.pgs.com.galsatia.components.webview.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FaqTermsAboutTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun newProcess() = StoredTrip.newProcess()

    @Test
    fun eachDrawerRowShowsItsBundledPage() {
        val login = AppHost.launch()
        // All three rows are clicked on the same login screen; drawerRow returns the screen each
        // click opened.
        for ((row, page) in listOf(R.string.menu_about to "about", R.string.menu_terms to "terms", R.string.menu_faq to "faq")) {
            val screen = StoredTrip.drawerRow(login, row) as FaqTermsAboutActivity
            val url = shadowOf(screen.findViewById<WebView>(R.id.webviewHolder)).lastLoadedUrl
            assertEquals("file:///android_asset/html/$page.html", url)
            // The bundled file must exist among the assets and contain at least one link.
            assertTrue(app.assets.open("html/$page.html").reader().readText().contains("href="))
        }
    }

    @Test
    fun webLinksOpenTheWebViewAndMailOrPhoneLinksTheirApps() {
        val screen = StoredTrip.drawerRow(AppHost.launch(), R.string.menu_about) as FaqTermsAboutActivity
        val web = screen.findViewById<WebView>(R.id.webviewHolder)
        fun follow(link: String): Intent {
            // shouldOverrideUrlLoading must return true, so the web view does not load the link
            // itself and an activity start is expected instead.
            assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link))
            return shadowOf(screen).nextStartedActivity
        }

        val page = follow("http://itinerary.example/")
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertEquals("http://itinerary.example/", page.getStringExtra("extra_url"))
        for (link in listOf("mailto:help@itinerary.example", "tel:+442079460000")) {
            // The local app shadows the class's app getter only inside this loop.
            val app = follow(link)
            assertEquals(Intent.ACTION_VIEW, app.action)
            assertEquals(link, app.dataString)
        }
    }
}
