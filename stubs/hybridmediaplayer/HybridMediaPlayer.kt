// Stand-in for HybridMediaPlayer of the HybridMediaPlayer library (com.github.mkaflowski:HybridMediaPlayer);
// not the real library. Only what PlayerService uses: the prepared listener.
package hybridmediaplayer

abstract class HybridMediaPlayer {

    protected var preparedListener: OnPreparedListener? = null

    fun setOnPreparedListener(onPreparedListener: OnPreparedListener?) {
        preparedListener = onPreparedListener
    }

    interface OnPreparedListener {
        fun onPrepared(player: HybridMediaPlayer?)
    }
}
