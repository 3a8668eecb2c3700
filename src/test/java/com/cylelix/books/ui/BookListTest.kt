/*
 * Robolectric tests for the book list screens and for the collectors that fill them. Some tests
 * drive real collectors or MainActivity navigation and then wait, with loopUntil or repeated loop
 * calls and short sleeps, for conditions that background work makes true. Two tests point a
 * collector at a local HttpServer through a system property, then record or fake the answers. They
 * stop the server in finally, so a failed assertion does not leave it running. The cancellation
 * and leave-and-return tests check that a search whose screen or collector moved on adds no books
 * twice.
 */
package com.cylelix.books.ui

import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.cylelix.books.MainActivity
import com.cylelix.books.R
import com.cylelix.books.TestHost
import com.cylelix.books.collector.ArchiveCollector
import com.cylelix.books.collector.FeedbooksCollector
import com.cylelix.books.collector.struct.feedbooks.Ebook
import com.cylelix.books.struct.Audiobook
import com.cylelix.books.ui.adapters.VerticalFeedBookAdapter
import com.cylelix.books.ui.views.ListActivity
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BookListTest {

    @Before
    fun setUp() = TestHost.start()

    @Test
    fun ebookDetailsAuthorOpensTheAuthorsEbooks() {
        var book: Ebook? = null
        FeedbooksCollector().apply {
            onBookFoundCallback = object : FeedbooksCollector.OnBookFoundCallback {
                // Keeps only the first ebook reported; later callbacks leave it unchanged.
                override fun onBookFound(ebook: Ebook) { book = book ?: ebook }
            }
        }.getQueryBooks("Baskervilles")
        loopUntil { book != null }
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Opened through the app's startActivity helper, so the details screen gets the intent
        // extras the app sends.
        EbookInfoActivity.startActivity(host, book!!)
        val details = Robolectric.buildActivity(EbookInfoActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()

        details.findViewById<View>(R.id.authorTextView).performClick()
        val list = Robolectric.buildActivity(ListActivity::class.java, shadowOf(details).nextStartedActivity).setup().get()
        // The list is ready once its progress bar is gone; then the header must hold the author's
        // name and the adapter the author's books, in the order listed.
        loopUntil { list.findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE }
        assertEquals("Arthur Conan Doyle", list.findViewById<TextView>(R.id.headerBooksListTextView).text)
        assertEquals(listOf("The Hound of the Baskervilles", "The Adventures of Sherlock Holmes"),
            (list.findViewById<RecyclerView>(R.id.rcv_numbers).adapter as VerticalFeedBookAdapter).books.map { it.title })
    }

    @Test
    fun authorIdRequestCarriesOnlyTheAuthorsId() {
        val queries = LinkedBlockingQueue<String>()
        // Port 0 lets the OS pick a free loopback port; a backlog of 0 uses the system default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Records each raw query and answers 404 with no body (length -1), since only the request
        // itself is checked.
        server.createContext("/") { queries.add(it.requestURI.rawQuery); it.sendResponseHeaders(404, -1); it.close() }
        server.start()
        // The collector is expected to build its request on this base URL, so the request reaches
        // the local server.
        System.setProperty("books.feedbooks.base_url", "http://127.0.0.1:${server.address.port}/")
        try {
            FeedbooksCollector().getAuthorIdBooks("13")
            // poll waits up to five seconds and gives null if no request came, failing the assert;
            // the query must hold exactly lang=en and the author id.
            assertEquals("lang=en&author_id=13", queries.poll(5, TimeUnit.SECONDS))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun listsWithNoMatchStopLoadingWithoutToast() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = main.findNavController(R.id.nav_host_fragment)
        // Each list screen takes its query under its own SEARCH_QUERY key.
        for ((destination, key) in listOf(R.id.navigation_ebook_list to FeedbookListFragment.SEARCH_QUERY,
                R.id.navigation_audiobook_list to AudiobookListFragment.SEARCH_QUERY)) {
            nav.navigate(destination, bundleOf(key to "zzzz"))
            loop()
            loopUntil { main.findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE }
            // Even with no match, the progress bar must hide and the adapter stay empty, and
            // neither list may show a toast.
            assertEquals(0, main.findViewById<RecyclerView>(R.id.rcv_numbers).adapter!!.itemCount)
        }
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun audiobookListLeftWhileLoadingShowsItsBooksOnceOnReturn() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = main.findNavController(R.id.nav_host_fragment)
        nav.navigate(R.id.navigation_audiobook_list, bundleOf(AudiobookListFragment.SEARCH_QUERY to "holmes"))
        loop()
        nav.navigate(R.id.navigation_home)
        // Leaves the list while its search may still be running, and gives background work about a
        // second (20 × 50 ms) while the list is off screen.
        repeat(20) { loop(); Thread.sleep(50) }

        nav.popBackStack()
        loopUntil { main.findViewById<ProgressBar>(R.id.progressBar)?.visibility == View.GONE }
        repeat(10) { loop(); Thread.sleep(50) }
        // Exactly two items must show after returning; the extra loops give any repeated delivery
        // time to add more.
        assertEquals(2, main.findViewById<RecyclerView>(R.id.rcv_numbers).adapter!!.itemCount)
    }

    @Test
    fun cancelledAudiobookSearchReportsNoMoreBooksOnceTheNextStarts() {
        val collector = ArchiveCollector()
        val found = ArrayList<Audiobook>()
        var finished = false
        collector.onBookFoundCallback = object : ArchiveCollector.OnBookFoundCallback {
            override fun onBookFound(audiobook: Audiobook) {
                found.add(audiobook)
                // As the list screen does when it is left and shown again.
                collector.cancelCollecting()
                collector.getSearchTermAudiobooks("zzzz")
            }
        }
        collector.onSearchingFinished = object : ArchiveCollector.OnSearchingFinishedCallback {
            override fun onAudiobookSearchingFinished() { finished = true }
            override fun onAudiobookSearchingFinishedWithFailure(message: String?) {}
        }

        collector.getSearchTermAudiobooks("holmes")
        // The wait ends when the second search finishes; the extra loops give the cancelled first
        // search time to report more books, which would push the count past one.
        loopUntil { finished }
        repeat(20) { loop(); Thread.sleep(50) }

        assertEquals(1, found.size)
    }

    @Test
    fun archiveAnswersWithoutResultsOrMetadataEndTheSearchAndSkipTheBook() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every request gets an empty JSON object, 2 bytes long, with neither results nor
        // metadata.
        server.createContext("/") { it.sendResponseHeaders(200, 2); it.responseBody.write("{}".toByteArray()); it.close() }
        server.start()
        System.setProperty("books.archive.base_url", "http://127.0.0.1:${server.address.port}/")
        try {
            val collector = ArchiveCollector()
            val found = ArrayList<Audiobook>()
            var failure: String? = null
            collector.onBookFoundCallback = object : ArchiveCollector.OnBookFoundCallback {
                override fun onBookFound(audiobook: Audiobook) { found.add(audiobook) }
            }
            collector.onSearchingFinished = object : ArchiveCollector.OnSearchingFinishedCallback {
                override fun onAudiobookSearchingFinished() {}
                override fun onAudiobookSearchingFinishedWithFailure(message: String?) { failure = message }
            }

            collector.getSearchTermAudiobooks("holmes")
            // An answer without results must end the search through the failure callback, so the
            // wait is on a non-null message.
            loopUntil { failure != null }
            // A details answer with no metadata must not report a book, so found must stay empty.
            collector.getAudiobookDetails("no-such-book")
            loop()
            assertTrue(found.isEmpty())
        } finally {
            server.stop(0)
        }
    }
}
