/*
 * Loads one itinerary's documents of a chosen category off the main thread and shows them in a
 * list whose adapter also handles taps. launch puts the itinerary id and a travel/destination flag
 * into the intent. onCreate turns the flag into a category string and asks DocumentSync for that
 * category. It then flattens the result into single Document items, refreshes each document's
 * asset from the database and collects them into one list. The subscription is held in a
 * CompositeDisposable that onDestroy disposes, so a result arriving after the screen is gone is
 * not delivered.
 */
package galsatia.pgs.com.galsatia.features.pdf.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import com.appex.audley.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import galsatia.pgs.com.galsatia.components.base.activity.BaseActivity
import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.features.home.view.activity.DocumentListFlattener
import galsatia.pgs.com.galsatia.features.pdf.view.adapter.DocumentsAdapter
import galsatia.pgs.com.galsatia.itinerary.DocumentSync
import galsatia.pgs.com.galsatia.model.assets.Document
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingSingleObserver

/**
 * Lists the travel or destination documents of one itinerary; a tap opens the document's web page
 * or its local PDF (see [DocumentsAdapter]).
 */
class PdfActivity : BaseActivity() {
    /**
     * Holds the load subscription so onDestroy can cancel a load that is still running.
     */
    private val compositeDisposable = CompositeDisposable()

    companion object {
        private const val EXTRA_ITINERARY_ID = "EXTRA_ITINERARY_ID"
        private const val EXTRA_TRAVEL_DOCS = "EXTRA_TRAVEL_DOCS"

        /**
         * @param travelDocs true for the travel documents, false for the destination documents.
         */
        fun launch(context: Context, itineraryId: Int, travelDocs: Boolean) {
            val intent = Intent(context, PdfActivity::class.java)
            intent.putExtra(EXTRA_ITINERARY_ID, itineraryId)
            intent.putExtra(EXTRA_TRAVEL_DOCS, travelDocs)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_documents)
        val listView = findViewById<ListView>(R.id.pdf_documents_list)

        // -1 when the extra is missing; it is passed on to DocumentSync as it is, without a check.
        val itineraryId = intent.getIntExtra(EXTRA_ITINERARY_ID, -1)
        // A missing extra counts as true, so the travel documents are the default. For example,
        // launch(context, 7, false) gives DESTINATION_DOC.
        val category = if (intent.getBooleanExtra(EXTRA_TRAVEL_DOCS, true)) "TRAVEL_DOC" else "DESTINATION_DOC"
        val assetDao = DatabaseManager.getInstance(this).assetDao
        // Everything up to toList runs on the io scheduler because of subscribeOn. toList waits
        // for the flattened stream to complete and emits one List, so the adapter is built once
        // with every document.
        DocumentSync.loadCategoryDocuments(this, itineraryId, category)
            .toObservable()
            .flatMap(DocumentListFlattener)
            .doOnNext { document ->
                // The asset is a foreign row; reload it so its file name and local path are set.
                if (document.asset != null) {
                    assetDao.refresh(document.asset)
                }
            }
            .toList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ErrorLoggingSingleObserver<List<Document>>() {

                // Registers the subscription so onDestroy can dispose it.
                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                // Runs on the main thread because of observeOn. The same adapter is also the click
                // listener, so it alone decides how a tapped row opens.
                override fun onSuccess(documents: List<Document>) {
                    val adapter = DocumentsAdapter(this@PdfActivity, documents)
                    listView.adapter = adapter
                    listView.onItemClickListener = adapter
                }
            })
    }

    /**
     * Disposing after super ends a load still in progress; the io work may still finish, but
     * onSuccess is no longer called.
     */
    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.dispose()
    }
}
