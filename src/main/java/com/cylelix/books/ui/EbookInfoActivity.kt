/*
 * Shows one stored ebook's details, lets the user download, delete or open it in FolioReader, and
 * refreshes the "for you" book collection after reading. onCreate reads the book id from the
 * intent, loads the book through RealmAccess, fills the views and calls setDownloadStatus, which
 * rewires the read and download buttons for the current download state. A receiver registered in
 * onCreate and unregistered in onDestroy re-runs setDownloadStatus when a
 * DownloadHelper.CHAPTER_CHANGE_ACTION broadcast carries this book's id. FolioReader calls back
 * saveReadLocator while reading and onFolioReaderClosed on exit; the latter stores the open time
 * and starts updateRecommendedBooks. An interstitial ad is loaded in onCreate and may be shown on
 * resume, on pause and when reading starts.
 */
package com.cylelix.books.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.folioreader.Config
import com.folioreader.FolioReader
import com.folioreader.model.locators.ReadLocator
import com.folioreader.util.ReadLocatorListener
import com.folioreader.util.SharedPreferenceUtil
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.cylelix.books.DownloadHelper
import com.cylelix.books.R
import com.cylelix.books.collector.FeedbooksCollector
import com.cylelix.books.collector.struct.feedbooks.Ebook
import com.cylelix.books.helpers.AdPlacement
import com.cylelix.books.helpers.AdmobHelper
import com.cylelix.books.struct.EbookCollection
import com.cylelix.books.struct.RealmAccess
import com.cylelix.books.ui.views.DialogCustomInfo
import com.cylelix.books.ui.views.ListActivity
import timber.log.Timber
import java.util.Date

class EbookInfoActivity : AppCompatActivity(), ReadLocatorListener, FolioReader.OnClosedListener {

    /**
     * Assigned by loadAd in onCreate; onResume and onPause read it, so loadAd must run before
     * either or the lateinit access throws.
     */
    private lateinit var interstitialAd: AdmobHelper
    /**
     * Set in onCreate and read later by the click listeners, the broadcast receiver and the
     * FolioReader callbacks.
     */
    private lateinit var book: Ebook

    /**
     * Opened when the activity is constructed and closed in onDestroy; saveReadLocator and
     * onFolioReaderClosed write through its realm, so they rely on it still being open.
     */
    private val realmAccess = RealmAccess()
    /**
     * Read from EXTRA_IS_RECOMMENDATION; it picks the ad placement, logs an analytics event and
     * makes onPause show the ad.
     */
    var isBookRecommendation = false

    val remoteConfig = Firebase.remoteConfig
    var highlights: String = ""



    /**
     * Pulses a view once around its centre: it scales from startScale to endScale in 200 ms, then
     * repeatCount 1 with REVERSE plays it back, so the view ends at startScale; fillAfter false
     * keeps no transform afterwards.
     */
    fun scaleView(v: View, startScale: Float, endScale: Float) {
        val anim: Animation = ScaleAnimation(
                startScale, endScale,  // Start and end values for the X axis scaling
                startScale, endScale,  // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f,  // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f
        ) // Pivot point of Y scaling

        anim.fillAfter = false
        anim.repeatCount = 1
        anim.repeatMode = Animation.REVERSE
        anim.duration = 200
        v.startAnimation(anim)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ebook)

        firebaseAnalytics = Firebase.analytics

        // Must be read before loadAd, because the ad placement depends on it.
        isBookRecommendation = intent.getBooleanExtra(EXTRA_IS_RECOMMENDATION, false)
        if (isBookRecommendation) {

            firebaseAnalytics.logEvent("ebook_recommendation_activity", null)
        }
        loadAd()
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)

        // Paired with unregisterReceiver in onDestroy.
        val chapterChange = IntentFilter(DownloadHelper.CHAPTER_CHANGE_ACTION)
        registerReceiver(changeReceiver, chapterChange)

        // The !! throws if the intent lacks EXTRA_ID; an id not found in the realm gives an empty
        // Ebook rather than a crash.
        val bookId = intent.getStringExtra(EXTRA_ID)
        val feedbook = realmAccess.getFeedbook(bookId!!)
        book = feedbook ?: Ebook()

        findViewById<TextView>(R.id.authorTextView).text = book.author
        findViewById<TextView>(R.id.titleTextView).text = book.title
        findViewById<TextView>(R.id.authorTextView).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                // Keeps the text after the last "/", so "a/b/42" gives "42". With no "/",
                // lastIndexOf returns -1 and the whole string is kept.
                val authorIdIndex=book.authorId.lastIndexOf("/")+1


                val authorId= book.authorId.substring(authorIdIndex)
                Log.e("author id: ",authorId)
                val intent = Intent(this@EbookInfoActivity, ListActivity::class.java)
                intent.putExtra(FeedbookListFragment.TITLE, book.author)
                intent.putExtra(FeedbookListFragment.AUTHORID, authorId)
                startActivity(intent)
            }

        })
        findViewById<TextView>(R.id.description).text = book.summary
        book.loadCover(findViewById(R.id.cover))

        val fileView = findViewById<View>(R.id.fileView)

        fileView.findViewById<TextView>(R.id.title).text = book.title + ".epub"
        findViewById<Button>(R.id.buttonRead).setText(R.string.read)
        // Sets the button texts and listeners that match the book's state at this moment.
        setDownloadStatus()
    }

    /**
     * Assigned at the start of onCreate, before any logEvent call.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onResume() {
        super.onResume()
        if(interstitialAd.shouldBeShown()){
            interstitialAd.show()
        }

    }

    /**
     * For recommendations the ad is shown on every pause, without the shouldBeShown check used in
     * onResume.
     */
    override fun onPause() {
        super.onPause()
        if(isBookRecommendation){
            interstitialAd.show()
        }

    }

    private fun loadAd() {
        interstitialAd = if(isBookRecommendation) {
            AdmobHelper(this, AdPlacement.RECOMMENDATION)
        }else{
            AdmobHelper(this, AdPlacement.READ)
        }
        interstitialAd.loadAd()
    }

    /**
     * Obtained when the activity is constructed; openReader configures it and registers this
     * activity as its locator and close listener.
     */
    val folioReader: FolioReader = FolioReader.get()

    /**
     * Each call replaces the button listeners, so the listeners always match the latest state:
     * NOT_DOWNLOADED starts a download and may show the library dialog, DOWNLOADED opens the
     * reader, IN_PROGRESS calls downloadEbook again with the button greyed out.
     */
    private fun setDownloadStatus() {
        when (book.getDownloadState()) {
            Ebook.DownloadState.NOT_DOWNLOADED -> {
                findViewById<View>(R.id.fileView).findViewById<ImageView>(R.id.downloadButton).setImageResource(R.drawable.download)
                findViewById<Button>(R.id.buttonRead).text = getString(R.string.download)
                findViewById<Button>(R.id.buttonRead).setBackgroundResource(R.drawable.btn_rounded)

                findViewById<Button>(R.id.buttonRead).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        DownloadHelper().downloadEbook(this@EbookInfoActivity, book)
                        showLibraryDialog()
                    }
                })
            }
            Ebook.DownloadState.DOWNLOADED -> {
                findViewById<View>(R.id.fileView).findViewById<ImageView>(R.id.downloadButton).setImageResource(R.drawable.check)
                findViewById<Button>(R.id.buttonRead).text = getString(R.string.read)
                findViewById<Button>(R.id.buttonRead).setBackgroundResource(R.drawable.btn_rounded)

                findViewById<Button>(R.id.buttonRead).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        firebaseAnalytics.logEvent("read_start", null)
                        openReader()

                        if (interstitialAd.shouldBeShown()) interstitialAd.show()

                    }
                })
            }
            Ebook.DownloadState.IN_PROGRESS -> {
                findViewById<View>(R.id.fileView).findViewById<ImageView>(R.id.downloadButton).setImageResource(R.drawable.progress_download)
                findViewById<Button>(R.id.buttonRead).text = getString(R.string.downloading)
                findViewById<Button>(R.id.buttonRead).setBackgroundResource(R.drawable.btn_rounded_grey)

                findViewById<Button>(R.id.buttonRead).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {

                        DownloadHelper().downloadEbook(this@EbookInfoActivity, book)
                    }
                })
            }
        }

        // The small icon toggles: it starts a download when none exists and deletes the book when
        // it is downloading or downloaded.
        findViewById<View>(R.id.fileView).findViewById<ImageView>(R.id.downloadButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                // The state is read again at click time, not taken from when the listener was set.
                when (book.getDownloadState()) {
                    Ebook.DownloadState.NOT_DOWNLOADED -> {
                        DownloadHelper().downloadEbook(this@EbookInfoActivity, book)
                    }
                    Ebook.DownloadState.IN_PROGRESS, Ebook.DownloadState.DOWNLOADED -> {
                        DownloadHelper().deleteEbook(this@EbookInfoActivity, book)
                    }
                }
            }
        })
    }

    /**
     * The preference flag is cleared after the first display, so the dialog appears only while
     * that flag is still set.
     */
    private fun showLibraryDialog() {
        if (SharedPreferenceUtil.showLibraryDialog(this)) {
            val dialog = DialogCustomInfo(getString(R.string.dialog_library_title), getString(R.string.dialog_library_desc), "Ok", R.drawable.dialog_library)
            dialog.onOkClickedListener = { dialog.dismiss() }
            dialog.show(supportFragmentManager, "MyCustomFragment")
            SharedPreferenceUtil.setShowLibraryDialog(this, false)
        }
    }

    /**
     * Resumes at the stored position when one exists; the listeners are registered in the chain
     * before openBook so the reader can report back to this activity.
     */
    private fun openReader() {
        val readLocator = getLastReadLocator()

        Timber.d("Opening Folio " + book.filePath + " with locator" + readLocator?.locations?.cfi)
        val config = Config(this)

        config.allowedDirection = Config.AllowedDirection.VERTICAL_AND_HORIZONTAL
        folioReader.setConfig(config, false).setReadLocatorListener(this).setOnClosedListener(this).setReadLocator(readLocator).openBook(book.filePath)
    }

    /**
     * An empty stored locator yields null, so the reader opens without a saved position; otherwise
     * the JSON written by saveReadLocator is parsed back.
     */
    private fun getLastReadLocator(): ReadLocator? {
        Timber.e("locator: %s", book.readLocator)
        return if (book.readLocator.isNotEmpty()) {
            ReadLocator.fromJson(book.readLocator)
        } else {
            null
        }
    }

    /**
     * Releases the realm and the receiver that onCreate set up.
     */
    override fun onDestroy() {
        super.onDestroy()
        realmAccess.close()
        unregisterReceiver(changeReceiver)
    }

    /**
     * The toolbar's up arrow behaves like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Stores the reader's position as JSON on the book inside a transaction of realmAccess's
     * realm, where getLastReadLocator reads it back on the next open.
     */
    override fun saveReadLocator(readLocator: ReadLocator) {
        Timber.e("Folio -> saveReadLocator -> " + readLocator.toJson())
        realmAccess.realm.executeTransaction { book.readLocator = readLocator.toJson().toString() }
        Timber.w(book.readLocator)

        Timber.d(book.readLocator)

    }

    /**
     * Records the close time in milliseconds as lastOpenDate, then refreshes recommendations from
     * this book's category.
     */
    override fun onFolioReaderClosed() {
        val currentDate = Date()
        Timber.e("Folio closed with time: ${currentDate.time}")
        realmAccess.realm.executeTransaction { book.lastOpenDate= currentDate.time }

        updateRecommendedBooks()
    }

    /**
     * Picks the second category when there are at least two, else the first, else "":
     * ["a","b","c"] gives "b", ["a"] gives "a". If the saved FOR_YOU collection's first book has
     * that same second category, nothing is fetched; otherwise the category's books are collected
     * and merged in onFinished.
     */
    private fun updateRecommendedBooks() {
        var collector = FeedbooksCollector()
        val category = if (book.categoriesIds.size>1) {
            book.categoriesIds[1]
        } else if(book.categoriesIds.size>0){
            book.categoriesIds[0]
        }else{
            ""
        }

        // A separate RealmAccess, closed on every path here before the search starts.
        val access =  RealmAccess()

        val booksCollection = access.getEbookCollection(RealmAccess.FOR_YOU)
        if (booksCollection == null) access.close()
        else {
            if (booksCollection.ebooks.size > 0) {
                val firstBook = booksCollection.ebooks[0]
                if (firstBook != null) {
                    val oldCategory = firstBook.categoriesIds.getOrNull(1) ?: ""
                    if (oldCategory == category) {
                        access.close()
                        Timber.d("$category already updated")
                        return
                    }
                }
            }

            access.close()
        }

        Timber.d("$category updating...")



        // Filled by onBookFound as results arrive and saved as the new FOR_YOU collection in
        // onFinished.
        val ebookCollection = EbookCollection()


        collector.onBookFoundCallback = (object : FeedbooksCollector.OnBookFoundCallback{
            override fun onBookFound(ebook: Ebook) {
                ebookCollection.ebooks.add(ebook)
            }
        })


        collector.onSearchingFinished = (object : FeedbooksCollector.OnSearchingFinishedCallback {
            override fun onFinished() {
                // Opens its own RealmAccess, because the one above is already closed.
                val localAccess = RealmAccess()
                var booksCollection = localAccess.getEbookCollection(RealmAccess.FOR_YOU)
                if (booksCollection == null) booksCollection = EbookCollection()
                // Keeps the first half of the old collection, rounded down, after the new books: 7
                // old books keep 3, and 1 old book keeps none.
                if (booksCollection.ebooks.size > 0){
                    val oldItems = booksCollection.ebooks.subList(0,booksCollection.ebooks.size/2)
                    ebookCollection.ebooks.addAll(oldItems)

                }

                val downloadedBooks = localAccess.getDownloadedEbooks() ?: ArrayList<Ebook>()
                // Drops books the user already has downloaded, so recommendations list only books
                // not yet downloaded.
                ebookCollection.ebooks.removeAll(downloadedBooks)


                ebookCollection.name = RealmAccess.FOR_YOU
                localAccess.saveEbookCollection(ebookCollection)
                localAccess.close()

            }

            override fun onFinishedWithFailure(error: String?) {
                val connManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo = connManager.activeNetworkInfo
                if (networkInfo != null && networkInfo.isConnectedOrConnecting) {

                }

            }
        })
        if (category != null) {
            collector.getCategoryBooks(category)
        }
    }

    private val changeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The download id travels in the CHAPTER_AUDIO_URL extra; broadcasts for other books
            // are ignored.
            val bookId = intent?.getStringExtra(DownloadHelper.CHAPTER_AUDIO_URL)
            if (bookId == book.id) {
                setDownloadStatus()
                if (book.getDownloadState() == Ebook.DownloadState.DOWNLOADED) {
                    val buttonRead: Button = findViewById<Button>(R.id.buttonRead)

                    // Pulses the read button once when a download finishes, drawing attention to
                    // it.
                    scaleView(buttonRead, 1f, 1.13f)


                }
            }
        }
    }

    companion object {
        private var EXTRA_ID = "BOOK_ID"
        private var EXTRA_IS_RECOMMENDATION = "IS_RECOMMENDATION"

        /**
         * Saves the ebook first, so that onCreate can load it by id; the intent it starts never
         * sets the recommendation flag.
         */
        fun startActivity(context: Context, ebook: Ebook) {
            val realmAccess = RealmAccess()
            realmAccess.saveEbook(ebook)
            realmAccess.close()
            context.startActivity(makeIntent(context, ebook))
        }

        /**
         * Only the id travels in the intent; the activity reloads the full book from the realm.
         */
        fun makeIntent(context: Context, ebook: Ebook, isBookRecommendation: Boolean = false): Intent {
            val intent = Intent(context, EbookInfoActivity::class.java)
            intent.putExtra(EXTRA_ID, ebook.id)
            intent.putExtra(EXTRA_IS_RECOMMENDATION, isBookRecommendation)
            return intent
        }
    }




}
