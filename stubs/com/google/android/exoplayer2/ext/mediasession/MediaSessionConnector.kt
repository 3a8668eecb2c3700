// Stand-in for MediaSessionConnector of ExoPlayer's mediasession extension (2.14 API, with ControlDispatcher);
// not the real library. It keeps a MediaSessionCompat in step with a Player: playback state, queue and
// metadata follow the player, and the session's transport controls go to the player through the
// ControlDispatcher and the PlaybackPreparer.
package com.google.android.exoplayer2.ext.mediasession

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.Player

private const val PREPARE_ACTIONS = PlaybackStateCompat.ACTION_PREPARE or
        PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID or PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH or
        PlaybackStateCompat.ACTION_PREPARE_FROM_URI

private const val PLAYER_ACTIONS = PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY or
        PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_SEEK_TO

/**
 * Must be created on the thread of the player's looper: the session callbacks are delivered on the
 * creating thread, the player's listener calls on the player's.
 */
class MediaSessionConnector(private val mediaSession: MediaSessionCompat) {

    interface PlaybackPreparer {
        /** The PREPARE actions among PlaybackStateCompat.ACTION_* that the preparer handles. */
        fun getSupportedPrepareActions(): Long

        fun onPrepare(playWhenReady: Boolean)

        fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle)

        fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle)

        fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle)

        /** A custom command sent to the session; returns whether it was handled. */
        fun onCommand(
            player: Player,
            controlDispatcher: ControlDispatcher,
            command: String,
            extras: Bundle?,
            cb: ResultReceiver?
        ): Boolean
    }

    interface QueueNavigator {
        fun getSupportedQueueNavigatorActions(player: Player): Long

        /** Builds the session queue from the player's timeline. */
        fun onTimelineChanged(player: Player)

        fun getActiveQueueItemId(player: Player): Long

        fun onSkipToPrevious(player: Player, controlDispatcher: ControlDispatcher)

        fun onSkipToQueueItem(player: Player, controlDispatcher: ControlDispatcher, id: Long)

        fun onSkipToNext(player: Player, controlDispatcher: ControlDispatcher)
    }

    interface MediaMetadataProvider {
        fun getMetadata(player: Player): MediaMetadataCompat
    }

    private var player: Player? = null
    private var playbackPreparer: PlaybackPreparer? = null
    private var queueNavigator: QueueNavigator? = null
    /**
     * Stays null until set, so this stub publishes no metadata, whereas the real connector starts
     * with a DefaultMediaMetadataProvider.
     */
    private var mediaMetadataProvider: MediaMetadataProvider? = null
    private var controlDispatcher: ControlDispatcher = DefaultControlDispatcher()
    private var metadata: MediaMetadataCompat? = null

    private val playerListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            if (events.contains(Player.EVENT_TIMELINE_CHANGED)) {
                queueNavigator?.onTimelineChanged(player)
            }
            if (events.containsAny(
                    Player.EVENT_TIMELINE_CHANGED, Player.EVENT_MEDIA_ITEM_TRANSITION,
                    Player.EVENT_POSITION_DISCONTINUITY, Player.EVENT_PLAYBACK_STATE_CHANGED,
                    Player.EVENT_PLAY_WHEN_READY_CHANGED, Player.EVENT_IS_PLAYING_CHANGED,
                    Player.EVENT_PLAYBACK_PARAMETERS_CHANGED, Player.EVENT_PLAYER_ERROR
                )
            ) {
                updatePlaybackState()
                updateMetadata()
            }
        }
    }

    init {
        @Suppress("DEPRECATION")
        mediaSession.setFlags(
            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        )
        mediaSession.setCallback(SessionCallback(), Handler(Looper.myLooper() ?: Looper.getMainLooper()))
    }

    /**
     * Takes any player, unlike the real connector, which rejects a player whose application looper
     * is not the one the connector was created on.
     */
    fun setPlayer(player: Player?) {
        this.player?.removeListener(playerListener)
        this.player = player
        player?.addListener(playerListener)
        invalidate()
    }

    fun setPlaybackPreparer(playbackPreparer: PlaybackPreparer?) {
        this.playbackPreparer = playbackPreparer
        invalidate()
    }

    fun setQueueNavigator(queueNavigator: QueueNavigator?) {
        this.queueNavigator = queueNavigator
        invalidate()
    }

    fun setMediaMetadataProvider(mediaMetadataProvider: MediaMetadataProvider?) {
        this.mediaMetadataProvider = mediaMetadataProvider
        invalidate()
    }

    fun setControlDispatcher(controlDispatcher: ControlDispatcher?) {
        this.controlDispatcher = controlDispatcher ?: DefaultControlDispatcher()
        invalidate()
    }

    private fun invalidate() {
        player?.let { queueNavigator?.onTimelineChanged(it) }
        updatePlaybackState()
        updateMetadata()
    }

    private fun updatePlaybackState() {
        val player = player
        val builder = PlaybackStateCompat.Builder()
        if (player == null) {
            mediaSession.setPlaybackState(builder.setState(PlaybackStateCompat.STATE_NONE, 0, 0f).build())
            return
        }
        val playWhenReady = player.playWhenReady
        val state = when {
            player.playerError != null -> PlaybackStateCompat.STATE_ERROR
            player.playbackState == Player.STATE_BUFFERING ->
                if (playWhenReady) PlaybackStateCompat.STATE_BUFFERING else PlaybackStateCompat.STATE_PAUSED
            player.playbackState == Player.STATE_READY ->
                if (playWhenReady) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
            player.playbackState == Player.STATE_ENDED -> PlaybackStateCompat.STATE_STOPPED
            else -> PlaybackStateCompat.STATE_NONE
        }
        // Seek, rewind and fast forward are offered here whatever the player's state, whereas the
        // real connector offers them only while the current window is seekable and no ad is
        // playing.
        var actions = PLAYER_ACTIONS or (queueNavigator?.getSupportedQueueNavigatorActions(player) ?: 0L) or
                ((playbackPreparer?.getSupportedPrepareActions() ?: 0L) and PREPARE_ACTIONS)
        if (controlDispatcher.isRewindEnabled) actions = actions or PlaybackStateCompat.ACTION_REWIND
        if (controlDispatcher.isFastForwardEnabled) actions = actions or PlaybackStateCompat.ACTION_FAST_FORWARD
        builder.setActions(actions)
            .setActiveQueueItemId(
                queueNavigator?.getActiveQueueItemId(player) ?: MediaSessionCompat.QueueItem.UNKNOWN_ID.toLong()
            )
            .setBufferedPosition(player.bufferedPosition)
            .setState(state, player.currentPosition, if (player.isPlaying) player.playbackParameters.speed else 0f)
        mediaSession.setPlaybackState(builder.build())
    }

    // Sets the provider's metadata on the session only when it differs from the last one set.
    private fun updateMetadata() {
        // With no player or no provider, the last metadata stays on the session here, whereas the
        // real connector then sets empty metadata.
        val player = player ?: return
        val newMetadata = mediaMetadataProvider?.getMetadata(player) ?: return
        val old = metadata?.bundle
        val new = newMetadata.bundle
        @Suppress("DEPRECATION")
        if (old != null && old.keySet() == new.keySet() && new.keySet().all { old.get(it) == new.get(it) }) return
        metadata = newMetadata
        mediaSession.setMetadata(newMetadata)
    }

    private fun canPrepare(action: Long) = (playbackPreparer?.getSupportedPrepareActions() ?: 0L) and action != 0L

    private inner class SessionCallback : MediaSessionCompat.Callback() {

        override fun onPlay() {
            val player = player ?: return
            if (player.playbackState == Player.STATE_IDLE) {
                // An idle player (new, stopped or failed) is prepared first; the preparer chooses what.
                val preparer = playbackPreparer
                if (preparer != null) preparer.onPrepare(true) else controlDispatcher.dispatchPrepare(player)
            } else if (player.playbackState == Player.STATE_ENDED) {
                controlDispatcher.dispatchSeekTo(player, player.currentWindowIndex, C.TIME_UNSET)
            }
            controlDispatcher.dispatchSetPlayWhenReady(player, true)
        }

        override fun onPause() {
            player?.let { controlDispatcher.dispatchSetPlayWhenReady(it, false) }
        }

        override fun onStop() {
            player?.let { controlDispatcher.dispatchStop(it, false) }
        }

        override fun onSeekTo(pos: Long) {
            player?.let { controlDispatcher.dispatchSeekTo(it, it.currentWindowIndex, pos.coerceAtLeast(0)) }
        }

        override fun onRewind() {
            player?.let { controlDispatcher.dispatchRewind(it) }
        }

        override fun onFastForward() {
            player?.let { controlDispatcher.dispatchFastForward(it) }
        }

        override fun onSkipToPrevious() {
            // Calls the navigator even when it did not report the skip action as supported, unlike
            // the real connector, which checks the navigator's supported actions first.
            player?.let { queueNavigator?.onSkipToPrevious(it, controlDispatcher) }
        }

        override fun onSkipToNext() {
            player?.let { queueNavigator?.onSkipToNext(it, controlDispatcher) }
        }

        override fun onSkipToQueueItem(id: Long) {
            player?.let { queueNavigator?.onSkipToQueueItem(it, controlDispatcher, id) }
        }

        override fun onPrepare() {
            if (canPrepare(PlaybackStateCompat.ACTION_PREPARE)) playbackPreparer?.onPrepare(false)
        }

        override fun onPrepareFromMediaId(mediaId: String?, extras: Bundle?) {
            if (mediaId != null && canPrepare(PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID)) {
                playbackPreparer?.onPrepareFromMediaId(mediaId, false, extras ?: Bundle())
            }
        }

        override fun onPrepareFromSearch(query: String?, extras: Bundle?) {
            if (query != null && canPrepare(PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH)) {
                playbackPreparer?.onPrepareFromSearch(query, false, extras ?: Bundle())
            }
        }

        override fun onPrepareFromUri(uri: Uri?, extras: Bundle?) {
            if (uri != null && canPrepare(PlaybackStateCompat.ACTION_PREPARE_FROM_URI)) {
                playbackPreparer?.onPrepareFromUri(uri, false, extras ?: Bundle())
            }
        }

        override fun onCommand(command: String?, extras: Bundle?, cb: ResultReceiver?) {
            val player = player ?: return
            if (command != null) playbackPreparer?.onCommand(player, controlDispatcher, command, extras, cb)
        }
    }
}
