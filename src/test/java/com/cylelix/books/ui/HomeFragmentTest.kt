/*
 * Robolectric tests for the home screen in MainActivity. With nothing stored, it shows for-you
 * recommendation cards. Once books have been opened, a continue card shows the most recent
 * unfinished book across stored ebooks and audiobook progress. Books are built from
 * TestHost.catalogue entries and saved through RealmAccess before MainActivity is created, so the
 * screen reads them on its first load.
 */
package com.cylelix.books.ui

import android.view.View
import android.widget.TextView
import com.cylelix.books.MainActivity
import com.cylelix.books.R
import com.cylelix.books.TestHost
import com.cylelix.books.TestHost.waitFor
import com.cylelix.books.collector.struct.feedbooks.Ebook
import com.cylelix.books.struct.Audiobook
import com.cylelix.books.struct.RealmAccess
import com.cylelix.books.struct.UserAudiobookProgress
import com.cylelix.books.ui.views.BigBookHeaderView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    @Before
    fun setUp() = TestHost.start()

    @Test
    fun withoutHistoryHomeRecommendsForYouBooks() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val audiobookCard = main.findViewById<BigBookHeaderView>(R.id.audiobookRecommendation)
        val ebookCard = main.findViewById<BigBookHeaderView>(R.id.ourRecommendation)
        // The cards fill in after loading, so the test waits until both hold a book.
        waitFor { audiobookCard.audiobook != null && ebookCard.ebook != null }

        assertEquals(View.GONE, main.findViewById<View>(R.id.continueReading).visibility)
        assertEquals(View.VISIBLE, audiobookCard.visibility)
        // With nothing stored, the for-you books are the catalogue's second page of popular
        // audiobooks and its most popular ebook first.
        val forYou = TestHost.catalogue.data.audiobooks.sortedByDescending { it.downloads }.drop(25).map { it.title }
        // drop(25) skips the 25 most downloaded audiobooks, leaving what the comment calls the
        // second page; the card may show any of those.
        assertTrue(title(audiobookCard) in forYou)
        assertEquals(TestHost.catalogue.data.ebooks.maxByOrNull { it.downloads }!!.title, title(ebookCard))
    }

    @Test
    fun continueCardShowsTheLastReadEbookAndOpensIt() {
        // The ebook opened at 2000 is later than the audiobook and its progress at 1000, so the
        // card continues the ebook and the audiobook recommendation is hidden.
        val ebook = ebook(0, lastOpenDate = 2000)
        save(audiobook(0, lastOpenDate = 1000), Date(1000))
        RealmAccess().run { saveEbook(ebook); close() }

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val card = main.findViewById<BigBookHeaderView>(R.id.continueReading)

        assertEquals(View.VISIBLE, card.visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.audiobookRecommendation).visibility)
        assertEquals("Continue reading", card.headerText.text)
        assertEquals(ebook.title, title(card))
        card.button.performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(EbookInfoActivity::class.java.name, next.component?.className)
        // The card opens the ebook details screen, with the ebook id under BOOK_ID.
        assertEquals(ebook.id, next.getStringExtra("BOOK_ID"))
    }

    @Test
    fun continueCardPrefersALaterUnfinishedAudiobook() {
        // Both audiobooks are later than the ebook opened at 1000. The newer one, with progress at
        // 3000, is finished, so the card picks the unfinished one with progress at 2000.
        val listening = audiobook(1, lastOpenDate = 3000)
        save(listening, Date(2000))
        save(audiobook(2, lastOpenDate = 4000), Date(3000), finished = true)
        RealmAccess().run { saveEbook(ebook(0, lastOpenDate = 1000)); close() }

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val card = main.findViewById<BigBookHeaderView>(R.id.continueReading)

        assertEquals("Continue listening", card.headerText.text)
        assertEquals(listening.title, title(card))
        card.button.performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(AudiobookInfoActivity::class.java.name, next.component?.className)
        assertEquals(listening.id, next.getStringExtra("BOOK_ID"))
    }

    private fun title(card: View) = card.findViewById<TextView>(R.id.titleTextView).text.toString()

    /**
     * Builds an unsaved Audiobook from a catalogue entry, with only id, title, author and
     * lastOpenDate set.
     */
    private fun audiobook(index: Int, lastOpenDate: Long) = Audiobook().apply {
        val item = TestHost.catalogue.data.audiobooks[index]
        id = item.id
        title = item.title
        author = item.creator
        this.lastOpenDate = lastOpenDate
    }

    private fun ebook(index: Int, lastOpenDate: Long) = Ebook().apply {
        val item = TestHost.catalogue.data.ebooks[index]
        id = item.id
        title = item.title
        author = item.author
        // The cover URL points at the test catalogue's HTTP base.
        coverBig = "${TestHost.catalogue.httpBase}/feedbooks/cover/${item.id}.jpg"
        this.lastOpenDate = lastOpenDate
    }

    /** Stores the book and its progress as the player does. */
    private fun save(audiobook: Audiobook, date: Date, finished: Boolean = false) = RealmAccess().run {
        saveAudioBook(audiobook)
        // The progress is chapter 0, time 10, stamped with the given date and finished flag.
        saveUserAudiobookProgress(UserAudiobookProgress(audiobook.id, 0, 10).also { it.date = date; it.finished = finished })
        close()
    }
}
