/*
 * Lists file names, each with a checkbox, so files can be picked for sharing. The constructor
 * wraps every name in a FileItem that starts unchecked. Clicking a row flips that item's flag and
 * notifyDataSetChanged redraws, so getView always sets the checkbox from the model.
 */
package galsatia.pgs.com.galsatia.features.pdf.view.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.TextView
import com.appex.audley.R

class FilesToShareAdapter(activity: Activity, filesList: List<String>) : BaseAdapter(), AdapterView.OnItemClickListener {
    private val inflater: LayoutInflater
    /**
     * Selection is kept in these items rather than in the views, because rows are recycled.
     * Duplicate names each get their own entry.
     */
    private val files: MutableList<FileItem>

    init {
        this.inflater = activity.getLayoutInflater()
        this.files = ArrayList()
        for (f in filesList) {
            files.add(FileItem(f, false))
        }
    }

    override fun getCount(): Int {
        return files.size
    }

    override fun getItem(position: Int): Any {
        return getFile(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    fun getFile(position: Int): FileItem {
        return files.get(position)
    }

    override fun getView(position: Int, recycledConvertView: View?, parent: ViewGroup): View {
        var convertView = recycledConvertView
        val holder: Holder
        if (convertView == null) {
            holder = Holder()
            convertView = inflater.inflate(R.layout.item_pdf_share_list_element, parent, false)
            // The holder goes into the tag on first inflation, so a recycled row skips the lookups
            // below.
            convertView!!.setTag(holder)

            holder.checkBox = convertView.findViewById(R.id.checkbox)
            holder.textView = convertView.findViewById(R.id.textview)

        } else {
            holder = convertView.getTag() as Holder
        }
        holder.textView!!.setText(getFile(position).name)
        // Set on every bind, because a recycled row may still show another file's checked state.
        holder.checkBox!!.setChecked(getFile(position).checked)
        return convertView
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The flag is toggled first, then notifyDataSetChanged redraws the checkbox; without the
        // notify the row would keep its old state until the next redraw.
        getFile(position).checked = !getFile(position).checked
        this.notifyDataSetChanged()
    }

    /**
     * Being inner, each FileItem holds a reference to its adapter and can only be created through
     * an adapter instance.
     */
    inner class FileItem(val name: String, var checked: Boolean)

    private class Holder {
        var checkBox: CheckBox? = null
        var textView: TextView? = null
    }
}
