/*
 * Drives PlayerActivity under Robolectric against a PlayerService built fresh for each test. The
 * tests check that the screen shows the playing chapter, book, times and cover, and that its
 * buttons, seek bar, menus and volume bar reach the service or the music stream. setUp starts
 * TestHost, clears the static MusicServiceConnection instance and binds the service's browsers
 * before any player is opened. tearDown destroys the service and empties the shadow session and
 * controller lists. Most tests queue a book with PlayerService.setAudiobookAction and
 * runStartedCommands, then poll with waitFor, because playback state reaches the screen
 * asynchronously.
 */
package com.cylelix.books.ui

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.provider.Settings
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylelix.books.PlayerService
import com.cylelix.books.PlayerTests.app
import com.cylelix.books.PlayerTests.catalogueBook
import com.cylelix.books.PlayerTests.pixel
import com.cylelix.books.PlayerTests.placeholderPixel
import com.cylelix.books.PlayerTests.waitFor
import com.cylelix.books.R
import com.cylelix.books.SystemMediaController
import com.cylelix.books.SystemMediaSession
import com.cylelix.books.SystemTransportControls
import com.cylelix.books.TestHost
import com.cylelix.books.bindBrowsers
import com.cylelix.books.controller
import com.cylelix.books.runStartedCommands
import com.cylelix.books.state
import com.cylelix.books.struct.RealmAccess
import com.cylelix.books.struct.UserAudiobookProgress
import com.cylelix.books.title
import com.cylelix.books.viewmodels.MusicServiceConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.util.Date

/**
 * These shadows replace the media session, controller and transport controls; their sessions and
 * controllers lists live on SystemMediaSession itself, so tearDown clears them by hand.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemMediaSession::class, SystemMediaController::class, SystemTransportControls::class])
class PlayerActivityTest {
    /**
     * Rebuilt in each setUp; tests read its state, controller and current title through the
     * imported extension helpers.
     */
    private lateinit var service: PlayerService

    @Before
    fun setUp() {
        TestHost.start()
        // One connection per process: drop the one an earlier test's Application made.
        ReflectionHelpers.setStaticField(MusicServiceConnection::class.java, "instance", null)
        // The service is created and its browsers are bound before any test opens the player.
        service = Robolectric.buildService(PlayerService::class.java).create().get()
        service.bindBrowsers()
    }

    @After
    fun tearDown() {
        // The shadow lists outlive a test, so without clearing them one test's sessions would
        // remain for the next.
        service.onDestroy()
        SystemMediaSession.sessions.clear()
        SystemMediaSession.controllers.clear()
    }

    /**
     * setup() takes the activity through create, start and resume. The default intent carries no
     * extras, which withoutExtrasShowsMostRecentProgress relies on.
     */
    private fun open(intent: Intent = Intent(app, PlayerActivity::class.java)) =
        Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()

    private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun PlayerActivity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Idles the looper so the latest dialog is laid out, then taps the row at position in its
     * recyclerView. The !! fails the test if that row has no view holder, and the last line checks
     * that the tap closed the dialog.
     */
    private fun pick(position: Int) {
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun showsNowPlayingAndControlsPlayback() {
        val book = catalogueBook("signofthefour_doyle")
        // As the book screen's listen button does.
        PlayerService.setAudiobookAction(app, book, 1)
        // Hands the intent queued by setAudiobookAction to the service, so chapter 1 of the book
        // starts playing.
        service.runStartedCommands()
        // A plain activity launches the player so the intent built by PlayerActivity.startActivity
        // can be read back with nextStartedActivity and opened as is.
        val screen = Robolectric.buildActivity(Activity::class.java).get()
        PlayerActivity.startActivity(screen, UserAudiobookProgress(book.id, 1))
        val player = open(shadowOf(screen).nextStartedActivity)
        // Waits both for playback and for the elapsed time to move off 00:00, so the screen has
        // received at least one position update.
        waitFor { service.state() == PlaybackStateCompat.STATE_PLAYING && player.text(R.id.currentTimeTextView) != "00:00" }
        assertEquals("The Statement of the Case", player.text(R.id.chapterTextView))
        assertEquals("The Sign of the Four", player.text(R.id.titleTextView))
        assertEquals("Arthur Conan Doyle", player.text(R.id.authorTextView))
        val seekBar = player.findViewById<SeekBar>(R.id.progressSeekBar)
        // The seek bar's max is the chapter length in milliseconds, accepted within 50 of 3000.
        assertEquals(3000.0, seekBar.max.toDouble(), 50.0)
        // Total time shows whole seconds: a max of 3020 gives 3020 / 1000 = 3, so the text is
        // "00:03".
        assertEquals("00:0${seekBar.max / 1000}", player.text(R.id.totalTimeTextView))
        // The cover loads later; this waits until its pixel differs from the placeholder's.
        waitFor { player.findViewById<ImageView>(R.id.cover).drawable.pixel() != placeholderPixel() }

        // buttonRead toggles: the first tap pauses here and the second, after the seeks, resumes.
        player.click(R.id.buttonRead)
        waitFor { service.state() == PlaybackStateCompat.STATE_PAUSED }
        // Calls the listener directly with fromUser true, as a drag would, so the service seeks to
        // 2500 ms.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 2500, true)
        waitFor { service.controller().playbackState.position == 2500L }
        // playBackButton brings the position from 2500 back to 0.
        player.click(R.id.playBackButton)
        waitFor { service.controller().playbackState.position == 0L }
        player.click(R.id.buttonRead)
        waitFor { service.state() == PlaybackStateCompat.STATE_PLAYING }
        // playNextButton moves playback to the following chapter.
        player.click(R.id.playNextButton)
        waitFor { service.title() == "The Chase on the River" }
    }

    @Test
    fun chapterDialogJumpsToChapterAndTimerDialogSetsSleepTimer() {
        // Queues chapter index 0 of another book; open() uses the default intent with no extras.
        PlayerService.setAudiobookAction(app, catalogueBook("timemachine_wells"), 0)
        service.runStartedCommands()
        val player = open()
        waitFor { player.text(R.id.chapterTextView) == "The Inventor" }

        shadowOf(player).clickMenuItem(R.id.action_chapters)
        // Row 2 of the chapter dialog is the third chapter.
        pick(2)
        waitFor { service.title() == "The Return" }

        shadowOf(player).clickMenuItem(R.id.action_timer)
        pick(2)
        // Drains every service start recorded by the app and keeps the one with ACTION_SET_TIMER;
        // single fails if there is none or more than one.
        val timer = generateSequence { shadowOf(app).nextStartedService }.single { it.action == PlayerService.ACTION_SET_TIMER }
        // The third row of the timer dialog sends 15 in TIME_EXTRA.
        assertEquals(15, timer.getIntExtra(PlayerService.TIME_EXTRA, 0))
    }

    @Test
    fun volumeBarFollowsMusicStream() {
        val audio = app.getSystemService(AudioManager::class.java)
        // Flags of 0 set the volume without showing any system UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        val player = open()
        val bar = player.findViewById<SeekBar>(R.id.volumeSeekBar)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.max)
        assertEquals(5, bar.progress)

        // Each button press moves the stream by one step: 5 → 6, then down twice → 4.
        player.click(R.id.volumeUpButton)
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        player.click(R.id.volumeDownButton)
        player.click(R.id.volumeDownButton)
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        // A volume key: the system changes the stream and records it in its settings.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0)
        // Notifying the volume_music settings URI lets the player's observer react; idling the
        // looper delivers it before the check.
        app.contentResolver.notifyChange(Settings.System.getUriFor("volume_music"), null)
        ShadowLooper.idleMainLooper()
        assertEquals(10, bar.progress)
    }

    @Test
    fun withoutExtrasShowsMostRecentProgress() {
        val older = catalogueBook("timemachine_wells")
        val recent = catalogueBook("roughingit_twain")
        RealmAccess().run {
            saveAudioBook(older)
            saveAudioBook(recent)
            // Date(0) places the older entry at the epoch, so the other entry is the most recent
            // whenever its own date is later.
            saveUserAudiobookProgress(UserAudiobookProgress(older.id, 0, 0).apply { date = Date(0) })
            // Chapter index 1 at 61000 ms; the checks below expect 61 s to show as "01:01".
            saveUserAudiobookProgress(UserAudiobookProgress(recent.id, 1, 61000))
        }

        val player = open()
        assertEquals("Roughing It", player.text(R.id.titleTextView))
        assertEquals("Mark Twain", player.text(R.id.authorTextView))
        assertEquals("Silver Fever", player.text(R.id.chapterTextView))
        assertEquals("01:01", player.text(R.id.currentTimeTextView))
    }
}
