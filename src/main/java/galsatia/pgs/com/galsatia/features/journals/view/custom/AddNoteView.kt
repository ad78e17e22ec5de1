/*
 * A white vertical view for writing a note with an optional photo. Construction reads one boolean
 * attribute, inflates one of two layouts into itself, finds its child views and sends both button
 * clicks to a listener. Callers then set the button modes and the note text, and setNoteLoading
 * switches a progress view and both buttons together.
 */
package galsatia.pgs.com.galsatia.features.journals.view.custom

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.LinearLayoutCompat
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.appex.audley.R

class AddNoteView : LinearLayoutCompat {


    enum class SaveButtonMode {
        MODE_SAVE,
        MODE_SAVE_CHANGES,
        MODE_SAVE_DISABLED
    }

    /**
     * Chooses the photo button's state. Only the add and remove modes are ever stored in
     * photoBtnMode.
     */
    enum class PhotoButtonMode {
        MODE_PHOTO_ADD,
        MODE_PHOTO_REMOVE,
        MODE_PHOTO_DISABLED
    }

    private var noteEt: EditText? = null
    private var photoIv: ImageView? = null
    private var sendButton: TextView? = null
    private var photoButton: TextView? = null
    private var photoProgress: View? = null
    private var scrollLayout: Boolean = false

    private var listener: NoteActionListener? = null
    /**
     * The last enabled photo mode. It is kept while the button is disabled so that it can be
     * restored, and it is the value onPhotoClick receives.
     */
    private var photoBtnMode = PhotoButtonMode.MODE_PHOTO_ADD

    constructor(context: Context) : super(context) {
        applyAttributes(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        applyAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        applyAttributes(attrs)
    }

    fun applyAttributes(attrs: AttributeSet?) {
        applyDefaults()

        if (attrs != null) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.AddNoteView)
            // Index 0 is the first attribute of the AddNoteView styleable. Without attrs the flag
            // stays false.
            scrollLayout = array.getBoolean(0, false)
            array.recycle()
        } else {
            scrollLayout = false
        }

        inflateLayout(context)
    }

    private fun applyDefaults() {
        setBackgroundColor(Color.WHITE)
        orientation = VERTICAL
    }

    private fun inflateLayout(context: Context) {
        if (scrollLayout) {
            View.inflate(context, R.layout.view_journals_add_note, this)
        } else {
            View.inflate(context, R.layout.view_journals_add_note_with_scroll, this)
        }

        // The !! dereferences in the other methods rely on these lookups, so both layouts must
        // contain all five ids.
        noteEt = findViewById<EditText>(R.id.noteEditText)
        photoIv = findViewById<ImageView>(R.id.photoTakenImage)
        sendButton = findViewById<TextView>(R.id.sendButton)
        photoButton = findViewById<TextView>(R.id.photoButton)
        photoProgress = findViewById<View>(R.id.photoPb)

        bindListeners()
    }

    private fun bindListeners() {
        // The listener is read at click time, so setListener may be called after construction.
        // With no listener set, clicks do nothing.
        sendButton!!.setOnClickListener { _ -> listener?.onSendClick() }
        photoButton!!.setOnClickListener { _ -> listener?.onPhotoClick(photoBtnMode) }
    }

    fun setPhotoBtnMode(mode: PhotoButtonMode) {
        // Disabling leaves photoBtnMode untouched, so the previous add or remove mode and its
        // label survive.
        if (mode == PhotoButtonMode.MODE_PHOTO_DISABLED) {
            photoButton!!.isEnabled = false
            return
        } else {
            this.photoBtnMode = mode
            photoButton!!.isEnabled = true
        }

        if (mode == PhotoButtonMode.MODE_PHOTO_ADD) {
            photoButton!!.setText(R.string.take_picture)
        } else {
            photoButton!!.setText(R.string.remove_picture)
        }
    }

    fun setSaveBtnMode(mode: SaveButtonMode) {
        // The save mode is not stored, so every call must pass the wanted mode again.
        if (mode == SaveButtonMode.MODE_SAVE_DISABLED) {
            sendButton!!.isEnabled = false
            return
        } else {
            sendButton!!.isEnabled = true
        }

        if (mode == SaveButtonMode.MODE_SAVE) {
            sendButton!!.setText(R.string.save_note)
        } else {
            sendButton!!.setText(R.string.save_changes)
        }
    }

    fun setImageVisibility(visibility: Int) {
        photoIv!!.visibility = visibility
    }

    fun getPhotoIv(): ImageView? {
        return photoIv
    }

    fun clearPhoto() {
        photoIv!!.setImageDrawable(null)
    }

    fun setNoteLoading(loading: Boolean) {
        photoProgress!!.visibility = if (loading) View.VISIBLE else View.GONE
        // Example: with photoBtnMode at MODE_PHOTO_REMOVE, loading true disables both buttons.
        // Loading false re-enables the photo button with the remove label, while the send button
        // always returns to MODE_SAVE and the save_note label.
        if (loading) setSaveBtnMode(SaveButtonMode.MODE_SAVE_DISABLED) else setSaveBtnMode(SaveButtonMode.MODE_SAVE)
        if (loading) setPhotoBtnMode(PhotoButtonMode.MODE_PHOTO_DISABLED) else setPhotoBtnMode(photoBtnMode)
    }

    fun getNoteEt(): EditText? {
        return noteEt
    }

    fun getNoteText(): String {
        return noteEt!!.text.toString()
    }

    fun setNoteText(text: String?) {
        noteEt!!.setText(text)
    }

    fun focusNote() {
        val noteEt = noteEt!!
        noteEt.requestFocus()
        // Puts the cursor after the last character, so typing continues the existing text.
        noteEt.setSelection(noteEt.text.length, noteEt.text.length)
    }

    fun setListener(listener: NoteActionListener?) {
        this.listener = listener
    }

    interface NoteActionListener {
        fun onSendClick()

        fun onPhotoClick(btnMode: PhotoButtonMode)
    }
}
