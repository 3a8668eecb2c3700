/*
 * Adapts the books list of Ebook entries into RecyclerView items inflated from item_ebook, setting
 * title and author text and passing the cover view to loadCover. Holders register as click
 * handlers once, at creation. A tap reads the Ebook at the holder's current adapter position and
 * passes it to listener.
 */
package com.cylelix.books.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.cylelix.books.R
import com.cylelix.books.collector.struct.feedbooks.Ebook

class VerticalFeedBookAdapter(var books: java.util.ArrayList<Ebook>, val listener: ((Ebook) -> Unit)) : androidx.recyclerview.widget.RecyclerView.Adapter<VerticalFeedBookAdapter.EbookHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EbookHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ebook, parent, false)
        return EbookHolder(view)
    }

    override fun getItemCount(): Int {
        return books.size
    }

    override fun onBindViewHolder(holder: EbookHolder, position: Int) {
        val item = books[position]
        holder.bindItems(item)
    }

    inner class EbookHolder(v: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v
        init {
            v.setOnClickListener(this)
        }

        fun bindItems(book: Ebook) {
            view.findViewById<TextView>(R.id.titleTextView).text = book.title
            // A null author falls back to an empty string before it reaches the TextView.
            view.findViewById<TextView>(R.id.authorTextView).text = book.author?:""
            book.loadCover(view.findViewById(R.id.cover))
        }

        override fun onClick(v: View) {
            listener.invoke(books[adapterPosition])
        }
    }
}
