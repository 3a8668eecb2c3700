// Stand-in for ExoMediaPlayer of the HybridMediaPlayer library (com.github.mkaflowski:HybridMediaPlayer);
// not the real library. It plays a playlist through ExoPlayer's SimpleExoPlayer, one window per source.
package hybridmediaplayer

import android.content.Context

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer

class ExoMediaPlayer(context: Context) : HybridMediaPlayer() {

    // Bound to the looper of the thread that builds it (the main looper in a service's onCreate): every
    // member below must be called on that thread, and the prepared listener is called there too.
    val exoPlayer: SimpleExoPlayer = SimpleExoPlayer.Builder(context).build()

    private var mediaItems = emptyList<MediaItem>()
    private var initialWindowNum = 0
    private var waitingForReady = false

    init {
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Once per prepare(): the first time the player is ready afterwards.
                if (state == Player.STATE_READY && waitingForReady) {
                    waitingForReady = false
                    preparedListener?.onPrepared(this@ExoMediaPlayer)
                }
            }
        })
    }

    val currentWindow: Int
        get() = exoPlayer.currentWindowIndex

    val windowCount: Int
        get() = exoPlayer.currentTimeline.windowCount

    val currentPosition: Int
        get() = exoPlayer.currentPosition.toInt()

    // In ms; -1 while the duration is unknown.
    val duration: Int
        get() = exoPlayer.duration.let { if (it == C.TIME_UNSET) -1 else it.toInt() }

    val isPlaying: Boolean
        get() = exoPlayer.isPlaying

    fun setDataSource(mediaSourceInfoList: List<MediaSourceInfo>) {
        mediaItems = mediaSourceInfoList.map { MediaItem.fromUri(it.url) }
    }

    fun setInitialWindowNum(initialWindowNum: Int) {
        this.initialWindowNum = initialWindowNum
    }

    // Replaces the playlist with the sources last set, starting at the initial window.
    fun prepare() {
        exoPlayer.setMediaItems(mediaItems, initialWindowNum, 0)
        waitingForReady = true
        exoPlayer.prepare()
    }

    fun play() = exoPlayer.play()

    fun pause() = exoPlayer.pause()

    // Within the current window.
    fun seekTo(msec: Int) = exoPlayer.seekTo(msec.toLong())

    fun release() = exoPlayer.release()
}
