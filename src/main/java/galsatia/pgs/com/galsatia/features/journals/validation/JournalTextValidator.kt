/*
 * One stateless check, called from the note form's save before any request is built.
 */
package galsatia.pgs.com.galsatia.features.journals.validation

import android.content.Context
import android.text.TextUtils
import android.widget.Toast
import com.appex.audley.R

/**
 * Checks a note before it is saved: it needs some text or a photo.
 */
object JournalTextValidator {

    /**
     * Returns false, and tells the user with a toast, when the note has neither non-blank text
     * nor an image.
     */
    fun validate(context: Context, content: String?, imagePath: String?): Boolean {
        // Whitespace-only text counts as empty: "  " with a null path fails, while "  " with any
        // non-empty path passes.
        if (content.isNullOrBlank() && TextUtils.isEmpty(imagePath)) {
            Toast.makeText(context, context.getString(R.string.journal_note_empty), Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }
}
