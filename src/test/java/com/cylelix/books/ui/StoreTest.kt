/*
 * Checks the store tab of MainActivity for both ebooks and audiobooks. The horizontal popular and
 * for-you lists fill from the TestHost catalogue, and an author row or a category from the
 * categories dialog opens a vertical list under a header. Tapping a row in that list starts the
 * matching info activity. The file also defines the top-level loop, loopUntil, rowText and
 * clickRow helpers, which SearchFragmentTest imports. Each helper advances the main looper,
 * because list contents and search results arrive through posted work and background threads.
 */
package com.cylelix.books.ui

import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.cylelix.books.MainActivity
import com.cylelix.books.R
import com.cylelix.books.TestHost
import com.cylelix.books.ui.adapters.VerticalAudioBookAdapter
import com.cylelix.books.ui.adapters.VerticalFeedBookAdapter
import com.cylelix.books.ui.views.HorizontalAudiobookListView
import com.cylelix.books.ui.views.HorizontalEbookListView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    /**
     * A getter, so it reads the catalogue TestHost holds after setUp has started it.
     */
    private val data get() = TestHost.catalogue.data

    @Before
    fun setUp() = TestHost.start()

    @Test
    fun ebookPageShowsItsListsAndOpensAuthorAndCategoryLists() {
        val main = openStore()
        val popular = main.findViewById<HorizontalEbookListView>(R.id.popularView)
        val forYou = main.findViewById<HorizontalEbookListView>(R.id.forYouView)
        // Two levels above the popular list is the page that also holds the author recycler and
        // the categories button.
        val page = popular.parent.parent as View
        // Popular ebooks are the catalogue's award books, while for-you holds the whole catalogue;
        // the test polls until both counts match.
        loopUntil { popular.books.size == data.ebooks.count { it.award == true } && forYou.books.size == data.ebooks.size }
        assertEquals(data.ebooks.filter { it.award == true }.map { it.title }.toSet(), popular.books.map { it.title }.toSet())
        assertEquals("Arthur Conan Doyle", rowText(page.findViewById(R.id.recycler), 2, R.id.name))

        clickRow(page.findViewById(R.id.recycler), 2)
        // Only the most recent FirebaseAnalytics log line is checked, and it must carry
        // type=author_ebook.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").last().msg.contains("type=author_ebook"))
        val list = main.findViewById<RecyclerView>(R.id.rcv_numbers)
        // The progress bar going away marks the end of the author search.
        loopUntil { main.findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE }
        assertEquals("Arthur Conan Doyle", main.findViewById<TextView>(R.id.headerBooksListTextView).text)
        assertEquals(listOf("The Hound of the Baskervilles", "The Adventures of Sherlock Holmes"),
            (list.adapter as VerticalFeedBookAdapter).books.map { it.title })
        assertEquals("The Hound of the Baskervilles", rowText(list, 0, R.id.titleTextView))
        assertEquals("Arthur Conan Doyle", rowText(list, 0, R.id.authorTextView))
        clickRow(list, 1)
        assertEquals(EbookInfoActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        // Back returns to the store page; loop lets the page come back before the categories
        // button is looked up.
        main.onBackPressed()
        loop()
        val categories = pickCategory(main, R.id.popularView, "Action & Adventure")
        loopUntil { main.findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE }
        assertEquals("Action & Adventure", main.findViewById<TextView>(R.id.headerBooksListTextView).text)
        // Categories are listed in sorted order.
        assertEquals(categories.sorted(), categories)
        assertEquals(listOf("The War of the Worlds", "Lord Jim"),
            (main.findViewById<RecyclerView>(R.id.rcv_numbers).adapter as VerticalFeedBookAdapter).books.map { it.title })
    }

    @Test
    fun audiobookPageShowsItsListsAndOpensAuthorAndCategoryLists() {
        val main = openStore()
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        val popular = main.findViewById<HorizontalAudiobookListView>(R.id.popularList)
        val forYou = main.findViewById<HorizontalAudiobookListView>(R.id.forYouList)
        val byDownloads = data.audiobooks.sortedByDescending { it.downloads }.map { it.title }
        // The 25 most downloaded audiobooks go to popular and the rest to for-you: with 40 in the
        // catalogue, 25 and 15.
        loopUntil { popular.books.size == 25 && forYou.books.size == data.audiobooks.size - 25 }
        assertEquals(byDownloads.take(25).toSet(), popular.books.map { it.title }.toSet())
        assertEquals(byDownloads.drop(25).toSet(), forYou.books.map { it.title }.toSet())
        // A lambda, so each use finds the recycler on the page as it is at that moment.
        val authors = { (main.findViewById<View>(R.id.popularList).parent.parent as View).findViewById<RecyclerView>(R.id.recycler) }
        assertEquals("Bram Stoker", rowText(authors(), 0, R.id.name))

        clickRow(authors(), 0)
        main.onBackPressed() // leaving the list at once stops its search
        loop()
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        // Reopens the same author after the tab is selected again; this time the test waits for
        // the search to finish.
        clickRow(authors(), 0)
        val list = main.findViewById<RecyclerView>(R.id.rcv_numbers)
        // Waits both for the progress bar to go and for the two books by that author to be listed.
        loopUntil { main.findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE && list.adapter!!.itemCount == 2 }
        assertEquals("Bram Stoker", main.findViewById<TextView>(R.id.headerTextView).text)
        val books = (list.adapter as VerticalAudioBookAdapter).books
        assertEquals(setOf("The Jewel of Seven Stars", "The Lair of the White Worm"), books.map { it.title }.toSet())
        assertEquals(books[0].title, rowText(list, 0, R.id.titleTextView))
        assertEquals("Bram Stoker", rowText(list, 0, R.id.authorTextView))
        clickRow(list, 0)
        assertEquals(AudiobookInfoActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        main.onBackPressed()
        loop()
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        pickCategory(main, R.id.popularList, "Action")
        // The expected list holds every audiobook whose subject contains "Action".
        val action = data.audiobooks.filter { "Action" in it.subject }.map { it.title }.toSet()
        loopUntil { main.findViewById<RecyclerView>(R.id.rcv_numbers).adapter!!.itemCount == action.size }
        assertEquals(action, (main.findViewById<RecyclerView>(R.id.rcv_numbers).adapter as VerticalAudioBookAdapter).books.map { it.title }.toSet())
    }

    private fun openStore(): MainActivity {
        // Selecting navigation_store through the bottom navigation shows the store, and loop lets
        // it lay out.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_store
        loop()
        return main
    }

    /** Opens the categories dialog of the page holding [listId], taps [label] and returns the labels shown. */
    private fun pickCategory(main: Activity, listId: Int, label: String): List<String> {
        (main.findViewById<View>(listId).parent.parent as View).findViewById<View>(R.id.categories).performClick()
        loop()
        // The cast fails the test if the latest dialog is not an AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val recycler = dialog.findViewById<RecyclerView>(R.id.recyclerView)!!
        val labels = (0 until recycler.adapter!!.itemCount).map { rowText(recycler, it, R.id.title) }
        // label must be among the rows read above, since its index picks the row to tap.
        clickRow(recycler, labels.indexOf(label))
        assertTrue(!dialog.isShowing)
        return labels
    }
}

internal fun loop() {
    // Runs the main-looper tasks due within the next 100 ms of looper time.
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
}

internal fun loopUntil(done: () -> Boolean) {
    // The deadline is wall-clock time, because results come from background threads that the
    // looper does not control.
    val end = System.currentTimeMillis() + 10_000
    // Each pass idles the looper, then sleeps 50 ms so other threads can progress; after 10 s the
    // assertion fails with "timed out".
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        loop()
        Thread.sleep(50)
    }
    // One more pass lets work posted by the final update run before the caller checks anything.
    loop()
}

/** Scrolls [recycler] to [position] and returns the text of view [id] in that row. */
internal fun rowText(recycler: RecyclerView, position: Int, id: Int): String {
    // Scrolling, then looping, binds a view holder for the row; without it the !! below fails the
    // test.
    recycler.scrollToPosition(position)
    loop()
    return recycler.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()
}

internal fun clickRow(recycler: RecyclerView, position: Int) {
    recycler.scrollToPosition(position)
    loop()
    // Loops again after the click so the work the click posts runs before the caller checks the
    // result.
    recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    loop()
}
