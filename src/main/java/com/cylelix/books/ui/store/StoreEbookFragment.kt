/*
 * Builds the store screen: a horizontal row of authors, a popular-ebooks list, a for-you list and
 * a categories dialog. onCreateView finds the author recycler. onActivityCreated then wires that
 * recycler, the categories button and observers on the view model's LiveData. Each observer
 * appends only the part of the emitted list beyond what the view already holds, so the lists grow
 * step by step. Choosing an author or a category packs a title and a query or category key into a
 * Bundle, calls showAd and navigates to the ebook list destination.
 */
package com.cylelix.books.ui.store

import android.os.Bundle
import android.util.Log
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
import com.cylelix.books.collector.AuthorReference
import com.cylelix.books.collector.FeedbooksCollector
import com.cylelix.books.ui.FeedbookListFragment
import com.cylelix.books.ui.MyFragment
import com.cylelix.books.ui.adapters.CategoryAdapter
import com.cylelix.books.ui.adapters.HorizontaAuthorAdapter
import com.cylelix.books.ui.views.HorizontalEbookListView
import com.cylelix.books.viewmodels.FeedbookListViewModel

class StoreEbookFragment : MyFragment() {

    private var authorRecycler: RecyclerView? = null
    private lateinit var authorAdapter: HorizontaAuthorAdapter

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_store_ebook, container, false)

        // The recycler sits inside the included authorsInclude layout, so it is looked up through
        // that container; it stays null if either id is absent, which is why later uses go through
        // ?.
        authorRecycler = view?.findViewById<View>(R.id.authorsInclude)?.findViewById(R.id.recycler)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // viewModels() scopes the view model to this fragment, so its lists outlive configuration
        // changes while the fragment stays.
        val viewModel: FeedbookListViewModel by viewModels()
        initializeRecyclerViews()

        requireView().findViewById<ImageView>(R.id.categories).setOnClickListener {
            showCategoriesDialog()
        }

        // Seeds the popular view with whatever the view model already holds, or with nothing if
        // the value is null.
        requireView().findViewById<HorizontalEbookListView>(R.id.popularView).addBooks(viewModel.popularEbooks.value ?: ArrayList())
        viewModel.popularEbooks.observe(viewLifecycleOwner, Observer { books ->
            kotlin.run {
                activity?.runOnUiThread {
                    // Appends only the new tail: if the view holds 5 books and the emitted list
                    // has 12, subList(5, 12) adds the last 7. The emitted list must be at least as
                    // long as what the view shows.
                    val currentSize = requireView().findViewById<HorizontalEbookListView>(R.id.popularView).books.size
                    requireView().findViewById<HorizontalEbookListView>(R.id.popularView).addBooks(books.subList(currentSize, books.size))
                }
            }
        })

        // The view was just seeded from the view model, so a non-empty view means the data is
        // already loaded and no new request is made.
        if (requireView().findViewById<HorizontalEbookListView>(R.id.popularView).books.size == 0) {
            viewModel.loadPopularEbooks()
        }

        viewModel.ebooksForYou.observe(viewLifecycleOwner, Observer { books ->
            kotlin.run {
                activity?.runOnUiThread {
                    // Uses the same tail-append rule as the popular list.
                    val currentSize = requireView().findViewById<HorizontalEbookListView>(R.id.forYouView).books.size
                    requireView().findViewById<HorizontalEbookListView>(R.id.forYouView).addBooks(books.subList(currentSize, books.size))
                }
            }
        })
    }

    private fun showCategoriesDialog() {
        val builder = AlertDialog.Builder(requireContext())
        val dialog = builder.create()

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_chapters, null)
        dialog.setView(view)

        // Each category is a pair; the second element is both the sort key and the list title, and
        // the first is passed as the category key.
        val categories = FeedbooksCollector.getCategories(requireContext())
                .sortedBy { it.second }
        val adapter = CategoryAdapter(categories) {
            dialog.dismiss()
            val bundle = Bundle()
            bundle.putString(FeedbookListFragment.CATEGORY, it.first)
            bundle.putString(FeedbookListFragment.TITLE, it.second)
            mainActivity.showAd()
            // Navigation exceptions, such as the action not being reachable from the current
            // destination, are swallowed.
            try {
                findNavController().navigate(R.id.action_navigation_store_to_navigation_ebook_list, bundle)
            } catch (e: Exception) {
                // navigation failures are ignored
            }
        }
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        dialog.show()
    }


    private fun initializeRecyclerViews() {
        val linearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        // Authors come from the static AuthorReference.authors list, and each selection is routed
        // to onAuthorSelected.
        authorAdapter = HorizontaAuthorAdapter(AuthorReference.authors, ::onAuthorSelected)
        authorRecycler?.layoutManager = linearLayoutManager
        authorRecycler?.adapter = authorAdapter
    }

    private fun onAuthorSelected(author: AuthorReference) {
        val bundle = Bundle()
        bundle.putString(FeedbookListFragment.TITLE, author.name)
        bundle.putString(FeedbookListFragment.AUTHOR, author.feedbookQuery)
        Log.e("author slected", author.feedbookQuery)
        // Logged before showAd and navigation, so the event is recorded even if navigation throws,
        // which this method does not catch.
        firebaseAnalytics.logEvent("book_selected", Bundle().apply {
            putString("type", "author_ebook")
        })
        mainActivity.showAd()
        findNavController().navigate(R.id.action_navigation_store_to_navigation_ebook_list, bundle)
    }
}
