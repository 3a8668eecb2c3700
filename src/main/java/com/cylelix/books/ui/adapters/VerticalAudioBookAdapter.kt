/*
 * Adapts the books list of Audiobook entries into RecyclerView items inflated from item_book,
 * setting title and author and handing the cover view to loadCoverSmall. Each holder registers as
 * the click handler once, when it is created. A tap looks up the book at the holder's current
 * adapter position and passes it to listener, and long presses are not handled.
 */
package com.cylelix.books.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.cylelix.books.R
import com.cylelix.books.struct.Audiobook
import com.squareup.picasso.Picasso

class VerticalAudioBookAdapter(var books: java.util.ArrayList<Audiobook>, val listener: ((Audiobook) -> Unit)) : androidx.recyclerview.widget.RecyclerView.Adapter<VerticalAudioBookAdapter.AudiobookHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudiobookHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_book, parent, false)
        return AudiobookHolder(view)
    }

    override fun getItemCount(): Int {
        return books.size
    }

    override fun onBindViewHolder(holder: AudiobookHolder, position: Int) {
        val item = books[position]
        holder.bindItems(item)
    }

    inner class AudiobookHolder(v: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v
        init {
            v.setOnClickListener(this)
        }

        fun bindItems(book: Audiobook) {
            view.findViewById<TextView>(R.id.titleTextView).text = book.title
            view.findViewById<TextView>(R.id.authorTextView).text = book.author
            book.loadCoverSmall(view.findViewById(R.id.cover))
            // This also fetches coverUrl into Picasso's cache with no target, and is skipped when
            // the URL is empty.
            if (book.coverUrl.isNotEmpty()){
                Picasso.get().load(book.coverUrl).fetch()
            }
        }

        override fun onClick(v: View) {
            listener.invoke(books[adapterPosition])
        }
    }
}
