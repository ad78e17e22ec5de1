/*
 * Outgoing JSON form of one journal note, built from a Journal by fromJournal. Gson reads the
 * private fields directly, so the setters matter only to code that builds or changes a note before
 * it is sent.
 */
package galsatia.pgs.com.galsatia.components.network.journal

import com.google.gson.annotations.SerializedName

import galsatia.pgs.com.galsatia.model.journal.Journal

class PostJournalNote {

    @SerializedName("uuid")
    private var uuid: String? = null

    /**
     * fromJournal never fills this field, so it stays null unless setFile is called on the built
     * note; Gson writes a ByteArray as a JSON array of numbers.
     */
    @SerializedName("file")
    private var file: ByteArray? = null

    @SerializedName("day")
    private var day: Int? = null

    @SerializedName("content")
    private var content: String? = null

    @SerializedName("imageLastUpdated")
    private var imageLastUpdated: Long? = null

    @SerializedName("lastUpdated")
    private var lastUpdated: Long? = null

    @SerializedName("addedAt")
    private var addedAt: Long? = null

    fun setFile(file: ByteArray?) {
        this.file = file
    }

    fun setImageLastUpdated(imageLastUpdated: Long?) {
        this.imageLastUpdated = imageLastUpdated
    }

    fun setLastUpdated(lastUpdated: Long?) {
        this.lastUpdated = lastUpdated
    }

    fun setAddedAt(addedAt: Long?) {
        this.addedAt = addedAt
    }

    companion object Builder {
        /**
         * Called as PostJournalNote.fromJournal(journal). It writes uuid, day and content straight
         * into their fields, which have no setters, and sets the three timestamps through their
         * setters.
         */
        fun fromJournal(journal: Journal): PostJournalNote {
            return PostJournalNote().also {
                it.uuid = journal.getUuid()
                it.day = journal.getDay()
                it.content = journal.getContent()
                it.setImageLastUpdated(journal.getImageLastUpdated())
                it.setLastUpdated(journal.getLastUpdated())
                it.setAddedAt(journal.getAddedAt())
            }
        }
    }
}
