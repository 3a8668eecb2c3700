/*
 * Adapts the books list of Ebook entries into RecyclerView items inflated from
 * item_horizontal_ebook, setting title and author text and handing the cover view to loadCover.
 * Holders register for click and long click once, when they are created. At each event they
 * resolve the Ebook from their current adapter position. A tap passes the Ebook to listener, and a
 * long press passes position, Ebook and cover view to onLongClickListener.
 */
package com.cylelix.books.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.cylelix.books.R
import com.cylelix.books.collector.struct.feedbooks.Ebook

class HorizontalFeedbookAdapter(var books: java.util.ArrayList<Ebook>, val listener: ((Ebook) -> Unit)): androidx.recyclerview.widget.RecyclerView.Adapter<HorizontalFeedbookAdapter.BookHolder>(){
    /**
     * This is a no-op until assigned, and it is read fresh on each long press.
     */
    var onLongClickListener:(Int, Ebook, View) -> Unit = { _, _, _ -> }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HorizontalFeedbookAdapter.BookHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_horizontal_ebook, parent, false)
        return BookHolder(v)
    }

    override fun getItemCount(): Int {
        return books.size
    }

    override fun onBindViewHolder(holder: HorizontalFeedbookAdapter.BookHolder, position: Int) {
        val item = books[position]
        holder.bindItems(item)
    }

    inner class BookHolder(v: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(v), View.OnClickListener,
        View.OnLongClickListener {
        private var view: View = v
        init {
            v.setOnClickListener(this)
            v.setOnLongClickListener(this)
        }

        fun bindItems(ebook: Ebook) {
            view.findViewById<TextView>(R.id.title).text = ebook.title
            view.findViewById<TextView>(R.id.author).text = ebook.author
            ebook.loadCover(view.findViewById(R.id.cover))
        }

        override fun onClick(v: View) {
            listener.invoke(books[adapterPosition])
        }

        override fun onLongClick(v: View?): Boolean {
            // Returning true consumes the long press, so no ordinary click follows it.
            onLongClickListener.invoke(adapterPosition, books[adapterPosition], view.findViewById(R.id.cover))
            return true
        }
    }
}
