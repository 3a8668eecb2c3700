/*
 * Keeps one app-wide link to a media browser service and mirrors its session's playback state and
 * metadata into LiveData. Top-level constants stand in whenever the session has nothing to report.
 */
package com.cylelix.books.viewmodels

import android.content.ComponentName
import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.MutableLiveData

/**
 * State NONE at position 0 with speed 0, used before connecting and whenever the session reports a
 * null state.
 */
val EMPTY_PLAYBACK_STATE: PlaybackStateCompat = PlaybackStateCompat.Builder()
    .setState(PlaybackStateCompat.STATE_NONE, 0, 0f)
    .build()

/**
 * An empty media ID with zero duration marks that nothing is loaded.
 */
val NOTHING_PLAYING: MediaMetadataCompat = MediaMetadataCompat.Builder()
    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "")
    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
    .build()

/**
 * One connection to the media browser service for the whole app. Once connected, a controller of
 * the service's session feeds playbackState and nowPlaying and supplies transportControls; until
 * then transportControls is null.
 */
class MusicServiceConnection(context: Context, serviceComponent: ComponentName) {

    val playbackState = MutableLiveData(EMPTY_PLAYBACK_STATE)
    val nowPlaying = MutableLiveData(NOTHING_PLAYING)

    val transportControls: MediaControllerCompat.TransportControls?
        get() = mediaController?.transportControls

    // Assigned only in onConnected, so it stays null until the service connects.
    private var mediaController: MediaControllerCompat? = null

    private val connectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            // Inside apply, playbackState and metadata are the controller's own, which is why the
            // LiveData needs the qualified name.
            mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).apply {
                registerCallback(MediaControllerCallback())
                // The callback reports changes only, so the current state is taken over once.
                this@MusicServiceConnection.playbackState.postValue(playbackState ?: EMPTY_PLAYBACK_STATE)
                nowPlaying.postValue(metadata ?: NOTHING_PLAYING)
            }
        }
    }

    // Connecting starts at construction; connectionCallback is initialized first because this
    // initializer needs it.
    private val mediaBrowser: MediaBrowserCompat = MediaBrowserCompat(context, serviceComponent, connectionCallback, null).apply {
        connect()
    }

    // postValue is used because it may be called from any thread; null values are mapped to the
    // constants.
    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            playbackState.postValue(state ?: EMPTY_PLAYBACK_STATE)
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            nowPlaying.postValue(metadata ?: NOTHING_PLAYING)
        }
    }

    companion object {
        @Volatile
        private var instance: MusicServiceConnection? = null

        /**
         * The second check inside the lock stops two racing threads from each building a
         * connection. Later calls ignore their arguments and return the first instance.
         */
        fun getInstance(context: Context, serviceComponent: ComponentName) =
            instance ?: synchronized(this) {
                instance ?: MusicServiceConnection(context, serviceComponent).also { instance = it }
            }
    }
}
