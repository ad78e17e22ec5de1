/*
 * Disables the given dialog's positive button and greys its text once the dialog is shown. An
 * AlertDialog creates its buttons only when shown, so this runs as an OnShowListener.
 */
package galsatia.pgs.com.galsatia.features.home.view.activity

import android.content.DialogInterface
import android.graphics.Color
import android.support.v7.app.AlertDialog

class AlertDialogShowListener(private val alertDialog: AlertDialog) : DialogInterface.OnShowListener {

    override fun onShow(di: DialogInterface) {
        val positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton.isEnabled = false

        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.GRAY)
    }
}
