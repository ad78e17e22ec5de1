/*
 * Shows notifications in a RecyclerView, each row with a date, the content text and an open button
 * that launches a web view for the item's uri. onCreateViewHolder and onBindViewHolder pass
 * straight to createHolder and bindHolder. Those inflate the row layout and fill a
 * NotificationHolder from getItem. findById walks the same items to look one up by id.
 */
package galsatia.pgs.com.galsatia.features.notifications.view.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.appex.audley.R
import galsatia.pgs.com.galsatia.components.webview.WebViewActivity
import galsatia.pgs.com.galsatia.features.notifications.model.NotificationVM
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.pgs.com.galsatia.utils.ui.adapter.BaseListAdapter

class NotificationsAdapter(val context: Context) : BaseListAdapter<NotificationVM, NotificationsAdapter.NotificationHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val textColor: Int

    init {
        textColor = ContextCompat.getColor(context, R.color.notifications_screen_text_color)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationHolder {
        return createHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: NotificationHolder, position: Int) {
        return bindHolder(holder, position)
    }

    /**
     * Linear scan from index 0 that returns the first match. The Int id is widened to Long for the
     * comparison, so id 7 matches an item whose id is 7L. It returns null when nothing matches or
     * the list is empty, because lastIndex is -1 when itemCount is 0 and getItem is never reached.
     */
    fun findById(id: Int): NotificationVM? {
        val lastIndex = itemCount - 1
        if (lastIndex >= 0) {
            var index = 0
            while(getItem(index).id != id.toLong()) {
                // Stopping at lastIndex keeps getItem inside the list: with 3 items and no match,
                // indexes 0, 1 and 2 are checked and null is returned at 2.
                if (index == lastIndex) {
                    return null
                }
                index++
            }
            return getItem(index)
        }
        return null
    }

    fun createHolder(parent: ViewGroup, viewType: Int): NotificationHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val view = inflater.inflate(R.layout.item_notifications_list_element, parent, false)
        return NotificationHolder(view)
    }

    fun bindHolder(holder: NotificationHolder, @SuppressLint("RecyclerView") position: Int) {
        val item = getItem(position)
        holder.dateView.text = item.date
        holder.contentView.text = item.content
        holder.openButton.visibility = View.VISIBLE
        // Holders are reused, so visibility is set again on every bind. A row without a uri hides
        // the button with GONE, so it takes no space.
        if (item.uri == null) {
            holder.openButton.visibility = View.GONE
        } else {
            holder.openButton.visibility = View.VISIBLE
            // The listener captures this row's item, and a later bind of the same holder replaces
            // it.
            holder.openButton.setOnClickListener { v ->
                Logger.logDebug(this@NotificationsAdapter.javaClass, "clicked go " + item.uri)
                WebViewActivity.launch(context, item.uri.toString())
            }
        }
    }

    /**
     * The three views are looked up once per inflated row, so binds skip findViewById.
     */
    class NotificationHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateView = itemView.findViewById<TextView>(R.id.date_tv)
        val contentView = itemView.findViewById<TextView>(R.id.content_tv)
        val openButton = itemView.findViewById<View>(R.id.open_btn)
    }
}
