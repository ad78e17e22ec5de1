/*
 * Base for the journal screens. It gives subclasses helpers that open a PDF asset, a web page or
 * one journal day in JournalActivity, and it runs cancelSubscription from onStop.
 */
package galsatia.pgs.com.galsatia.features.journals.view.activity

import rx.Subscription
import galsatia.pgs.com.galsatia.components.base.activity.AbstractItineraryActivity
import galsatia.pgs.com.galsatia.components.webview.WebViewActivity
import galsatia.pgs.com.galsatia.features.pdf.view.activity.MainPdfActivity
import galsatia.pgs.com.galsatia.model.assets.Asset

abstract class BaseJournalActivity : AbstractItineraryActivity() {

    private var subscription: Subscription? = null

    /**
     * The asset's file name and local path go to the PDF screen, with name passed in ahead of
     * them.
     */
    fun openPdf(pdfAsset: Asset, name: String) {
        MainPdfActivity.launch(this, name, pdfAsset.fileName, pdfAsset.localPath)
    }

    fun openWebpage(webpageUrl: String, name: String) {
        WebViewActivity.launch(this, webpageUrl, name)
    }

    fun openJournalDay(day: Int) {
        // The value from createDialogBuilder() is passed where JournalActivity.start expects the
        // itinerary id, and that id is put into the intent along with the day number.
        JournalActivity.start(this, createDialogBuilder(), day)
    }

    override fun onStop() {
        super.onStop()
        cancelSubscription()
    }

    protected fun cancelSubscription() {
        if (subscription != null && subscription!!.isUnsubscribed)
            subscription!!.unsubscribe()
    }

    companion object {


    }
}
