/*
 * Disables the given clients dialog's positive button and greys its text once the dialog is shown.
 * AlertDialog buttons exist only after showing, hence an OnShowListener.
 */
package galsatia.pgs.com.galsatia.features.home.view.activity

import android.content.DialogInterface
import android.graphics.Color
import android.support.v7.app.AlertDialog

class ClientsDialogShowListener(private val clientsDialog: AlertDialog) : DialogInterface.OnShowListener {

    override fun onShow(di: DialogInterface) {
        val positiveButton = clientsDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton.isEnabled = false

        clientsDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.GRAY)
    }
}
