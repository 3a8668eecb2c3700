/*
 * Holds the book lists a screen observes: picks for you, popular, downloaded, history and search
 * results, each as LiveData over a mutable ArrayList of Ebook. The picks list is filled when the
 * ViewModel is built, either from the stored collection or by a network fetch. Each fetch creates
 * a new FeedbooksCollector, attaches a callback that appends every found book to the list already
 * in the LiveData and reposts it, then starts the request. One RealmAccess serves all the reads
 * and is closed when the ViewModel is cleared.
 */
package com.cylelix.books.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.cylelix.books.collector.FeedbooksCollector
import com.cylelix.books.collector.struct.feedbooks.Ebook
import com.cylelix.books.struct.RealmAccess
import timber.log.Timber

class FeedbookListViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Property initializers run in declaration order, and the ebooksForYou initializer below reads
     * this, so it must stay above it.
     */
    val realmAccess = RealmAccess()

    // Uses the stored collection when present, otherwise fetches it
    val ebooksForYou = MutableLiveData<ArrayList<Ebook>>(ArrayList()).also { liveData ->
        realmAccess.getEbookCollection(RealmAccess.FOR_YOU)?.let {
            // Adds a shuffled copy of the stored books, so each new ViewModel shows them in a
            // different order; postValue then republishes the filled list so observers see it.
            liveData.value?.addAll(it.ebooks.shuffled())
            liveData.postValue(liveData.value)
        } ?: run {
            // Reached only when no stored FOR_YOU collection exists; the list then starts empty
            // and grows as books arrive.
            loadForYouEbooks()
        }
    }

    /**
     * Created on first access only; loadPopularEbooks replaces its list, so it stays empty until
     * that is called.
     */
    val popularEbooks by lazy {
        MutableLiveData<ArrayList<Ebook>>(ArrayList())

    }

    /**
     * Read from storage once, on first access; later reads return the same LiveData and do not see
     * newer downloads.
     */
    val downloadedEbooks by lazy {
        getDownloaded()
    }

    val historyEbooks by lazy {
        getEbooksHistory()
    }

    /**
     * A null result from storage leaves the list empty rather than failing.
     */
    private fun getDownloaded(): MutableLiveData<ArrayList<Ebook>> {
        return MutableLiveData<ArrayList<Ebook>>(ArrayList()).also { liveData ->
            liveData.value?.clear()
            realmAccess.getDownloadedEbooks()?.let {
                liveData.value?.addAll(it)
            }
        }
    }

    private fun getEbooksHistory(): MutableLiveData<ArrayList<Ebook>> {
        return MutableLiveData<ArrayList<Ebook>>(ArrayList()).also { liveData ->
            liveData.value?.clear()
            realmAccess.getHistoryEbooks()?.let {
                liveData.value?.addAll(it)
            }
        }
    }

    val searchResFeedbooks = MutableLiveData<ArrayList<Ebook>>()

    private fun loadForYouEbooks() {
        val collector = FeedbooksCollector()
        collector.onBookFoundCallback = (object:FeedbooksCollector.OnBookFoundCallback{
            override fun onBookFound(ebook: Ebook) {
                Timber.e("Found books: ${ebook.title}")
                ebooksForYou.value!!.add(ebook)
                ebooksForYou.postValue(ebooksForYou.value)
            }
        })
        collector.onSearchingFinished = (object:FeedbooksCollector.OnSearchingFinishedCallback{

            override fun onFinishedWithFailure(message: String?) {
                Timber.e(message)
            }

            override fun onFinished() {
            }
        })
        // The for-you list is filled from the same request as getPopular.
        collector.getPopular()
    }

    /**
     * Setting value directly must happen on the main thread, and it clears earlier results before
     * the new request adds to them. The collector is returned so the caller can keep it.
     */
    fun loadPopularEbooks(): FeedbooksCollector {
        popularEbooks.value = ArrayList()
        val collector = FeedbooksCollector()
        collector.onBookFoundCallback = (object:FeedbooksCollector.OnBookFoundCallback{
            override fun onBookFound(ebook: Ebook) {
                popularEbooks.value!!.add(ebook)
                popularEbooks.postValue(popularEbooks.value)
            }
        })
        collector.onSearchingFinished = (object:FeedbooksCollector.OnSearchingFinishedCallback{

            override fun onFinishedWithFailure(message: String?) {
                Timber.e(message)
            }

            override fun onFinished() {

            }

        })
        collector.getFeaturedBooks()
        return collector
    }

    /**
     * Same flow as loadPopularEbooks, with the query passed through to getQueryBooks; each call
     * starts from an empty result list.
     */
    fun searchForTerm(term: String): FeedbooksCollector {
        searchResFeedbooks.value = ArrayList()
        val collector = FeedbooksCollector()
        collector.onBookFoundCallback = (object:FeedbooksCollector.OnBookFoundCallback{
            override fun onBookFound(ebook: Ebook) {
                (searchResFeedbooks.value as ArrayList<Ebook>).add(ebook)
                searchResFeedbooks.postValue(searchResFeedbooks.value)
            }
        })
        collector.onSearchingFinished = (object:FeedbooksCollector.OnSearchingFinishedCallback{

            override fun onFinishedWithFailure(message: String?) {
                Timber.e(message)
            }

            override fun onFinished() {

            }

        })
        collector.getQueryBooks(term)
        return collector
    }

    override fun onCleared() {
        super.onCleared()
        // Runs after the last observer's scope ends, so the shared RealmAccess is not used
        // afterwards.
        realmAccess.close()
    }
}
