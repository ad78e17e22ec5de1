/*
 * Keeps one app-wide manager that shows alert dialogs with one, two or three buttons, plus a
 * spinner progress dialog. Each build method returns an AlertDialog.Builder, and showBuilder
 * creates the dialog, shows it and records it in dialog. Every button listener calls dismiss()
 * before running its callback, which clears that record. The progress dialog is tracked on its
 * own, in progressDialog and refreshShowing, so an alert and the spinner can be open together.
 */
package galsatia.pgs.com.galsatia.utils.ui.dialog

import android.app.Activity
import android.app.ProgressDialog
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.support.v7.app.AlertDialog
import com.appex.audley.R
import galsatia.pgs.com.galsatia.utils.Log2.Logger

/**
 * Shared through the companion's getInstance(), so every caller sees the same dialog and progress
 * state; only one alert is tracked at a time.
 */
class DialogManager private constructor() {
    private var progressDialog: ProgressDialog? = null
    private var refreshShowing = false
    private var dialog: AlertDialog? = null

    interface DialogCallback {
        fun onConfirm()
    }

    private fun buildOneButtonAlert(title: String, message: String?, firstButtonText: String?,
                                    firstBtnCallback: DialogCallback?,
                                    activity: Activity): AlertDialog.Builder {
        // A null label falls back to the R.string.ok text.
        var firstButtonText = firstButtonText
        if (firstButtonText == null) {
            firstButtonText = activity.resources.getString(R.string.ok)
        }


        return AlertDialog.Builder(activity)
                .setMessage(message)
                .setTitle(title)
                .setPositiveButton(firstButtonText) { _, _ ->
                    dismiss()
                    // Dismissing first clears the tracked dialog, so a callback that opens another
                    // dialog is not skipped by showBuilder's still-showing check.
                    firstBtnCallback?.onConfirm()
                }
    }

    private fun buildTwoButtonAlert(title: String, message: String?, firstButtonCallback: DialogCallback?,
                                    firstButtonText: String?, secondButtonCallback: DialogCallback?,
                                    secondButtonText: String?, activity: Activity): AlertDialog.Builder {
        // The first label and callback go on the positive button and the second on the negative
        // button.
        return AlertDialog.Builder(activity)
                .setMessage(message)
                .setTitle(title)
                .setPositiveButton(firstButtonText) { _, _ ->
                    dismiss()

                    firstButtonCallback?.onConfirm()
                }
                .setNegativeButton(secondButtonText) { _, _ ->
                    dismiss()

                    secondButtonCallback?.onConfirm()
                }

    }

    private fun buildThreeButtonAlert(title: String, message: String?, firstButtonCallback: DialogCallback?,
                                      firstButtonText: String?, secondButtonCallback: DialogCallback?,
                                      secondButtonText: String?, thirdButtonCallback: DialogCallback?,
                                      thirdButtonText: String?, activity: Activity): AlertDialog.Builder {
        // Buttons are mapped in order: first to positive, second to neutral, third to negative.
        return AlertDialog.Builder(activity)
                .setMessage(message)
                .setTitle(title)
                .setPositiveButton(firstButtonText) { _, _ ->
                    dismiss()

                    firstButtonCallback?.onConfirm()
                }
                .setNeutralButton(secondButtonText) { _, _ ->
                    dismiss()

                    secondButtonCallback?.onConfirm()
                }
                .setNegativeButton(thirdButtonText) { _, _ ->
                    dismiss()

                    thirdButtonCallback?.onConfirm()
                }

    }


    private fun showBuilder(builder: AlertDialog.Builder) {
        // While a tracked alert is visible, a new request is dropped, not queued.
        if (dialog?.isShowing == true) {
            return
        }
        dialog = builder.create()
        dialog!!.show()
    }

    fun dismiss() {
        // With no tracked dialog this does nothing to the screen, but the reference is cleared
        // either way.
        dialog?.dismiss()
        dialog = null
    }

    fun showOneButtonDialog(title: String, message: String, firstButtonText: String?,
                            firstBtnCallback: DialogCallback?, activity: Activity) {
        showBuilder(buildOneButtonAlert(title, message, firstButtonText, firstBtnCallback,
                activity))
    }

    fun showTwoButtonDialog(title: String, message: String, firstButtonCallback: DialogCallback?,
                            firstButtonText: String, secondButtonCallback: DialogCallback?,
                            secondButtonText: String, negativeButtonEnabled: Boolean,
                            activity: Activity) {
        showBuilder(buildTwoButtonAlert(title, message, firstButtonCallback, firstButtonText,
                secondButtonCallback, secondButtonText, activity))
        // AlertDialog only has its buttons once it has been shown, so this step must follow
        // showBuilder. Graying the text makes the disabled state visible.
        if (!negativeButtonEnabled) {
            val negativeBtn = dialog!!.getButton(android.app.AlertDialog
                    .BUTTON_NEGATIVE)
            negativeBtn.isEnabled = false
            negativeBtn.setTextColor(Color.GRAY)
        }
    }


    fun showThreeButtonDialog(title: String, message: String, firstButtonCallback: DialogCallback?,
                              firstButtonText: String, secondButtonCallback: DialogCallback?,
                              secondButtonText: String, thirdButtonCallback: DialogCallback?,
                              thirdButtonText: String, activity: Activity) {
        showBuilder(buildThreeButtonAlert(title, message, firstButtonCallback, firstButtonText,
                secondButtonCallback, secondButtonText, thirdButtonCallback, thirdButtonText,
                activity))
    }


    fun showRefreshDialog(message: String, activity: Activity, autoDismiss: Boolean = false) {
        // Repeated calls are ignored until hideRefreshDialog clears the flag, so only one spinner
        // shows at a time.
        if (!refreshShowing) {
            Logger.logDebug(this.javaClass, "Displaying refresh dialog")
            progressDialog = ProgressDialog(activity, R.style.AppAlertDialogStyle)
            progressDialog?.setMessage(message)
            progressDialog?.isIndeterminate = true
            progressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            // Because back presses and outside touches cannot close the spinner, only
            // hideRefreshDialog can remove it.
            progressDialog?.setCancelable(false)
            progressDialog?.setCanceledOnTouchOutside(false)
            // On API 19 and below, the window background is made transparent.
            if (Build.VERSION.SDK_INT <= 19) {
                progressDialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
            }
            progressDialog!!.show()
            refreshShowing = true
            if (autoDismiss) {
                // The no-argument Handler posts to the calling thread's looper, so the hide runs
                // on that thread 2000 ms later.
                Handler().postDelayed({ hideRefreshDialog() }, 2000)
            }
        }
    }

    fun hideRefreshDialog() {
        Logger.logDebug(this.javaClass, "Hiding refresh dialog")
        // The flag is reset only when a spinner was actually visible and got dismissed here.
        if (refreshShowing && progressDialog != null && progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
            refreshShowing = false
        }
    }

    companion object DialogManagerCompanion {
        private var instance: DialogManager? = null
            private set

        /**
         * The manager is created on the first call and the same object is returned after that.
         */
        fun getInstance(): DialogManager {
            if (instance == null) {
                instance = DialogManager()
            }
            return instance!!
        }
    }
}
