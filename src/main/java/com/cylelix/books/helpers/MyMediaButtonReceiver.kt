package com.cylelix.books.helpers

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import androidx.media.session.MediaButtonReceiver

/**
 * Receives MEDIA_BUTTON broadcasts (headset and notification buttons) and hands the key on to
 * PlayerService, which passes it to its media session through handleIntent.
 */
class MyMediaButtonReceiver : MediaButtonReceiver() {
    companion object {
        /**
         * A broadcast to this receiver carrying the media key of [action], one of the
         * PlaybackStateCompat.ACTION_* values.
         */
        fun buildMediaButtonPendingIntent(context: Context, action: Long): PendingIntent =
            MediaButtonReceiver.buildMediaButtonPendingIntent(context, ComponentName(context, MyMediaButtonReceiver::class.java), action)

        fun handleIntent(mediaSessionCompat: MediaSessionCompat, intent: Intent?): KeyEvent? =
            MediaButtonReceiver.handleIntent(mediaSessionCompat, intent)
    }
}
