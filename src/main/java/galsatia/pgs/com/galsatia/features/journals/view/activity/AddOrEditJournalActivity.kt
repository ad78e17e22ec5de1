/*
 * Hosts a single NoteFragment that holds the whole form; the activity only sets the title, carries
 * the extras made by createIntent and passes the permission answer back to the fragment's
 * takePhoto. The fragment reads those extras through the activity's intent, loads an existing note
 * when a uuid is present, and keeps the current photo path in imagePath, which showImage sets and
 * onSaveInstanceState keeps. Saving validates the note, runs either a create or an update request
 * on an io thread, and finishes the activity on success. Loading, photo copying and saving all
 * show progress through setLoading.
 */
package galsatia.pgs.com.galsatia.features.journals.view.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import com.appex.audley.R
import com.bumptech.glide.Glide
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import galsatia.pgs.com.galsatia.components.base.activity.BaseActivity
import galsatia.pgs.com.galsatia.features.journals.base.JournalPhotoFragment
import galsatia.pgs.com.galsatia.features.journals.validation.JournalTextValidator
import galsatia.pgs.com.galsatia.features.journals.view.custom.AddNoteView
import galsatia.pgs.com.galsatia.itinerary.JournalSynchronizer
import galsatia.pgs.com.galsatia.model.journal.Journal
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingSingleObserver

/**
 * Writes a new journal note, or edits an existing one when a note uuid is given. On save the
 * result is RESULT_OK, and the journal list reloads and syncs.
 */
class AddOrEditJournalActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_or_edit_journal)
        // createIntent stores a null uuid for a new note, and getStringExtra then returns null.
        setTitle(if (intent.getStringExtra(EXTRA_JOURNAL_UUID) == null) R.string.journal_add_title else R.string.journal_edit_title)
        // On recreation the fragment manager restores NoteFragment under its tag, so adding it
        // again would put a second form on top.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.add_or_edit_journal_container, NoteFragment(), NOTE_FRAGMENT_TAG)
                    .commit()
        }
    }

    override fun onResume() {
        super.onResume()
        sendScreenView(R.string.ga_journal_activity_name)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Both the camera and the storage permission must be granted before a photo is taken.
        if (requestCode == JournalPhotoFragment.REQUEST_PERMISSIONS) {
            // An interrupted request delivers empty arrays, which fails the size check and shows
            // the rationale toast. When both are granted, the fragment found by its tag retries
            // takePhoto, which now passes its permission check.
            if (grantResults.size == 2 && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                (supportFragmentManager.findFragmentByTag(NOTE_FRAGMENT_TAG) as NoteFragment?)?.takePhoto(this)
            } else {
                Toast.makeText(this, getString(R.string.camera_permission_rational), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The note form: text and photo of the note, over the day's image.
     */
    class NoteFragment : JournalPhotoFragment() {

        private lateinit var addNoteView: AddNoteView
        /**
         * The photo that save sends; null or empty means no photo.
         */
        private var imagePath: String? = null
        /**
         * Holds the load and save requests and is cleared in onDestroyView, so their callbacks
         * never reach a destroyed view.
         */
        private val disposables = CompositeDisposable()

        /**
         * Read from the activity's intent on every access; the !! throws if the fragment is
         * detached.
         */
        private val journalUuid: String?
            get() = activity!!.intent.getStringExtra(EXTRA_JOURNAL_UUID)

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = inflater.inflate(R.layout.fragment_add_or_edit_journal, container, false)
            addNoteView = view.findViewById(R.id.add_or_edit_journal_note)

            val backgroundImage = activity!!.intent.getStringExtra(EXTRA_IMAGE_URL)
            if (!TextUtils.isEmpty(backgroundImage)) {
                // Without a path the layout's own background stays.
                Glide.with(this).load(backgroundImage).into(view.findViewById<ImageView>(R.id.add_or_edit_journal_background))
            }

            addNoteView.setListener(object : AddNoteView.NoteActionListener {
                override fun onSendClick() {
                    save(addNoteView.getNoteText())
                }

                override fun onPhotoClick(btnMode: AddNoteView.PhotoButtonMode) {
                    onPhotoButtonClick(btnMode)
                }
            })

            if (journalUuid != null) {
                // New notes keep the default save label.
                addNoteView.setSaveBtnMode(AddNoteView.SaveButtonMode.MODE_SAVE_CHANGES)
            }
            // After recreation the edit text restores its own text; only the photo is set again.
            if (savedInstanceState != null) {
                showImage(savedInstanceState.getString(KEY_IMAGE_PATH))
            } else {
                showImage(null)
                // Only a fresh screen fetches the stored note; after recreation the restored text
                // and photo would otherwise be overwritten.
                journalUuid?.let { loadJournal(it) }
            }
            return view
        }

        override fun onSaveInstanceState(outState: Bundle) {
            super.onSaveInstanceState(outState)
            outState.putString(KEY_IMAGE_PATH, imagePath)
        }

        override fun onDestroyView() {
            super.onDestroyView()
            disposables.clear()
        }

        override fun setLoading(loading: Boolean) {
            addNoteView.setNoteLoading(loading)
            // Ending a load resets the save label; an edited note keeps "save changes".
            if (!loading && journalUuid != null) {
                addNoteView.setSaveBtnMode(AddNoteView.SaveButtonMode.MODE_SAVE_CHANGES)
            }
        }

        /**
         * Camera and gallery results both end here and replace any earlier photo.
         */
        override fun onImagePicked(photoPath: String) {
            showImage(photoPath)
        }

        private fun loadJournal(uuid: String) {
            setLoading(true)
            JournalSynchronizer.getByUuid(context!!.applicationContext, uuid)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ErrorLoggingSingleObserver<Journal>() {
                        override fun onSubscribe(d: Disposable) {
                            disposables.add(d)
                        }

                        override fun onSuccess(journal: Journal) {
                            setLoading(false)
                            // A note without an asset has no local path, so showImage(null) hides
                            // the photo.
                            addNoteView.setNoteText(journal.content)
                            addNoteView.focusNote()
                            showImage(journal.asset?.localPath)
                        }

                        // The form stays empty and editable after a failed load.
                        override fun onError(e: Throwable) {
                            super.onError(e)
                            setLoading(false)
                        }
                    })
        }

        private fun onPhotoButtonClick(photoBtnMode: AddNoteView.PhotoButtonMode) {
            // In remove mode the photo is dropped; otherwise item 0 takes a photo and any other
            // item picks an image.
            if (photoBtnMode === AddNoteView.PhotoButtonMode.MODE_PHOTO_REMOVE) {
                showImage(null)
            } else {
                AlertDialog.Builder(activity!!)
                        .setTitle(getString(R.string.take_picture))
                        .setItems(R.array.add_photo_journal_options) { _, which ->
                            if (which == 0) {
                                // The activity is passed so the permission request, if needed,
                                // goes to it.
                                takePhoto(activity!!)
                            } else {
                                pickImage()
                            }
                        }.show()
            }
        }

        private fun showImage(path: String?) {
            // imagePath is set first, so save always sends what the form shows.
            imagePath = path
            // Clearing first drops the previous image before the view is hidden or a new Glide
            // load fills it.
            addNoteView.clearPhoto()
            // TextUtils.isEmpty treats null and "" alike, so showImage("") also switches the
            // button back to adding.
            if (TextUtils.isEmpty(path)) {
                addNoteView.setImageVisibility(View.GONE)
                addNoteView.setPhotoBtnMode(AddNoteView.PhotoButtonMode.MODE_PHOTO_ADD)
            } else {
                addNoteView.setImageVisibility(View.VISIBLE)
                addNoteView.setPhotoBtnMode(AddNoteView.PhotoButtonMode.MODE_PHOTO_REMOVE)
                Glide.with(this).load(path).into(addNoteView.getPhotoIv()!!)
            }
        }

        /**
         * An empty image path stores the note without a photo, or removes the photo of an edited
         * note.
         */
        private fun save(content: String) {
            val appContext = context!!.applicationContext
            // Validation runs before loading starts, so a rejected note leaves the form as it is;
            // for example, blank text with no photo returns here after the toast.
            if (!JournalTextValidator.validate(appContext, content, imagePath)) {
                return
            }
            val intent = activity!!.intent
            val uuid = journalUuid
            // A null uuid creates a note for the itinerary and day extras, defaulting to -1 and 0
            // when they are absent. toList().map { true } turns that result into the same
            // Single<Boolean> the update branch gives, and a null imagePath is sent as "".
            val request: Single<Boolean> = if (uuid == null) {
                JournalSynchronizer.delayedJournalRequest(appContext, intent.getIntExtra(EXTRA_ITINERARY_ID, -1),
                        content, imagePath ?: "", intent.getIntExtra(EXTRA_DAY, 0)).toList().map { true }
            } else {
                JournalSynchronizer.updateByUuid(appContext, uuid, content, imagePath ?: "").map { true }
            }

            // The request is only built above; nothing runs until subscribe.
            setLoading(true)
            request.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ErrorLoggingSingleObserver<Boolean>() {
                        override fun onSubscribe(d: Disposable) {
                            disposables.add(d)
                        }

                        // The Boolean is not read; any success ends the screen with RESULT_OK.
                        // activity can already be null if the fragment was detached.
                        override fun onSuccess(saved: Boolean) {
                            activity?.setResult(Activity.RESULT_OK)
                            activity?.finish()
                        }

                        override fun onError(e: Throwable) {
                            super.onError(e)
                            // On failure the form stays filled, so the user can send again.
                            setLoading(false)
                            Toast.makeText(appContext, appContext.getString(R.string.journal_sync_error), Toast.LENGTH_SHORT).show()
                        }
                    })
        }
    }

    companion object {
        private const val EXTRA_ITINERARY_ID = "EXTRA_ITINERARY_ID"
        private const val EXTRA_JOURNAL_UUID = "EXTRA_JOURNAL_UUID"
        private const val EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL"
        private const val EXTRA_DAY = "EXTRA_DAY"
        private const val NOTE_FRAGMENT_TAG = "NoteFragmentTag"
        /**
         * Bundle key for imagePath in NoteFragment's saved state.
         */
        private const val KEY_IMAGE_PATH = "KEY_IMAGE_PATH"

        /**
         * @param journalUuid the note to edit, or null for a new note
         * @param imageUrl local path of the day's image, shown behind the form; may be null
         * @param day day number a new note is written for; 0 for the whole itinerary
         */
        fun createIntent(context: Context, itineraryId: Int, journalUuid: String?, imageUrl: String?, day: Int): Intent {
            val intent = Intent(context, AddOrEditJournalActivity::class.java)
            intent.putExtra(EXTRA_ITINERARY_ID, itineraryId)
            intent.putExtra(EXTRA_JOURNAL_UUID, journalUuid)
            intent.putExtra(EXTRA_IMAGE_URL, imageUrl)
            intent.putExtra(EXTRA_DAY, day)
            return intent
        }
    }
}
