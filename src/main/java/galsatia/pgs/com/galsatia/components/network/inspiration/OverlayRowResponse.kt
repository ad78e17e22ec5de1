/*
 * Gson target for one overlay row and its image list. InspirationOverlay.toOverlayRows reads id,
 * title and position through the getters, then calls toOverlayImageDbs to turn the nested
 * OverlayImageResponse entries into OverlayImageDb objects for the row.
 */
package galsatia.pgs.com.galsatia.components.network.inspiration

import com.google.gson.annotations.SerializedName

import galsatia.pgs.com.galsatia.model.inspirations.OverlayImageDb

class OverlayRowResponse {

    @SerializedName("id")
    private var id: Int = 0

    @SerializedName("title")
    private var title: String? = null

    @SerializedName("position")
    private var position: Int = 0

    @SerializedName("overlayImages")
    private var overlayImages: List<OverlayImageResponse>? = null

    fun getId() = id

    fun getTitle() = title

    fun getPosition() = position

    /**
     * Copies each image field one to one and keeps the response order, with no sorting here. An
     * empty list gives an empty result, and a null overlayImages throws NullPointerException.
     */
    fun toOverlayImageDbs(): List<OverlayImageDb> {
        val overlayImageDbs: MutableList<OverlayImageDb> = ArrayList(overlayImages!!.size)
        for (overlayImage in overlayImages!!) {
            val overlayImageDb = OverlayImageDb()
            overlayImageDb.setPosition(overlayImage.getPosition())
            overlayImageDb.setDescription(overlayImage.getDescription())
            overlayImageDb.setImageLastUpdate(overlayImage.getImageLastUpdate())
            overlayImageDb.setId(overlayImage.getId())
            overlayImageDb.setImageUrl(overlayImage.getImageUrl())
            overlayImageDbs.add(overlayImageDb)
        }
        return overlayImageDbs
    }
}
