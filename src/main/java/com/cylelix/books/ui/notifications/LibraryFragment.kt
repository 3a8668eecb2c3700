/*
 * Shows the library screen by feeding four view-model lists (history and downloaded ebooks,
 * history and downloaded audiobooks) into matching horizontal list views. Each list emission
 * launches a main-thread coroutine that passes the books to its view and lets the view show its
 * empty state, and each such job is kept in jobList. A last coroutine waits for the jobs already
 * in jobList, then calls addPlaceholder when both audiobook views hold zero books. onDestroyView
 * cancels every coroutine still running in the shared scope.
 */
package com.cylelix.books.ui.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.cylelix.books.R
import com.cylelix.books.ui.views.HorizontalAudiobookListView
import com.cylelix.books.ui.views.HorizontalEbookListView
import com.cylelix.books.viewmodels.AudiobookListViewModel
import com.cylelix.books.viewmodels.FeedbookListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Shows the history and downloaded lists of ebooks and audiobooks.
 */
class LibraryFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_library, container, false)
    }

    /**
     * Dispatchers.Main keeps every findViewById and addBooks call on the UI thread. The scope is
     * not tied to a lifecycle, so onDestroyView has to cancel its work.
     */
    val coroutineScope = CoroutineScope(Dispatchers.Main)
    val jobList = ArrayList<Job>()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // viewModels() scopes both models to this fragment. Each model is created lazily, on first
        // access, when its observe call runs.
        val ebookViewModel: FeedbookListViewModel by viewModels()
        val audiobookViewModel: AudiobookListViewModel by viewModels()

        // The observer runs on each emission of the list, and each run launches a new job that
        // passes the whole emitted list to addBooks.
        ebookViewModel.historyEbooks.observe(viewLifecycleOwner, Observer { books ->
            jobList.add(coroutineScope.launch {
                view!!.findViewById<com.cylelix.books.ui.views.HorizontalEbookListView>(
                    R.id.historyEbooks
                ).addBooks(books)
                view!!.findViewById<com.cylelix.books.ui.views.HorizontalEbookListView>(
                    R.id.historyEbooks
                )
                    .showEmptyIfNoBooks()
            })
        })

        // This flag is set while onActivityCreated is still running. Coroutines on
        // Dispatchers.Main are posted to run later, so the flag is already true before any of
        // those coroutines calls addBooks.
        view!!.findViewById<HorizontalEbookListView>(R.id.historyEbooks)
            .showPopupMenuOnLongClick = true


        audiobookViewModel.historyAudiobooks.observe(viewLifecycleOwner, Observer { books ->
            jobList.add(coroutineScope.launch {
                view!!.findViewById<HorizontalAudiobookListView>(
                    R.id.historyAudiobooks
                ).addBooks(books)
                view!!.findViewById<HorizontalAudiobookListView>(
                    R.id.historyAudiobooks
                )
                    .showEmptyIfNoBooks()
            })
        })

        view!!.findViewById<HorizontalAudiobookListView>(R.id.historyAudiobooks)
            .showPopupMenuOnLongClick = true


        ebookViewModel.downloadedEbooks.observe(viewLifecycleOwner, Observer { books ->
            jobList.add(coroutineScope.launch {
                view!!.findViewById<com.cylelix.books.ui.views.HorizontalEbookListView>(
                    R.id.downloadedEbooks
                ).addBooks(books)
                view!!.findViewById<com.cylelix.books.ui.views.HorizontalEbookListView>(
                    R.id.downloadedEbooks
                )
                    .showEmptyIfNoBooks()
            })
        })

        view!!.findViewById<HorizontalEbookListView>(R.id.downloadedEbooks)
            .showPopupMenuOnLongClick = true


        audiobookViewModel.downloadedAudiobooks.observe(viewLifecycleOwner, Observer { books ->
            jobList.add(coroutineScope.launch {
                view!!.findViewById<HorizontalAudiobookListView>(
                    R.id.downloadedAudiobooks
                ).addBooks(books)
                view!!.findViewById<HorizontalAudiobookListView>(
                    R.id.downloadedAudiobooks
                )
                    .showEmptyIfNoBooks()
            })
        })

        view!!.findViewById<HorizontalAudiobookListView>(R.id.downloadedAudiobooks)
            .showPopupMenuOnLongClick = true

        // The for-each only waits for jobs that are already in jobList when the loop reaches them.
        // The book counts are read only after those jobs finish.
        coroutineScope.launch {
            jobList.forEach { it.join() }
            Timber.d(
                view!!.findViewById<HorizontalAudiobookListView>(R.id.downloadedAudiobooks).books.size.toString() +
                        " " +
                        view!!.findViewById<HorizontalAudiobookListView>(R.id.historyAudiobooks).books.size.toString()
            )
            // Only the audiobook lists are checked here. For example, 0 downloaded and 3 in
            // history skips the placeholder, and 0 in both calls addPlaceholder. The ebook lists
            // play no part in this check.
            if (view!!.findViewById<HorizontalAudiobookListView>(R.id.downloadedAudiobooks).books.size == 0 &&
                view!!.findViewById<HorizontalAudiobookListView>(R.id.historyAudiobooks).books.size == 0
            ) {
                addPlaceholder()
            }
        }

    }

    /**
     * Jobs still pending would find no view; the next onActivityCreated launches them again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // cancelChildren cancels the launched jobs but leaves the scope's own Job active, so
        // launches in a later onActivityCreated still start.
        coroutineScope.coroutineContext.cancelChildren()
    }

    private fun addPlaceholder() {

    }

}
