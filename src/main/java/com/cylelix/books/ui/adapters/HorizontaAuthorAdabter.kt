/*
 * Shows a list of AuthorReference entries. Each row shows the author's name and a circular picture
 * taken from the drawable resource id in drawableId. A tapped entry is handed to listener.
 */
package com.cylelix.books.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylelix.books.R
import com.cylelix.books.collector.AuthorReference
import de.hdodenhof.circleimageview.CircleImageView

class HorizontaAuthorAdabter (var authors: List<AuthorReference>, val listener: (AuthorReference) -> Unit)
    : RecyclerView.Adapter<HorizontaAuthorAdabter.AuthorHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AuthorHolder {
        // Inflates item_horizontal_audiobook, so that layout must contain the name TextView and
        // the profile_image CircleImageView that bindItems looks up. If either id is missing,
        // findViewById returns null and the bind fails.
        val listViewItem = LayoutInflater.from(parent.context).inflate(R.layout.item_horizontal_audiobook, parent, false)
        return AuthorHolder(listViewItem )
    }

    override fun getItemCount(): Int {
        return authors.size
    }

    override fun onBindViewHolder(holder: AuthorHolder, position: Int) {
        val item = authors[position]
        holder.bindItems(item)
    }

    inner class AuthorHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        private var view: View = v

        init {
            v.setOnClickListener(this)
        }

        fun bindItems(author: AuthorReference) {
            val name = view.findViewById(R.id.name) as TextView
            name.text = author.name
            view.findViewById<CircleImageView>(R.id.profile_image).setImageResource(author.drawableId)
        }

        override fun onClick(v: View?) {
            // The entry is read from authors at tap time using adapterPosition.
            listener(authors[adapterPosition])
        }

    }

}
