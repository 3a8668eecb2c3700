/*
 * Shows one audiobook's details and chapter list, starts or resumes playback, downloads or deletes
 * its chapters, and refreshes the "for you" recommendation collection. The companion saves the
 * book to Realm before launching, so onCreate can reload it by id alone. Download changes arrive
 * as broadcasts from DownloadHelper; each refreshes the matching chapter row and rebuilds the
 * options menu. The Realm handle, the coroutine job and the receiver registration all live until
 * onDestroy releases them.
 */
package com.cylelix.books.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.folioreader.util.SharedPreferenceUtil
import com.google.firebase.ktx.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.cylelix.books.DownloadHelper
import com.cylelix.books.PlayerService
import com.cylelix.books.R
import com.cylelix.books.collector.ArchiveCollector
import com.cylelix.books.helpers.AdPlacement
import com.cylelix.books.helpers.AdmobHelper
import com.cylelix.books.struct.Audiobook
import com.cylelix.books.struct.AudiobookCollection
import com.cylelix.books.struct.Chapter
import com.cylelix.books.struct.RealmAccess
import com.cylelix.books.struct.UserAudiobookProgress
import com.cylelix.books.ui.adapters.AudiobookChapterDownloadAdapter
import com.cylelix.books.ui.views.DialogCustomInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class AudiobookInfoActivity : AppCompatActivity() {
    /**
     * Assigned by loadAd inside onCreate. onPause and onResume call show on it, so onCreate must
     * assign it before either of them runs.
     */
    private lateinit var interstitialAd: AdmobHelper

    companion object {
        private val EXTRA_ID = "BOOK_ID"
        private val EXTRA_IS_RECOMMENDATION = "IS_RECOMMENDATION"

        /**
         * Stores the book first so the new activity can look it up from the id in the intent. This
         * short-lived Realm handle is closed straight away.
         */
        fun startActivity(context: Context, audiobook: Audiobook) {
            val realmAccess = RealmAccess()
            realmAccess.saveAudioBook(audiobook)
            realmAccess.close()

            Intent(context, AudiobookInfoActivity::class.java)
                .putExtra(EXTRA_ID, audiobook.id)

            context.startActivity(makeIntent(context, audiobook))
        }

        /**
         * Only the book id and the recommendation flag travel in the intent. In onCreate the flag
         * picks the ad placement and whether a recommendation analytics event is logged.
         */
        fun makeIntent(context: Context, book: Audiobook, isBookRecommendation: Boolean = false): Intent {
            val intent = Intent(context, AudiobookInfoActivity::class.java)
            intent.putExtra(EXTRA_ID, book.id)
            intent.putExtra(EXTRA_IS_RECOMMENDATION, isBookRecommendation)
            return intent
        }
    }

    var isBookRecommendation = false
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Kept open for the whole activity because audiobook, progress and downloads are all read
     * through it; onDestroy closes it.
     */
    var realmAccess = RealmAccess()
    private val serviceJob = Job()
    /**
     * Runs on the main thread. Cancelling serviceJob in onDestroy also cancels any receiver
     * updates or download launches still pending.
     */
    val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)
    val remoteConfig = Firebase.remoteConfig
    lateinit var chapterAdapter: AudiobookChapterDownloadAdapter
    lateinit var audiobook: Audiobook

    private val changeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            serviceScope.launch {
                // A missing extra becomes an empty string, which matches only a chapter whose
                // audioURL is also empty.
                val audioUrl = intent?.getStringExtra(DownloadHelper.CHAPTER_AUDIO_URL) ?: ""
                val isMatching = { chapter: Chapter ->
                    chapter.audioURL == audioUrl
                }
                val chapterIndex = audiobook.chapters.indexOfFirst(isMatching)
                // indexOfFirst gives -1 when no chapter has that URL, and then no row is
                // refreshed. The menu is rebuilt either way, because download and delete
                // visibility depend on every chapter's state.
                if (chapterIndex >= 0) {
                    chapterAdapter.notifyItemChanged(chapterIndex)
                }
                invalidateOptionsMenu()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audiobook)
        firebaseAnalytics = Firebase.analytics

        // Read before loadAd, because loadAd chooses the ad placement from this flag.
        isBookRecommendation = intent.getBooleanExtra(EXTRA_IS_RECOMMENDATION, false)

        loadAd()

        if (isBookRecommendation) {
            firebaseAnalytics.logEvent("audiobook_recommendation_activity", null)
        }

        openAudiobooksInfoDialog()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // A missing extra or an unknown id falls back to a blank Audiobook, so the screen shows
        // empty fields rather than failing.
        audiobook = intent?.getStringExtra(EXTRA_ID)?.let { audiobookId ->
            realmAccess.getAudiobook(audiobookId)
        } ?: Audiobook()

        registerReceiver(changeReceiver, IntentFilter(DownloadHelper.CHAPTER_CHANGE_ACTION))

        findViewById<TextView>(R.id.authorTextView).text = audiobook.author
        findViewById<TextView>(R.id.titleTextView).text = audiobook.title
        findViewById<TextView>(R.id.description).text = audiobook.formattedDescription
        audiobook.loadCover(findViewById(R.id.cover), this)

        // The adapter reports the chapter position as a Long, and PlayerService takes an Int
        // chapter index.
        val onChapterSelected = { chapterPosition: Long ->
            PlayerService.setAudiobookAction(this, audiobook, chapterPosition.toInt())
            startActivity(Intent(this, PlayerActivity::class.java))
        }
        chapterAdapter = AudiobookChapterDownloadAdapter(this, audiobook, onChapterSelected)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.chapterRecycler).apply {
            this.layoutManager = layoutManager
            this.adapter = chapterAdapter
        }
    }

    override fun onPause() {
        super.onPause()

        if (isBookRecommendation) {
            interstitialAd.show()
        }
    }

    private fun loadAd() {
        interstitialAd = if (isBookRecommendation) {
            AdmobHelper(this, AdPlacement.RECOMMENDATION)
        } else {
            AdmobHelper(this, AdPlacement.READ)
        }
        interstitialAd.loadAd()

    }

    private fun openAudiobooksInfoDialog() {
        // The dialog appears at most once: the preference is cleared below whether or not it was
        // shown.
        if (SharedPreferenceUtil.showAudioBookInfoDialog(this)) {
            val dialog = DialogCustomInfo(
                getString(R.string.dialog_audiobook_info_title),
                getString(R.string.dialog_audiobook_info_desc),
                "Ok",
                R.drawable.dialog_audiobook_cat
            )
            dialog.onOkClickedListener = {
                dialog.dismiss()
            }
            dialog.show(supportFragmentManager, "MyCustomFragment")
            // Runs after show, leaving the Ok button as the dialog's visible way to close it.
            dialog.closeBtn?.isVisible = false
        }

        SharedPreferenceUtil.setShowAudioBookInfoDialog(this, false)
    }


    override fun onResume() {
        super.onResume()

        // Rebuilt on every resume so the button reflects progress saved while the player was open.
        setReadButton()

        if (remoteConfig.getBoolean("ads_in_start_book")) {
            interstitialAd.show()
        }
    }

    private fun setReadButton() {
        // If no progress is stored for this book, a new UserAudiobookProgress for its id is used
        // and nothing is saved.
        var userAudiobookProgress = realmAccess.getUserAudiobookProgress(audiobook.id)
            ?: UserAudiobookProgress(audiobook.id)

        // This default listener always starts playback at chapter 0. It stays in place only when
        // the saved progress is finished.
        findViewById<Button>(R.id.buttonRead).setOnClickListener {
            PlayerService.setAudiobookAction(this, audiobook, 0)
            PlayerActivity.startActivity(
                this,
                UserAudiobookProgress(audiobook.id)
            )
            firebaseAnalytics.logEvent("listen_start", null)

            updateRecommendedBooks()

            if (remoteConfig.getBoolean("ads_in_start_book")) {
                interstitialAd.show()
            }
        }

        // Finished books keep the start-from-the-beginning listener. Otherwise the label changes
        // only if some progress exists: for example, chapter 2 at time 0 still shows the continue
        // text.
        if (!userAudiobookProgress.finished) {
            if (userAudiobookProgress.chapter != 0 || userAudiobookProgress.time != 0) {
                findViewById<Button>(R.id.buttonRead).text = getString(R.string.continue_text)
            }

            // Replaces the listener set above and resumes at the saved chapter and time, logging
            // both the start event and the continue event.
            findViewById<Button>(R.id.buttonRead).setOnClickListener {
                firebaseAnalytics.logEvent("listen_start", null)
                firebaseAnalytics.logEvent("listen_continue", null)
                PlayerService.setAudiobookAction(
                    this,
                    audiobook,
                    userAudiobookProgress.chapter,
                    userAudiobookProgress.time
                )
                PlayerActivity.startActivity(this, userAudiobookProgress)
                updateRecommendedBooks()

                if (remoteConfig.getBoolean("ads_in_start_book")) {
                    interstitialAd.show()
                }
            }
        }
    }

    /**
     * Runs only the first time a book is started. Any stored progress for this book ends it early,
     * and so does a "for you" collection whose first book is already in the same category.
     * Otherwise it searches that category and rebuilds the collection in the callbacks.
     */
    private fun updateRecommendedBooks() {
        val realm = RealmAccess()
        // The return inside also leaves updateRecommendedBooks entirely, after closing this
        // handle.
        realm.getUserAudiobookProgress(audiobook.id)?.also { progress ->
            realm.close()
            Timber.d("${audiobook.title} already updated")
            return
        }
        realm.close()

        val collector = ArchiveCollector()
        val category = audiobook.category

        var realmAccess = RealmAccess()
        var previous = realmAccess.getAudiobookCollection(RealmAccess.FOR_YOU)
        if (previous == null) {
            realmAccess.close()
        } else {
            previous?.audiobooks?.let { list ->
                if (list.size > 0) {
                    // The first entry shows which category last filled the collection, because new
                    // search results are placed ahead of the older books.
                    list[0]?.also {
                        if (it.category == category) {
                            realmAccess.close()
                            Timber.d("$category already updated")
                            return
                        }
                    }
                }
            }

            realmAccess.close()
        }

        Timber.d("$category updating...")

        var audiobookCollection = AudiobookCollection()
        // Each book the search finds is appended here, in order, before the old books are merged
        // in.
        collector.onBookFoundCallback = (object : ArchiveCollector.OnBookFoundCallback {
            override fun onBookFound(audiobook: Audiobook) {
                audiobookCollection.audiobooks.add(audiobook)
            }
        })

        collector.onSearchingFinished = (object : ArchiveCollector.OnSearchingFinishedCallback {
            override fun onAudiobookSearchingFinished() {
                // The callback opens its own Realm handle instead of reusing the one closed
                // earlier in this method.
                realmAccess = RealmAccess()
                var previousBooksRecommendation =
                    realmAccess.getAudiobookCollection(RealmAccess.FOR_YOU) ?: AudiobookCollection()
                // Keeps the first half of the old list, using integer division: with 7 old books
                // the first 3 are appended; with 1 old book none are kept.
                if (previousBooksRecommendation.audiobooks.size > 0) {
                    audiobookCollection.audiobooks.addAll(
                        previousBooksRecommendation.audiobooks.subList(0, previousBooksRecommendation.audiobooks.size / 2)
                    )
                }

                // Books already downloaded are removed, which depends on how Audiobook equality is
                // defined.
                realmAccess.getDownloadedAudiobooks()?.also { downloaded ->
                    audiobookCollection.audiobooks.removeAll(downloaded)
                }

                audiobookCollection.name = RealmAccess.FOR_YOU
                realmAccess.saveAudioBookCollection(audiobookCollection)
                realmAccess.close()

                Timber.i("$category updated.")
            }

            // A failed search leaves the stored collection as it was.
            override fun onAudiobookSearchingFinishedWithFailure(message: String?) {
            }
        })

        // Starts the search; the two callbacks above deliver its results.
        collector.getGenreAudiobooks(category)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels pending coroutines before closing Realm, so a queued download launch cannot copy
        // from a closed realm.
        serviceJob.cancel()
        realmAccess.close()
        unregisterReceiver(changeReceiver)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.info_menu, menu)

        // Delete is shown when any chapter is in a state other than NOT_DOWNLOADED. Download is
        // shown when any chapter is not fully DOWNLOADED. A half-downloaded book shows both.
        menu?.findItem(R.id.delete)?.also { deleteItem ->
            deleteItem.isVisible = false
            if (audiobook.chapters.any { it.getDownloadState() != Chapter.DownloadState.NOT_DOWNLOADED }) {
                deleteItem.isVisible = true
            }
        }

        menu?.findItem(R.id.download)?.also { downloadItem ->
            downloadItem.isVisible = false
            if (audiobook.chapters.any { it.getDownloadState() != Chapter.DownloadState.DOWNLOADED }) {
                downloadItem.isVisible = true
            }
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.download -> {
                serviceScope.launch {
                    // Works on a detached copy because Realm-managed objects cannot be read on the
                    // Default dispatcher thread used below.
                    val audiobookCpy = realmAccess.realm.copyFromRealm(audiobook)
                    withContext(Dispatchers.Default) {
                        for (chapter in audiobookCpy.chapters) {
                            // Chapters that are already downloaded are skipped; each remaining
                            // chapter gets its own DownloadHelper.
                            if (chapter.getDownloadState() != Chapter.DownloadState.DOWNLOADED) {
                                DownloadHelper().downloadAudiobookChapter(
                                    this@AudiobookInfoActivity,
                                    chapter
                                )
                            }
                        }
                    }
                }
                true
            }
            R.id.delete -> {
                // Delete is requested for every chapter, whatever its download state.
                audiobook.chapters.forEach { chapter ->
                    DownloadHelper().deleteAudiobookChapter(this, chapter)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
