/*
 * Shows a list of string pairs as rows that display only each pair's second value. A tap passes
 * the whole pair back to listener, whose default does nothing.
 */
package com.cylelix.books.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylelix.books.R

class CategoryAdapter (var categories: List<Pair<String, String>>, val listener: (Pair<String, String>) -> Unit = {})
    : RecyclerView.Adapter<CategoryAdapter.StringHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StringHolder {
        // Reuses the chapter row layout, which supplies the title TextView that bindItems fills.
        val listViewItem = LayoutInflater.from(parent.context).inflate(R.layout.item_chapter, parent, false)
        return StringHolder(listViewItem )
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    override fun onBindViewHolder(holder: StringHolder, position: Int) {
        val item = categories[position]
        holder.bindItems(item.second)
    }

    inner class StringHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        private var view: View = v

        init {
            v.setOnClickListener(this)
        }

        fun bindItems(string: String) {
            val title = view.findViewById(R.id.title) as TextView
            title.text = string
        }

        override fun onClick(v: View?) {
            // The pair is looked up by adapterPosition at tap time, so the caller also gets the
            // first value, which is never shown.
            listener(categories[adapterPosition])

        }

    }

}
