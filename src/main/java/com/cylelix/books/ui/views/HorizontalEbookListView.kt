/*
 * Shows ebooks in the horizontal list. Tapping one opens its info screen and logs an analytics
 * event. When showPopupMenuOnLongClick is set, a long press offers a Delete entry. That entry
 * removes the book from the list, deletes its download and resets its last-opened date in Realm,
 * then refreshes the empty view. Callers push data in with addBook, addBooks or clear, and each of
 * these changes the list and notifies the adapter.
 */
package com.cylelix.books.ui.views

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.cylelix.books.DownloadHelper
import com.cylelix.books.R
import com.cylelix.books.collector.struct.feedbooks.Ebook
import com.cylelix.books.struct.RealmAccess
import com.cylelix.books.ui.EbookInfoActivity
import com.cylelix.books.ui.adapters.HorizontalFeedbookAdapter

class HorizontalEbookListView(context: Context, attrs: AttributeSet) : HorizontalBookListView<Ebook>(context, attrs) {


    /**
     * Given to the adapter at construction, and read by showEmptyIfNoBooks to decide whether the
     * empty view shows.
     */
    override val books: ArrayList<Ebook> = ArrayList()
    private var bookAdapter = HorizontalFeedbookAdapter(books, ::onBookSelected)

    /**
     * Opens EbookInfoActivity for the chosen ebook, then logs a book_selected event whose type
     * parameter is ebook.
     */
    private fun onBookSelected(e: Ebook) {
        context?.let {
            EbookInfoActivity.startActivity(it, e)

            val bundle = Bundle().apply {
                putString("type", "ebook")
            }
            firebaseAnalytics.logEvent("book_selected", bundle)
        }


    }


    init {


        findViewById<ImageView>(R.id.emptyViewIcon).setImageResource(R.drawable.book_multiple)
        findViewById<RecyclerView>(R.id.bookRecycler).apply {
            adapter = bookAdapter

        }

        // The adapter passes the item position, the ebook and its image view, and the popup is
        // anchored to that image view.
        bookAdapter.onLongClickListener = setOnLongClickListener@{ position, e, iv ->
            if(!showPopupMenuOnLongClick) return@setOnLongClickListener

            val popup = PopupMenu(context, iv)
            val realmAccess = RealmAccess()
            popup.menu.add(Menu.NONE, 1, Menu.NONE, "Delete")

            popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem): Boolean {
                    when (item.itemId) {
                        1 -> {
                            // Drop the book from the list, delete its download and reset its last-opened date
                            books.removeAt(position)
                            bookAdapter.notifyItemRemoved(position)
                            val realm = RealmAccess()
                            DownloadHelper().deleteEbook(context, e)
                            // The date change runs inside a Realm transaction before saveEbook
                            // stores the ebook.
                            realm.realm.executeTransaction {
                                e.lastOpenDate = 0
                            }
                            realm.saveEbook(e)
                            realm.close()
                        }
                    }
                    // Runs after any menu item, so deleting the last book reveals the empty view.
                    showEmptyIfNoBooks()
                    return true
                }
            })
            popup.show()
            realmAccess.close()
        }


    }

    fun addBook(e: Ebook) {
        if (findViewById<ProgressBar?>(R.id.progressBar) != null)
            if (findViewById<ProgressBar>(R.id.progressBar).visibility == View.VISIBLE)
                findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

        with(bookAdapter) {
            books.add(e)
            notifyItemInserted(books.size - 1)
        }

    }

    fun addBooks(e: List<Ebook>) {
        if (findViewById<ProgressBar?>(R.id.progressBar) != null)
            // The progress bar stays up when an empty batch arrives, so an empty result keeps the
            // loading state.
            if (findViewById<ProgressBar>(R.id.progressBar).visibility == View.VISIBLE && e.isNotEmpty())
                findViewById<ProgressBar?>(R.id.progressBar)?.visibility = View.GONE

        // With nothing shown and nothing added, the progress bar is made visible again instead of
        // the empty view.
        if (books.isEmpty() && e.isEmpty()) {
            if (findViewById<ProgressBar?>(R.id.progressBar)?.visibility == View.GONE)
                findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        }

        // Start of the inserted range: with 3 books present and 2 added, the adapter is told of
        // inserts at positions 3 and 4.
        val initialBookLoc = bookAdapter.books.size
        bookAdapter.apply {
            books.addAll(e)
            notifyItemRangeInserted(initialBookLoc, e.size)
        }
    }

    /**
     * Empties the list and redraws every item; the empty view is not updated here.
     */
    fun clear() {
        books.clear()
        bookAdapter.notifyDataSetChanged()
    }
}
