package galsatia.pgs.com.galsatia.features.home.view.activity

import io.reactivex.functions.Function
import io.reactivex.n
import galsatia.pgs.com.galsatia.model.assets.Document

/**
 * Turns a document list into a stream of single documents, for use with flatMap.
 */
object DocumentListFlattener : Function<List<Document>, n<Document>> {

    fun flattenDocuments(documents: List<Document>): n<Document> {
        return n.fromIterable<Document>(documents)
    }

    override fun apply(t: List<Document>): n<Document> {
       return  flattenDocuments(t)
    }
}
