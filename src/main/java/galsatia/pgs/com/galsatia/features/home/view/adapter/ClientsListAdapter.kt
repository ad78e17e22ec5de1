/*
 * Backs a list of clients in which at most one row shows a checked radio button beside the
 * client's full name. The selection is set from outside through setSelectedPosition and read back
 * through getSelectedClient; the adapter itself never changes it. Rows are recycled through a
 * Holder kept in each view's tag.
 */
package galsatia.pgs.com.galsatia.features.home.view.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RadioButton
import android.widget.TextView
import com.appex.audley.R
import galsatia.pgs.com.galsatia.model.Client

/**
 * An adapter for displaying clients. A single client can be
 * selected using a radio button.
 */
class ClientsListAdapter(clients: List<Client>, activity: Activity) : BaseAdapter() {

    private var clients: ArrayList<Client>
    private val inflater: LayoutInflater = activity.layoutInflater
    /**
     * -1 means no client is selected.
     */
    private var selectedPosition = -1

    init {
        // The passed list is kept, not copied, and this cast succeeds only when it really is an
        // ArrayList; any other List throws ClassCastException.
        this.clients = clients as ArrayList<Client>
    }

    override fun getCount(): Int {
        return clients.size
    }

    override fun getItem(position: Int): Any {
        return clients[position]
    }

    /**
     * With no selection (-1), ArrayList.get throws IndexOutOfBoundsException, so a position must
     * be set first.
     */
    fun getSelectedClient(): Client {
        return clients[selectedPosition]
    }

    /**
     * Ids are just positions, so they change whenever the list order changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * A null convertView means a new row: it is inflated and its holder is stored in the tag.
     * Otherwise the holder saved earlier in the tag is reused.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val holder: Holder
        if (view == null) {
            holder = Holder()
            view = inflater.inflate(R.layout.dialog_clients_list_item, parent, false)!!
            view.tag = holder

            holder.radioButton = view.findViewById(R.id.radioButton)
            holder.textView = view.findViewById(R.id.textView)
        } else {
            holder = view.tag as Holder
        }

        val client = getItem(position) as Client
        holder.textView!!.text = client.fullname
        // Set on every bind so a recycled row drops the checked state of the client it showed
        // before.
        holder.radioButton!!.isChecked = position == selectedPosition

        return view
    }

    /**
     * Sets the current selected client in the adapter.

     * @param position The position of the selected Client.
     */
    fun setSelectedPosition(position: Int) {
        // Does not notify the list, so visible radio buttons change only when their rows are bound
        // again.
        selectedPosition = position
    }

    private class Holder {
        internal var radioButton: RadioButton? = null
        internal var textView: TextView? = null
    }
}
