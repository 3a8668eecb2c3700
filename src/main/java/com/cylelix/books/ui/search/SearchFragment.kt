/*
 * Runs a combined audiobook and ebook search from a search bar and previews up to ten hits of each
 * kind in two horizontal lists. Confirming a query cancels any running collectors, clears both
 * lists and starts new searches through the two view models. It also registers itself as the
 * finish callback on the collectors the view models return. The view models publish growing result
 * lists that the observers append to the previews. The collector callbacks swap a list's header to
 * a gray "No ... found" state, and the next confirmed query restores it.
 */
package com.cylelix.books.ui.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController

import com.mancj.materialsearchbar.MaterialSearchBar
import com.cylelix.books.R
import com.cylelix.books.collector.ArchiveCollector
import com.cylelix.books.collector.FeedbooksCollector
import com.cylelix.books.collector.struct.feedbooks.Ebook
import com.cylelix.books.helpers.UXHelper
import com.cylelix.books.struct.Audiobook
import com.cylelix.books.ui.AudiobookInfoActivity
import com.cylelix.books.ui.AudiobookListFragment
import com.cylelix.books.ui.EbookInfoActivity
import com.cylelix.books.ui.FeedbookListFragment
import com.cylelix.books.ui.MyFragment
import com.cylelix.books.ui.views.HorizontalAudiobookListView
import com.cylelix.books.ui.views.HorizontalEbookListView
import com.cylelix.books.viewmodels.AudiobookListViewModel
import com.cylelix.books.viewmodels.FeedbookListViewModel

import kotlinx.android.synthetic.main.fragment_search.*

import timber.log.Timber

/**
 * Acts as the search bar listener and as the finish or failure callback for both collectors.
 */
class SearchFragment : MyFragment(), MaterialSearchBar.OnSearchActionListener,
        FeedbooksCollector.OnBookFoundCallback, FeedbooksCollector.OnSearchingFinishedCallback,
        ArchiveCollector.OnSearchingFinishedCallback {

    private val audiobookViewModel: AudiobookListViewModel by viewModels()
    private val feedbookViewModel: FeedbookListViewModel by viewModels()

    override fun onBookFound(ebook: Ebook) {}

    override fun onFinished() {}

    /**
     * Handles a failed ebook search by hiding the ebook list's spinner, graying its header and
     * replacing the tap handler with one that does nothing. The null check covers the callback
     * arriving when the synthetic view lookup finds no view.
     */
    override fun onFinishedWithFailure(message: String?) {
        Timber.e("onFinishedWithFailure: $message")
        if (ebookList != null) {
            ebookList.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            ebookList.findViewById<TextView>(R.id.headerDesc).setTextColor(resources.getColor(R.color.gray))
            ebookList.findViewById<TextView>(R.id.headerDesc).text = "No ebooks found"
            ebookList.setOnClickListener {

            }
        }
        UXHelper.connectionFinishedWithFauilure(activity, message)
    }

    override fun onButtonClicked(buttonCode: Int) {}

    /**
     * Holds the collectors of the current query so that a new query can cancel them.
     */
    private var feedbookCollector: FeedbooksCollector? = null
    private var audiobooksCollector: ArchiveCollector? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        searchBar.setOnSearchActionListener(this)
        // Opens the search bar by simulating a click, but only on the first creation. Restored
        // state or an earlier load skips it, so returning to this screen does not reopen the bar.
        if (savedInstanceState == null && !alreadyLoaded) {
            alreadyLoaded = true
            searchBar.performClick()
        }

        // Each emission is the full result list so far. Only the part beyond what the preview
        // already shows is appended, capped at ten items. For example, with 4 shown and 15 in the
        // list, items 4 to 9 are added, giving 10; with 4 shown and 7 in the list, items 4 to 6
        // are added.
        audiobookViewModel.searchResAudiobooks.observe(viewLifecycleOwner, object : Observer<ArrayList<Audiobook>> {
            override fun onChanged(list: ArrayList<Audiobook>) {
                if (audiobookList.books.size > 10) {
                    return
                }

                // The results area starts hidden and is revealed by the first emission that
                // reaches this point.
                if (audiobookList.visibility != View.VISIBLE) {
                    resLayout.visibility = View.VISIBLE
                    audiobookList.visibility = View.VISIBLE
                }

                val index: Int = audiobookList.books.size
                if (list.size > 10) {
                    audiobookList.addBooks(list.subList(index, 10))
                } else {
                    audiobookList.addBooks(list.subList(index, list.size))
                }
            }
        })
        // Applies the same ten-item preview rule as the audiobook observer to the ebook results.
        feedbookViewModel.searchResFeedbooks.observe(viewLifecycleOwner, object : Observer<ArrayList<Ebook>> {
            override fun onChanged(list: ArrayList<Ebook>) {
                if (ebookList.books.size > 10) {
                    return
                }

                if (ebookList.visibility != View.VISIBLE) {
                    resLayout.visibility = View.VISIBLE
                    ebookList.visibility = View.VISIBLE
                }

                val index: Int = ebookList.books.size

                if (list.size > 10) {
                    ebookList.addBooks(list.subList(index, 10))
                } else {
                    ebookList.addBooks(list.subList(index, list.size))
                }
            }
        })

        // The results area stays hidden until an observer delivers results.
        resLayout.visibility = View.INVISIBLE
        audiobookList.findViewById<TextView>(R.id.headerDesc).setTextColor(resources.getColor(R.color.colorAccent))
        // The tap handler reads currentSearch when tapped, so it opens the full list for whichever
        // query was confirmed last.
        audiobookList.setOnClickListener {
            val args = Bundle()
            args.putString(AudiobookListFragment.SEARCH_QUERY, currentSearch)
            mainActivity.showAd()
            findNavController().navigate(R.id.action_navigation_search_to_navigation_audiobook_list, args)
        }
        ebookList.findViewById<TextView>(R.id.headerDesc).setTextColor(resources.getColor(R.color.colorAccent))
        ebookList.setOnClickListener {
            val args = Bundle()
            args.putString(FeedbookListFragment.SEARCH_QUERY, currentSearch)
            mainActivity.showAd()
            findNavController().navigate(R.id.action_navigation_search_to_navigation_ebook_list, args)
        }
    }

    private var alreadyLoaded = false
    private fun onFeedBookSelected(book: Ebook) {
        activity?.let {
            EbookInfoActivity.startActivity(it, book)
        }
    }

    private fun onBookSelected(book: Audiobook) {
        activity?.let {
            AudiobookInfoActivity.startActivity(it, book)
        }
    }

    override fun onSearchStateChanged(enabled: Boolean) {}

    /**
     * Restores the accent header text and the navigating tap handlers first, because the finish
     * and failure callbacks may have replaced them with gray text and no-op handlers for the
     * previous query.
     */
    override fun onSearchConfirmed(text: CharSequence?) {
        Timber.d("onSearchConfirmed: $text")
        audiobookList.findViewById<TextView>(R.id.headerDesc).setTextColor(resources.getColor(R.color.colorAccent))
        audiobookList.setOnClickListener {
            val args = Bundle()
            args.putString(AudiobookListFragment.SEARCH_QUERY, currentSearch)
            mainActivity.showAd()
            findNavController().navigate(R.id.action_navigation_search_to_navigation_audiobook_list, args)
        }
        audiobookList.findViewById<TextView>(R.id.headerDesc).text = resources.getString(R.string.tap_here_to_get_more_results)

        ebookList.findViewById<TextView>(R.id.headerDesc).setTextColor(resources.getColor(R.color.colorAccent))
        ebookList.setOnClickListener {
            val args = Bundle()
            args.putString(FeedbookListFragment.SEARCH_QUERY, currentSearch)
            mainActivity.showAd()
            findNavController().navigate(R.id.action_navigation_search_to_navigation_ebook_list, args)
        }
        ebookList.findViewById<TextView>(R.id.headerDesc).text = resources.getString(R.string.tap_here_to_get_more_results)

        currentSearch = text.toString()

        // Cancels the old collectors before clearing the lists. The observers compute their start
        // index from the list size, so clearing makes the next query's results append from index
        // zero.
        audiobooksCollector?.cancelCollecting()
        audiobookList.books.clear()
        feedbookCollector?.cancelCollecting()
        ebookList.clear()
        searchBar.closeSearch()

        // The view models return the collector they started, which is kept so that the next query
        // can cancel it.
        this.audiobooksCollector = audiobookViewModel.searchForTerm(text.toString())
        this.audiobooksCollector!!.onSearchingFinished = this
        this.feedbookCollector = feedbookViewModel.searchForTerm(text.toString())
        this.feedbookCollector!!.onSearchingFinished = this
    }

    private var currentSearch = ""

    /**
     * Shows the empty state only when the audiobook search ended with no items shown. If results
     * exist, the header keeps its tap-for-more text.
     */
    override fun onAudiobookSearchingFinished() {
        if (audiobookList != null && audiobookList.books != null && audiobookList.books.size == 0) {
            Timber.d("onAudiobookSearchingFinished: ${audiobookList.books.size}")
            audiobookList.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            audiobookList.findViewById<TextView>(R.id.headerDesc).setTextColor(resources.getColor(R.color.gray))
            audiobookList.findViewById<TextView>(R.id.headerDesc).text = "No audiobooks found"
            audiobookList.setOnClickListener {

            }
        }
    }

    /**
     * Shows the same empty state as an empty result after a failed audiobook search, whatever the
     * list already holds.
     */
    override fun onAudiobookSearchingFinishedWithFailure(message: String?) {
        Timber.e("onAudiobookSearchingFinishedWithFailure: $message")
        if (audiobookList != null) {
            audiobookList.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            audiobookList.findViewById<TextView>(R.id.headerDesc).setTextColor(resources.getColor(R.color.gray))
            audiobookList.findViewById<TextView>(R.id.headerDesc).text = "No audiobooks found"
            audiobookList.setOnClickListener {

            }
        }
    }
}
