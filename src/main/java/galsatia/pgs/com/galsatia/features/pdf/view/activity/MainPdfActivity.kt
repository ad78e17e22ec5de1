/*
 * A screenless activity that forwards its extras to PdfViewerActivity and finishes at once. The
 * companion builds its incoming intent with the "pdfTitle", "pdfFilename" and "pdfResource"
 * extras, and onCreate reads those back.
 */
package galsatia.pgs.com.galsatia.features.pdf.view.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class MainPdfActivity : Activity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val i = Intent(this@MainPdfActivity, PdfViewerActivity::class.java)
        i.action = Intent.ACTION_VIEW

        val resource: String? = getIntent().getStringExtra("pdfResource")
        val pdfTitle: String? = getIntent().getStringExtra("pdfTitle")
        val pdfFilename: String? = getIntent().getStringExtra("pdfFilename")

        // Only a non-empty resource is forwarded, parsed into the intent's data Uri together with
        // the title and filename. Otherwise the viewer starts with ACTION_VIEW and neither data
        // nor extras.
        if (resource != null && resource != "") {
            i.putExtra("pdfTitle", pdfTitle)
            i.data = Uri.parse(resource)
            i.putExtra("pdfFilename", pdfFilename)
        }

        startActivity(i)
        // Finishing right after the start takes this activity off the back stack, so going back
        // skips it.
        finish()
    }

    companion object {
        /**
         * Every argument may be null and is put as an extra as given. onCreate later treats a null
         * or empty resource the same way.
         */
        fun createIntent(context: Context, title: String?, filename: String?, resource: String?): Intent {
            val intent = Intent(context, MainPdfActivity::class.java)
            intent.putExtra("pdfTitle", title)
            intent.putExtra("pdfFilename", filename)
            intent.putExtra("pdfResource", resource)
            return intent
        }

        fun launch(context: Context, pdfTitle: String, filename: String?, resource: String?) {
            val intent = createIntent(context, pdfTitle, filename, resource)
            context.startActivity(intent)
        }

        // The third argument is accepted but not used.
        fun launchFromActivity(context: Activity, title: String?, unusedExtra: String?, filename: String?, resource: String?) {
            val intent = createIntent(context, title, filename, resource)
            context.startActivity(intent)
        }
    }
}
