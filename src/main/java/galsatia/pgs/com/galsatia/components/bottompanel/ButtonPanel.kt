/*
 * Drives a row of five document buttons for an itinerary or itinerary-day screen, turning download
 * task progress into each button's look. A caller first sets icons, labels and visibility with
 * setupForItinerary or setupForSbiDay, and both of these also set briefMode. Then
 * updateButtonsFromTasks reads the itinerary's task manager state and sends each named task to a
 * button index through applyTaskState. setButtonPanelListener wires clicks so that the tapped
 * index goes to a single listener. Every per-button helper indexes buttonsList, whose order is
 * fixed by inflateButtons.
 */
package galsatia.pgs.com.galsatia.components.bottompanel

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import com.appex.audley.R
import galsatia.pgs.com.galsatia.components.holders.ItineraryHolder
import galsatia.pgs.com.galsatia.components.taskmanager.DownloadTaskManager
import galsatia.pgs.com.galsatia.components.taskmanager.model.DownloadTask
import galsatia.pgs.com.galsatia.features.home.view.activity.MainActivity
import galsatia.pgs.com.galsatia.features.sbi.model.SbiDayViewModel
import galsatia.pgs.com.galsatia.model.Itinerary
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.pgs.com.galsatia.utils.login.LoginViewStyler
import galsatia.pgs.com.galsatia.utils.ui.ViewUtils

/**
 * Each button's index is its position in buttonsList as added by inflateButtons: 0 travel, 1
 * destination, 2 journal, 3 maps, 4 weather. The setup methods later relabel these buttons.
 */
class ButtonPanel : LinearLayout {
    /**
     * Within this class, PercentageProgress is always set together with setButtonProgress, and
     * Refresh and SpinningProgress are never set.
     */
    enum class ButtonState {
        Enabled, Disabled, Refresh, PercentageProgress, SpinningProgress
    }

    internal var buttonPanelListener: ButtonPanelListener? = null
    /**
     * Decides whether button 0 follows the brief task or the travel task in applyTaskState. It
     * defaults to false, so before any setup call button 0 follows the travel task.
     */
    private var briefMode: Boolean = false
    internal val buttonsList = ArrayList<ButtonForPanel>()

    interface ButtonPanelListener {
        fun onButtonClick(index: Int)
    }

    constructor(context: Context) : super(context) {
        inflateButtons(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateButtons(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflateButtons(context)
    }

    /**
     * Applies each task in a fixed order. The destination and brief tasks are read only when page
     * is 0, so on other pages button 1, and button 0 in brief mode, keep their earlier state. If
     * the holder has no task manager state, the exception is logged and no button changes.
     */
    fun updateButtonsFromTasks(context: Context, page: Int) {
        val itineraryTask = ItineraryHolder.getInstance(context).getTaskManagerState()
        if (itineraryTask == null) {
            Logger.logException(Exception("no DownloadItineraryTask"))
            return
        }
        applyTaskState(context, itineraryTask.getTask("travel"))
        if (page == 0) {
            applyTaskState(context, itineraryTask.getTask("destination"))
            applyTaskState(context, itineraryTask.getTask("brief"))
        }
        // Both map tasks write button 3, and the mapOffline call runs last, so whenever it sets a
        // state that state replaces the mapAssets result.
        applyTaskState(context, itineraryTask.getTask("mapAssets"))
        applyTaskState(context, itineraryTask.getTask("mapOffline"))
        applyTaskState(context, itineraryTask.getTask("weather"))
        applyTaskState(context, itineraryTask.getTask("journal"))
    }

    fun setButtonPanelListener(buttonPanelListener: ButtonPanelListener) {
        this.buttonPanelListener = buttonPanelListener
        // The listener field is assigned before the click handlers are installed, so the non-null
        // assertion in createClickListener holds for clicks that follow this call.
        setButtonClickListener(0, createClickListener(0))
        setButtonClickListener(1, createClickListener(1))
        setButtonClickListener(2, createClickListener(2))
        setButtonClickListener(3, createClickListener(3))
        setButtonClickListener(4, createClickListener(4))
    }

    private fun createClickListener(index: Int): View.OnClickListener {
        return View.OnClickListener { buttonPanelListener!!.onButtonClick(index) }
    }

    /**
     * A missing task is logged and skipped, and the other tasks still apply. Only one of travel or
     * brief reaches button 0, chosen by briefMode. Unknown type strings are ignored.
     */
    private fun applyTaskState(context: Context, task: DownloadTask?) {

        if (task == null) {
            Logger.logException(Exception("no DownloadTask"))
            return
        }

        // The map tasks cross over here: the task typed mapOffline goes through
        // applyMapAssetsState, and the task typed mapAssets goes through applyMapOfflineState with
        // only its progress.
        when (task.getType()) {
            "brief" -> if (briefMode) {
                applyDownloadState(task, 0)
            }
            "travel" -> if (!briefMode) {
                applyDownloadState(task, 0)
            }
            "destination" -> applyDownloadState(task, 1)
            "journal" -> applyDownloadState(task, 2)
            "mapOffline" -> applyMapAssetsState(context, task)
            "mapAssets" -> applyMapOfflineState(context, task.getProgress())
            "weather" -> applyDownloadState(task, 4)
        }
    }

    /**
     * For progress -4 to -1 or 100, button 3 becomes Enabled only when the manager holds no
     * mapAssets task for this itinerary or that task is not in progress. Otherwise the button
     * keeps its earlier state. Any other value, for example 40, shows PercentageProgress at 40 and
     * re-enables the button.
     */
    private fun applyMapAssetsState(context: Context, task: DownloadTask) {
        val state = task.getProgress()
        val mapOfflineTask = DownloadTaskManager.getInstance(context).get(
                ItineraryHolder.getInstance(context).itineraryId, "mapAssets")


        when (state) {
            -4, -3, -2, -1, 100 -> if (mapOfflineTask == null || !mapOfflineTask.isInProgress()) {
                setButtonState(3, ButtonState.Enabled)
            }

            else -> {
                setButtonState(3, ButtonState.PercentageProgress)
                setButtonProgress(3, state)
                setButtonEnabled(3, true)
            }
        }
    }

    /**
     * Maps progress to a state as follows. -4 to -2 disable the button and 100 enables it. -1
     * shows progress only while the task is running, passing -1 itself as the progress value. Any
     * other value, for example 55, shows 55 while the task is running or waiting for its first
     * run, and disables the button otherwise.
     */
    private fun applyDownloadState(task: DownloadTask, buttonIndex: Int) {
        val progress = task.getProgress()
        when (progress) {
            -4, -3, -2 -> setButtonState(buttonIndex, ButtonState.Disabled)

            -1 -> if (task.isRunning()) {
                setButtonState(buttonIndex, ButtonState.PercentageProgress)
                setButtonProgress(buttonIndex, task.getProgress())
            } else {
                setButtonState(buttonIndex, ButtonState.Disabled)
            }

            100 -> setButtonState(buttonIndex, ButtonState.Enabled)

            else -> if (task.isRunning() || task.isWaitingForFirstRun()) {
                setButtonState(buttonIndex, ButtonState.PercentageProgress)
                setButtonProgress(buttonIndex, task.getProgress())
            } else {
                setButtonState(buttonIndex, ButtonState.Disabled)
            }
        }
    }

    /**
     * Values -4 to -2 disable button 3, and other non-terminal values show the percentage; both
     * cases return early. Only -1 and 100 go on to the manager lookup.
     */
    private fun applyMapOfflineState(context: Context, progress: Int) {

        when (progress) {
            -4, -3, -2 -> {
                setButtonState(3, ButtonState.Disabled)
                return
            }
            -1, 100 -> {
            }
            else -> {
                setButtonState(3, ButtonState.PercentageProgress)
                setButtonProgress(3, progress)
                return
            }
        }

        val mapOfflineTask = DownloadTaskManager.getInstance(context).get(
                ItineraryHolder.getInstance(context).itineraryId, "mapOffline")

        // Button 3 is enabled only if the mapOffline task exists and is completed or not started.
        // If the task is missing or in another state, the button is left as it was.
        if (mapOfflineTask != null && (mapOfflineTask.isCompleted() || mapOfflineTask.isNotStarted())) {
            setButtonState(3, ButtonState.Enabled)
        }
    }

    /**
     * The layout file chosen depends on whether the context is MainActivity. Both layouts must
     * contain all five ids, and the add order here defines the index that every other method uses.
     */
    private fun inflateButtons(context: Context) {
        val v: View
        if (context is MainActivity) {
            v = inflate(context, R.layout.view_button_panel_main, this)

        } else {
            v = inflate(context, R.layout.view_button_panel, this)
        }

        val btnTravel = v.findViewById<ButtonForPanel>(R.id.button_travel)
        buttonsList.add(btnTravel)
        val btnDestination = v.findViewById<ButtonForPanel>(R.id.button_destination)
        buttonsList.add(btnDestination)
        val btnJournal = v.findViewById<ButtonForPanel>(R.id.button_journal)
        buttonsList.add(btnJournal)
        val btnMaps = v.findViewById<ButtonForPanel>(R.id.button_maps)
        buttonsList.add(btnMaps)
        val btnWeather = v.findViewById<ButtonForPanel>(R.id.button_weather)
        buttonsList.add(btnWeather)
    }

    /**
     * Sets icons for all five buttons before any label change. Itinerary labels are applied only
     * when non-empty, so otherwise the layout's default text remains.
     */
    fun setupForItinerary(context: Context, itinerary: Itinerary, briefMode: Boolean) {
        this.briefMode = briefMode

        setButtonIcons(4, R.drawable.ic_home_weather, R.drawable.ic_home_weather_gray)
        setButtonIcons(3, R.drawable.ic_home_maps, R.drawable.ic_home_maps_gray)
        setButtonIcons(1, R.drawable.ic_home_destination, R.drawable.ic_home_destination_gray)
        setButtonIcons(0, R.drawable.ic_home_travel, R.drawable.ic_home_travel_gray)
        setButtonIcons(2, R.drawable.ic_home_journal, R.drawable.ic_home_journal_gray)

        if (!TextUtils.isEmpty(itinerary.destinationDocumentsLabel)) {
            setButtonText(1, itinerary.destinationDocumentsLabel)
        }
        if (!TextUtils.isEmpty(itinerary.travelDocumentsLabel)) {
            setButtonText(0, itinerary.travelDocumentsLabel)
        }
        // In brief mode with the SBI feature, button 0 switches to the summary icon, and its label
        // replaces any travelDocumentsLabel set above. The label is a fixed string when the
        // LoginViewStyler check is true, otherwise overviewLabel, otherwise the summary string.
        if (itinerary.isOperatorUserFeatureSbi && briefMode) {
            setButtonIcons(0, R.drawable.ic_home_summary, R.drawable.ic_home_summary_gray)
            if (LoginViewStyler.isAudley()) {
                setButtonText(0, context.getString(R.string.itinerary_in_brief))
            } else {
                if (!TextUtils.isEmpty(itinerary.overviewLabel)) {
                    setButtonText(0, itinerary.overviewLabel)
                } else {
                    setButtonText(0, context.getString(R.string.summary))
                }
            }
        }

        // Journal button 2 is shown only with the SBI feature and without isHideJournal. Its label
        // prefers myJournalLabel, then falls back to a string chosen by the LoginViewStyler check.
        if (itinerary.isOperatorUserFeatureSbi && !itinerary.isHideJournal) {
            showButton(2)
            setButtonIcons(2, R.drawable.ic_home_journal, R.drawable.ic_home_journal_gray)
            if (!TextUtils.isEmpty(itinerary.myJournalLabel)) {
                setButtonText(2, itinerary.myJournalLabel)
            } else {
                if (LoginViewStyler.isAudley()) {
                    setButtonText(2, context.getString(R.string.my_journal))
                } else {
                    setButtonText(2, context.getString(R.string.posts))
                }
            }
        } else {
            hideButton(2)
        }
    }

    /**
     * Forces briefMode on, so later task updates send the brief task, not travel, to button 0.
     * Buttons 0, 1 and 4 are shown and enabled only when the day model has details, accommodation
     * or weather respectively. Button 2 follows hideJournal and uses the same label fallback as
     * setupForItinerary.
     */
    fun setupForSbiDay(context: Context, sbiDayVM: SbiDayViewModel, hideJournal: Boolean, itinerary: Itinerary) {
        briefMode = true

        setButtonIcons(4, R.drawable.ic_home_weather, R.drawable.ic_home_weather_gray)
        setButtonIcons(3, R.drawable.ic_home_maps, R.drawable.ic_home_maps_gray)
        setButtonIcons(2, R.drawable.ic_home_journal, R.drawable.ic_home_journal_gray)

        if (sbiDayVM.hasDetails()) {
            showButton(0)
            setButtonText(0, context.getString(R.string.details))
            setButtonIcons(0, R.drawable.ic_sbi_details, R.drawable.ic_sbi_details)
            setButtonEnabled(0, true)
        } else {
            hideButton(0)
        }

        if (sbiDayVM.hasAccommodation()) {
            showButton(1)
            setButtonText(1, context.getString(R.string.accommodation))
            // Falls back to the short label once the full one is measured as too wide
            buttonsList[1].viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                // The listener removes itself first, so the measurement runs only once. A text
                // width equal to the text view width also counts as too wide: 100 px of text in a
                // 100 px view switches to the short label.
                override fun onGlobalLayout() {
                    ViewUtils.removeLayoutListener(buttonsList[1], this)
                    val textWidth = buttonsList[1].getTextViewPaint().measureText(context.getString(R.string.accommodation), 0, context.getString(R.string.accommodation).length)
                    if (textWidth >= buttonsList[1].getTextViewWidth()) {
                        setButtonText(1, context.getString(R.string.accom))
                    }
                }
            })
            setButtonIcons(1, R.drawable.ic_sbi_accommodation, R.drawable.ic_sbi_accommodation)
            setButtonEnabled(1, true)
        } else {
            hideButton(1)
        }
        if (sbiDayVM.weather == null) {
            hideButton(4)
        } else {
            showButton(4)
            setButtonEnabled(4, true)
        }

        if (!hideJournal) {
            if (!TextUtils.isEmpty(itinerary.myJournalLabel)) {
                setButtonText(2, itinerary.myJournalLabel)
            } else {
                if (LoginViewStyler.isAudley()) {
                    setButtonText(2, context.getString(R.string.my_journal))
                } else {
                    setButtonText(2, context.getString(R.string.posts))
                }
            }
        } else {
            hideButton(2)
        }
    }

    /**
     * The index must be 0 to 4; any other index makes the ArrayList access throw
     * IndexOutOfBoundsException.
     */
    fun setButtonState(index: Int, state: ButtonState) {
        buttonsList[index].setState(state)
    }

    private fun setButtonClickListener(index: Int, listener: View.OnClickListener) {
        buttonsList[index].setOnClickListener(listener)
    }

    private fun setButtonProgress(index: Int, progress: Int) {
        buttonsList[index].setProgress(progress)
    }

    /**
     * Waits for a layout pass with non-zero height. Earlier passes with height 0 leave the
     * listener registered, so the progress sync runs once, after the panel has a real size.
     */
    fun runOnFirstLayout() {
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (height > 0) {
                    ViewUtils.removeLayoutListener(this@ButtonPanel, this)
                    for (button in buttonsList) {
                        button.syncProgressToImage()
                    }
                }
            }
        })
    }

    fun setButtonEnabled(index: Int, enabled: Boolean) {
        buttonsList[index].setEnabled(enabled)
    }

    fun setButtonText(index: Int, text: String) {
        buttonsList[index].setText(text)
    }

    private fun setButtonIcons(index: Int, resId: Int, resIdGray: Int) {
        buttonsList[index].setButtonDrawables(resId, resIdGray)
    }

    private fun showButton(index: Int) {
        buttonsList[index].showPanel()
    }

    private fun hideButton(index: Int) {
        buttonsList[index].hidePanel()
    }

    companion object
}
