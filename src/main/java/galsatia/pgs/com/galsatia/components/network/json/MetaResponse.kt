/*
 * Gson model whose nested "meta" object carries pathToZip. Either level is null when absent.
 */
package galsatia.pgs.com.galsatia.components.network.json

import com.google.gson.annotations.SerializedName

class MetaResponse {
    @SerializedName("meta")
    var meta: ZipMeta? = null
        private set

    class ZipMeta {
        @SerializedName("pathToZip")
        var pathToZip: String? = null
            private set
    }
}
