/*
 * Shows a bar of names in a RecyclerView, drawing one entry with the current layout and the rest
 * with the other layout, chosen by each item's viewType field. Tapping an entry posts a
 * NameBarEvent with its position on the default EventBus and then calls setActiveItem. That method
 * swaps the viewType flags of the new and old active items and redraws the whole list. The first
 * and last entries get extra outer padding sized from barWidth, so either one can sit in the
 * middle of the bar.
 */
package galsatia.pgs.com.galsatia.features.inspirations.namesbar

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.appex.audley.R

import org.greenrobot.eventbus.EventBus

import galsatia.pgs.com.galsatia.features.inspirations.detail.NameBarEvent
import galsatia.pgs.com.galsatia.utils.Log2.Logger

/**
 * items is force-unwrapped on every access, so it must be non-null before the RecyclerView asks
 * for a count or binds a row.
 */
class NameBarAdapter(private var items: MutableList<NameBarItem>?, private val barWidth: Int, private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var activePosition = 0
    private var previousPosition = 0

    // view type 0 marks the current item, 1 any other item
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        when(viewType)
        {
            0 ->
                return CurrentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_inspirations_namesbar_item_current, parent, false))

            1 ->
                return OtherViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_inspirations_namesbar_item_other, parent, false))

        }
        // Any view type other than 0 or 1 falls back to the other layout.
        return OtherViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_inspirations_namesbar_item_other, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        val index = holder.adapterPosition
        val item = items!![index];
        val content = item.name
        val inner = item.index
        var text : TextView? = null

        val viewType = holder.itemViewType
        when(viewType)
        {
            0 -> {
                // Binding the current holder records its position, so activePosition follows the
                // data even after setItems swaps the list.
                activePosition = index
                text = (holder as CurrentViewHolder).getTextView()
            }

            1 ->
            {
                text = (holder as OtherViewHolder).getTextView()
            }
        }
        text!!.text = content

        applyPadding(position, viewType, text)

        // The listener captures index at bind time. Because setActiveItem calls
        // notifyDataSetChanged, every row is rebound with a fresh position afterwards.
        holder.itemView.setOnClickListener { Logger.logDebug(javaClass, "Item clicked! Position:" + index); EventBus.getDefault().post(NameBarEvent((index))); setActiveItem(index)}
    }

    private fun applyPadding(position: Int, viewType: Int, view: TextView){
        var bounds = Rect()
        val paint = view.paint
        val text = view.text.toString()
        paint.getTextBounds(text, 0, text.length, bounds)

        var textWidth = paint.measureText(text).toInt()
        val paddingRight = context.resources.getDimension(R.dimen.namebar_item_padding).toInt()
        val paddingLeft = context.resources.getDimension(R.dimen.namebar_item_padding).toInt()


        // For example, barWidth 400 and textWidth 100 give the first item 150 px of left padding.
        // With a single item, this branch wins and the last-item branch is skipped.
        if(position == 0){
            view.setPadding(((barWidth-textWidth)/2), 0 , paddingRight, 0)
        }else if(position == itemCount-1){
            view.setPadding(paddingLeft, 0 , ((barWidth-textWidth)/2), 0)
        }else{
            view.setPadding(paddingLeft, 0 , paddingRight, 0)
        }

    }

    fun setActiveItem(position: Int)
    {
        // Tapping the already active item does nothing. Otherwise the old index is saved before
        // activePosition is overwritten, so both items get their viewType swapped.
        if(position != activePosition)
        {
            Logger.logDebug(javaClass, "Changing current active item to:" + position)
            previousPosition = activePosition
            activePosition = position
            items!![activePosition].viewType = 0
            items!![previousPosition].viewType = 1
            notifyDataSetChanged();
        }

    }

    override fun getItemViewType(position: Int): Int
    {
        return items!![position].viewType
    }

    override fun getItemCount(): Int
    {
        return items!!.size
    }

    fun setItems(nameBarItems: MutableList<NameBarItem>){ items = nameBarItems}

    inner class CurrentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        private var textView: TextView = itemView as TextView
        fun getTextView(): TextView { return textView }
    }

    inner class OtherViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        private var textView: TextView = itemView as TextView
        fun getTextView(): TextView { return textView }
    }

}
