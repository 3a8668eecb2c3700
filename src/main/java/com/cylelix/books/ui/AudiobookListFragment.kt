/*
 * Shows a vertical list of audiobooks that an ArchiveCollector delivers one at a time, for a
 * genre, a search term or an author taken from the fragment arguments. onViewCreated sets up the
 * RecyclerView with an empty adapter and sets the header from TITLE. It then registers this
 * fragment as the collector's found and finished callback and starts one query. Each found book is
 * appended to the adapter and hides the progress bar. The finish and failure callbacks hide it
 * too. Collection is cancelled when the view goes away and again in onDestroy.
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
import com.cylelix.books.collector.ArchiveCollector
import com.cylelix.books.struct.Audiobook
import com.cylelix.books.ui.adapters.VerticalAudioBookAdapter
import timber.log.Timber

class AudiobookListFragment : MyFragment(), ArchiveCollector.OnBookFoundCallback, ArchiveCollector.OnSearchingFinishedCallback {

    private lateinit var linearLayoutManager: LinearLayoutManager

    private lateinit var bookAdapter: VerticalAudioBookAdapter

    companion object {
        /**
         * Argument keys that callers put in this fragment's arguments bundle; the author key is
         * borrowed from FeedbookListFragment.
         */
        val SEARCH_QUERY = "SEARCH_QUERY"
        val CATEGORY = "CATEGORY"
        val TITLE = "TITLE"
    }

    /**
     * One collector serves the whole fragment; each collect method points its callbacks here
     * before starting a query, so results reach this instance.
     */
    val archiveCollector = ArchiveCollector()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_audiobook_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        linearLayoutManager = LinearLayoutManager(activity)
        val rcv = view.findViewById<RecyclerView>(R.id.rcv_numbers)
        rcv?.layoutManager = linearLayoutManager
        // The adapter starts from an empty list that onBookFound fills; taps on a row go to
        // onItemClicked.
        bookAdapter = VerticalAudioBookAdapter(ArrayList(), this::onItemClicked)
        rcv?.adapter = bookAdapter
        // The header is only replaced when a TITLE argument is present.
        arguments?.getString(TITLE)?.let { requireView().findViewById<TextView>(R.id.headerTextView).text = it }

        // Only the first argument found decides what gets loaded
        arguments?.getString(CATEGORY)?.let {
            collectCategory(it)
            return
        }

        arguments?.getString(SEARCH_QUERY)?.let {
            collectSearchTerm(it)
            return
        }
        // Reads the same "AUTHOR" key as FeedbookListFragment, so one bundle works for both lists;
        // with none of the three keys nothing is collected and the progress bar keeps its layout
        // state.
        arguments?.getString(FeedbookListFragment.AUTHOR)?.let {
            collectAuthorSearch(it)
            return
        }

    }

    private fun collectAuthorSearch(term: String) {
        // Both callbacks must be set before the query starts, or early results would have nowhere
        // to go.
        archiveCollector.onBookFoundCallback = this
        archiveCollector.onSearchingFinished = this
        archiveCollector.getAuthorAudiobooks(term)
    }

    private fun collectCategory(category: String) {
        archiveCollector.onBookFoundCallback = this
        archiveCollector.onSearchingFinished = this
        archiveCollector.getGenreAudiobooks(category)
    }

    private fun collectSearchTerm(term: String) {
        archiveCollector.onBookFoundCallback = this
        archiveCollector.onSearchingFinished = this
        archiveCollector.getSearchTermAudiobooks(term)
    }

    private fun onItemClicked(audiobook: Audiobook) {
        // When the fragment is detached, activity is null and the tap is ignored.
        activity?.let { AudiobookInfoActivity.startActivity(it, audiobook) }
    }

    private fun collectPopularAudiobooks() {
        archiveCollector.onBookFoundCallback = this
        archiveCollector.onSearchingFinished = this
        archiveCollector.getNewAudiobooks(1)
    }

    override fun onBookFound(audiobook: Audiobook) {
        // The book is appended and the insert is announced at the last index; for example, a list
        // that holds 3 books after add reports position 2.
        bookAdapter.books.add(audiobook)
        bookAdapter.notifyItemInserted(bookAdapter.books.size - 1)
        // The first book found hides the progress bar, so later finish callbacks usually find it
        // already gone.
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
    }

    override fun onAudiobookSearchingFinished() {
        Timber.e("onFinished")
        // The bar is only still visible here when no book arrived, so this hides it for an empty
        // result.
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.let {
            if (it.visibility == View.VISIBLE) {
                requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

            }
        }
    }

    override fun onAudiobookSearchingFinishedWithFailure(message: String?) {
        // The failure message is not shown here; the list keeps any books already received.
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.let {
            if (it.visibility == View.VISIBLE) {
                requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

            }
        }
    }

    /**
     * Results need the view, so collection stops with it too; onViewCreated starts it again when
     * the fragment comes back from the back stack.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        archiveCollector.cancelCollecting()
    }

    override fun onDestroy() {
        // Cancels a second time for the case where the fragment is destroyed without its view
        // being torn down first.
        super.onDestroy()
        archiveCollector.cancelCollecting()
    }
}
