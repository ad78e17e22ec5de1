/*
 * Parcelable model for one page of a section. The private constructor reads description, imageUrl
 * and pageIndex in the order writeToParcel wrote them, so both must change together.
 */
package galsatia.pgs.com.galsatia.features.inspirations.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One page of an overlay section, as shown by InspirationOverlayFragment: the stored
 * OverlayImageDb's description and image, and the page's index inside its section.
 */
class OverlayInner(val description: String?, val imageUrl: String?, val pageIndex: Int) : Parcelable {

    /**
     * Both strings may come back null, matching the nullable properties.
     */
    private constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readInt())

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(description)
        dest.writeString(imageUrl)
        dest.writeInt(pageIndex)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OverlayInner> = object : Parcelable.Creator<OverlayInner> {
            override fun createFromParcel(parcel: Parcel): OverlayInner = OverlayInner(parcel)

            override fun newArray(size: Int): Array<OverlayInner?> = arrayOfNulls(size)
        }
    }
}
