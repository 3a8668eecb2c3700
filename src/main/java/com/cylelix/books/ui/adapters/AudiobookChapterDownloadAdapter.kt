/*
 * Lists an audiobook's chapters, each row showing the chapter title and an icon for its download
 * state. Tapping a row reports its position as a Long to onClickListener. Tapping the icon goes
 * through downloadChapter, which hands the chapter to a new DownloadHelper to download or delete
 * it. The icon image is set inside a coroutine launched on the main dispatcher in the shared
 * serviceScope.
 */
package com.cylelix.books.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylelix.books.DownloadHelper
import com.cylelix.books.R
import com.cylelix.books.struct.Audiobook
import com.cylelix.books.struct.Chapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AudiobookChapterDownloadAdapter(var context: Context, var audiobook: Audiobook, val onClickListener: ((Long) -> Unit))
    : RecyclerView.Adapter<AudiobookChapterDownloadAdapter.AudiobookHolder>() {

    /**
     * One main-thread scope shared by all holders; each bind launches a new coroutine in it to
     * pick the download icon.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudiobookHolder {
        val listViewItem = LayoutInflater.from(parent.context).inflate(R.layout.item_chapter_download, parent, false)
        return AudiobookHolder(listViewItem)
    }

    override fun getItemCount(): Int {
        return audiobook.chapters.size
    }

    override fun onBindViewHolder(holder: AudiobookHolder, position: Int) {
        val item = audiobook.chapters[position]
        // Chapters may be null; a null entry is not bound, so a recycled holder keeps whatever
        // title and icon it showed last.
        if (item != null)
            holder.bindItems(item)
    }

    /**
     * Toggles a chapter's download. NOT_DOWNLOADED starts a download, while both DOWNLOADED and
     * IN_PROGRESS go to deleteAudiobookChapter, so tapping an in-progress chapter deletes it
     * rather than waiting for it to finish.
     */
    private fun downloadChapter(chapter: Chapter) {
        when (chapter.getDownloadState()) {
            Chapter.DownloadState.NOT_DOWNLOADED -> {
                val downloader = DownloadHelper()
                downloader.downloadAudiobookChapter(context, chapter)
            }
            Chapter.DownloadState.DOWNLOADED, Chapter.DownloadState.IN_PROGRESS -> {
                val downloader = DownloadHelper()
                downloader.deleteAudiobookChapter(context, chapter)
            }
        }
    }

    inner class AudiobookHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        internal var view: View = v

        init {
            v.setOnClickListener(this)
            // The icon has its own click listener, so tapping it runs downloadChapter instead of
            // the row's onClick.
            v.findViewById<ImageView>(R.id.downloadButton).setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    // adapterPosition is read when the tap happens, so it gives the row's current
                    // place in chapters rather than the place it was bound at.
                    val item = audiobook.chapters[adapterPosition]
                    if (item != null)
                        downloadChapter(item)
                }
            })
        }

        fun bindItems(chapter: Chapter) {
            val title = view.findViewById(R.id.title) as TextView
            title.text = chapter.title
            serviceScope.launch {
                when(chapter.getDownloadState()){
                    Chapter.DownloadState.NOT_DOWNLOADED -> view.findViewById<ImageView>(R.id.downloadButton).setImageResource(R.drawable.download)
                    Chapter.DownloadState.DOWNLOADED -> view.findViewById<ImageView>(R.id.downloadButton).setImageResource(R.drawable.check)
                    Chapter.DownloadState.IN_PROGRESS -> view.findViewById<ImageView>(R.id.downloadButton).setImageResource(R.drawable.progress_download)
                }
            }
        }

        override fun onClick(v: View?) {
            // Only the row index, widened to Long, is passed; the caller must look the chapter up
            // itself.
            onClickListener(adapterPosition.toLong())
        }

    }

}
