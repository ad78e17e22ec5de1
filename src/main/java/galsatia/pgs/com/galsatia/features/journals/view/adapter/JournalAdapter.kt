/*
 * Backs the journal RecyclerView: one or two header rows followed by the journal entries. With a
 * day, row 0 is the day indicator and row 1 is the add-note editor; without one, row 0 is the
 * editor. The fragment pushes editor state (note text, loading flag, picked image path, clear
 * request) through setters that store it in fields and refresh the editor row, and bindAddNote
 * applies those fields to the AddNoteView. setJournals, addJournal and removeJournal change the
 * list under a lock shared by every adapter instance, and clicks are forwarded back to the
 * fragment.
 */
package galsatia.pgs.com.galsatia.features.journals.view.adapter

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.appex.audley.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import java.nio.ByteBuffer
import java.security.MessageDigest
import galsatia.pgs.com.galsatia.features.journals.view.activity.ImagePreviewActivity
import galsatia.pgs.com.galsatia.features.journals.view.custom.AddNoteView
import galsatia.pgs.com.galsatia.features.journals.view.custom.DayIndicatorView
import galsatia.pgs.com.galsatia.features.journals.view.fragment.JournalFragment
import galsatia.pgs.com.galsatia.features.journals.view.model.JournalVM
import galsatia.pgs.com.galsatia.features.sbi.model.SbiDayViewModel
import galsatia.pgs.com.galsatia.utils.Log2.Logger

internal class JournalAdapter @SuppressLint("DefaultLocale")
constructor(private val journalsFragment: JournalFragment,
            private val arrowMode: DayIndicatorView.ArrowMode?, private val day: SbiDayViewModel?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Path of the photo picked for the new note. It is passed with the note text to saveJournal
     * and shown in the editor when non-empty.
     */
    private var imagePath: String? = null
    /**
     * Updated on each text change through noteWatcher and re-applied to the editor on every bind,
     * so typed text survives the row being rebound or recycled.
     */
    internal var noteText: String? = null
    private var noteLoading: Boolean = false
    /**
     * One-shot request: the next bindAddNote blanks the editor once and then resets this flag.
     */
    private var clearNoteText: Boolean = false
    private val noteWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            onNoteTextChanged(charSequence.toString())
        }

        override fun afterTextChanged(editable: Editable) {}
    }

    private val journalList = ArrayList<JournalVM>()

    private val inflater: LayoutInflater
    /**
     * Number of rows before the first journal: 2 with a day (indicator and editor), 1 without.
     */
    private val headerCount: Int
    /**
     * Also the adapter position of the add-note row: 1 when the indicator sits above it, 0
     * otherwise. Each notifyItemChanged(dayIndicatorCount) therefore refreshes the editor.
     */
    private val dayIndicatorCount: Int

    private val debugTag: String

    init {

        if (day != null) {
            headerCount = 2
            dayIndicatorCount = 1
            debugTag = String.format("JournalAdapter day=%d", day.dayNumber)

        } else {
            headerCount = 1
            dayIndicatorCount = 0
            debugTag = "JournalAdapter day=no"
        }

        inflater = LayoutInflater.from(journalsFragment.context)
    }

    internal fun onNoteTextChanged(text: String) {
        noteText = text
    }

    internal fun getNoteText2(): String? {
        return noteText
    }

    internal fun setNoteText2(noteText: String) {
        this.noteText = noteText
        notifyItemChanged(dayIndicatorCount)
    }

    override fun getItemCount(): Int {
        return journalList.size + headerCount
    }

    /**
     * Maps an adapter position to a list index. Example: with a day, headerCount is 2, so position
     * 4 maps to journalList[2]. Positions below headerCount give negative indexes.
     */
    private fun getJournalPosition2(position: Int): Int {
        return position - headerCount
    }

    private fun getJournalItem(position: Int): JournalVM {
        return journalList[getJournalPosition2(position)]
    }

    /**
     * Header rows are chosen by position alone, and any position at or past headerCount is a
     * journal item.
     */
    override fun getItemViewType(position: Int): Int {
        if (headerCount == 2) {
            //Day
            when (position) {
                0 -> return typeIndicator
                1 -> return typeAddNote
                else -> return typeItem
            }
        } else {
            if (position == 0) {
                return typeAddNote
            }
            return typeItem
        }
    }

    internal fun setNoteLoading(noteLoading: Boolean) {
        Logger.logDebug(javaClass, "set note loading $noteLoading")
        this.noteLoading = noteLoading
        notifyItemChanged(dayIndicatorCount)
    }

    internal fun setImagePath(imagePath: String?) {
        Logger.logDebug(javaClass, "set image path $imagePath")
        this.imagePath = imagePath
        notifyItemChanged(dayIndicatorCount)
    }

    internal fun clearNoteText() {
        Logger.logDebug(javaClass, "set clearNoteText true")
        clearNoteText = true
        notifyItemChanged(dayIndicatorCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder

        if (viewType == typeIndicator) {
            val view = inflater.inflate(R.layout.view_inspirations_day_indicator_imp, parent, false)
            viewHolder = DayIndicatorViewHolder(view)
        } else if (viewType == typeAddNote) {
            val view = inflater.inflate(R.layout.view_journals_add_new, parent, false)
            viewHolder = AddNoteViewHolder(view)

        } else {
            val view = inflater.inflate(R.layout.item_journals_list_element, parent, false)
            viewHolder = JournalViewHolder(view)
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type = getItemViewType(position)

        if (type == typeIndicator) {
            bindDayIndicator(holder as DayIndicatorViewHolder)

        } else if (type == typeAddNote) {
            bindAddNote(holder as AddNoteViewHolder)

        } else {
            // getJournalItem throws IndexOutOfBoundsException for a position outside the list; the
            // exception is logged and the row keeps whatever it showed before.
            try {
                bindJournal(holder as JournalViewHolder, position)


            } catch (e: IndexOutOfBoundsException) {
                Logger.logException(e)
            }

        }
    }

    private fun bindJournal(holder: JournalViewHolder, position: Int) {
        val journal = getJournalItem(position)

        holder.dayText.text = journal.formattedDate
        // Despite the name, this holds the left padding. It is reapplied as bottom padding when
        // the entry has an image, and entries without an image get zero bottom padding.
        val oldPaddingRight = holder.headerLayout.paddingLeft
        bindNote(holder, journal.content)
        // Both branches set the image and the padding because holders are recycled; without the
        // else branch, a previous entry's photo would stay visible.
        if (!TextUtils.isEmpty(journal.imagePath)) {
            Glide.with(journalsFragment)
                    .load(journal.imagePath)
                    .into(holder.photoImage)

            holder.photoImage.setOnClickListener(ImagePreviewClickListener(holder, journal))
            holder.headerLayout.setPadding(holder.headerLayout.paddingLeft,
                    holder.headerLayout.paddingTop, holder.headerLayout.paddingRight, oldPaddingRight)
        } else {
            holder.headerLayout.setPadding(holder.headerLayout.paddingLeft,
                    holder.headerLayout.paddingTop, holder.headerLayout.paddingRight, 0)
            holder.photoImage.setImageDrawable(null)
        }

        holder.editIcon.visibility = if (journal.isOwner) View.VISIBLE else View.GONE
        // The position is read at click time, so it stays current after inserts or removals.
        holder.editIcon.setOnClickListener {
            val currentPosition = holder.adapterPosition
            if (currentPosition != RecyclerView.NO_POSITION) {
                journalsFragment.showJournalOptions(currentPosition, journal)
            }
        }
    }

    /**
     * Hides the text view for null or empty content, so an entry with only a photo shows no empty
     * text line.
     */
    private fun bindNote(holder: JournalViewHolder, content: String?) {
        if (content == null || content.isEmpty()) {
            holder.noteText3.visibility = View.GONE
        } else {
            holder.noteText3.visibility = View.VISIBLE
            holder.noteText3.text = content
        }
    }

    private fun bindDayIndicator(holder: DayIndicatorViewHolder) {
        if (day == null) {
            return
        }

        holder.dayIndicator.setDateText(day.dateText)
        holder.dayIndicator.setDayText(day.dayText)
        holder.dayIndicator.setArrowMode(arrowMode)
        holder.dayIndicator.setLeftArrowClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                journalsFragment.notifyPreviousDay()
            }
        })
        holder.dayIndicator.setRightArrowClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                journalsFragment.notifyNextDay()
            }
        })
    }

    private fun bindAddNote(holder: AddNoteViewHolder) {
        if (day == null) {
            // Without a day the editor is the first row, so its top margin is set to twice its
            // bottom margin.
            val params = holder.addNoteView.layoutParams as RecyclerView.LayoutParams
            params.topMargin = params.bottomMargin * 2

        }
        val noteEt = holder.addNoteView.getNoteEt()
        if (noteEt != null) {
            // noteWatcher copies each edit into noteText through onNoteTextChanged.
            noteEt.addTextChangedListener(noteWatcher)
        }
        // The stored text is applied before the clear check below, so a pending clear request
        // overrides it on this bind.
        holder.addNoteView.setNoteText(noteText)
        holder.addNoteView.setNoteLoading(noteLoading)
        holder.addNoteView.setListener(object : AddNoteView.NoteActionListener {

            override fun onPhotoClick(photoButtonMode: AddNoteView.PhotoButtonMode) {
                journalsFragment.onPhotoButtonClick(photoButtonMode)
            }

            override fun onSendClick() {
                journalsFragment.saveJournal(holder.addNoteView.getNoteText(), imagePath)
            }
        })
        if (!TextUtils.isEmpty(noteText)) {
            holder.addNoteView.focusNote()
        }

        if (clearNoteText) {
            holder.addNoteView.setNoteText(null)
            Logger.logDebug(javaClass, "set clearNoteText false")
            clearNoteText = false
        }

        // A picked image switches the photo button to remove mode. The file is loaded with memory
        // and disk caching off and a fresh TimestampSignature, so an image replaced at the same
        // path is reloaded rather than taken from cache.
        if (!TextUtils.isEmpty(imagePath)) {
            holder.addNoteView.clearPhoto()
            holder.addNoteView.setPhotoBtnMode(AddNoteView.PhotoButtonMode.MODE_PHOTO_REMOVE)
            holder.addNoteView.setImageVisibility(View.VISIBLE)
            val options = RequestOptions()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .signature(TimestampSignature())
            Glide.with(journalsFragment)
                    .load(imagePath)
                    .apply(options)
                    .into(holder.addNoteView.getPhotoIv()!!)

        } else {
            // Without an image the editor goes back to add-photo mode with the preview hidden.
            holder.addNoteView.clearPhoto()
            holder.addNoteView.setImageVisibility(View.GONE)
            holder.addNoteView.setPhotoBtnMode(AddNoteView.PhotoButtonMode.MODE_PHOTO_ADD)
        }
    }

    /**
     * Replaces the whole list and refreshes every row, header rows included.
     */
    fun setJournals(journalVMs: Collection<JournalVM>) {
        synchronized(lock) {
            journalList.clear()
            journalList.addAll(journalVMs)
        }
        notifyDataSetChanged()
    }

    /**
     * New entries go to list index 0, which is adapter position headerCount, just below the header
     * rows. The editor row is then refreshed as well.
     */
    fun addJournal(journalVM: JournalVM) {
        synchronized(lock) {
            journalList.add(0, journalVM)
        }
        notifyItemInserted(headerCount)
        notifyItemChanged(dayIndicatorCount)
    }

    /**
     * position is an adapter position and is converted to a list index. Example: with a day,
     * position 2 removes journalList[0].
     */
    fun removeJournal(position: Int) {
        synchronized(lock) {
            journalList.removeAt(getJournalPosition2(position))
        }
        notifyItemRemoved(position)
        notifyItemChanged(dayIndicatorCount)
    }

    internal class JournalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dayText: TextView
        val noteText3: TextView
        val photoImage: ImageView
        val editIcon: View
        val photoLayoutView: View
        val headerLayout: RelativeLayout

        init {
            dayText = itemView.findViewById<View>(R.id.dayText) as TextView
            noteText3 = itemView.findViewById<View>(R.id.noteText) as TextView
            photoImage = itemView.findViewById<View>(R.id.photoView) as ImageView
            editIcon = itemView.findViewById(R.id.editIcon)
            photoLayoutView = itemView.findViewById(R.id.photoLayout)
            headerLayout = itemView.findViewById<View>(R.id.rlJournalHeader) as RelativeLayout
        }
    }

    internal class DayIndicatorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dayIndicator: DayIndicatorView

        init {
            dayIndicator = itemView.findViewById<View>(R.id.day_indicator) as DayIndicatorView
        }
    }

    internal class AddNoteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val addNoteView: AddNoteView

        init {
            addNoteView = itemView.findViewById<View>(R.id.add_note_view) as AddNoteView
        }
    }

    /**
     * Opens ImagePreviewActivity for the entry's image path. bindJournal attaches it only when
     * that path is non-empty, which the !! relies on.
     */
    class ImagePreviewClickListener(private var holder: JournalViewHolder, private var journal: JournalVM) : View.OnClickListener {
        override fun onClick(v: View) {
            ImagePreviewActivity.start(holder.photoImage.context, journal.imagePath!!)
        }

    }

    companion object JournalAdapterCompanion {

        /**
         * Held in the companion, so all adapter instances synchronize on the same object.
         */
        private val lock = Any()

        /**
         * View type ids, compared only with each other in getItemViewType and onCreateViewHolder.
         */
        private val typeIndicator = 466
        private val typeAddNote = 313
        private val typeItem = 952
    }

    /**
     * Glide key that differs per instance: the signature is the creation time in milliseconds, so
     * each editor bind gets a new key. Two instances created in the same millisecond compare
     * equal.
     */
    private class TimestampSignature internal constructor() : Key {
        private val signature: String = System.currentTimeMillis().toString()

        override fun equals(o: Any?): Boolean {
            if (o is TimestampSignature) {
                return signature == o.signature
            }
            return false
        }

        override fun hashCode(): Int {
            return signature.hashCode()
        }

        /**
         * Feeds the signature's bytes into Glide's disk-cache key digest, consistent with the
         * equality that equals and hashCode use.
         */
        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            messageDigest.update(ByteBuffer.allocate(signature
                    .toByteArray()
                    .size)
                    .put(signature
                            .toByteArray()))
        }
    }
}
