/*
 * Exposes the player's now-playing state to the UI as LiveData. Playback state and metadata arrive
 * from MusicServiceConnection through two observers, and updateState turns them into posted
 * values: the play/pause icon, trimmed metadata, and the current audiobook loaded through
 * RealmAccess. A main-looper handler loop estimates the playback position every 100 ms. init
 * starts the observers and the loop; onCleared removes the observers, stops the loop and closes
 * RealmAccess. Two dialog helpers show a list whose item clicks either skip to a queue item or set
 * a timer on PlayerService.
 */
package com.cylelix.books.viewmodels

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cylelix.books.PlayerService
import com.cylelix.books.R
import com.cylelix.books.extensions.toUri
import com.cylelix.books.struct.Audiobook
import com.cylelix.books.struct.RealmAccess
import com.cylelix.books.ui.adapters.ChapterAdapter
import com.cylelix.books.ui.adapters.TimerAdapter
import timber.log.Timber

private const val TAG = "NowPlayingFragmentVM"
/**
 * Delay between position estimates in the polling loop.
 */
private const val POSITION_UPDATE_INTERVAL_MILLIS = 100L

class NowPlayingFragmentViewModel(app: Application, val musicServiceConnection: MusicServiceConnection) : AndroidViewModel(app) {
    /**
     * Last state seen, read by both updateState callers and by the polling loop between callbacks.
     */
    var playbackState = EMPTY_PLAYBACK_STATE
    /**
     * Used to detect a media ID change; replaced only when incoming metadata has a non-zero
     * duration.
     */
    private var nowPlayingMetadata:
            NowPlayingMetadata? = null

    val mediaMetadata = MutableLiveData<NowPlayingMetadata>()
    val audiobookLiveData = MutableLiveData<Audiobook>()
    var audiobook = Audiobook()
    val mediaPosition = MutableLiveData<Long>()
    val mediaState = MutableLiveData<PlaybackStateCompat>()
    val mediaButtonRes = MutableLiveData<Int>()
    /**
     * The loop checks this after each run, so after onCleared clears it at most one more run
     * happens.
     */
    private var updatePosition = true

    private val handler = Handler(Looper.getMainLooper())
    private val realmAccess = RealmAccess()

    /**
     * A null state becomes EMPTY_PLAYBACK_STATE and missing metadata becomes NOTHING_PLAYING, so
     * updateState always gets two non-null values.
     */
    private val playbackStateObserver = Observer<PlaybackStateCompat> {
        playbackState = it ?: EMPTY_PLAYBACK_STATE
        val metadata = musicServiceConnection.nowPlaying.value ?: NOTHING_PLAYING
        updateState(playbackState, metadata)
    }

    /**
     * Uses the stored playbackState, so a metadata-only change still refreshes the icon and the
     * audiobook.
     */
    private val mediaMetadataObserver = Observer<MediaMetadataCompat> {
        updateState(playbackState, it)
    }

    init {
        mediaPosition.postValue(0)
        mediaButtonRes.postValue(R.drawable.ic_play_arrow)
        // observeForever has no lifecycle owner, so these observers stay registered until
        // onCleared removes them.
        musicServiceConnection.playbackState.observeForever(playbackStateObserver)
        musicServiceConnection.nowPlaying.observeForever(mediaMetadataObserver)
        checkPlaybackPosition()
    }

    /**
     * Each run posts the next one, so the single call in init keeps the loop going. The Boolean
     * only says whether the post was queued.
     */
    private fun checkPlaybackPosition(): Boolean = handler.postDelayed({
        // Example: position 10,000 ms, last update 500 ms ago, speed 1.5 gives 10,000 + 750 =
        // 10,750 ms.
        val currPosition = if (playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
            // Calculate the elapsed time between the last position update and now and unless
            // paused, we can assume (delta * speed) + current position is approximately the latest position.
            val timeDelta = SystemClock.elapsedRealtime() - playbackState.lastPositionUpdateTime
            (playbackState.position + (timeDelta * playbackState.playbackSpeed)).toLong()
        } else {
            playbackState.position
        }

        // Posts only on change, so a paused player does not wake observers every 100 ms.
        if (mediaPosition.value == null || mediaPosition.value != currPosition) {
            mediaPosition.postValue(currPosition)
        }

        if (updatePosition)
            checkPlaybackPosition()
    }, POSITION_UPDATE_INTERVAL_MILLIS)

    override fun onCleared() {
        super.onCleared()
        musicServiceConnection.playbackState.removeObserver(playbackStateObserver)
        musicServiceConnection.nowPlaying.removeObserver(mediaMetadataObserver)
        updatePosition = false
        realmAccess.close()
    }


    /**
     * Ignores modelClass and always builds this view model, so the cast is unchecked.
     */
    class Factory(private val app: Application, private val musicServiceConnection: MusicServiceConnection) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return NowPlayingFragmentViewModel(app, musicServiceConnection) as T
        }

    }

    private fun updateState(playbackState: PlaybackStateCompat, mediaMetadata: MediaMetadataCompat) {
        mediaState.postValue(playbackState)
        // The ID counts as new only if it is non-empty and differs from the stored id. For
        // example, an empty ID with nothing stored is not new.
        val isNewMediaId = (mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) ?: "") != nowPlayingMetadata?.id &&
                (mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) ?: "").isNotEmpty()

        if (isNewMediaId) {
            Timber.d(nowPlayingMetadata?.id)
            Timber.d(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) ?: "")
            // If no book is found, the previous audiobook stays in place.
            val book = realmAccess.getAudiobook(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) ?: "")
            if (book != null) {
                audiobook = book
                audiobookLiveData.postValue(audiobook)
            }
        }

        // Metadata with zero duration is not published. nowPlayingMetadata keeps its old id, so
        // the book lookup repeats on every callback until metadata with a duration arrives.
        if (mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) != 0L) {
            val metadata = NowPlayingMetadata(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                    ?: "",
                    mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI).toUri(),
                    mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)?.trim(),
                    mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)?.trim(),
                    mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION),
                    mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)?.trim(),
                    mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER),
                    mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS),
                    mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
            this.mediaMetadata.postValue(metadata)
            nowPlayingMetadata = metadata
        }
        // Buffering counts as playing here, so the pause icon shows while loading.
        mediaButtonRes.postValue(if (playbackState.state == PlaybackStateCompat.STATE_BUFFERING
                || playbackState.state == PlaybackStateCompat.STATE_PLAYING)
            R.drawable.ic_pause else R.drawable.ic_play_arrow)
    }

    data class NowPlayingMetadata(
            val id: String,
            val albumArtUri: Uri,
            val title: String?,
            val subtitle: String?,
            val duration: Long,
            val artist: String?,
            val trackNum: Long,
            val trackCount: Long,
            val album: String?)

    /**
     * Uses the current audiobook field, so the list reflects the last book found in RealmAccess.
     */
    fun showChapterDialog(context: Context) {
        val alertDialogBuilder = AlertDialog.Builder(context)
        val dialog = alertDialogBuilder.create()
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_chapters, null)
        dialog.setView(view)
        val adapter = ChapterAdapter(audiobook) {
            Timber.d(it.toString())
            // The clicked item's value is passed as the queue item id. If transportControls is
            // null, nothing is sent, but the dialog still closes.
            musicServiceConnection.transportControls?.skipToQueueItem(it)
            dialog.dismiss()
        }
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        dialog.show()
    }

    fun showTimerDialog(context: Context) {
        val alertDialogBuilder = AlertDialog.Builder(context)
        val dialog = alertDialogBuilder.create()
        // Reuses the chapters layout; only its recyclerView is used.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_chapters, null)
        dialog.setView(view)

        val adapter = TimerAdapter {
            Timber.d(it.toString())
            // Hands the chosen timer value to PlayerService with the dialog's context, then closes
            // the dialog.
            PlayerService.setTimerAction(context, it)
            dialog.dismiss()
        }
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        dialog.show()
    }
}
