/*
 * Robolectric tests for the ebook details screen, covering its EPUB download, retries, deletion,
 * and reading in FolioReader. Books come from a FeedbooksCollector query, and the screen is opened
 * through EbookInfoActivity.startActivity on a plain host activity. Download ids are read back
 * through RealmAccess and completed with TestHost.complete. The button text is checked after each
 * step because it reflects the download state: Download, Downloading… or Read. The reading test
 * runs ReaderActivity through its lifecycle and then checks the stored locator, the history and
 * the FOR_YOU collection.
 */
package com.cylelix.books.ui

import android.app.Activity
import android.app.DownloadManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.cylelix.books.R
import com.cylelix.books.TestHost
import com.cylelix.books.TestHost.complete
import com.cylelix.books.TestHost.waitFor
import com.cylelix.books.collector.FeedbooksCollector
import com.cylelix.books.collector.struct.feedbooks.Ebook
import com.cylelix.books.struct.EbookCollection
import com.cylelix.books.struct.RealmAccess
import com.folioreader.FolioReader
import com.folioreader.ReaderActivity
import com.folioreader.model.locators.ReadLocator
import com.folioreader.util.SharedPreferenceUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EbookInfoActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so request counts and lookups always use the current DownloadManager shadow.
     */
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))

    @Before
    fun setUp() = TestHost.start()

    @Test
    fun downloadEnqueuesTheEpubAndCompletionTurnsTheButtonToRead() {
        val book = fetch("War of the Worlds")
        val activity = open(book)
        assertEquals("The War of the Worlds", text(activity, R.id.titleTextView))
        assertEquals("H. G. Wells", text(activity, R.id.authorTextView))
        assertEquals(book.summary, text(activity, R.id.description))
        // The file row names the file after the book title with an .epub extension.
        assertEquals("The War of the Worlds.epub", activity.findViewById<View>(R.id.fileView).findViewById<TextView>(R.id.title).text)
        assertEquals("Download", text(activity, R.id.buttonRead))

        activity.findViewById<Button>(R.id.buttonRead).performClick()
        idle()
        val id = RealmAccess().getEbookDownloadInfo(book)!!.downloadId
        assertEquals(book.epubLink, shadowOf(downloads.getRequest(id)).uri.toString())
        assertEquals("Downloading…", text(activity, R.id.buttonRead))
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("MyCustomFragment"))
        assertFalse(SharedPreferenceUtil.showLibraryDialog(app))

        // On success the stored file name gets an F prefix, the download record is removed, and
        // the button becomes Read, with an animation on it.
        complete(id, true)
        val path = RealmAccess().getFeedbook(book.id)!!.filePath
        assertTrue(File(path).name.startsWith("F") && File(path).exists())
        assertNull(RealmAccess().getEbookDownloadInfo(book))
        assertEquals("Read", text(activity, R.id.buttonRead))
        assertTrue(shadowOf(activity.findViewById<View>(R.id.buttonRead)).animations.isNotEmpty())
    }

    @Test
    fun failedDownloadIsEnqueuedAgainUntilTheThirdTryThenTheErrorShows() {
        val book = fetch("Roughing It")
        val activity = open(book)
        activity.findViewById<Button>(R.id.buttonRead).performClick()
        // Each failure re-enqueues the download with tries one higher and no toast. After the
        // third, the record is gone, three requests were made in all, the error toast shows, and
        // the button is Download again.
        for (tries in 1..3) {
            val info = RealmAccess().getEbookDownloadInfo(book)!!
            assertEquals(tries, info.tries)
            assertNull(ShadowToast.getTextOfLatestToast())
            complete(info.downloadId, false)
        }
        assertNull(RealmAccess().getEbookDownloadInfo(book))
        assertEquals(3, downloads.requestCount)
        assertEquals(app.getString(R.string.downloading_error), ShadowToast.getTextOfLatestToast())
        assertEquals("Download", text(activity, R.id.buttonRead))
    }

    @Test
    fun fileIconDeletesTheDownloadInProgressAndTheDownloadedFile() {
        val book = fetch("Lord Jim")
        val activity = open(book)
        // The same icon cancels a queued download and deletes a downloaded file.
        val icon = activity.findViewById<View>(R.id.fileView).findViewById<View>(R.id.downloadButton)
        icon.performClick()
        idle()
        assertEquals(1, downloads.requestCount)
        icon.performClick()
        idle()
        // Cancelling removes the request from DownloadManager, so the count drops from 1 to 0 and
        // the button returns to Download.
        assertEquals(0, downloads.requestCount)
        assertNull(RealmAccess().getEbookDownloadInfo(book))
        assertEquals("Download", text(activity, R.id.buttonRead))

        val path = download(activity, book)
        icon.performClick()
        idle()
        assertFalse(File(path).exists())
        assertEquals("Download", text(activity, R.id.buttonRead))
    }

    @Test
    fun readOpensTheReaderAtTheSavedPositionAndClosingStoresHistoryAndRefreshesForYou() {
        // The first stored "for you" book has a single category.
        RealmAccess().saveEbookCollection(EbookCollection().apply { ebooks.add(fetch("Looking-Glass")) }, RealmAccess.FOR_YOU)
        val book = fetch("War of the Worlds")
        var activity = open(book)
        val path = download(activity, book)

        activity.findViewById<Button>(R.id.buttonRead).performClick()
        // Read hands the stored file path to the reader in EXTRA_PATH.
        val readerIntent = shadowOf(activity).nextStartedActivity
        assertEquals(path, readerIntent.getStringExtra(ReaderActivity.EXTRA_PATH))
        // The reader stand-in opens the EPUB as it starts, and saves the position as it pauses.
        val reader = Robolectric.buildActivity(ReaderActivity::class.java, readerIntent).setup()
        reader.get().finish()
        // Running finish and then pause, stop and destroy takes the reader through closing.
        // Afterwards the stored book has a non-empty locator and is the only history entry.
        reader.pause().stop().destroy()

        val stored = RealmAccess().getFeedbook(book.id)!!
        assertNotEquals("", stored.readLocator)
        assertEquals(book.id, RealmAccess().getHistoryEbooks().single().id)
        // Recommended from the book's second category, less the downloaded book itself.
        waitFor { RealmAccess().getEbookCollection(RealmAccess.FOR_YOU)!!.ebooks.map { it.title } == listOf("Lord Jim") }

        // Clearing FolioReader's locator first means any locator seen after the next Read comes
        // from the stored book.
        FolioReader.get().setReadLocator(null)
        activity = open(stored)
        activity.findViewById<Button>(R.id.buttonRead).performClick()
        // The locator passed to FolioReader sits in a private field, read here by reflection; its
        // CFI must equal the one parsed from the stored JSON.
        val passed = FolioReader::class.java.getDeclaredField("readLocator").apply { isAccessible = true }.get(FolioReader.get())
        assertEquals(ReadLocator.fromJson(stored.readLocator)!!.locations.cfi, (passed as ReadLocator).locations.cfi)
    }

    /**
     * Waits for the query to report an ebook and returns the first one reported.
     */
    private fun fetch(query: String): Ebook {
        var found: Ebook? = null
        FeedbooksCollector().apply {
            onBookFoundCallback = object : FeedbooksCollector.OnBookFoundCallback {
                override fun onBookFound(ebook: Ebook) {
                    if (found == null) found = ebook
                }
            }
            getQueryBooks(query)
        }
        waitFor { found != null }
        return found!!
    }

    /**
     * Launches the screen from the intent the app's startActivity helper builds, so it sees the
     * app's own extras.
     */
    private fun open(book: Ebook): EbookInfoActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        EbookInfoActivity.startActivity(host, book)
        return Robolectric.buildActivity(EbookInfoActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    /** Downloads the book through the screen's button; returns the stored file path. */
    private fun download(activity: EbookInfoActivity, book: Ebook): String {
        activity.findViewById<Button>(R.id.buttonRead).performClick()
        complete(RealmAccess().getEbookDownloadInfo(book)!!.downloadId, true)
        return RealmAccess().getFeedbook(book.id)!!.filePath
    }


    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
