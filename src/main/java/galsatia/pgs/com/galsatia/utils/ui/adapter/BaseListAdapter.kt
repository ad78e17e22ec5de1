/*
 * Holds an adapter's rows in a list that subclasses read through items, getItems() and getItem().
 * setItems and replaceItems swap the whole list and then redraw every row.
 */
package galsatia.pgs.com.galsatia.utils.ui.adapter

import android.support.v7.widget.RecyclerView

abstract class BaseListAdapter<T, V : RecyclerView.ViewHolder> : RecyclerView.Adapter<V>() {
    @JvmField protected val items = mutableListOf<T>()

    protected fun getItems(): List<T> {
        return items
    }

    override fun getItemCount(): Int {
        return items.count()
    }

    /**
     * Positions outside 0 until getItemCount() throw IndexOutOfBoundsException.
     */
    protected fun getItem(position: Int): T {
        return items[position]
    }

    fun setItems(collection: Collection<T>) {
        // The lock sits in the companion, so every adapter instance takes the same lock.
        // notifyDataSetChanged runs only after the lock is released.
        synchronized(lock) {
            this.items.clear()
            this.items.addAll(collection)
        }
        notifyDataSetChanged()
    }

    fun replaceItems(collection: Collection<T>) {
        // Takes the same steps as setItems.
        synchronized(lock) {
            this.items.clear()
            this.items.addAll(collection)
        }
        notifyDataSetChanged()
    }

    companion object BaseListAdapterCompanion {
        private val lock = Object()
    }

}
