/*
 * Builds the audiobook store screen: a horizontal author strip, a For You list, a Popular list and
 * a categories dialog. onCreateView only inflates the layout and looks up the author recycler.
 * onActivityCreated then attaches adapters, click handlers and LiveData observers, so it needs the
 * view to exist already. Each book list grows by adding just the tail of every emitted list past
 * what it already shows. Picking an author or a category shows an ad and then navigates to the
 * same audiobook list destination, with a bundle describing the pick.
 */
package com.cylelix.books.ui.store

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cylelix.books.R
import com.cylelix.books.collector.ArchiveCollector
import com.cylelix.books.collector.AuthorReference
import com.cylelix.books.struct.Audiobook
import com.cylelix.books.ui.AudiobookInfoActivity
import com.cylelix.books.ui.AudiobookListFragment
import com.cylelix.books.ui.FeedbookListFragment
import com.cylelix.books.ui.MyFragment
import com.cylelix.books.ui.adapters.CategoryAdapter
import com.cylelix.books.ui.adapters.HorizontaAuthorAdapter
import com.cylelix.books.ui.views.HorizontalAudiobookListView
import com.cylelix.books.viewmodels.AudiobookListViewModel

class StoreAudiobookFragment : MyFragment() {
    private var authorRecycler: RecyclerView?= null
    private lateinit var authorAdapter: HorizontaAuthorAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_store_audiobook, container, false)

        // The recycler sits inside an included layout. If either lookup fails, the safe-call chain
        // leaves the field null, and initializeRecyclerViews then skips setting it up.
        authorRecycler = root?.findViewById<View>(R.id.authorsInclude)?.findViewById(R.id.recycler)

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The delegate scopes the view model to this fragment, so loaded lists last as long as the
        // fragment does, not just its view.
        val viewModel : AudiobookListViewModel by viewModels()

        initializeRecyclerViews()

        requireView().findViewById<ImageView>(R.id.categories).setOnClickListener { showCategoriesDialog() }

        // Only the books not yet shown are appended to the lists
        viewModel.audiobookForYou.observe(viewLifecycleOwner, Observer {
            activity?.runOnUiThread {
                val index = requireView().findViewById<HorizontalAudiobookListView>(R.id.forYouList).books.size
                requireView().findViewById<HorizontalAudiobookListView>(R.id.forYouList).addBooks(it.subList(index, it.size))
            }
        })

        // Fills the list from the current value before observing. LiveData then redelivers that
        // same value, but the list size already matches, so the observer's subList is empty and
        // nothing is added twice.
        requireView().findViewById<HorizontalAudiobookListView>(R.id.popularList).addBooks(viewModel.popularAudiobooks.value ?: arrayListOf())
        viewModel.popularAudiobooks.observe(viewLifecycleOwner, Observer {
            activity?.runOnUiThread {
                val index = requireView().findViewById<HorizontalAudiobookListView>(R.id.popularList).books.size
                // For example, with 10 books shown and an emitted list of 25, subList(10, 25) adds
                // 15. Each emitted list must start with the books already shown and be at least
                // that long.
                requireView().findViewById<HorizontalAudiobookListView>(R.id.popularList).addBooks(it.subList(index, it.size))
            }
        })
        // Loads only when nothing is shown, so returning to a retained view model does not fetch
        // again.
        if (requireView().findViewById<HorizontalAudiobookListView>(R.id.popularList).books.size==0) {
            viewModel.loadPopularAudiobooks()
        }
    }

    private fun showCategoriesDialog() {
        val dialog = AlertDialog.Builder(requireContext()).create()
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_chapters, null)
        dialog.setView(view)

        // Each category is a pair: it is sorted and titled by its second value, and its first
        // value is passed on as the category key. The dialog closes before navigation.
        val adapter = CategoryAdapter(ArchiveCollector.getCategories(requireContext()).sortedBy { it.second }) {
            dialog.dismiss()
            val bundle = Bundle()
            bundle.putString(AudiobookListFragment.CATEGORY, it.first)
            bundle.putString(AudiobookListFragment.TITLE, it.second)
            mainActivity.showAd()
            try {
                findNavController().navigate(R.id.action_navigation_store_to_navigation_audiobook_list, bundle)
            } catch (e: Exception){

            }
        }

        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())
        dialog.show()
    }

    private fun initializeRecyclerViews() {
        val horizontalLayoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        // Authors are shown in reverse of the order AuthorReference.authors holds them.
        authorAdapter = HorizontaAuthorAdapter(AuthorReference.authors.reversed(), ::onAuthorSelected)

        authorRecycler?.apply {
            layoutManager = horizontalLayoutManager
            adapter = authorAdapter
        }
    }

    private fun onAuthorSelected(author: AuthorReference) {
        // The author name is used both as the filter key and as the screen title.
        val bundle = Bundle().apply {
            putString(FeedbookListFragment.AUTHOR, author.name)
            putString(AudiobookListFragment.TITLE, author.name)
        }
        firebaseAnalytics.logEvent("book_selected", Bundle().apply {
            putString("type", "author_audiobook")
        })
        mainActivity.showAd()
        findNavController().navigate(R.id.action_navigation_store_to_navigation_audiobook_list, bundle)
    }

    private fun onBookSelected(audiobook: Audiobook) {
        activity?.let {
            AudiobookInfoActivity.startActivity(it, audiobook)
        }
    }
}
