package galsatia.pgs.com.galsatia.utils.ui

import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.view.View
import android.view.ViewTreeObserver

/**
 * Helpers that choose between old and new Android APIs by SDK level: they remove a global layout
 * listener, parse HTML into a Spanned, and set a view background.
 */
object ViewUtils {

    fun removeLayoutListener(view: View, layoutListener: ViewTreeObserver.OnGlobalLayoutListener) {
        val viewTreeObserver = view.viewTreeObserver

        // Removing a listener from an observer that is no longer alive throws
        // IllegalStateException, so a dead observer is skipped.
        if (viewTreeObserver.isAlive) {
            if (Build.VERSION.SDK_INT < 16) {
                view.viewTreeObserver.removeGlobalOnLayoutListener(layoutListener)
            } else {
                view.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            }
        }
    }

    fun toSpanned(text: String): Spanned {
        val spanned: Spanned
        // Legacy mode gives the same output as the older one-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            spanned = Html.fromHtml(text)
        }
        return spanned
    }

    @Suppress("DEPRECATION")
    fun setBackgroundCompat(view: View, drawable: Drawable?) {
        // The check is strictly greater than 16, so API 16 itself also takes the
        // setBackgroundDrawable branch.
        if (Build.VERSION.SDK_INT > 16) {
            view.background = drawable
        } else {
            view.setBackgroundDrawable(drawable)
        }

    }


}
