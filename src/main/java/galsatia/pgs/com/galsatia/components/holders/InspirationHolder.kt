/*
 * Holds an optional Inspiration; referenceCode gives its code, or an empty string when none is
 * set.
 */
package galsatia.pgs.com.galsatia.components.holders

import galsatia.pgs.com.galsatia.model.inspirations.Inspiration

class InspirationHolder {

    var inspiration:Inspiration? = null

    val referenceCode:String
        get() {
            return if (inspiration != null){
                inspiration!!.referenceCode
            }else {
                ""
            }
        }
}
