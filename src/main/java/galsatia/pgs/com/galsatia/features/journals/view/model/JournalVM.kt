/*
 * Immutable view data for one journal entry. Content and imagePath default to null.
 */
package galsatia.pgs.com.galsatia.features.journals.view.model

data class JournalVM(
        val uuid: String,
        private val lastImageUpdate: Long,
        val content: String? = null,
        val formattedDate: String,
        val isOwner: Boolean,
        val imagePath: String? = null
)
