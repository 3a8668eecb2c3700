/*
 * Builds the media notifications used during audiobook playback: a full player notification drawn
 * from a media session's metadata and playback state, and a minimal "preparing" notification. Both
 * builders first make sure the low-importance now-playing channel exists on Android O and newer,
 * then post to that channel. The button actions are created once per instance, each wrapping a
 * media-button pending intent. The full builder picks among them using the actions the session
 * advertises and its current state.
 */
package com.cylelix.books

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.cylelix.books.helpers.MyMediaButtonReceiver

private const val MODE_READ_ONLY = "r"
/**
 * Provides APIs to create and manage the system-level media notification.
 */
class NotificationBuilder(private val context: Context) {

    /**
     * Held as the platform manager so the O-only channel lookup and creation below can call it
     * directly.
     */
    private val platformNotificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Each action sends a media-button pending intent carrying one PlaybackStateCompat action to
     * the session; the previous and next buttons send rewind and fast-forward, not track skips.
     */
    private val skipToPreviousAction = NotificationCompat.Action(
            R.drawable.exo_icon_rewind,
            context.getString(R.string.notification_skip_to_previous),
            MyMediaButtonReceiver.buildMediaButtonPendingIntent(context,
                    PlaybackStateCompat.ACTION_REWIND))
    private val playAction = NotificationCompat.Action(
            R.drawable.exo_controls_play,
            context.getString(R.string.notification_play),
            MyMediaButtonReceiver.buildMediaButtonPendingIntent(context,
                    PlaybackStateCompat.ACTION_PLAY))
    private val pauseAction = NotificationCompat.Action(
            R.drawable.exo_controls_pause,
            context.getString(R.string.notification_pause),
            MyMediaButtonReceiver.buildMediaButtonPendingIntent(context,
                    PlaybackStateCompat.ACTION_PAUSE))
    private val skipToNextAction = NotificationCompat.Action(
            R.drawable.exo_icon_fastforward,
            context.getString(R.string.notification_skip_to_next),
            MyMediaButtonReceiver.buildMediaButtonPendingIntent(context,
                    PlaybackStateCompat.ACTION_FAST_FORWARD))

    /**
     * Returns a new notification for [sessionToken]. When possible, the notification will
     * use information from the session's metadata.
     */
    fun buildNotification(sessionToken: MediaSessionCompat.Token, cover: Bitmap): Notification {
        // Runs before building because on O and newer a notification posted to a channel that does
        // not exist is not shown.
        if (shouldCreateNowPlayingChannel()) {
            createNowPlayingChannel()
        }

        // A new controller reads the session's current metadata and state; metadata is read
        // without a null check, so callers must build only while the session has metadata, as
        // PlayerService's update does.
        val controller = MediaControllerCompat(context, sessionToken)
        val mediaMetadata = controller.metadata
        val description = mediaMetadata.description

        val builder = NotificationCompat.Builder(context, NOW_PLAYING_CHANNEL)
        var playbackState = controller.playbackState

        // If rewind is enabled, add the action; the action shown
        // in the compact view then moves one position further.
        var compactViewActionIndex = 0
        if ((playbackState.actions and PlaybackStateCompat.ACTION_REWIND) != 0L) {
            builder.addAction(skipToPreviousAction)
            // Example: with rewind advertised, the actions are [rewind, pause or play, ...] and
            // index 1 shows pause or play when collapsed; without rewind it is index 0.
            compactViewActionIndex++
        }

        // Display the play or pause button depending on the state of playback.
        if (playbackState.state == PlaybackStateCompat.STATE_BUFFERING || playbackState.state ==
                PlaybackStateCompat.STATE_PLAYING) {
            // Buffering is treated like playing, so pause is offered while data loads.
            builder.addAction(pauseAction)
        } else if ((playbackState.actions and PlaybackStateCompat.ACTION_PLAY != 0L) ||
                (playbackState.actions and PlaybackStateCompat.ACTION_PLAY_PAUSE != 0L &&
                        playbackState.state == PlaybackStateCompat.STATE_PAUSED)) {
            // Play is offered when the session advertises play, or advertises play/pause while
            // paused.
            builder.addAction(playAction)
        }

        // If fast forward is enabled, add the action.
        if ((playbackState.actions and PlaybackStateCompat.ACTION_FAST_FORWARD) != 0L) {
            builder.addAction(skipToNextAction)
        }

        // Tapping the notification opens the activity the session registered, which PlayerService
        // sets to PlayerActivity.
        val tapIntent = controller.sessionActivity

        // MediaStyle ties the notification to the session token and shows only the action at
        // compactViewActionIndex when collapsed; the cancel button only has an effect on old
        // platform versions.
        val style = androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(sessionToken)
                .setShowActionsInCompactView(compactViewActionIndex)
                .setShowCancelButton(true)
        // PlayerService rebuilds this notification on every state or metadata change, and
        // setOnlyAlertOnce stops those rebuilds from alerting again. Public visibility shows the
        // controls on the lock screen.
        builder.setContentIntent(tapIntent)
                .setContentText(description.subtitle)
                .setContentTitle(description.title)
                .setLargeIcon(cover)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.exo_notification_small_icon)
                .setStyle(style)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        return builder.build()
    }

    /**
     * Needs no session, so it can be shown before any audiobook is loaded, as
     * PlayerService.makeQuickForeground does.
     */
    fun buildNotificationForQuickPreparing(): Notification {
        if (shouldCreateNowPlayingChannel()) {
            createNowPlayingChannel()
        }

        val title = context.getString(R.string.preparing_player)
        val builder = NotificationCompat.Builder(context, NOW_PLAYING_CHANNEL)
                .setContentTitle(context.resources.getString(R.string.app_name))
                .setContentText(title)
                .setSmallIcon(R.drawable.exo_notification_small_icon)
        return builder.build()
    }

    /**
     * True only on O and newer while the channel is missing, so creation is skipped once it exists
     * and on older platforms.
     */
    private fun shouldCreateNowPlayingChannel() =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !nowPlayingChannelExists()

    @RequiresApi(Build.VERSION_CODES.O)
    private fun nowPlayingChannelExists() =
            platformNotificationManager.getNotificationChannel(NOW_PLAYING_CHANNEL) != null

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNowPlayingChannel() {
        // Low importance keeps the channel silent, which suits a notification that is updated
        // constantly.
        val notificationChannel = NotificationChannel(NOW_PLAYING_CHANNEL,
                 context.getString(R.string.notification_channel),
                NotificationManager.IMPORTANCE_LOW)

        notificationChannel.description = context.getString(R.string.notification_channel_description)

        platformNotificationManager.createNotificationChannel(notificationChannel)
    }
}

/**
 * Used both to create the channel and to post to it; a different id would register a separate
 * channel and leave the old one in place.
 */
const val NOW_PLAYING_CHANNEL: String = "com.example.android.uamp.media.NOW_PLAYING"
/**
 * Shared by notify and startForeground in PlayerService, so each update replaces the same
 * notification.
 */
const val NOW_PLAYING_NOTIFICATION: Int = 45881
