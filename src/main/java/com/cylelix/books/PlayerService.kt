/*
 * Runs audiobook playback as a media browser service. An ExoPlayer-backed player is wired to a
 * media session through MediaSessionConnector, which supplies metadata, queue entries and play
 * control to the system. The companion helpers build start intents that either load an audiobook
 * from Realm at a chapter and time or schedule a sleep-timer pause. A controller callback on the
 * service's own session turns each state or metadata change into a main-thread notification
 * update. That update enters or leaves the foreground and saves progress to Realm.
 */
package com.cylelix.books

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.cylelix.books.helpers.MyMediaButtonReceiver
import com.cylelix.books.struct.Audiobook
import com.cylelix.books.struct.Chapter
import com.cylelix.books.struct.RealmAccess
import com.cylelix.books.struct.UserAudiobookProgress
import com.cylelix.books.ui.PlayerActivity
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import hybridmediaplayer.ExoMediaPlayer
import hybridmediaplayer.HybridMediaPlayer
import hybridmediaplayer.MediaSourceInfo

import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import timber.log.Timber

const val UNKNOWN = -1

const val NETWORK_FAILURE = "com.selena.media.session.NETWORK_FAILURE"

class PlayerService : MediaBrowserServiceCompat() {

    private lateinit var realmAccess: RealmAccess
    private lateinit var notificationManager: NotificationManagerCompat
    private lateinit var notificationBuilder: NotificationBuilder

    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var mediaController: MediaControllerCompat

    private lateinit var player: ExoMediaPlayer
    /**
     * Empty Audiobook until one is set, so chapter lookups must allow for no chapters, as
     * currentChapter does.
     */
    private var audiobook = Audiobook()
    /**
     * Starts as the placeholder decoded in onCreate and is replaced when the cover load succeeds;
     * each notification build uses the current value.
     */
    private lateinit var cover: Bitmap

    private lateinit var becomingNoisyReceiver: BecomingNoisyReceiver
    private var mediaSessionConnector: MediaSessionConnector? = null

    /**
     * Records whether startForeground was called, so update changes foreground state only on a
     * real transition and onDestroy knows whether to stop it.
     */
    private var isForegroundService = false


    private val serviceJob = SupervisorJob()
    /**
     * Main-dispatcher scope: the timer thread and Picasso callbacks post their work here, so
     * player and notification calls run on the main thread. Because of the supervisor job, one
     * failed launch does not cancel the others. onDestroy cancels the job.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)

    private val mediaControllerCallback = MediaControllerCallback()
    /**
     * Created on the first positive sleep-timer request, so no timer thread exists until then.
     */
    private val timer : Timer by lazy {Timer()}
    /**
     * Starts as an unscheduled PauseTask so cancel() can always be called on it; a TimerTask
     * cannot be scheduled twice, so each new timer gets a new task.
     */
    private var timerTask : TimerTask = PauseTask()

    companion object {
        val AUDIOBOOK_ID = "AUDIOBOOK_ID"
        val CHAPTER_INDEX_EXTRA = "CHAPTER_INDEX_EXTRA"
        val TIME_EXTRA = "TIME_EXTRA"
        val ACTION_SET_AUDIOBOOK = "ACTION_SET_AUDIOBOOK"
        val ACTION_SET_TIMER = "ACTION_SET_TIMER"

        // Saves the audiobook before starting the service because onStartCommand reloads it from
        // Realm by id, not from the intent. chapterIndex -1 means resume from stored progress, and
        // time is passed to the player's seekTo.
        fun setAudiobookAction(
            context: Context,
            audiobook: Audiobook,
            chapterIndex: Int = -1,
            time: Int = 0
        ) {
            // Uses its own RealmAccess, closed right after the save, separate from the service's
            // instance.
            RealmAccess().apply {
                saveAudioBook(audiobook)
                close()
            }
            Intent(context, PlayerService::class.java).apply {
                action = ACTION_SET_AUDIOBOOK
                putExtra(AUDIOBOOK_ID, audiobook.id)
                putExtra(CHAPTER_INDEX_EXTRA, chapterIndex)
                putExtra(TIME_EXTRA, time)
            }.run {
                context.startService(this)
            }
        }

        // time is in minutes; 0 or less cancels any pending sleep timer without scheduling a new
        // one.
        fun setTimerAction(
            context: Context, time: Int = 0
        ) {
            Intent(context, PlayerService::class.java).apply {
                action = ACTION_SET_TIMER
                putExtra(TIME_EXTRA, time)
            }.run {
                context.startService(this)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        Timber.d("onCreate")

        notificationBuilder = NotificationBuilder(this)
        notificationManager = NotificationManagerCompat.from(this)

        cover = BitmapFactory.decodeResource(this.resources, R.drawable.audiobook_placeholder)

        player = ExoMediaPlayer(this)

        // Passing true lets ExoPlayer handle audio focus itself and pause on headphone unplug.
        // BecomingNoisyReceiver also pauses on that broadcast, on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            player.exoPlayer.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(C.CONTENT_TYPE_MUSIC)
                        .setUsage(C.USAGE_MEDIA)
                        .build(), true
                )
                setHandleAudioBecomingNoisy(true)
            }

        realmAccess = RealmAccess()

        // This pending intent becomes the session activity, which NotificationBuilder uses as the
        // notification's tap target.
        val mediaButtonIntent = Intent(this, PlayerActivity::class.java)
        val mediaButtonPendingIntent =
            PendingIntent.getActivity(this, 0, mediaButtonIntent, 0)

        mediaSession = MediaSessionCompat(this, "MusicService").apply {
            setSessionActivity(mediaButtonPendingIntent)
            isActive = true
        }

        // Publishing the session token lets media browser clients connect to this session.
        sessionToken = mediaSession.sessionToken

        // Once a chapter is prepared, its real duration is written back to Realm if it differs
        // from the stored totalTimeMs.
        player.setOnPreparedListener(object : HybridMediaPlayer.OnPreparedListener {
            override fun onPrepared(player: HybridMediaPlayer?) {
                if (currentChapter().totalTimeMs != this@PlayerService.player.duration.toLong()) {
                    realmAccess.realm.executeTransaction { currentChapter().totalTimeMs = this@PlayerService.player.duration.toLong() }
                }
            }
        })

        // The service listens to its own session, so changes from any source (notification
        // buttons, headsets, other controllers) reach the same update path.
        mediaController = MediaControllerCompat(this, mediaSession.sessionToken)
        mediaController.registerCallback(mediaControllerCallback)
        mediaSessionConnector = MediaSessionConnector(mediaSession).apply {
            setPlaybackPreparer(object : MediaSessionConnector.PlaybackPreparer {
                override fun getSupportedPrepareActions(): Long {
                    return PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID
                }

                override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle) {
                    TODO("Not yet implemented")
                }

                override fun onCommand(
                    player: Player,
                    controlDispatcher: ControlDispatcher,
                    command: String,
                    extras: Bundle?,
                    cb: ResultReceiver?
                ): Boolean {
                    TODO("Not yet implemented")
                }

                override fun onPrepareFromMediaId(
                    mediaId: String,
                    playWhenReady: Boolean,
                    extras: Bundle
                ) {
                }

                override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle) {
                }

                // Restores playback when a controller asks to prepare without a media id. It takes
                // the first entry of the stored progress list and resumes that audiobook at the
                // saved chapter and time, returning quietly when no progress exists.
                override fun onPrepare(playWhenReady: Boolean) {
                    Timber.i("onPrepare")
                    // Reopens Realm if this instance's connection has been closed.
                    if (realmAccess.realm.isClosed) {
                        realmAccess = RealmAccess()
                    }
                    val list = realmAccess.getUserAudiobookProgressList() ?: return
                    if (list.isEmpty()) return

                    val userAudiobookProgress = list[0]
                    // Assumes each progress entry's audiobook is stored; a missing one throws
                    // here.
                    val audiobook: Audiobook =
                        realmAccess.getAudiobook(userAudiobookProgress.audiobookId)!!

                    setAudiobook(
                        audiobook,
                        audiobook.id,
                        userAudiobookProgress.chapter,
                        userAudiobookProgress.time
                    )
                }
            })
            setPlayer(player.exoPlayer)
            // Builds one queue entry per window, and the window index equals the chapter index
            // because createPlayer adds one source per chapter, in order.
            setQueueNavigator(object : TimelineQueueNavigator(mediaSession) {
                override fun getMediaDescription(
                    player: Player,
                    windowIndex: Int
                ): MediaDescriptionCompat {
                    return MediaDescriptionCompat.Builder().run {
                        setTitle(audiobook.chapters[windowIndex]?.title)
                        setSubtitle(audiobook.title)
                        setDescription("${audiobook.title} - ${audiobook.author}")
                        build()
                    }
                }
            })

            setMediaMetadataProvider(object : MediaSessionConnector.MediaMetadataProvider {
                // Remembered across calls on this provider. Example: after a 600000 ms chapter, a
                // new chapter still loading reports no positive duration, so 600000 is kept until
                // the real value arrives.
                var lastDuration = 0L
                override fun getMetadata(player: Player): MediaMetadataCompat {
                    val duration = player.duration
                    return MediaMetadataCompat.Builder().apply {
                        putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, audiobook.id)
                        putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentChapter().title)
                        putString(MediaMetadataCompat.METADATA_KEY_ARTIST, audiobook.author)
                        putString(MediaMetadataCompat.METADATA_KEY_ALBUM, audiobook.title)
                        putString(
                            MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                            Uri.parse(audiobook.coverUrl).toString()
                        )
                        // Keep the last known duration while the player does not report one
                        if (duration > 0) {
                            putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                            lastDuration = duration
                        } else {
                            putLong(MediaMetadataCompat.METADATA_KEY_DURATION, lastDuration)
                        }
                        putLong(
                            MediaMetadataCompat.METADATA_KEY_NUM_TRACKS,
                            audiobook.chapters.size.toLong()
                        )
                        // Zero-based window index, so the first chapter is track 0 of NUM_TRACKS.
                        putLong(
                            MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER,
                            player.currentWindowIndex.toLong()
                        )
                    }.build()
                }

            })

            setControlDispatcher(object : DefaultControlDispatcher() {
                override fun dispatchSetPlayWhenReady(
                    player: Player,
                    playWR: Boolean
                ): Boolean {
                    // A buffering player that is not set to play is started anyway
                    var playWhenReady = playWR
                    if (player.getPlaybackState() == Player.STATE_BUFFERING && !player.getPlayWhenReady() && !player.isPlaying())
                        playWhenReady = true
                    // In every other case the requested value passes through unchanged to the
                    // default dispatcher.
                    return super.dispatchSetPlayWhenReady(player, playWhenReady)
                }
            })

        }
        // Has its own controller on the session; update registers it while buffering or playing
        // and unregisters it otherwise.
        becomingNoisyReceiver = BecomingNoisyReceiver(this, mediaSession.sessionToken)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        MyMediaButtonReceiver.handleIntent(mediaSession, intent)

        when (intent?.action) {
            Intent.ACTION_MEDIA_BUTTON -> {
                Timber.e("need foreground")
                // Only when no chapters are loaded and the player is idle; a placeholder
                // notification is shown briefly instead of the session one.
                if (!player.isPlaying && audiobook.chapters.size == 0) {
                    Timber.i("need foreground")
                    makeQuickForeground()
                }
            }
            ACTION_SET_AUDIOBOOK -> {
                intent.getStringExtra(AUDIOBOOK_ID)
                // Progress of the outgoing audiobook is saved before it may be replaced.
                saveProgress()
                // An unknown or missing id yields an empty Audiobook.
                val audiobook =
                    realmAccess.getAudiobook(intent.getStringExtra(AUDIOBOOK_ID) ?: "")
                        ?: Audiobook()
                val chapterIndex = intent.getIntExtra(CHAPTER_INDEX_EXTRA, 0)
                val time = intent.getIntExtra(TIME_EXTRA, 0)
                // The same book and chapter already loaded means nothing restarts. Example: for a
                // book playing chapter 3, an intent for chapter 3 is ignored, while chapter 4
                // reloads the player.
                if (audiobook == this.audiobook && chapterIndex == player.currentWindow) {
                    return super.onStartCommand(intent, flags, startId)
                } else if (chapterIndex == -1 && this.audiobook.id == audiobook.id && player.exoPlayer.playbackState == Player.STATE_READY) {
                    return super.onStartCommand(intent, flags, startId)
                } else {
                    setAudiobook(audiobook, intent.getStringExtra(AUDIOBOOK_ID) ?: "", chapterIndex, time)
                }
            }
            ACTION_SET_TIMER -> {
                // Converted from minutes below; 30 schedules the pause 1800000 ms from now.
                val time = intent.getIntExtra(TIME_EXTRA, 0).toLong()
                // Any earlier sleep timer is cancelled first, so at most one is pending.
                timerTask.cancel()
                if (time > 0) {
                    timerTask = PauseTask()
                    timer.schedule(
                        timerTask,
                            TimeUnit.MINUTES.toMillis(time)
                    )
                }
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    // Briefly enters the foreground so a start from a media button is allowed
    private fun makeQuickForeground() {
        val notification = notificationBuilder.buildNotificationForQuickPreparing()
        startForeground(
            NOW_PLAYING_NOTIFICATION,
            notification
        )
        // Removes the foreground state and its notification at once; the session notification is
        // posted by update once playback starts.
        stopForeground(true)
    }

    private fun setAudiobook(
        audiobookToSet: Audiobook,
        audiobookId: String,
        chapterIndex: Int,
        time: Int
    ) {
        audiobook = audiobookToSet
        audiobook = realmAccess.getAudiobook(audiobookId) ?: Audiobook()
        // The player is rebuilt first; the cover arrives later through coverLoaderTarget.
        createPlayer(chapterIndex, time)
        loadCover()
    }

    private fun createPlayer(chapterIndex: Int = -1, time: Int = 0) {

        val mediaSourceInfoList = mutableListOf<MediaSourceInfo>()

        // One media source per chapter, in chapter order, which is what lets a window index stand
        // for a chapter index throughout this service.
        audiobook.chapters.forEach {
            val mediaSourceInfo = MediaSourceInfo.Builder()
            mediaSourceInfo.setTitle(it.title)
            mediaSourceInfo.setAuthor(audiobook.author)
            mediaSourceInfo.setImageUrl(audiobook.coverUrlBig)
            mediaSourceInfo.setUrl(it.audioURL)
            // A downloaded chapter plays from its local file instead of its audio URL.
            if (it.getDownloadState() == Chapter.DownloadState.DOWNLOADED) {
                mediaSourceInfo.setUrl(it.filePath)
            }
            mediaSourceInfoList.add(mediaSourceInfo.build())
        }
        player.setDataSource(mediaSourceInfoList)
        // -1 resumes the chapter stored in Realm progress, or the first chapter when none is
        // stored.
        if (chapterIndex == -1) {
            realmAccess.getUserAudiobookProgress(audiobook.id)?.let {
                player.setInitialWindowNum(it.chapter)
            } ?: player.setInitialWindowNum(0)
        } else {
            player.setInitialWindowNum(chapterIndex)
        }
        player.prepare()
        player.play()
        player.seekTo(time)

    }

    private fun currentChapter(): Chapter {
        // With no book loaded this returns a blank Chapter, so metadata and the prepared listener
        // still work; a null chapter entry also maps to a blank one.
        return if (audiobook.chapters.size == 0) Chapter() else audiobook.chapters[player.currentWindow]
            ?: Chapter()
    }

    private fun saveProgress() {
        Timber.d("saveing progress")
        val now = Date()

        realmAccess.realm.executeTransaction { audiobook.lastOpenDate = now.time }

        // Progress is skipped when no audiobook id is set.
        if (audiobook.id.isEmpty()) return
        val userAudiobookProgress =
            UserAudiobookProgress(
                audiobook.id,
                player.currentWindow,
                player.currentPosition
            )

        // Marked finished only when playback has ended on the last window; with 12 chapters,
        // ending on window 11 sets it and ending on window 5 does not.
        if (player.exoPlayer.playbackState == Player.STATE_ENDED) {
            if (player.currentWindow == player.windowCount - 1) {
                userAudiobookProgress.finished = true
            }
        }
        // A negative position is not stored.
        if (player.currentPosition >= 0) {
            realmAccess.saveUserAudiobookProgress(userAudiobookProgress)
        }
    }

    private fun loadCover() {
        audiobook.loadCover(
            coverLoaderTarget,
            Resources.getSystem().displayMetrics.widthPixels
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.d("OnDestroy")
        // false leaves the notification in place.
        if (isForegroundService) {
            stopForeground(false)
        }
        mediaSession.isActive = false
        player.pause()
        realmAccess.close()
        player.release()
        // Updates and sleep-timer pauses still pending would reach a released player.
        serviceJob.cancel()
    }

    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            return
        }
        // Versions above M get null, which gives clients no browsable children.
        result.sendResult(null)
    }

    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot {
        // Clients asking for recent items get a separate root flagged as recent; all others get
        // the normal root.
        return if (rootHints != null && rootHints.getBoolean(BrowserRoot.EXTRA_RECENT)) {
            val extras = Bundle().apply {
                putBoolean(BrowserRoot.EXTRA_RECENT, true)
            }
            BrowserRoot("MY_RECENTS_ROOT_ID", extras)
        } else MediaBrowserServiceCompat.BrowserRoot("MEDIA_ID_ROOT", null)
    }


    /**
     * Kept as a property so the target stays strongly referenced while the load runs, since
     * Picasso holds targets weakly. A failed load leaves the previous cover.
     */
    val coverLoaderTarget = object : Target {
        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

        }

        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {

        }

        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            if (bitmap != null) {
                cover = bitmap
                // Rebuilds the notification with the new cover on the main thread, using the
                // session's current playback state.
                serviceScope.launch { mediaControllerCallback.update() }
            }
        }

    }

    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            // Metadata changes reuse the current playback state, since update needs a state to
            // choose its branch.
            mediaController.playbackState?.let { state ->
                serviceScope.launch {
                    update(state)
                }
            }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            state?.let {
                serviceScope.launch {
                    update(it)
                }
            }
        }

        /**
         * A notification is built only when the session has metadata, because NotificationBuilder
         * reads it unchecked. Buffering and playing register the noisy receiver, post the
         * notification and enter the foreground once. Any other state unregisters the receiver,
         * saves progress and leaves the foreground, keeping the notification when one could be
         * built.
         */
        fun update(state: PlaybackStateCompat? = mediaController.playbackState) {
            if (state == null) {
                return
            }

            val updatePlaybackState = state.state

            val notification = if (mediaController.metadata != null) {
                notificationBuilder.buildNotification(mediaSession.sessionToken, cover)
            } else {
                null
            }

            when (updatePlaybackState) {
                PlaybackStateCompat.STATE_BUFFERING,
                PlaybackStateCompat.STATE_PLAYING -> {
                    becomingNoisyReceiver.register()

                    if (notification != null) {
                        notificationManager.notify(NOW_PLAYING_NOTIFICATION, notification)

                        // Starting the service and then calling startForeground keeps it running
                        // as a started foreground service; the flag limits this to once per
                        // playing spell, and progress is saved at that point.
                        if (!isForegroundService) {
                            ContextCompat.startForegroundService(
                                applicationContext,
                                Intent(applicationContext, this@PlayerService.javaClass)
                            )
                            startForeground(NOW_PLAYING_NOTIFICATION, notification)
                            Timber.w("startForeground")
                            isForegroundService = true
                            saveProgress()
                        }
                    }
                }
                else -> {
                    becomingNoisyReceiver.unregister()
                    // Acts only when previously in the foreground, so repeated paused or stopped
                    // states do nothing more.
                    if (isForegroundService) {
                        saveProgress()
                        // false keeps the notification so playback can be resumed from it.
                        stopForeground(false)
                        Timber.w("stopForeground")
                        isForegroundService = false

                        if (updatePlaybackState == PlaybackStateCompat.STATE_NONE) {
                            stopForeground(false)
                        }

                        if (notification != null) {
                            notificationManager.notify(
                                NOW_PLAYING_NOTIFICATION,
                                notification
                            )

                        } else {
                            stopForeground(true)
                        }
                    }
                }
            }
        }


    }

    /**
     * Runs on the Timer thread when the sleep timer expires; the pause is handed to the main thread,
     * the player's.
     */
    inner class PauseTask : TimerTask() {
        override fun run() {
            serviceScope.launch { player.pause() }
        }

    }

    /**
     * Pauses through the session when audio output is about to move to the speaker, such as on
     * headphone unplug. The registered flag makes register and unregister safe to repeat, so
     * update can call them on every state change.
     */
    private class BecomingNoisyReceiver(
        private val context: Context,
        sessionToken: MediaSessionCompat.Token
    ) :
        BroadcastReceiver() {
        private val noisyIntentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        private val controller: MediaControllerCompat = MediaControllerCompat(context, sessionToken)

        private var registered = false

        fun register() {
            if (!registered) {
                context.registerReceiver(this, noisyIntentFilter)
                registered = true
            }
        }

        fun unregister() {
            if (registered) {
                context.unregisterReceiver(this)
                registered = false
            }
        }

        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                // Goes through the session's transport controls, so the pause reaches the
                // connector like any other controller command.
                controller.transportControls.pause()
            }
        }
    }

}
