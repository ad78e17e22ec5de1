/*
 * Holds a point-of-interest icon's optional read-only id, its fixed label and a changeable local
 * path; toString prints all three.
 */
package galsatia.pgs.com.galsatia.features.maps.poi

import galsatia.pgs.com.galsatia.model.Entity

class PoiIcon(private var iconId: Int?, val label: String, var localPath: String): Entity {
    fun getIconId() = iconId

    override fun toString(): String {
        return "PoiIcon(id=$iconId, label=$label, localPath=$localPath)"
    }

    companion object
}
