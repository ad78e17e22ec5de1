/*
 * Sets up the support ActionBar and a custom Toolbar for a back-arrow screen, a drawer screen, a
 * main screen or a titled screen. The back, drawer and main setups may call applyBaseStyle for
 * transparent backgrounds and the up arrow. Each setup then shows or restyles child views found by
 * id in the toolbar, so the toolbar layout must contain the ids it looks up. Otherwise
 * findViewById returns null and the next call on that view throws.
 */
package galsatia.pgs.com.galsatia.utils.ui.toolbar

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.app.ActionBar
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.appex.audley.R
import galsatia.pgs.com.galsatia.utils.login.LoginViewStyler

object ToolbarHelper {
    /**
     * This one drawable is shared by every action bar styled here.
     */
    private val transparentDrawable: ColorDrawable = ColorDrawable(Color.TRANSPARENT)

    private fun applyBaseStyle(actionBar: ActionBar)
    {
        actionBar.setBackgroundDrawable(transparentDrawable)
        actionBar.setStackedBackgroundDrawable(transparentDrawable)
        actionBar.setDisplayHomeAsUpEnabled(true)
    }

    fun setupBackToolbar(actionBar: ActionBar)
    {
        applyBaseStyle(actionBar)

        // A null title keeps any text off the back-arrow toolbar.
        actionBar.title = null
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_login)
    }

    fun setupDrawerToolbar(actionBar: ActionBar, toolbar: Toolbar)
    {
        applyBaseStyle(actionBar)

        // Assigning displayOptions replaces the whole flag set rather than adding to it, so only
        // the custom-view flag is left on.
        actionBar.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM

        val drawerButton = toolbar.findViewById<ImageView>(R.id.drawerButton)
        drawerButton.setImageResource(R.drawable.ic_action_menu_login)
        drawerButton.visibility = View.VISIBLE
    }

    fun setupMainToolbar(actionBar: ActionBar, tb: Toolbar, setupBackButton: Boolean)
    {
        val drawerButton = tb.findViewById<ImageView>(R.id.drawerButton)
        drawerButton.visibility = View.VISIBLE

        val shareButton = tb.findViewById<ImageView>(R.id.shareButton)
        shareButton.visibility = View.VISIBLE

        // On the isAudley path, setupBackButton is never checked. Otherwise the base style is
        // applied only when setupBackButton is true.
        if (LoginViewStyler.isAudley()) {
            actionBar.setDisplayHomeAsUpEnabled(true)

            val audleyLogo = tb.findViewById<ImageView>(R.id.audleyLogo)
            audleyLogo.visibility = View.VISIBLE

            drawerButton.setImageResource(R.drawable.ic_action_menu)
            shareButton.setImageResource(R.drawable.ic_share_green)
        } else if (setupBackButton) {
            applyBaseStyle(actionBar)
        }

        // This runs on both paths and replaces all display flags with the custom-view flag alone.
        actionBar.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
    }

    fun setupTitleToolbar(actionBar: ActionBar?, toolbar: Toolbar?, title: String?, showBack: Boolean)
    {
        // Without a toolbar nothing is changed, not even the action bar.
        toolbar ?: return

        // The cast throws if the shareButton view is missing or is not an ImageView.
        val itemBtn = toolbar.findViewById<View>(R.id.shareButton) as ImageView
        itemBtn.visibility = View.VISIBLE
        itemBtn.setImageResource(R.drawable.ic_share_24dp)

        title ?.let{
            // A null or empty title leaves the inspirationsName text as it was.
            if (it.isNotEmpty()) {
                val name = toolbar.findViewById<TextView>(R.id.inspirationsName)
                name.text = title
            }
        }

        if (showBack) {
            // The toolbar's own title also gets the title, including null.
            toolbar.title = title
            applyAccentBackStyle(actionBar, toolbar)
        } else {
            applyAccentDrawerStyle(actionBar, toolbar)
        }
    }

    private fun applyAccentBackStyle(actionBar: ActionBar?, toolbar: Toolbar)
    {
        // The null-safe calls let a missing action bar skip only the arrow setup.
        actionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back_accent)
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun applyAccentDrawerStyle(actionBar: ActionBar?, toolbar: Toolbar)
    {
        val drawerButton = toolbar.findViewById<ImageView>(R.id.drawerButton)
        drawerButton.visibility = View.VISIBLE
        drawerButton.setImageResource(R.drawable.ic_action_menu_accent)

        // As in setupDrawerToolbar, this replaces every display flag with the custom-view flag.
        actionBar?.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
    }
}
