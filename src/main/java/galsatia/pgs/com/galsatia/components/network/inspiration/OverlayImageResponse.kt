/*
 * Gson target for one image entry of an overlay row, read by OverlayRowResponse.toOverlayImageDbs.
 * Every constructor parameter has a default, so a key missing from the JSON leaves 0, null or 0L.
 */
package galsatia.pgs.com.galsatia.components.network.inspiration

import com.google.gson.annotations.SerializedName

data class OverlayImageResponse(

    @SerializedName("id")
    private var id: Int = 0,

    @SerializedName("position")
    private var position: Int = 0,

    @SerializedName("imageUrl")
    private var imageUrl: String? = null,

    @SerializedName("description")
    private var description: String? = null,

    @SerializedName("imageLastUpdate")
    private var imageLastUpdate: Long = 0L
) {

    fun getId() = id

    fun getPosition() = position

    fun getImageUrl() = imageUrl

    fun getDescription() = description

    fun getImageLastUpdate() = imageLastUpdate
}
