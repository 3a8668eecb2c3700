/*
 * Robolectric tests for the audiobook details screen, using books that ArchiveCollector finds by
 * title. Each test fetches a book and opens AudiobookInfoActivity through its own startActivity
 * helper, called on a plain host activity. It then clicks views and checks what follows: the
 * started intents, the records read back through RealmAccess, and the requests in the
 * DownloadManager shadow. The assertion helpers idle the main looper before reading views, so
 * queued UI updates land first. The download tests read the download ids the screen enqueued from
 * RealmAccess and finish them with TestHost.complete.
 */
package com.cylelix.books.ui

import android.app.Activity
import android.app.DownloadManager
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.cylelix.books.PlayerService
import com.cylelix.books.R
import com.cylelix.books.TestHost
import com.cylelix.books.TestHost.complete
import com.cylelix.books.TestHost.waitFor
import com.cylelix.books.collector.ArchiveCollector
import com.cylelix.books.struct.Audiobook
import com.cylelix.books.struct.RealmAccess
import com.cylelix.books.struct.UserAudiobookProgress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class AudiobookInfoActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use wraps the current DownloadManager in its shadow, whose recorded
     * requests the download tests look up by id.
     */
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))

    @Before
    fun setUp() = TestHost.start()

    @Test
    fun detailsShowTheBookAndListenStartsThePlayerAndRefreshesForYou() {
        val book = fetch("The Time Machine")
        val activity = open(book)
        assertEquals("The Time Machine", text(activity, R.id.titleTextView))
        assertEquals(book.author, text(activity, R.id.authorTextView))
        assertEquals(book.formattedDescription, text(activity, R.id.description))
        assertEquals(book.chapters.map { it.title }, book.chapters.indices.map { row(activity, it).findViewById<TextView>(R.id.title).text })
        // On the first opening the tagged fragment is shown; the last step checks that reopening
        // the same book does not show it again.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("MyCustomFragment"))

        activity.findViewById<Button>(R.id.buttonRead).performClick()
        // With no saved progress, Listen starts the player service at chapter 0; the -1 defaults
        // make a missing extra fail the check.
        val service = shadowOf(app).nextStartedService
        assertEquals(PlayerService.ACTION_SET_AUDIOBOOK, service.action)
        assertEquals(book.id, service.getStringExtra(PlayerService.AUDIOBOOK_ID))
        assertEquals(0, service.getIntExtra(PlayerService.CHAPTER_INDEX_EXTRA, -1))
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals(book.id, player.getStringExtra("AUDIOBOOK_ID"))
        // The FOR_YOU collection fills only after Listen, so the test waits until it has books,
        // then checks that all of them carry the category Science.
        waitFor { RealmAccess().getAudiobookCollection(RealmAccess.FOR_YOU)?.audiobooks?.isNotEmpty() == true }
        assertEquals(setOf("Science"), RealmAccess().getAudiobookCollection(RealmAccess.FOR_YOU)!!.audiobooks.map { it.category }.toSet())

        assertNull(open(book).supportFragmentManager.findFragmentByTag("MyCustomFragment"))
    }

    @Test
    fun savedProgressContinuesAChapterRowPlaysItAndAFinishedBookStartsOver() {
        val book = fetch("The Time Machine")
        // Saved progress of chapter 1 at time 5000 turns the button into Continue, and both values
        // must reach the service and the player unchanged.
        RealmAccess().saveUserAudiobookProgress(UserAudiobookProgress(book.id, 1, 5000))
        var activity = open(book)
        assertEquals("Continue", text(activity, R.id.buttonRead))
        activity.findViewById<Button>(R.id.buttonRead).performClick()
        assertStarted(activity, 1, 5000)

        // A chapter row starts playback at its own index, here 2, rather than at the saved chapter
        // 1.
        row(activity, 2).performClick()
        assertEquals(2, shadowOf(app).nextStartedService.getIntExtra(PlayerService.CHAPTER_INDEX_EXTRA, -1))
        assertEquals(PlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // Once the progress is marked finished, the screen offers Listen again and restarts at
        // chapter 0, time 0, ignoring the stored chapter 2.
        RealmAccess().saveUserAudiobookProgress(UserAudiobookProgress(book.id, 2, 0).apply { finished = true })
        activity = open(RealmAccess().getAudiobook(book.id)!!)
        assertEquals("Listen", text(activity, R.id.buttonRead))
        activity.findViewById<Button>(R.id.buttonRead).performClick()
        assertStarted(activity, 0, 0)
    }

    @Test
    fun chapterRowsAndMenuDownloadAndDeleteAndFollowEachChange() {
        val book = fetch("The Time Machine")
        val activity = open(book)
        val chapter = RealmAccess().getAudiobook(book.id)!!.chapters[0]
        // Before any download the menu offers only download; delete shows while a chapter download
        // is queued or done, and hides again once it is removed.
        assertMenu(activity, download = true, delete = false)
        row(activity, 0).findViewById<ImageView>(R.id.downloadButton).performClick()
        idle()
        // The row click stores a download id through RealmAccess, and that id keys the
        // DownloadManager request checked below.
        val id = RealmAccess().getDownloadInfo(chapter)!!.downloadId
        val request = shadowOf(downloads.getRequest(id))
        assertEquals(chapter.audioURL, request.uri.toString())
        val name = Uri.parse(chapter.audioURL).lastPathSegment
        // The request saves under the app's external files folder, in a folder named by the book
        // id, with the URL's last path segment as the file name; for example, a URL ending in
        // /x.mp3 for book b goes to <external>/b/x.mp3.
        assertEquals(File(app.getExternalFilesDir(null), book.id + "/" + name).path, request.destination.path)
        assertIcon(activity, 0, R.drawable.progress_download)
        assertMenu(activity, download = true, delete = true)

        complete(id, true)
        // After a successful completion the stored file name is that segment with an F prefix, so
        // x.mp3 becomes Fx.mp3.
        assertEquals("F$name", File(chapter.filePath).name)
        assertTrue(File(chapter.filePath).exists())
        assertIcon(activity, 0, R.drawable.check)

        // Clicking the icon of a downloaded chapter deletes its file instead of downloading it
        // again, and the icon goes back to download.
        row(activity, 0).findViewById<ImageView>(R.id.downloadButton).performClick()
        idle()
        assertFalse(File(chapter.filePath).exists())
        assertIcon(activity, 0, R.drawable.download)
        assertMenu(activity, download = true, delete = false)

        activity.onOptionsItemSelected(activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.download))
        // The menu download enqueues every chapter and its records can appear after the call
        // returns, so the test waits for all of them, then matches each request URL to its chapter
        // in order.
        waitFor { book.chapters.all { RealmAccess().getDownloadInfo(it) != null } }
        val ids = book.chapters.map { RealmAccess().getDownloadInfo(it)!!.downloadId }
        assertEquals(book.chapters.map { it.audioURL }, ids.map { shadowOf(downloads.getRequest(it)).uri.toString() })
        assertMenu(activity, download = true, delete = true)

        activity.onOptionsItemSelected(activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.delete))
        idle()
        // Menu delete removes each queued request and each chapter's download record.
        assertTrue(ids.all { downloads.getRequest(it) == null })
        assertTrue(book.chapters.all { RealmAccess().getDownloadInfo(it) == null })
        assertMenu(activity, download = true, delete = false)
    }

    @Test
    fun failedChapterDownloadIsEnqueuedAgainUntilTheThirdTryThenTheErrorShows() {
        val book = fetch("The Time Machine")
        val activity = open(book)
        row(activity, 1).findViewById<ImageView>(R.id.downloadButton).performClick()
        // Each failed completion re-enqueues the chapter with tries one higher and shows no toast;
        // after the third failure the record is dropped and the downloading_error toast shows.
        for (tries in 1..3) {
            val info = RealmAccess().getDownloadInfo(book.chapters[1])!!
            assertEquals(tries, info.tries)
            assertNull(ShadowToast.getTextOfLatestToast())
            complete(info.downloadId, false)
        }
        assertNull(RealmAccess().getDownloadInfo(book.chapters[1]))
        assertEquals(app.getString(R.string.downloading_error), ShadowToast.getTextOfLatestToast())
        assertIcon(activity, 1, R.drawable.download)
    }

    /**
     * The service and the player activity must carry the same chapter and time; the activity takes
     * the time as a long extra, so 5000 is compared as 5000L.
     */
    private fun assertStarted(activity: Activity, chapter: Int, time: Int) {
        val service = shadowOf(app).nextStartedService
        assertEquals(chapter, service.getIntExtra(PlayerService.CHAPTER_INDEX_EXTRA, -1))
        assertEquals(time, service.getIntExtra(PlayerService.TIME_EXTRA, -1))
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(chapter, player.getIntExtra("CHAPTER_ID", -1))
        assertEquals(time.toLong(), player.getLongExtra("TIME_ID", -1))
    }

    private fun assertMenu(activity: AudiobookInfoActivity, download: Boolean, delete: Boolean) {
        // Idles first, so the toolbar menu reflects the latest download state.
        idle()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        assertEquals(download, menu.findItem(R.id.download).isVisible)
        assertEquals(delete, menu.findItem(R.id.delete).isVisible)
    }

    private fun assertIcon(activity: AudiobookInfoActivity, position: Int, drawable: Int) {
        idle()
        val icon = row(activity, position).findViewById<ImageView>(R.id.downloadButton)
        // Compares the resource id that the row icon's drawable was created from.
        assertEquals(drawable, shadowOf(icon.drawable).createdFromResId)
    }

    /**
     * Works only for rows the RecyclerView has laid out; the !! fails the test when the position
     * has no view holder.
     */
    private fun row(activity: Activity, position: Int) =
        activity.findViewById<RecyclerView>(R.id.chapterRecycler).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Runs an ArchiveCollector search for the title and keeps every book it reports, then waits
     * for one whose title matches exactly and returns the first such book.
     */
    private fun fetch(title: String): Audiobook {
        val found = ArrayList<Audiobook>()
        ArchiveCollector().apply {
            onBookFoundCallback = object : ArchiveCollector.OnBookFoundCallback {
                override fun onBookFound(audiobook: Audiobook) {
                    found.add(audiobook)
                }
            }
            getSearchTermAudiobooks(title)
        }
        waitFor { found.any { it.title == title } }
        return found.first { it.title == title }
    }

    /**
     * Lets AudiobookInfoActivity.startActivity build the intent, then launches the screen from
     * that captured intent, so the extras are the ones the app itself sends.
     */
    private fun open(book: Audiobook): AudiobookInfoActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        AudiobookInfoActivity.startActivity(host, book)
        return Robolectric.buildActivity(AudiobookInfoActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }


    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Runs the tasks queued on the main looper, so posted UI updates are applied before views are
     * read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
