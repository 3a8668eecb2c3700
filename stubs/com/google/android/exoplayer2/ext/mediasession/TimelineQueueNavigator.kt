// Stand-in for TimelineQueueNavigator of ExoPlayer's mediasession extension (2.14 API); not the real library.
// The session queue holds one item per window of the player's timeline; a queue item's id is its window index.
package com.google.android.exoplayer2.ext.mediasession

import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.Player

abstract class TimelineQueueNavigator(private val mediaSession: MediaSessionCompat) :
    MediaSessionConnector.QueueNavigator {

    abstract fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat

    override fun getSupportedQueueNavigatorActions(player: Player): Long {
        if (player.currentTimeline.isEmpty) return 0
        // Previous is always possible: it goes to the previous window or back to the start of this one.
        var actions = PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
        if (player.hasNext()) actions = actions or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
        return actions
    }

    override fun onTimelineChanged(player: Player) {
        mediaSession.setQueue((0 until player.currentTimeline.windowCount).map {
            MediaSessionCompat.QueueItem(getMediaDescription(player, it), it.toLong())
        })
    }

    override fun getActiveQueueItemId(player: Player): Long =
        if (player.currentTimeline.isEmpty) MediaSessionCompat.QueueItem.UNKNOWN_ID.toLong()
        else player.currentWindowIndex.toLong()

    override fun onSkipToPrevious(player: Player, controlDispatcher: ControlDispatcher) {
        controlDispatcher.dispatchPrevious(player)
    }

    override fun onSkipToQueueItem(player: Player, controlDispatcher: ControlDispatcher, id: Long) {
        if (id >= 0 && id < player.currentTimeline.windowCount) {
            controlDispatcher.dispatchSeekTo(player, id.toInt(), C.TIME_UNSET)
        }
    }

    override fun onSkipToNext(player: Player, controlDispatcher: ControlDispatcher) {
        controlDispatcher.dispatchNext(player)
    }
}
