/*
 * Tests AudiobookRecommendationWorker and EbookRecommendationWorker. Each is scheduled as unique
 * weekly work that needs a network, and a first SplashActivity launch already schedules both.
 * Running the work picks a for-you book, appends it to the RECOMMENDED collection and posts a
 * notification that opens its info screen. recommended() builds the worker through WorkManager's
 * configured factory, runs startWork and reads the book id back from the notification. The second
 * test seeds Realm so that only one candidate per kind remains, then shows that the work still
 * succeeds without a notification once none are left.
 */
package com.cylelix.books.workers

import android.app.Activity
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.cylelix.books.TestHost
import com.cylelix.books.TestHost.waitFor
import com.cylelix.books.collector.struct.feedbooks.Ebook
import com.cylelix.books.struct.Audiobook
import com.cylelix.books.struct.AudiobookCollection
import com.cylelix.books.struct.Chapter
import com.cylelix.books.struct.EbookCollection
import com.cylelix.books.struct.RealmAccess
import com.cylelix.books.struct.UserAudiobookProgress
import com.cylelix.books.ui.AudiobookInfoActivity
import com.cylelix.books.ui.EbookInfoActivity
import com.cylelix.books.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RecommendationWorkerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the shadow of the notification manager as it is at that moment.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() = TestHost.start()

    @Test
    fun splashSchedulesWeeklyWorkThatRecommendsAForYouBook() {
        // The first launch schedules both workers and stores the for-you books from the catalogue.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val access = RealmAccess()
        waitFor { access.getEbookCollection(RealmAccess.FOR_YOU) != null && access.getAudiobookCollection(RealmAccess.FOR_YOU) != null }
        val scheduled = listOf(AUDIOBOOK, EBOOK).map { work(it).id }
        AudiobookRecommendationWorker.scheduleWork(context)
        EbookRecommendationWorker.scheduleWork(context)
        // Scheduling again leaves the ids unchanged, so the existing unique work is kept, not
        // replaced.
        assertEquals(scheduled, listOf(AUDIOBOOK, EBOOK).map { work(it).id })

        val audiobooks = access.getAudiobookCollection(RealmAccess.FOR_YOU)!!.audiobooks.map { it.id }
        // 589 and 588 are the notification ids checked for the audiobook and ebook works.
        val audiobook = recommended(AUDIOBOOK, 589, AudiobookInfoActivity::class.java)!!
        // The pick must lie past the first third of the for-you list: with 30 ids, drop(10) leaves
        // the last 20.
        assertTrue(audiobook in audiobooks.drop(audiobooks.size / 3))
        // RECOMMENDED holds exactly the book just recommended.
        assertEquals(listOf(audiobook), access.getAudiobookCollection(RealmAccess.RECOMMENDED)!!.audiobooks.map { it.id })

        val ebooks = access.getEbookCollection(RealmAccess.FOR_YOU)!!.ebooks.map { it.id }
        val ebook = recommended(EBOOK, 588, EbookInfoActivity::class.java)!!
        assertTrue(ebook in ebooks.drop(ebooks.size / 3))
        assertEquals(listOf(ebook), access.getEbookCollection(RealmAccess.RECOMMENDED)!!.ebooks.map { it.id })
        // Both notifications show the cover fetched from the catalogue.
        assertTrue(notifications.allNotifications.all { it.getLargeIcon() != null })
    }

    @Test
    fun skipsDownloadedRecommendedAndStartedBooksAndNeedsNoCover() {
        // A file that exists on disk, so a book whose filePath points at it counts as downloaded.
        val file = File(context.filesDir, "a").apply { writeText("x") }
        // Of the four audiobooks, index 0 is downloaded, 1 already recommended and 2 started,
        // which leaves only index 3.
        val audiobooks = TestHost.catalogue.data.audiobooks.take(4).map { item -> Audiobook().apply { id = item.id } }
        audiobooks[0].chapters.add(Chapter().also { it.audioURL = "a"; it.filePath = file.path; it.audiobook = audiobooks[0] })
        // Of the three ebooks, index 0 is downloaded and 1 already recommended, which leaves only
        // index 2.
        val ebooks = TestHost.catalogue.data.ebooks.take(3).map { item -> Ebook().apply { id = item.id } }
        ebooks[0].filePath = file.path
        RealmAccess().run {
            saveAudioBookCollection(AudiobookCollection().apply { this.audiobooks.addAll(audiobooks) }, RealmAccess.FOR_YOU)
            saveAudioBookCollection(AudiobookCollection().apply { this.audiobooks.add(audiobooks[1]) }, RealmAccess.RECOMMENDED)
            saveUserAudiobookProgress(UserAudiobookProgress(audiobooks[2].id))
            saveEbookCollection(EbookCollection().apply { this.ebooks.addAll(ebooks) }, RealmAccess.FOR_YOU)
            saveEbookCollection(EbookCollection().apply { this.ebooks.add(ebooks[1]) }, RealmAccess.RECOMMENDED)
        }
        AudiobookRecommendationWorker.scheduleWork(context)
        EbookRecommendationWorker.scheduleWork(context)

        // The one book left has no cover; it is recommended all the same.
        assertEquals(audiobooks[3].id, recommended(AUDIOBOOK, 589, AudiobookInfoActivity::class.java))
        assertEquals(ebooks[2].id, recommended(EBOOK, 588, EbookInfoActivity::class.java))
        // Clearing the notifications means that a null below shows the second run posted nothing.
        context.getSystemService(NotificationManager::class.java).cancelAll()
        // With no candidate left the work shows nothing and still succeeds.
        assertNull(recommended(AUDIOBOOK, 589, AudiobookInfoActivity::class.java))
        assertNull(recommended(EBOOK, 588, EbookInfoActivity::class.java))
        // The earlier recommendation stays and the new one is appended after it.
        assertEquals(listOf(audiobooks[1].id, audiobooks[3].id),
            RealmAccess().getAudiobookCollection(RealmAccess.RECOMMENDED)!!.audiobooks.map { it.id })
    }

    private fun work(name: String): WorkInfo {
        val infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()
        // Exactly one entry for the unique name, and it must still be waiting.
        assertEquals(1, infos.size)
        assertEquals(WorkInfo.State.ENQUEUED, infos[0].state)
        return infos[0]
    }

    /**
     * Runs the scheduled weekly work as WorkManager does when it is due: the worker is made by
     * WorkManager's factory and its doWork runs on a background thread. Returns the id of the book
     * the notification opens, or null when no notification is shown.
     */
    private fun recommended(name: String, notificationId: Int, details: Class<out Activity>): String? {
        // WorkManagerImpl gives access to the work database, task executor and configuration
        // needed to run the work by hand.
        val manager = WorkManagerImpl.getInstance(context)
        val spec = manager.workDatabase.workSpecDao().getWorkSpec(work(name).id.toString())
        // The stored spec must repeat every seven days and require a connected network.
        assertEquals(TimeUnit.DAYS.toMillis(7), spec.intervalDuration)
        assertEquals(NetworkType.CONNECTED, spec.constraints.requiredNetworkType)
        val tasks = manager.workTaskExecutor
        // Run attempt 0, and an executor that starts a new thread for each task, so doWork runs
        // off the test thread.
        val parameters = WorkerParameters(UUID.fromString(spec.id), spec.input, emptyList(), WorkerParameters.RuntimeExtras(),
            0, Executor { Thread(it).start() }, tasks, manager.configuration.workerFactory,
            WorkProgressUpdater(manager.workDatabase, tasks), WorkForegroundUpdater(manager.workDatabase, manager.processor, tasks))
        val worker = manager.configuration.workerFactory.createWorkerWithDefaultFallback(context, spec.workerClassName, parameters)!!
        // get() blocks until the work ends; it must report success even when nothing was
        // recommended.
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get())

        val notification = notifications.getNotification(notificationId) ?: return null
        // The notification's PendingIntent is unwrapped to the intent it would start.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(details.name, tap.component?.className)
        assertTrue(tap.getBooleanExtra("IS_RECOMMENDATION", false))
        // The info screen receives the book through the BOOK_ID extra, together with the
        // IS_RECOMMENDATION flag.
        return tap.getStringExtra("BOOK_ID")
    }

    companion object {
        const val AUDIOBOOK = "audiobook_recommendation"
        const val EBOOK = "ebook_recommendation"
    }
}
