/*
 * Shows a vertical list of ebooks that a FeedbooksCollector delivers one at a time, for a
 * category, a search query, an author name or an author id taken from the fragment arguments.
 * onViewCreated sets up the RecyclerView with an empty adapter and sets the header from TITLE. The
 * first argument key present picks one collect method, which registers this fragment as both
 * callbacks and starts the query. Found books are appended to the adapter and hide the progress
 * bar. A failure also hides the bar and hands the message to UXHelper. Collection is cancelled
 * with the view and again in onDestroy.
 */
package com.cylelix.books.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cylelix.books.R
import com.cylelix.books.collector.FeedbooksCollector
import com.cylelix.books.collector.struct.feedbooks.Ebook
import com.cylelix.books.helpers.UXHelper
import com.cylelix.books.ui.adapters.VerticalFeedBookAdapter
import com.socks.library.KLog

class FeedbookListFragment : MyFragment(),
    FeedbooksCollector.OnBookFoundCallback,
    FeedbooksCollector.OnSearchingFinishedCallback {

    private lateinit var linearLayoutManager: LinearLayoutManager

    private lateinit var bookAdapter: VerticalFeedBookAdapter

    companion object {
        /**
         * Argument keys read from the arguments bundle; AUTHOR is also read by
         * AudiobookListFragment.
         */
        val SEARCH_QUERY = "SEARCH_QUERY"
        val CATEGORY = "CATEGORY"
        val TITLE = "TITLE"
        val AUTHOR = "AUTHOR"
        val AUTHORID = "AUTHORID"
    }

    /**
     * One collector per fragment; every collect method rebinds its callbacks to this instance
     * before querying.
     */
    val feedbooksCollector = FeedbooksCollector()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ebook_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        linearLayoutManager = LinearLayoutManager(activity)
        val rcv = view.findViewById<RecyclerView>(R.id.rcv_numbers)
        rcv?.layoutManager = linearLayoutManager
        // The list starts empty and grows through onBookFound; row taps open EbookInfoActivity
        // through onItemClicked.
        bookAdapter = VerticalFeedBookAdapter(ArrayList(), this::onItemClicked)
        rcv?.adapter = bookAdapter
        arguments?.getString(TITLE)?.let {
            // The title is logged, then written to the header; requireView is safe to call here
            // because the view already exists in onViewCreated.
            KLog.e("title", it)
            setTitle(it)
        }

        // Only the first argument found decides what gets loaded
        arguments?.getString(CATEGORY)?.let {
            collectCategory(it)
            return
        }

        arguments?.getString(SEARCH_QUERY)?.let {
            collectSearchTerm(it)
            return
        }

        // AUTHOR is a name used as a text query with an author filter, while AUTHORID, checked
        // only if AUTHOR is absent, asks for books by id.
        arguments?.getString(AUTHOR)?.let {
            KLog.e("author", it)

            collectAuthorSearch(it)
            return
        }

        arguments?.getString(AUTHORID)?.let {
            KLog.e("authorId", it)

            collectAuthorIdSearch(it)
            return
        }

    }

    private fun setTitle(title: String) {
        // Throws if called when the fragment has no view, so it is only used from onViewCreated.
        requireView().findViewById<TextView>(R.id.headerBooksListTextView).text = title
    }

    private fun collectCategory(category: String) {
        feedbooksCollector.onBookFoundCallback = this
        feedbooksCollector.onSearchingFinished = this
        feedbooksCollector.getCategoryBooks(category)
    }

    private fun collectAuthorSearch(term: String) {
        feedbooksCollector.onBookFoundCallback = this
        feedbooksCollector.onSearchingFinished = this
        // The filter is set before getQueryBooks starts, so it is already in place for that query;
        // the author name is both the filter and the query text.
        feedbooksCollector.setAuthorFilter(term)
        feedbooksCollector.getQueryBooks(term)
    }


    private fun collectAuthorIdSearch(term: String) {
        feedbooksCollector.onBookFoundCallback = this
        feedbooksCollector.onSearchingFinished = this
        // Looks books up by author id instead of running a text query.
        feedbooksCollector.getAuthorIdBooks(term)
    }
    private fun collectSearchTerm(term: String) {
        feedbooksCollector.onBookFoundCallback = this
        feedbooksCollector.onSearchingFinished = this
        // A plain query with no author filter set by this fragment.
        feedbooksCollector.getQueryBooks(term)
    }

    private fun onItemClicked(ebook: Ebook) {
        // Does nothing when the fragment is not attached to an activity.
        activity?.let { EbookInfoActivity.startActivity(it, ebook) }
    }

    override fun onBookFound(ebook: Ebook) {
        // The book is appended and then announced at index size - 1; for example, a second book is
        // inserted at position 1.
        bookAdapter.books.add(ebook)
        bookAdapter.notifyItemInserted(bookAdapter.books.size - 1)
        // Any found book hides the progress bar, so the list is shown as soon as the first result
        // arrives.
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
    }

    override fun onFinished() {
        // The bar can only still be visible if no book arrived, so this covers an empty result.
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.let {
            if (it.visibility == View.VISIBLE) {
                requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

            }
        }
    }


    override fun onFinishedWithFailure(message: String?) {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.let {
            if (it.visibility == View.VISIBLE) {
                requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

            }
        }
        // Called after the bar is hidden; the message may be null, and books already listed stay
        // on screen.
        UXHelper.connectionFinishedWithFauilure(activity, message)

    }

    /**
     * Results need the view, so collection stops with it too; onViewCreated starts it again when
     * the fragment comes back from the back stack.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        feedbooksCollector.cancelCollecting()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels again for the case where the fragment is destroyed without a separate view
        // teardown.
        feedbooksCollector.cancelCollecting()
    }


}
