/*
 * Player screen for one audiobook, showing its cover, title, author, chapter and position, with
 * play, seek and volume controls. startActivity passes the book id, chapter and time as extras.
 * onCreate fills the views from the stored book, then the view model's metadata, position and
 * state LiveData replace them as the media service reports. Seeking, play and pause, 15-second
 * jumps and the timer and chapter dialogs all go through NowPlayingFragmentViewModel. Volume
 * changes go to AudioManager and come back through the AudioStreamVolumeObserver callback. The
 * volume observer is stopped and the activity's own RealmAccess is closed in onDestroy.
 */
package com.cylelix.books.ui

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.cylelix.books.R
import com.cylelix.books.extensions.msToTimeString
import com.cylelix.books.struct.Audiobook
import com.cylelix.books.struct.RealmAccess
import com.cylelix.books.struct.UserAudiobookProgress
import com.cylelix.books.viewmodels.AudioStreamVolumeObserver
import com.cylelix.books.viewmodels.InjectorUtils
import com.cylelix.books.viewmodels.NowPlayingFragmentViewModel
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_player.*

import timber.log.Timber

/**
 * How far the forward and back buttons jump, in milliseconds.
 */
private const val REWIND_TIME = 15000L

class PlayerActivity : AppCompatActivity(), AudioStreamVolumeObserver.OnAudioStreamVolumeChangedListener {
    companion object {
        /**
         * Time is put as a Long because setAudiobookFromIntent reads it with getLongExtra, which
         * returns its default for an Int extra; the chapter stays an Int to match getIntExtra.
         */
        fun startActivity(context: Context, userInfo: UserAudiobookProgress) {
            val intent = Intent(context, PlayerActivity::class.java)
            intent.putExtra(AUDIOBOOK_ID_EXTRA, userInfo.audiobookId)
            intent.putExtra(CHAPTER_EXTRA, userInfo.chapter)
            intent.putExtra(TIME_EXTRA, userInfo.time.toLong())
            context.startActivity(intent)
        }

        /**
         * The extra keys are private, so startActivity is the only way to build an intent this
         * activity reads correctly.
         */
        private var AUDIOBOOK_ID_EXTRA = "AUDIOBOOK_ID"
        private var CHAPTER_EXTRA = "CHAPTER_ID"
        private var TIME_EXTRA = "TIME_ID"
    }

    lateinit var nowPlayingViewModel: NowPlayingFragmentViewModel
    private lateinit var audioManager: AudioManager
    /**
     * Reports music-stream volume changes to onAudioStreamVolumeChanged between start in onCreate
     * and stop in onDestroy.
     */
    private val audioStreamVolumeObserver = AudioStreamVolumeObserver(this)
    private val streamType = AudioManager.STREAM_MUSIC

    /**
     * The activity owns this RealmAccess instance and closes it in onDestroy.
     */
    private val realmAccess = RealmAccess()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        // Runs after setContentView because it writes to the layout's views; it shows stored data
        // before the view model delivers anything.
        setAudiobookFromIntent()
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        setToolbar()

        // Hardware volume keys change the music stream while this screen is in front, which the
        // observer then reflects on the seek bar.
        volumeControlStream = streamType
        audioStreamVolumeObserver.start(streamType, this)

        nowPlayingViewModel = ViewModelProviders
                .of(this, InjectorUtils
                        .provideNowPlayingFragmentViewModel(this))
                .get(NowPlayingFragmentViewModel::class.java)

        nowPlayingViewModel.mediaMetadata
                .observe(this, object : Observer<NowPlayingFragmentViewModel.NowPlayingMetadata> {
                    override fun onChanged(nowPlaying: NowPlayingFragmentViewModel.NowPlayingMetadata) {
                        // The metadata maps title to the chapter, artist to the author and album
                        // to the book title, and each text is only written when it differs.
                        if (chapterTextView.text != nowPlaying.title) chapterTextView.text = nowPlaying.title
                        if (authorTextView.text != nowPlaying.artist) authorTextView.text = nowPlaying.artist
                        if (titleTextView.text != nowPlaying.album) titleTextView.text = nowPlaying.album
                        // Duration is in milliseconds and becomes the seek bar max, so progress
                        // and max share units; for example, a 30-minute chapter gives a max of
                        // 1,800,000.
                        if (progressSeekBar.max != nowPlaying.duration.toInt()) {
                            Timber.e(nowPlaying.duration.toInt().toString())
                            progressSeekBar.max = nowPlaying.duration.toInt()
                            totalTimeTextView.text = nowPlaying.duration.msToTimeString()
                        }
                        Picasso.get().load(nowPlaying.albumArtUri).placeholder(R.drawable.audiobook_placeholder).into(cover)
                    }
                })

        nowPlayingViewModel.mediaPosition.observe(this, object : Observer<Long> {
            override fun onChanged(position: Long?) {
                // A position of 0 is skipped, so the time restored from the intent stays visible
                // until the service reports a real position.
                if (position == 0L) return
                progressSeekBar.progress = position!!.toInt()
                currentTimeTextView.text = position.msToTimeString()
            }
        })

        progressSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags seek; progress set by the position observer arrives with
                // fromUser false and so is not sent back to the player.
                if (fromUser) nowPlayingViewModel.musicServiceConnection.transportControls?.seekTo(progress.toLong())
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
            }
        })


        nowPlayingViewModel.mediaState.observe(this, object : Observer<PlaybackStateCompat> {
            override fun onChanged(mediaState: PlaybackStateCompat?) {
                // The button keeps its current icon while buffering
                if (mediaState!!.state == PlaybackStateCompat.STATE_BUFFERING) return
                // Playing shows the pause icon and every other state shows play.
                if (mediaState.state == PlaybackStateCompat.STATE_BUFFERING ||
                        mediaState.state == PlaybackStateCompat.STATE_PLAYING) {
                    buttonRead.setImageResource(R.drawable.ic_pause)
                } else {
                    buttonRead.setImageResource(R.drawable.ic_play_arrow)
                }
            }
        })

        buttonRead.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The action is chosen from the view model's current playback state rather than
                // the icon: buffering or playing pauses, anything else plays.
                val playbackState = nowPlayingViewModel.playbackState
                if (playbackState.state == PlaybackStateCompat.STATE_BUFFERING ||
                        playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                    nowPlayingViewModel.musicServiceConnection.transportControls?.pause()
                } else {
                    nowPlayingViewModel.musicServiceConnection.transportControls?.play()
                }
            }
        })

        playNextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Jumps REWIND_TIME (15 s) ahead of the last reported playback position.
                nowPlayingViewModel.musicServiceConnection.transportControls?.seekTo(nowPlayingViewModel.playbackState.position + REWIND_TIME)
            }
        })

        playBackButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Jumps REWIND_TIME (15 s) back from the last reported playback position.
                nowPlayingViewModel.musicServiceConnection.transportControls?.seekTo(nowPlayingViewModel.playbackState.position - REWIND_TIME)
            }
        })

        nowPlayingViewModel.audiobookLiveData.observe(this, object : Observer<Audiobook> {
            override fun onChanged(audiobook: Audiobook?) {
                // This observer only logs the book's title and author.
                Timber.d(audiobook!!.title)
                Timber.d(audiobook.author)
            }
        })


        volumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The progress value is used directly as the stream volume index, with flags 0 so
                // no system volume panel appears; programmatic progress changes land here too.
                audioManager.setStreamVolume(streamType, progress, 0)
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {

            }

            override fun onStopTrackingTouch(p0: SeekBar?) {

            }
        })

        // Starting from the current volume, the bar's max becomes the stream maximum unless the
        // volume already equals the bar's max, so one progress step is one volume step.
        val volume = audioManager.getStreamVolume(streamType)
        if (volume != volumeSeekBar.max) {
            volumeSeekBar.max = audioManager.getStreamMaxVolume(streamType)
        }
        volumeSeekBar.progress = volume

        volumeDownButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // With volume 7, the bar moves to 6, which fires onProgressChanged, and the stream
                // is then set to 6 directly; the bar animates on Android N and later only.
                val volume = audioManager.getStreamVolume(streamType)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    volumeSeekBar.setProgress(volumeSeekBar.progress - 1, true)
                } else {
                    volumeSeekBar.progress = volumeSeekBar.progress - 1
                }
                audioManager.setStreamVolume(streamType, volume - 1, 0)
            }
        })

        volumeUpButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Same as volume down in the other direction; for example, 7 becomes 8 on both the
                // bar and the stream.
                val volume = audioManager.getStreamVolume(streamType)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    volumeSeekBar.setProgress(volumeSeekBar.progress + 1, true)
                } else {
                    volumeSeekBar.progress = volumeSeekBar.progress + 1
                }
                audioManager.setStreamVolume(streamType, volume + 1, 0)
            }
        })
    }

    private fun setAudiobookFromIntent() {
        // Missing extras default to chapter 0 at time 0.
        var chapterInt = intent.getIntExtra(CHAPTER_EXTRA, 0)
        var timeLong = intent.getLongExtra(TIME_EXTRA, 0L)
        // A missing book id is looked up as an empty string.
        var audiobook = realmAccess.getAudiobook(intent.getStringExtra(AUDIOBOOK_ID_EXTRA) ?: "")
        if (audiobook == null) {
            // Fall back to the first saved progress entry
            val userAudiobookProgressList = realmAccess.getUserAudiobookProgressList()
            // A null progress list counts as empty, so no fallback happens and the views keep
            // their layout defaults.
            if ((userAudiobookProgressList?.size ?: 0) > 0) {
                val first = userAudiobookProgressList?.get(0)
                audiobook = realmAccess.getAudiobook(first?.audiobookId ?: "")
                chapterInt = first?.chapter ?: 0
                timeLong = (first?.time ?: 0).toLong()
            }
        }
        if (audiobook != null) {
            authorTextView.text = audiobook.author
            titleTextView.text = audiobook.title
            Picasso.get().load(audiobook.coverUrl).placeholder(R.drawable.audiobook_placeholder).into(cover)
            // A null chapter leaves the chapter title, seek bar and times untouched while the book
            // fields are still shown.
            val chapter = audiobook.chapters.get(chapterInt)
            if (chapter != null) {
                chapterTextView.text = chapter.title
                val totalTime = chapter.totalTimeMs
                // For example, totalTimeMs 600,000 with time 120,000 fills one fifth of the bar,
                // and both values are formatted with msToTimeString.
                progressSeekBar.max = totalTime.toInt()
                progressSeekBar.progress = timeLong.toInt()
                totalTimeTextView.text = totalTime.msToTimeString()
                currentTimeTextView.text = timeLong.msToTimeString()
            }
        }
    }

    private fun setToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // The empty title leaves only the up arrow and the menu in the toolbar, since the book
        // details have their own views.
        supportActionBar?.title = ""
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.player_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_timer -> {
                // Both dialogs are opened by the view model with this activity as context, then
                // the result of super is returned.
                nowPlayingViewModel.showTimerDialog(this)
            }
            R.id.action_chapters -> {
                nowPlayingViewModel.showChapterDialog(this)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        audioStreamVolumeObserver.stop()
        realmAccess.close()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation acts like the back button.
        onBackPressed()
        return true
    }

    override fun onAudioStreamVolumeChanged(audioStreamType: Int, volume: Int, maxVolume: Int) {
        // Keeps the bar range in step with the stream maximum before the new volume is applied,
        // for example after a hardware key press.
        if (volumeSeekBar.max != maxVolume) {
            volumeSeekBar.max = maxVolume
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            volumeSeekBar.setProgress(volume, true)
        } else {
            volumeSeekBar.progress = volume
        }
    }
}
