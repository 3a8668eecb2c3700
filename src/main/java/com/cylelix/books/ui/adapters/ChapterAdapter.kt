/*
 * Lists an audiobook's chapters by title only. A tapped row's position is reported as a Long
 * through listener, and the caller maps it back to a chapter.
 */
package com.cylelix.books.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylelix.books.R
import com.cylelix.books.struct.Audiobook
import com.cylelix.books.struct.Chapter

class ChapterAdapter (var audiobook: Audiobook, val listener: (Long) -> Unit)
    : RecyclerView.Adapter<ChapterAdapter.AudiobookHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudiobookHolder {
        val listViewItem = LayoutInflater.from(parent.context).inflate(R.layout.item_chapter, parent, false)
        return AudiobookHolder(listViewItem )
    }

    override fun getItemCount(): Int {
        return audiobook.chapters.size
    }

    override fun onBindViewHolder(holder: AudiobookHolder, position: Int) {
        val item = audiobook.chapters[position]
        // Null chapter entries are skipped, so a recycled holder keeps the title it was last bound
        // to.
        if (item != null)
            holder.bindItems(item)
    }

    inner class AudiobookHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        private var view: View = v

        init {
            v.setOnClickListener(this)
        }

        fun bindItems(chapter: Chapter) {
            val title = view.findViewById(R.id.title) as TextView
            title.text = chapter.title
        }

        override fun onClick(v: View?) {
            // The value is the row's index in audiobook.chapters, widened to Long. For example, a
            // tap on the third row passes 2.
            listener(adapterPosition.toLong())
        }

    }

}
