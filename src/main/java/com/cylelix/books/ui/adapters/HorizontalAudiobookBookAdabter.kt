/*
 * Adapts the books list into RecyclerView items inflated from item_horizontal_audiobook, binding
 * title, author and cover by index. Each holder installs itself as the click and long-click
 * handler once, when it is created. At tap time it reads the book at its current adapter position,
 * so callbacks see the list as it stands then. A tap passes the book to listener, and a long press
 * passes position, book and cover view to onLongClickListener.
 */
package com.cylelix.books.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.cylelix.books.R
import com.cylelix.books.struct.Audiobook
import com.squareup.picasso.Picasso

class HorizontalAudiobookBookAdabter(var books: java.util.ArrayList<Audiobook>, val listener: ((Audiobook) -> Unit)): androidx.recyclerview.widget.RecyclerView.Adapter<HorizontalAudiobookBookAdabter.BookHolder>(){
    /**
     * This is a no-op by default, and holders read this field on each press, so assigning it later
     * still takes effect.
     */
    var onLongClickListener:(Int, Audiobook, View) -> Unit = { _, _, _ -> }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HorizontalAudiobookBookAdabter.BookHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_horizontal_audiobook, parent, false)
        return BookHolder(v)
    }

    override fun getItemCount(): Int {
        return books.size
    }

    override fun onBindViewHolder(holder: HorizontalAudiobookBookAdabter.BookHolder, position: Int) {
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

        fun bindItems(book: Audiobook) {
            view.findViewById<TextView>(R.id.title).text = book.title
            view.findViewById<TextView>(R.id.author).text = book.author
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

        override fun onLongClick(v: View): Boolean {
            onLongClickListener.invoke(adapterPosition, books[adapterPosition], view.findViewById(R.id.cover))
            return true
        }
    }
}
