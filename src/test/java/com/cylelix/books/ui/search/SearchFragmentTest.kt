/*
 * Tests SearchFragment in MainActivity's search tab. A term is typed into the MaterialSearchBar's
 * text field and submitted with the IME search action. Results fill an audiobook list and an ebook
 * list, each with a header that reads "Tap here to get more results" or a not-found line, and
 * tapping a list opens its full result list. The store test's looper helpers drive the waits. The
 * second test checks that a catalogue that cannot be reached shows no toast, while a failure
 * worded as an unknown host shows the no-network toast.
 */
package com.cylelix.books.ui.search

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylelix.books.MainActivity
import com.cylelix.books.R
import com.cylelix.books.TestHost
import com.cylelix.books.ui.EbookInfoActivity
import com.cylelix.books.ui.clickRow
import com.cylelix.books.ui.loop
import com.cylelix.books.ui.loopUntil
import com.cylelix.books.ui.views.HorizontalAudiobookListView
import com.cylelix.books.ui.views.HorizontalEbookListView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mancj.materialsearchbar.MaterialSearchBar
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

@RunWith(RobolectricTestRunner::class)
class SearchFragmentTest {
    private lateinit var main: MainActivity
    /**
     * Getters, so each access looks the view up in the current layout.
     */
    private val audiobooks get() = main.findViewById<HorizontalAudiobookListView>(R.id.audiobookList)
    private val ebooks get() = main.findViewById<HorizontalEbookListView>(R.id.ebookList)
    private val moreResults = "Tap here to get more results"

    @Before
    fun setUp() {
        TestHost.start()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Opens the search tab before every test; loop lets the fragment show.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_search
        loop()
    }

    @Test
    fun searchShowsTenOfEachAndHeadersOpenTheFullLists() {
        // The search field already has focus when the tab opens.
        assertTrue(field().hasFocus())
        search("holmes")
        // Two searches sent back to back; the lists must end up showing results for the later
        // term, "the".
        search("the")
        // Audiobooks are cut at ten; the ebook search for this term returns nine.
        loopUntil { audiobooks.books.size == 10 && ebooks.books.size == 9 }
        // About a second more of looping checks that no late result changes the count afterwards.
        repeat(20) { loop(); Thread.sleep(50) }
        assertEquals(10, audiobooks.books.size)
        assertEquals(listOf(moreResults, moreResults), listOf(header(audiobooks), header(ebooks)))
        clickRow(ebooks.findViewById(R.id.bookRecycler), 0)
        assertEquals(EbookInfoActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        audiobooks.performClick()
        // Tapping the audiobook list opens the full result list of 26 items for "the".
        loopUntil { main.findViewById<RecyclerView>(R.id.rcv_numbers)?.adapter?.itemCount == 26 }
        main.onBackPressed()
        loop()
        search("holmes")
        // "holmes" matches two audiobooks and one ebook, yet both headers still read the
        // more-results line.
        loopUntil { audiobooks.books.size == 2 && ebooks.books.size == 1 }
        repeat(5) { loop(); Thread.sleep(50) }
        assertEquals(setOf("The Sign of the Four", "The Hound of the Baskervilles"), audiobooks.books.map { it.title }.toSet())
        assertEquals(listOf(moreResults, moreResults), listOf(header(audiobooks), header(ebooks)))
        ebooks.performClick()
        loopUntil { main.findViewById<RecyclerView>(R.id.rcv_numbers)?.adapter?.itemCount == 1 }
    }

    @Test
    fun noMatchSaysSoAndOnlyAnUnknownHostToasts() {
        search("zzzz")
        loopUntil { header(audiobooks) == "No audiobooks found" && header(ebooks) == "No ebooks found" }
        // Restarts TestHost with the catalogue unreachable; the fragment stays as it is.
        TestHost.start(catalogueReachable = false)
        search("the")
        loopUntil { header(audiobooks) == "No audiobooks found" && header(ebooks) == "No ebooks found" }
        // Failing to reach the catalogue here shows the same not-found headers and no toast.
        assertNull(ShadowToast.getLatestToast())

        // How Android words a failed host lookup.
        val fragment = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments[0]
        (fragment as SearchFragment).onFinishedWithFailure("Unable to resolve host \"catalog.feedbooks.com\": No address associated with hostname")
        assertEquals("No network connection. Connect to the Internet and try again.", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The search bar's first child is the text field the user types into.
     */
    private fun field() = main.findViewById<MaterialSearchBar>(R.id.searchBar).getChildAt(0) as EditText

    private fun search(term: String) {
        field().setText(term)
        // Sends the IME search action, as the keyboard's search key would.
        field().onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    private fun header(list: View) = list.findViewById<TextView>(R.id.headerDesc).text.toString()
}
