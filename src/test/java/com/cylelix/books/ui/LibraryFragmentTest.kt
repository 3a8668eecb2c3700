/*
 * Robolectric tests for the library tab in MainActivity. The tab has four lists: ebook history,
 * downloaded ebooks, audiobook history and downloaded audiobooks. Each shows an empty view when it
 * has no rows, and long-press menus remove books and their files. Books and progress are saved
 * through RealmAccess before the tab opens. The helpers read row titles from each list's
 * RecyclerView after idling the main looper, and drive the popup menu through its ListView.
 */
package com.cylelix.books.ui

import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylelix.books.MainActivity
import com.cylelix.books.R
import com.cylelix.books.TestHost
import com.cylelix.books.collector.struct.feedbooks.Ebook
import com.cylelix.books.struct.Audiobook
import com.cylelix.books.struct.Chapter
import com.cylelix.books.struct.RealmAccess
import com.cylelix.books.struct.UserAudiobookProgress
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class LibraryFragmentTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestHost.start()

    @Test
    fun libraryListsHistoryAndDownloadsEachWithItsEmptyState() {
        // An ebook with a nonzero lastOpenDate lands only in history, and one with a file only in
        // downloads; ebook(2) has neither and appears in no list.
        val read = ebook(0, lastOpenDate = 5)
        val downloaded = ebook(1, file = downloadedFile("b.epub"))
        // Saved with progress but no chapter file, so it shows in audiobook history but not among
        // downloaded audiobooks.
        val listened = audiobook(0, Date(1))
        RealmAccess().run {
            saveEbook(read)
            saveEbook(downloaded)
            saveEbook(ebook(2))
            close()
        }

        val main = openLibrary()

        assertEquals(listOf(read.title), titles(main, R.id.historyEbooks))
        assertEquals(listOf(downloaded.title), titles(main, R.id.downloadedEbooks))
        assertEquals(listOf(listened.title), titles(main, R.id.historyAudiobooks))
        assertEquals(emptyList<String>(), titles(main, R.id.downloadedAudiobooks))
        val empty = main.findViewById<View>(R.id.downloadedAudiobooks)
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.emptyView).visibility)
        assertEquals("No downloaded audiobooks", empty.findViewById<TextView>(R.id.emptyViewText).text)
        // An empty list shows its text with the progress bar hidden, while a list with rows hides
        // its empty view.
        assertEquals(View.GONE, empty.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.historyAudiobooks).findViewById<View>(R.id.emptyView).visibility)
    }

    @Test
    fun audiobookMenuRemovesFromLibraryOrDeletesAllFiles() {
        val file = downloadedFile("a.mp3")
        // Progress dated 2 puts the downloaded book above the streamed one dated 1, so row 0 is
        // the downloaded book and row 1 the streamed one.
        val downloaded = audiobook(0, Date(2), file)
        val streamed = audiobook(1, Date(1))
        val main = openLibrary()

        longPress(main, R.id.historyAudiobooks, 1)
        // A book without downloaded files offers only removal from the library, which also drops
        // its progress.
        assertEquals(listOf("Delete from library"), choose("Delete from library"))
        assertEquals(listOf(downloaded.title), titles(main, R.id.historyAudiobooks))
        assertNull(RealmAccess().getUserAudiobookProgress(streamed.id))

        longPress(main, R.id.historyAudiobooks, 0)
        // With a downloaded chapter the menu adds Delete all files, which removes the file and the
        // progress and leaves the list empty.
        assertEquals(listOf("Delete from library", "Delete all files"), choose("Delete all files"))
        assertFalse(file.exists())
        assertNull(RealmAccess().getUserAudiobookProgress(downloaded.id))
        assertEquals(emptyList<String>(), titles(main, R.id.historyAudiobooks))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.historyAudiobooks).findViewById<View>(R.id.emptyView).visibility)
    }

    @Test
    fun deletingAnEbookDropsItsFileAndItsHistory() {
        val file = downloadedFile("c.epub")
        RealmAccess().run { saveEbook(ebook(0, lastOpenDate = 5, file = file)); close() }
        val main = openLibrary()

        longPress(main, R.id.historyEbooks, 0)
        // An ebook's menu offers only Delete, which removes the file and clears the book from both
        // history and downloads.
        assertEquals(listOf("Delete"), choose("Delete"))

        assertFalse(file.exists())
        RealmAccess().run {
            assertEquals(0, getHistoryEbooks().size)
            assertEquals(0, getDownloadedEbooks().size)
        }
        assertEquals(emptyList<String>(), titles(main, R.id.historyEbooks))
    }

    private fun openLibrary(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting the library tab and then idling lets the fragment load its lists before the
        // test reads them.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_library
        ShadowLooper.idleMainLooper()
        return main
    }

    private fun recycler(main: MainActivity, list: Int) = main.findViewById<View>(list).findViewById<RecyclerView>(R.id.bookRecycler)

    private fun titles(main: MainActivity, list: Int): List<String> {
        ShadowLooper.idleMainLooper()
        val recycler = recycler(main, list)
        // Reads only attached children, so it covers just the rows that are laid out.
        return (0 until recycler.childCount).map { recycler.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
    }

    private fun longPress(main: MainActivity, list: Int, position: Int) {
        // position is a child index, which matches the adapter position only while the list starts
        // at its first row.
        recycler(main, list).getChildAt(position).performLongClick()
    }

    /** Taps the item with this title in the menu just shown and returns the titles it offered. */
    private fun choose(title: String): List<String> {
        // The long-press menu is shown as a popup whose content is a ListView of MenuItems.
        val list = shadowOf(context).latestPopupWindow.contentView as ListView
        val items = (0 until list.adapter.count).map { (list.adapter.getItem(it) as MenuItem).title.toString() }
        // Clicks by index in the offered list, so title must be one of its items.
        list.performItemClick(null, items.indexOf(title), 0)
        return items
    }

    /**
     * Writes one character so the file exists and its deletion can be checked.
     */
    private fun downloadedFile(name: String) = File(context.filesDir, name).apply { writeText("x") }

    private fun ebook(index: Int, lastOpenDate: Long = 0, file: File? = null) = Ebook().apply {
        val item = TestHost.catalogue.data.ebooks[index]
        id = item.id
        title = item.title
        coverBig = "${TestHost.catalogue.httpBase}/feedbooks/cover/${item.id}.jpg"
        this.lastOpenDate = lastOpenDate
        // With no file the path is left empty, and such books are not listed as downloaded.
        filePath = file?.path ?: ""
    }

    /** Stores the book and its progress as the player does, with a downloaded chapter when a file is given. */
    private fun audiobook(index: Int, date: Date, file: File? = null) = Audiobook().apply {
        val item = TestHost.catalogue.data.audiobooks[index]
        id = item.id
        title = item.title
        // The single chapter takes the item id as its audioURL and points at the file, giving the
        // book one downloaded chapter.
        if (file != null) chapters.add(Chapter().also { it.audioURL = item.id; it.filePath = file.path; it.audiobook = this })
        RealmAccess().run {
            saveAudioBook(this@apply)
            // The progress holds only the book id and a date, and that date orders the audiobook
            // history.
            saveUserAudiobookProgress(UserAudiobookProgress(id).also { it.date = date })
            close()
        }
    }
}
