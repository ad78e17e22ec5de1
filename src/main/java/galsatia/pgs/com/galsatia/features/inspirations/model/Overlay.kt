/*
 * Parcelable model for one inspiration section. writeToParcel writes the fields in a fixed order,
 * and the private constructor reads them back in that same order: title, subtitle, name, mode,
 * inners. A field added to one side must be added to the other at the same place.
 */
package galsatia.pgs.com.galsatia.features.inspirations.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One section of an inspiration, as shown by OverlayFragment: a stored OverlayRow with its images
 * as [inners]. title and name are the row title (name is never null, it is the analytics section);
 * subtitle is the section's index in the list (the names-bar index) and mode the row's stored
 * position, which is handed to every inner page as its parent position.
 */
class Overlay(val title: String?,
              val subtitle: Int,
              val name: String,
              val mode: Int,
              val inners: MutableList<OverlayInner>?) : Parcelable {

    /**
     * The empty-string fallback keeps name non-null after unparcelling. A null inners written as a
     * typed list comes back null.
     */
    private constructor(parcel: Parcel) : this(parcel.readString(), parcel.readInt(), parcel.readString() ?: "",
            parcel.readInt(), parcel.createTypedArrayList(OverlayInner.CREATOR))

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeInt(subtitle)
        dest.writeString(name)
        dest.writeInt(mode)
        dest.writeTypedList(inners)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Overlay> = object : Parcelable.Creator<Overlay> {
            override fun createFromParcel(parcel: Parcel): Overlay = Overlay(parcel)

            override fun newArray(size: Int): Array<Overlay?> = arrayOfNulls(size)
        }
    }
}
