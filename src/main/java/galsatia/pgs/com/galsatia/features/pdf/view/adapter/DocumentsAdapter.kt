/*
 * Backs a ListView of documents for PdfActivity and also acts as its click listener. getView shows
 * each Document's name and reuses inflated rows through a DocumentHolder kept in the view tag.
 * onItemClick opens the document. A webpage URL goes to WebViewActivity; otherwise the document's
 * asset goes to MainPdfActivity by file name and local path.
 */
package galsatia.pgs.com.galsatia.features.pdf.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.TextView
import com.appex.audley.R
import galsatia.pgs.com.galsatia.components.webview.WebViewActivity
import galsatia.pgs.com.galsatia.features.pdf.view.activity.MainPdfActivity
import galsatia.pgs.com.galsatia.features.pdf.view.activity.PdfActivity
import galsatia.pgs.com.galsatia.model.assets.Document
import galsatia.pgs.com.galsatia.utils.Log2.Logger

class DocumentsAdapter(
        private val activity: PdfActivity,
        private val mDocumentList: List<Document>
) : BaseAdapter(), AdapterView.OnItemClickListener {
    private val inflater: LayoutInflater = activity.getLayoutInflater()

    override fun getCount(): Int {
        return mDocumentList.size
    }

    override fun getItem(position: Int): Any {
        return getDocument(position)
    }

    /**
     * The id is just the position, so it identifies the row, not the document.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    fun getDocument(position: Int): Document = mDocumentList[position]

    override fun getView(
            position: Int, recycledConvertView: View?, viewGroup: ViewGroup
    ): View {
        var convertView = recycledConvertView
        val holder: DocumentHolder
        // On the first use of a row, it is inflated and its holder stored in the tag. Later calls
        // read the tag back, and the cast expects every recycled view to come from this adapter.
        if (convertView == null) {
            holder = DocumentHolder()
            convertView = inflater.inflate(R.layout.item_pdf_list_element, viewGroup, false)
            holder.submitView = convertView!!.findViewById(R.id.submit)
            convertView.setTag(holder)
        } else {
            holder = convertView.getTag() as DocumentHolder
        }
        holder.submitView!!.setText(getDocument(position).name)
        return convertView
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        val document = mDocumentList[position]

        val webpageUrl = document.webpageUrl
        // A webpage URL takes priority, and an empty string counts as missing. A document with
        // neither a URL nor an asset opens nothing; an exception is only logged.
        if (webpageUrl.isNullOrEmpty()) {
            if (document.asset != null) {
                val pdfTitle = document.name
                val pdfFile = document.asset!!.fileName
                val pdfResource = document.asset!!.localPath
                // The asset's fileName and localPath become the pdfFilename and pdfResource extras
                // that MainPdfActivity forwards to the viewer.
                val pdfIntent = MainPdfActivity.createIntent(activity, pdfTitle, pdfFile, pdfResource)
                activity.startActivity(pdfIntent)
            } else {
                val message = "Document has no Asset"
                val ex = Exception(message)
                Logger.logException(ex)
            }
        } else {
            WebViewActivity.launch(activity, webpageUrl, document.name)
        }
    }

    private class DocumentHolder {
        var submitView: TextView? = null
    }
}
