/*
 * Serves audiobook lists to the UI as LiveData: for-you, history, unfinished, downloaded, popular
 * and search results. History, unfinished and downloaded are read from RealmAccess the first time
 * each is accessed. For-you comes from a stored collection and falls back to an ArchiveCollector
 * fetch when none exists. Popular and search lists fill only through loadPopularAudiobooks and
 * searchForTerm, whose callbacks append each found book to the current list and republish it. One
 * RealmAccess instance serves every list and is closed in onCleared.
 */
package com.cylelix.books.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.cylelix.books.collector.ArchiveCollector
import com.cylelix.books.struct.Audiobook
import com.cylelix.books.struct.RealmAccess
import com.cylelix.books.struct.UserAudiobookProgress
import timber.log.Timber

class AudiobookListViewModel(app: Application)
        : AndroidViewModel(app) {


    val realmAccess = RealmAccess()

    // books for you.
    val audiobookForYou: MutableLiveData<ArrayList<Audiobook>> by lazy {
        val foryou = MutableLiveData<ArrayList<Audiobook>>(arrayListOf())
        // A stored collection is shuffled, so its order differs each time this view model builds
        // the list.
        val audiobooks = realmAccess.getAudiobookCollection(RealmAccess.FOR_YOU)
        if (audiobooks != null) {
            foryou.value?.addAll(audiobooks.audiobooks.shuffled())
            foryou.postValue(foryou.value)
        }else{
            // With no stored collection, the list starts empty and is filled only through the
            // collector's found-book callbacks.
            loadForYouAudiobooks()
        }
        foryou
    }

    /**
     * A list of livedata of the audiobooks that the user has listened to.
     */
    val historyAudiobooks: MutableLiveData<ArrayList<Audiobook>> by lazy {
        val history = MutableLiveData<ArrayList<Audiobook>>(arrayListOf())
        // Every progress entry counts, finished or not. Entries whose audiobook id is not found in
        // realm are dropped silently, so this list can be shorter than the progress list.
        var uap = realmAccess.getUserAudiobookProgressList()
        if(uap != null) {
            for (u in uap) {
                val audiobook = realmAccess.getAudiobook(u.audiobookId)
                if (audiobook != null) {
                    history.value?.add(audiobook)
                }
            }
        }
        history
    }

    /**
     * A list containing audiobooks that the user has not finished yet.
     */
    val continueAudiobooks: MutableLiveData<ArrayList<Audiobook>> by lazy {
        val cont = MutableLiveData<ArrayList<Audiobook>>(arrayListOf())
        var uap: List<UserAudiobookProgress>? = realmAccess.getUserAudiobookProgressList()
        if(uap != null) {
            // Only entries whose finished flag is false are kept, so this list is a subset of the
            // history list.
            uap = uap.filter { !it.finished }
            for (u in uap) {
                val audiobook = realmAccess.getAudiobook(u.audiobookId)
                if (audiobook != null) {
                    cont.value?.add(audiobook)
                }
            }
        }
        cont
    }

    // Livedata containing DOWNLOADED AUDIOBOOKS
    val downloadedAudiobooks: MutableLiveData<ArrayList<Audiobook>> by lazy {
        // This is a single snapshot taken at first access. getDownloaded is not called anywhere
        // else, so downloads made later do not appear in this LiveData.
        getDownloaded()
    }


    // Popular audiobooks, filled by loadPopularAudiobooks()
    val popularAudiobooks: MutableLiveData<ArrayList<Audiobook>> by lazy {
        MutableLiveData<ArrayList<Audiobook>>(arrayListOf())
    }


    /**
     * Holds null until searchForTerm runs for the first time, so observers must handle a null
     * value.
     */
    val searchResAudiobooks = MutableLiveData<ArrayList<Audiobook>>()
    private var query = ""


    /**
     * get downloaded audiobooks from realm
     */
    private fun getDownloaded(): MutableLiveData<ArrayList<Audiobook>>{
        val downloaded = MutableLiveData<ArrayList<Audiobook>>(arrayListOf())
        downloaded.value?.clear()
        val dl = realmAccess.getDownloadedAudiobooks()
        if(dl != null){
            downloaded.value?.addAll(dl)
        }
        return downloaded
    }



    // load some popular audiobooks and post them to audiobookForYou
    private fun loadForYouAudiobooks(){
        val collector = ArchiveCollector()
        // Collect items for the page
        collector.onBookFoundCallback = (object : ArchiveCollector.OnBookFoundCallback{
            override fun onBookFound(audiobook: Audiobook) {
                // The same list instance is changed in place and then posted again. Observers get
                // notified even though the reference does not change.
                audiobookForYou.value!!.add(audiobook)
                audiobookForYou.postValue(audiobookForYou.value)
            }
        })
        collector.getPopularAudiobooks(2)
    }

    fun loadPopularAudiobooks(){
        collectPopularAudiobooks()
    }

    private fun collectPopularAudiobooks(){
        val collector = ArchiveCollector()
        // Collect items for the page
        collector.onBookFoundCallback = (object : ArchiveCollector.OnBookFoundCallback{
            override fun onBookFound(audiobook: Audiobook) {
                (popularAudiobooks.value as ArrayList<Audiobook>).add(audiobook)
                popularAudiobooks.postValue(popularAudiobooks.value)
            }
        })
        collector.onSearchingFinished = (object : ArchiveCollector.OnSearchingFinishedCallback{
            override fun onAudiobookSearchingFinished() {
                Timber.d("popular onFinished")
            }

            override fun onAudiobookSearchingFinishedWithFailure(message: String?) {
                Timber.d("popular onAudiobookSearchingFinishedWithFailure")
            }
        })
        collector.getPopularAudiobooks(1)
    }


    /**
     * collect for the search
     */
    fun searchForTerm(term: String): ArchiveCollector {

        query = term
        // Each search starts with a fresh empty list. This call and the set in the callback use
        // setValue, which LiveData allows only on the main thread.
        searchResAudiobooks.value = arrayListOf()
        val collector = ArchiveCollector()
        // Collect items for the page
        collector.onBookFoundCallback = (object : ArchiveCollector.OnBookFoundCallback{
            override fun onBookFound(audiobook: Audiobook) {
                (searchResAudiobooks.value as ArrayList<Audiobook>).add(audiobook)
                searchResAudiobooks.value = searchResAudiobooks.value
            }
        })
        collector.onSearchingFinished = (object : ArchiveCollector.OnSearchingFinishedCallback{
            override fun onAudiobookSearchingFinished() {
                Timber.d("onAudiobookSearchingFinished")
            }

            override fun onAudiobookSearchingFinishedWithFailure(message: String?) {
                Timber.d("onAudiobookSearchingFinishedWithFailure")
            }
        })
        collector.getSearchTermAudiobooks(term)

        return collector
    }

    override fun onCleared() {
        super.onCleared()
        // Closes the shared realm access when the view model is cleared.
        realmAccess.close()
    }

}
