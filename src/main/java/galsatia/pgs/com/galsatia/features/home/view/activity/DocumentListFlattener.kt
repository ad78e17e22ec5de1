/*
 * Turns a list of documents into an Observable that emits each document in list order. apply lets
 * it serve directly as an RxJava flatMap function.
 */
package galsatia.pgs.com.galsatia.features.home.view.activity

import io.reactivex.functions.Function
import io.reactivex.Observable
import galsatia.pgs.com.galsatia.model.assets.Document

object DocumentListFlattener : Function<List<Document>, Observable<Document>> {

    fun flattenDocuments(documents: List<Document>): Observable<Document> {
        return Observable.fromIterable<Document>(documents)
    }

    override fun apply(t: List<Document>): Observable<Document> {
       return  flattenDocuments(t)
    }
}
