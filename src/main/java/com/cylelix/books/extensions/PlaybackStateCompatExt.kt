/*
 * Extension properties that read a media session's PlaybackStateCompat: some classify its state
 * code, some test bits of its action mask, one turns the state into a label, and one estimates the
 * current position. Each reads only the state object, plus the elapsed-realtime clock for the
 * position, so they need no call order and share no state.
 */
package com.cylelix.books.extensions

import android.os.SystemClock
import android.support.v4.media.session.PlaybackStateCompat

val PlaybackStateCompat.isPrepared
    get() = state == PlaybackStateCompat.STATE_BUFFERING ||
            state == PlaybackStateCompat.STATE_PLAYING ||
            state == PlaybackStateCompat.STATE_PAUSED

val PlaybackStateCompat.isPlaying
    get() = state == PlaybackStateCompat.STATE_BUFFERING ||
            state == PlaybackStateCompat.STATE_PLAYING

val PlaybackStateCompat.isBuffering
    get() = state == PlaybackStateCompat.STATE_BUFFERING

/**
 * Because && binds tighter than ||, ACTION_PLAY alone makes this true, while ACTION_PLAY_PAUSE
 * counts only when the state is STATE_PAUSED.
 */
val PlaybackStateCompat.isPlayEnabled
    get() = actions and PlaybackStateCompat.ACTION_PLAY != 0L || actions and PlaybackStateCompat.ACTION_PLAY_PAUSE != 0L
            && state == PlaybackStateCompat.STATE_PAUSED

val PlaybackStateCompat.isSkipToNextEnabled
    get() = actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT != 0L

val PlaybackStateCompat.isSkipToPreviousEnabled
    get() = actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS != 0L

/**
 * Any state code not listed here, for example the skipping or connecting states, falls through to
 * "UNKNOWN_STATE".
 */
val PlaybackStateCompat.stateName
    get() = when (state) {
        PlaybackStateCompat.STATE_NONE -> "STATE_NONE"
        PlaybackStateCompat.STATE_STOPPED -> "STATE_STOPPED"
        PlaybackStateCompat.STATE_PAUSED -> "STATE_PAUSED"
        PlaybackStateCompat.STATE_PLAYING -> "STATE_PLAYING"
        PlaybackStateCompat.STATE_FAST_FORWARDING -> "STATE_FAST_FORWARDING"
        PlaybackStateCompat.STATE_REWINDING -> "STATE_REWINDING"
        PlaybackStateCompat.STATE_BUFFERING -> "STATE_BUFFERING"
        PlaybackStateCompat.STATE_ERROR -> "STATE_ERROR"
        else -> "UNKNOWN_STATE"
    }


/**
 * While playing, the stored position is extrapolated by elapsed time times speed: position 10000
 * ms, 2000 ms since the last update and speed 1.5 give 13000. Every other state, buffering
 * included, returns the stored position unchanged.
 */
val PlaybackStateCompat.currentPlayBackPosition: Long
    get() = if (state == PlaybackStateCompat.STATE_PLAYING) {
        val timeDelta = SystemClock.elapsedRealtime() - lastPositionUpdateTime
        (position + (timeDelta * playbackSpeed)).toLong()
    } else {
        position
    }
