/*
 * Shows audiobooks in a horizontal list backed by the books ArrayList, which is also handed to the
 * adapter. Tapping a book opens its info screen and logs an analytics event. Long-pressing can
 * show a popup that removes the book from the list and deletes its stored progress, and can also
 * delete its files. addBook, addBooks and clear change the data and tell the adapter which rows
 * changed, and they also switch the loading spinner.
 */
package com.cylelix.books.ui.views

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.cylelix.books.DownloadHelper
import com.cylelix.books.R
import com.cylelix.books.struct.Audiobook
import com.cylelix.books.struct.RealmAccess
import com.cylelix.books.ui.AudiobookInfoActivity
import com.cylelix.books.ui.adapters.HorizontalAudiobookBookAdabter

class HorizontalAudiobookListView @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
    HorizontalBookListView<Audiobook>(context, attrs) {

    override val books: ArrayList<Audiobook> = ArrayList()

    /**
     * Assigned in init before any method can use it.
     */
    internal lateinit var bookAdapter:HorizontalAudiobookBookAdabter
    init {
        val emptyIcon = findViewById<ImageView>(R.id.emptyViewIcon)
        emptyIcon.setImageResource(R.drawable.music_box_multiple)
        bookAdapter =
            HorizontalAudiobookBookAdabter(
                books,
                {
                    book -> onBookSelected(book)
                })
        val bookRecycler = findViewById<RecyclerView>(R.id.bookRecycler)
        bookRecycler.adapter = bookAdapter

        // Shows a popup menu to remove the long-clicked audiobook from the library or delete its files
        fun onLongClick(position: Int, audiobook: Audiobook, view: View) {
            // Long presses do nothing unless the inherited flag is set.
            if (!showPopupMenuOnLongClick) {
                return
            }
            val menu = PopupMenu(context, view)
            val realmAccess = RealmAccess()
            menu.menu.add(0,1, 0, "Delete from library")
            val downloadedAudiobooks = realmAccess.getDownloadedAudiobooks()
            // The "Delete all files" entry is only offered for audiobooks found in the downloaded
            // list.
            if (downloadedAudiobooks != null && downloadedAudiobooks.contains(audiobook)) {
                menu.menu.add(0, 2, 0, "Delete all files")
            }
            menu.setOnMenuItemClickListener(object: PopupMenu.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem?): Boolean {
                    if (item?.itemId == 1) {
                        // The position is the one captured when the menu opened. The item is
                        // removed from the list and the adapter is notified so the two stay in
                        // step.
                        books.removeAt(position)
                        bookAdapter.notifyItemRemoved(position)
                        val realmAccess = RealmAccess()
                        realmAccess.deleteUserAudiobookProgress(audiobook)
                        realmAccess.close()

                    } else if(item?.itemId == 2) {
                        // Does the same as entry 1, and also deletes the audiobook's files.
                        books.removeAt(position)
                        bookAdapter.notifyItemRemoved(position)
                        val realmAccess = RealmAccess()
                        realmAccess.deleteUserAudiobookProgress(audiobook)
                        DownloadHelper().deleteAudiobookFiles(context, audiobook)
                        realmAccess.close()
                    }
                    // Runs after any menu click, so the empty view can appear once the last book
                    // is removed.
                    showEmptyIfNoBooks()
                    return true
                }
            })
            menu.show()
            // This instance is only needed to build the menu. The click handlers open their own
            // instance because they run later.
            realmAccess.close()
        }
        bookAdapter.onLongClickListener = ::onLongClick
    }

    //Used to load new books into view
    fun addBook(audiobook: Audiobook) {
        // Hides the loading spinner when the first book arrives.
        if (findViewById<ProgressBar>(R.id.progressBar)?.visibility == View.VISIBLE) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        }
        bookAdapter.books.add((audiobook))
        bookAdapter.notifyItemInserted(bookAdapter.books.size-1)
    }

    fun addBooks(list:List<Audiobook>) {
        if (list.isNotEmpty()) {
            if (findViewById<ProgressBar>(R.id.progressBar)?.visibility == View.VISIBLE) {
                findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            }
        }
        // An empty batch into an empty list shows the spinner again, so the view stays in its
        // loading state.
        if (books.isEmpty() && list.isEmpty()) {
            if (findViewById<ProgressBar>(R.id.progressBar)?.visibility == View.GONE) {
                findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            }
        }
        // For example, with 3 books and 2 added, this notifies an insertion of 2 rows starting at
        // position 3.
        var prevSize = bookAdapter.books.size;
        books.addAll(list)
        bookAdapter.notifyItemRangeInserted(prevSize,bookAdapter.books.size - prevSize)
    }

    private fun onBookSelected(book: Audiobook) {
        context?.let { AudiobookInfoActivity.startActivity(it, book) }

        firebaseAnalytics.logEvent("book_selected", Bundle().apply {
            putString("type", "audiobook")
        })
    }

    fun clear() {
        books.clear()
        // Every row is gone, so the whole adapter is refreshed rather than a range.
        bookAdapter.notifyDataSetChanged()
    }

}
