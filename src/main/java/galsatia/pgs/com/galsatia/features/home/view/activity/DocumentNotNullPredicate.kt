/*
 * Accepts a document only when its asset is not null. It serves as an RxJava filter Predicate, and
 * documentNotNull offers the same test as a plain call.
 */
package galsatia.pgs.com.galsatia.features.home.view.activity

import io.reactivex.functions.Predicate
import galsatia.pgs.com.galsatia.model.assets.Document

object DocumentNotNullPredicate : Predicate<Document> {
    fun documentNotNull(document: Document): Boolean {
        return document.asset != null
    }

    override fun test(document: Document): Boolean {
      return  documentNotNull(document)
    }
}
