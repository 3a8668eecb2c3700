/*
 * Builds the factory for NowPlayingFragmentViewModel, wiring it to the single shared
 * MusicServiceConnection bound to PlayerService.
 */
package com.cylelix.books.viewmodels

import android.app.Application
import android.content.ComponentName
import android.content.Context
import com.cylelix.books.PlayerService

object InjectorUtils {
    private fun provideMusicServiceConnection(context: Context): MusicServiceConnection {
        return MusicServiceConnection.getInstance(
            context,
            ComponentName(context, PlayerService::class.java)
        )
    }

    fun provideNowPlayingFragmentViewModel(
        context: Context
    ): NowPlayingFragmentViewModel.Factory {
        // The application context is kept by the connection singleton and passed on as the
        // Application the factory needs.
        val applicationContext = context.applicationContext
        val musicServiceConnection = provideMusicServiceConnection(applicationContext)
        return NowPlayingFragmentViewModel.Factory(applicationContext as Application, musicServiceConnection)
    }
}
