package com.cylelix.books.viewmodels

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings

/**
 * Reports volume changes of one audio stream. Stream volumes are stored in the system settings, so
 * a ContentObserver on them sees every change, hardware keys included. The context is used only
 * from start() on, so the observer can be created before an Activity is attached.
 */
class AudioStreamVolumeObserver(private val context: Context) {

    interface OnAudioStreamVolumeChangedListener {
        fun onAudioStreamVolumeChanged(audioStreamType: Int, volume: Int, maxVolume: Int)
    }

    private var contentObserver: ContentObserver? = null

    fun start(audioStreamType: Int, listener: OnAudioStreamVolumeChangedListener) {
        stop()
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        contentObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
            private var lastVolume = audioManager.getStreamVolume(audioStreamType)
            private var lastMaxVolume = audioManager.getStreamMaxVolume(audioStreamType)

            override fun onChange(selfChange: Boolean) {
                // Any system setting may have changed; only a change of this stream is reported.
                val volume = audioManager.getStreamVolume(audioStreamType)
                val maxVolume = audioManager.getStreamMaxVolume(audioStreamType)
                if (volume != lastVolume || maxVolume != lastMaxVolume) {
                    lastVolume = volume
                    lastMaxVolume = maxVolume
                    listener.onAudioStreamVolumeChanged(audioStreamType, volume, maxVolume)
                }
            }
        }.also {
            context.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, it)
        }
    }

    fun stop() {
        contentObserver?.let { context.contentResolver.unregisterContentObserver(it) }
        contentObserver = null
    }
}
