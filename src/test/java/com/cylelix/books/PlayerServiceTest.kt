/*
 * Drives PlayerService under Robolectric along the paths Android would use: queued start intents,
 * media button and noisy broadcasts, notification actions, a media browser connection and
 * MediaControllerCompat on the service's session token. Three shadows play the system's media
 * session service. SystemMediaSession records each constructed session in a shared list,
 * SystemMediaController finds its session by identical token, and SystemTransportControls turns
 * transport calls into calls on that session's ISessionCallback. Checks poll through waitFor while
 * playback and catalogue threads run, and tearDown destroys every built service and empties both
 * lists.
 */
package com.cylelix.books

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.ISessionCallback
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import androidx.media.MediaBrowserServiceCompat
import com.cylelix.books.PlayerTests.app
import com.cylelix.books.PlayerTests.catalogueBook
import com.cylelix.books.PlayerTests.pixel
import com.cylelix.books.PlayerTests.placeholderPixel
import com.cylelix.books.PlayerTests.waitFor
import com.cylelix.books.collector.ArchiveCollector
import com.cylelix.books.helpers.MyMediaButtonReceiver
import com.cylelix.books.struct.Audiobook
import com.cylelix.books.struct.RealmAccess
import com.cylelix.books.struct.UserAudiobookProgress
import com.cylelix.books.ui.PlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.util.Date
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Plays the system's media session service, which Robolectric leaves out: a session's metadata and
 * session activity reach the controllers of its token, and a controller's transport controls and
 * media keys reach the session's callback, as the system's calls to its ISessionCallback would.
 */
@Implements(MediaSession::class)
class SystemMediaSession : ShadowMediaSession() {
    @RealObject private lateinit var session: MediaSession
    var data: MediaMetadata? = null
    var activity: PendingIntent? = null
    /**
     * The session's private callback stub, read by reflection: the object the system process would
     * call for transport controls and media keys.
     */
    val callback: ISessionCallback get() = ReflectionHelpers.getField(session, "mCbStub")

    @Implementation
    fun __constructor__(context: Context, tag: String, sessionInfo: Bundle?) {
        // Runs the real constructor so the session builds its token and stub, then records this
        // shadow for controllers to find.
        Shadow.invokeConstructor(MediaSession::class.java, session, ClassParameter.from(Context::class.java, context),
            ClassParameter.from(String::class.java, tag), ClassParameter.from(Bundle::class.java, sessionInfo))
        sessions.add(this)
    }

    @Implementation
    fun setMetadata(metadata: MediaMetadata?) {
        data = metadata
        // Only controllers on this exact token object are told, and delivery is posted to the main
        // looper, so listeners see new metadata once the looper is drained.
        for (controller in controllers.filter { it.token === session.sessionToken }) {
            Handler(Looper.getMainLooper()).post { controller.callbacks.forEach { it.onMetadataChanged(metadata) } }
        }
    }

    @Implementation
    fun setSessionActivity(pendingIntent: PendingIntent?) {
        activity = pendingIntent
    }

    companion object {
        /**
         * Shared across tests; tearDown empties both lists so a test never reaches sessions or
         * controllers built before it.
         */
        val sessions = ArrayList<SystemMediaSession>()
        val controllers = ArrayList<SystemMediaController>()
        /**
         * Picks the latest session with this token, or null; the getters pass null on, while media
         * keys and transport controls throw on it through !!.
         */
        fun of(token: MediaSession.Token) = sessions.lastOrNull { it.session.sessionToken === token }
    }
}

@Implements(MediaController::class)
class SystemMediaController : ShadowMediaController() {
    @RealObject private lateinit var controller: MediaController
    val token: MediaSession.Token get() = controller.sessionToken

    @Implementation
    override fun __constructor__(context: Context, token: MediaSession.Token) {
        super.__constructor__(context, token)
        SystemMediaSession.controllers.add(this)
    }

    @Implementation
    override fun getMetadata() = SystemMediaSession.of(token)?.data

    @Implementation
    override fun getSessionActivity() = SystemMediaSession.of(token)?.activity

    @Implementation
    fun dispatchMediaButtonEvent(event: KeyEvent): Boolean {
        // The key is wrapped in an ACTION_MEDIA_BUTTON intent carrying this process's pid and uid;
        // true is returned whatever the session does with it.
        SystemMediaSession.of(token)!!.callback.onMediaButtonFromController(PACKAGE, Process.myPid(), Process.myUid(),
            Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event))
        return true
    }
}

@Implements(MediaController.TransportControls::class)
class SystemTransportControls {
    @RealObject private lateinit var controls: MediaController.TransportControls
    /**
     * this$0 is the outer MediaController of this inner TransportControls; the session is looked
     * up anew on every call.
     */
    private val session get() = SystemMediaSession.of(ReflectionHelpers.getField<MediaController>(controls, "this$0").sessionToken)!!.callback
    private val pid = Process.myPid()
    private val uid = Process.myUid()

    @Implementation fun play() = session.onPlay(PACKAGE, pid, uid)

    @Implementation fun pause() = session.onPause(PACKAGE, pid, uid)

    @Implementation fun seekTo(position: Long) = session.onSeekTo(PACKAGE, pid, uid, position)

    /**
     * skipToQueueItem reaches the session as onSkipToTrack with the id unchanged.
     */
    @Implementation fun skipToQueueItem(id: Long) = session.onSkipToTrack(PACKAGE, pid, uid, id)
}

private const val PACKAGE = "com.cylelix.books"

/** What the player tests share. */
internal object PlayerTests {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun waitFor(done: () -> Boolean) {
        // Polls for up to 30 s. Each round runs main-looper tasks due within 50 ms, then sleeps 10
        // ms so other threads progress; a timeout throws from check.
        val deadline = System.currentTimeMillis() + 30000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    /** A catalogue book as the app's collector reads it: its chapters stream over https from the catalogue. */
    fun catalogueBook(id: String): Audiobook {
        var book: Audiobook? = null
        // The callback captures the found book, and waitFor drains the looper until it is set, so
        // book!! runs only after that.
        ArchiveCollector().apply {
            onBookFoundCallback = object : ArchiveCollector.OnBookFoundCallback {
                override fun onBookFound(audiobook: Audiobook) {
                    book = audiobook
                }
            }
        }.getAudiobookDetails(id)
        waitFor { book != null }
        return book!!
    }

    /**
     * Samples the pixel at (10, 10); the cast throws for any drawable that is not a
     * BitmapDrawable.
     */
    fun Drawable.pixel() = (this as BitmapDrawable).bitmap.getPixel(10, 10)

    /**
     * The same pixel of the placeholder artwork, so a different value means other artwork has
     * replaced it.
     */
    fun placeholderPixel() = BitmapFactory.decodeResource(app.resources, R.drawable.audiobook_placeholder).getPixel(10, 10)
}

/** Delivers the intents the app started for PlayerService, as Android would. */
internal fun PlayerService.runStartedCommands() {
    // Each nextStartedService call takes the oldest queued intent, so all are delivered in order
    // with startId 0 until the queue is empty.
    while (true) onStartCommand(shadowOf(app).nextStartedService ?: return, 0, 0)
}

/** Answers bindService for PlayerService with the service's browser binder, as Android would. */
internal fun PlayerService.bindBrowsers() = shadowOf(app).setComponentNameAndServiceForBindService(
    ComponentName(app, PlayerService::class.java), onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))

/**
 * A fresh controller on each call; its metadata is the session's latest setMetadata, and !! throws
 * without a session token.
 */
internal fun PlayerService.controller() = MediaControllerCompat(app, sessionToken!!)

internal fun PlayerService.state() = controller().playbackState.state

internal fun PlayerService.title() = controller().metadata?.getString(MediaMetadataCompat.METADATA_KEY_TITLE)

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemMediaSession::class, SystemMediaController::class, SystemTransportControls::class])
class PlayerServiceTest {
    private val services = ArrayList<PlayerService>()

    @Before
    fun setUp() = TestHost.start()

    @After
    fun tearDown() {
        services.forEach { it.onDestroy() }
        SystemMediaSession.sessions.clear()
        SystemMediaSession.controllers.clear()
    }

    // Only create() runs; start intents arrive through runStartedCommands or a direct
    // onStartCommand.
    private fun service() = Robolectric.buildService(PlayerService::class.java).create().get().also { services.add(it) }

    private fun playing(book: Audiobook, chapter: Int, time: Int = 0) = service().apply {
        // The action reaches the service as a start intent; the helper returns once it is playing
        // with a foreground notification.
        PlayerService.setAudiobookAction(app, book, chapter, time)
        runStartedCommands()
        waitFor { state() == PlaybackStateCompat.STATE_PLAYING && shadowOf(this).lastForegroundNotification != null }
    }

    // Reads the notification under id 45881, the same id the media button test sees for the
    // foreground notification.
    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(45881)

    private fun Notification.actionTitles() = actions.map { it.title.toString() }

    @Test
    fun setAudiobookPlaysChaptersInForegroundAndSavesProgress() {
        val book = catalogueBook("timemachine_wells")
        // Chapter index 1 from 500: the metadata names chapter, author and book, and the track
        // number equals the index.
        val service = playing(book, 1, 500)
        val metadata = service.controller().metadata
        assertEquals("The Golden Age", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals("H. G. Wells", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
        assertEquals("The Time Machine", metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
        assertEquals(1L, metadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER))
        val duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
        // The measured duration, within 50 ms of 3000, must also be saved as the chapter's
        // totalTimeMs.
        assertEquals(3000.0, duration.toDouble(), 50.0)
        RealmAccess().run {
            assertEquals(duration, getAudiobook(book.id)!!.chapters[1].totalTimeMs)
            assertEquals(1, getUserAudiobookProgress(book.id)!!.chapter)
        }
        assertEquals(listOf("Skip to previous", "Pause", "Skip to next"), shadowOf(service).lastForegroundNotification.actionTitles())
        // Artwork arrives after playback starts, so this waits until the posted large icon differs
        // from the placeholder.
        waitFor { posted().getLargeIcon().loadDrawable(app).pixel() != placeholderPixel() }

        // When playback runs out, the state becomes STOPPED and foreground ends, but the
        // notification stays with Play. Progress moves to chapter 2, marked finished, and the last
        // open date is set.
        waitFor { service.state() == PlaybackStateCompat.STATE_STOPPED }
        assertTrue(shadowOf(service).isForegroundStopped)
        assertEquals(listOf("Skip to previous", "Play", "Skip to next"), posted().actionTitles())
        RealmAccess().run {
            val progress = getUserAudiobookProgress(book.id)!!
            assertEquals(2, progress.chapter)
            assertTrue(progress.finished)
            assertTrue(getAudiobook(book.id)!!.lastOpenDate > 0)
        }
    }

    @Test
    fun notificationButtonsAndUnpluggedHeadphonesControlPlayback() {
        val service = playing(catalogueBook("signofthefour_doyle"), 0)
        val notification = posted()
        assertEquals(PlayerActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)

        // Sending the action and idling delivers the broadcast; the key then reaches the service
        // as a start intent, which runStartedCommands delivers.
        notification.actions.first { it.title == "Pause" }.actionIntent.send()
        ShadowLooper.idleMainLooper()
        service.runStartedCommands()
        waitFor { service.state() == PlaybackStateCompat.STATE_PAUSED }
        posted().actions.first { it.title == "Play" }.actionIntent.send()
        ShadowLooper.idleMainLooper()
        service.runStartedCommands()
        waitFor { service.state() == PlaybackStateCompat.STATE_PLAYING }

        // No start intent is needed: the service pauses on the noisy broadcast by itself.
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        waitFor { service.state() == PlaybackStateCompat.STATE_PAUSED }
    }

    @Test
    fun mediaButtonStartsPlayerOnMostRecentProgressFromDownloadedFile() {
        val older = catalogueBook("timemachine_wells")
        val book = catalogueBook("roughingit_twain")
        // Downloaded: the file holds the chapter, its web address no longer answers.
        book.chapters[1].filePath = File(app.filesDir, "Fchapter.mp3").apply { writeBytes(catalogue.Media.mp3(3)) }.path
        book.chapters[1].audioURL += ".gone"
        RealmAccess().run {
            saveAudioBook(older)
            saveAudioBook(book)
            // Dated at the epoch, the older book's progress is older than the second book's, which
            // the media button must resume.
            saveUserAudiobookProgress(UserAudiobookProgress(older.id, 2, 0).apply { date = Date(0) })
            saveUserAudiobookProgress(UserAudiobookProgress(book.id, 1, 1000))
        }

        // A play key addressed to the receiver; idling delivers it, and its start intent goes to a
        // freshly built service with startId 1.
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(ComponentName(app, MyMediaButtonReceiver::class.java))
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)))
        ShadowLooper.idleMainLooper()
        val started = shadowOf(app).nextStartedService
        val service = service()
        service.onStartCommand(started, 0, 1)
        // In the foreground for a moment, as a start from a media button needs, with no notification left.
        assertEquals(45881, shadowOf(service).lastForegroundNotificationId)
        assertEquals(null, shadowOf(service).lastForegroundNotification)

        waitFor { service.state() == PlaybackStateCompat.STATE_PLAYING }
        // The newer book's chapter 1 plays from its saved 1000 on, and the service stays in the
        // foreground.
        assertEquals("Silver Fever", service.title())
        assertTrue(service.controller().playbackState.position >= 1000)
        assertFalse(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun sleepTimerPausesAfterItsMinutesAndZeroCancelsIt() {
        val service = playing(catalogueBook("signofthefour_doyle"), 2)
        // Sends and delivers the timer action, then reads the private timerTask by reflection.
        fun setTimer(minutes: Int): TimerTask {
            PlayerService.setTimerAction(app, minutes)
            service.runStartedCommands()
            return ReflectionHelpers.getField(service, "timerTask")
        }

        val five = setTimer(5)
        assertEquals(System.currentTimeMillis() + 300000.0, five.scheduledExecutionTime().toDouble(), 5000.0)
        setTimer(0)
        // TimerTask.cancel returns false for a task already cancelled, so the zero-minute timer
        // cancelled the five-minute one.
        assertFalse("already cancelled", five.cancel())

        val fifteen = setTimer(15)
        assertEquals(System.currentTimeMillis() + 900000.0, fifteen.scheduledExecutionTime().toDouble(), 5000.0)
        // The Timer counts real minutes: the test fires the task the way the Timer thread would.
        fifteen.cancel()
        // Cancelled just before, so the Timer cannot fire it too; join waits for run to finish
        // before polling for the pause.
        thread { fifteen.run() }.join()
        waitFor { service.state() == PlaybackStateCompat.STATE_PAUSED }
    }

    @Test
    fun browserClientsGetTheirRoot() {
        service().bindBrowsers()
        fun connect(hints: Bundle?) = MediaBrowserCompat(app, ComponentName(app, PlayerService::class.java),
            MediaBrowserCompat.ConnectionCallback(), hints).apply { connect(); waitFor { isConnected } }

        // With the EXTRA_RECENT hint the service answers its recents root and echoes the hint;
        // with no hints it answers MEDIA_ID_ROOT.
        val recent = connect(Bundle().apply { putBoolean(MediaBrowserServiceCompat.BrowserRoot.EXTRA_RECENT, true) })
        assertEquals("MY_RECENTS_ROOT_ID", recent.root)
        assertTrue(recent.extras!!.getBoolean(MediaBrowserServiceCompat.BrowserRoot.EXTRA_RECENT))
        assertEquals("MEDIA_ID_ROOT", connect(null).root)
    }
}
