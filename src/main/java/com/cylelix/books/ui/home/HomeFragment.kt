/*
 * Fills the home screen's header cards: a random audiobook recommendation, a continue card for the
 * most recently opened book, and an ebook recommendation. Two view models supply LiveData lists,
 * which onActivityCreated observes through the view lifecycle owner, so updates stop when the view
 * is destroyed. The continue card is state shared by the audiobook and ebook history observers.
 * Each observer reads what the other has already placed in the card and replaces it only when its
 * own first item is not older by lastOpenDate.
 */
package com.cylelix.books.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.cylelix.books.R
import com.cylelix.books.collector.struct.feedbooks.Ebook
import com.cylelix.books.struct.Audiobook
import com.cylelix.books.ui.views.BigBookHeaderView
import com.cylelix.books.viewmodels.AudiobookListViewModel
import com.cylelix.books.viewmodels.FeedbookListViewModel
import kotlin.random.Random
import timber.log.Timber

class HomeFragment : Fragment() {

    /**
     * This is a property so that onActivityCreated and showAudiobookRecomendation observe the same
     * instance.
     */
    val audiobookViewModel: AudiobookListViewModel by viewModels()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Although the delegate is declared locally, it still resolves through the fragment's
        // ViewModel store, so repeated calls return the same instance.
        val feedbookViewModel: FeedbookListViewModel by viewModels()

        showAudiobookRecomendation()
        audiobookViewModel.continueAudiobooks.observe(viewLifecycleOwner, Observer<ArrayList<Audiobook>> { it ->
            if (it.size==0) return@Observer
                // Any audiobook history swaps the recommendation card out for the continue card.
                requireView().findViewById<BigBookHeaderView>(R.id.continueReading).visibility = View.VISIBLE
                requireView().findViewById<BigBookHeaderView>(R.id.audiobookRecommendation).visibility = View.GONE
                val audiobook = it[0]

            // Reads the ebook currently held by the continue card, if any. For example, an ebook
            // opened at 200 against an audiobook opened at 150 keeps the ebook.
            val ebook = requireView().findViewById<BigBookHeaderView>(R.id.continueReading).ebook
            if (ebook!=null){
                Timber.d("ebook ${ebook.lastOpenDate} audiobook ${audiobook.lastOpenDate}")
                if (ebook.lastOpenDate > audiobook.lastOpenDate)
                    return@Observer
            }
            if (it.size>0) {
                // The it.size check always passes here, because empty lists already returned
                // above.
                requireView().findViewById<BigBookHeaderView>(R.id.continueReading).setMyAudiobook(audiobook)
                requireView().findViewById<BigBookHeaderView>(R.id.continueReading).headerText.text = "Continue listening"
                requireView().findViewById<BigBookHeaderView>(R.id.continueReading).button.text = "Open"
            }

        })

        feedbookViewModel.historyEbooks.observe(viewLifecycleOwner, Observer<ArrayList<Ebook>> { it ->
            if (it.size==0) return@Observer
            val ebook = it[0]

            requireView().findViewById<BigBookHeaderView>(R.id.continueReading).visibility = View.VISIBLE
            requireView().findViewById<BigBookHeaderView>(R.id.audiobookRecommendation).visibility = View.GONE
            // Mirrors the audiobook observer: a later audiobook stays in the card. Because the
            // comparison is strict, a tie lets the ebook replace it.
            val audiobook = requireView().findViewById<BigBookHeaderView>(R.id.continueReading).audiobook

            if (audiobook!=null){
                Timber.d("audiobook ${audiobook.lastOpenDate} ebook ${ebook.lastOpenDate}")
                if (audiobook.lastOpenDate > ebook.lastOpenDate)
                    return@Observer
            }

            if (it.size>0) {
                requireView().findViewById<BigBookHeaderView>(R.id.continueReading).setMyEbook(it[0])
                requireView().findViewById<BigBookHeaderView>(R.id.continueReading).headerText.text = "Continue reading"
                requireView().findViewById<BigBookHeaderView>(R.id.continueReading).button.text = "Open"
            }
        })

        feedbookViewModel.ebooksForYou.observe(viewLifecycleOwner, Observer<ArrayList<Ebook>> { it ->
            if (it.size==0) return@Observer
            val ebook = it[0]
            // Only the first suggested ebook is shown; the rest of the list is ignored.
            requireView().findViewById<BigBookHeaderView>(R.id.ourRecommendation).setMyEbook(ebook)
        })


    }

    /**
     * Makes the recommendation card visible before any data arrives. The history observers hide it
     * again once either history list is non-empty.
     */
    private fun showAudiobookRecomendation() {
        requireView().findViewById<BigBookHeaderView>(R.id.audiobookRecommendation).visibility = View.VISIBLE
        audiobookViewModel.audiobookForYou.observe(viewLifecycleOwner, Observer<ArrayList<Audiobook>> {
            if (it.size == 0) return@Observer
            // Picks an index from 0 to size-1, so a list of 5 gives 0 to 4. Each new emission can
            // therefore show a different audiobook.
            val audiobook = it[Random.nextInt(it.size)]

            requireView().findViewById<BigBookHeaderView>(R.id.audiobookRecommendation).setMyAudiobook(audiobook)

        })

    }
}
