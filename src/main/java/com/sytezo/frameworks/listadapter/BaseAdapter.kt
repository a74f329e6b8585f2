/*
 * Holds the items for a RecyclerView whose row count is always the item count plus one header and
 * one footer row. Row clicks are routed to optional Callbacks. Subclasses read the list through
 * getItems and call bindingViewHolderCallbacks while binding each row. Every list change redraws
 * all rows.
 */
package com.sytezo.frameworks.listadapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class BaseAdapter<T>(private val callbacks: Callbacks<T>?): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items = ArrayList<T>()

    protected fun getItems() = items
    override fun getItemViewType(position: Int): Int {
        // With 3 items the count is 5: position 0 is Header, 4 is Footer, and 1 to 3 are Item.
        // With no items, position 1 is the Footer.
        return when(position){
            0 -> ListItemType.Header.ordinal
            itemCount - 1 -> ListItemType.Footer.ordinal
            else -> ListItemType.Item.ordinal
        }
    }

    fun bindingViewHolderCallbacks(rootContainer:ViewGroup,listItemType: ListItemType,item:T?){
        rootContainer.setOnClickListener {
            when {
                listItemType == ListItemType.Header -> callbacks?.onHeaderClicked()
                listItemType == ListItemType.Footer -> callbacks?.onFooterClicked()
                item != null -> callbacks?.onItemClicked(item)
            }
        }
        // Header and footer rows pass a null item, so their long click returns false and is not
        // consumed.
        rootContainer.setOnLongClickListener {
            item?.let { clickedItem -> callbacks?.onItemLongClicked(clickedItem) } ?: false
        }
    }

    // One header row and one footer row around the items
    override fun getItemCount() = items.size + 2

    fun clear(){
        items.clear()
        notifyAllChanged()
    }

    /**
     * The list must be non-null, because !! throws on null.
     */
    fun add(list:List<T>?){
        items.addAll(list!!)
        notifyAllChanged()
    }

    fun clearAndAdd(list: List<T>?){
        items.clear()
        items.addAll(list!!)
        notifyAllChanged()
    }

    private fun notifyAllChanged(){
        notifyDataSetChanged()
    }

    fun notifyHeaderChanged(){
        notifyItemChanged(0)
    }

    open class Callbacks<T> {
        open fun onHeaderClicked(){}
        open fun onItemClicked(item:T){}
        open fun onItemLongClicked(item: T):Boolean{return false}
        open fun onFooterClicked(){}
    }
}
