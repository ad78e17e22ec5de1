/*
 * A URL span that passes each click and its URL to an optional listener, and falls back to
 * URLSpan's default click handling when no listener has been set.
 */
package galsatia.pgs.com.galsatia.utils.linkify

import android.text.style.URLSpan
import android.view.View

class CustomClickURLSpan(url: String) : URLSpan(url) {

    private var listener: OnUrlClickListener? = null

    fun setListener(onClickListener: OnUrlClickListener) {
        listener = onClickListener
    }

    override fun onClick(widget: View) {
        if (listener == null)
            super.onClick(widget)
        else {
            val url = url
            listener!!.onUrlClick(widget, url)
        }
    }

    interface OnUrlClickListener {
        fun onUrlClick(view: View, url: String)
    }
}
