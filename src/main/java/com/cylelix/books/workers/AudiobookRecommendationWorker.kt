package com.cylelix.books.workers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.widget.RemoteViews

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.cylelix.books.R
import com.cylelix.books.struct.Audiobook
import com.cylelix.books.struct.AudiobookCollection
import com.cylelix.books.struct.RealmAccess
import com.cylelix.books.ui.AudiobookInfoActivity
import com.squareup.picasso.Picasso

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.concurrent.TimeUnit

import timber.log.Timber

/**
 * Periodic worker that picks one FOR_YOU book that is neither downloaded nor already recommended.
 * It shows that book as a notification and adds it to the RECOMMENDED collection so it is not
 * offered again.
 */
class AudiobookRecommendationWorker(
        context: Context,
        workerParams: WorkerParameters
) : Worker(context, workerParams) {

    val NOTIFICATION_CHANNEL = "selena.audiobook.recommendation"
    val NOTIFICATION_ID = 589
    private val platformNotificationManager: NotificationManager = context.getSystemService(
            Context.NOTIFICATION_SERVICE) as NotificationManager

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun doWork(): Result {
        firebaseAnalytics = Firebase.analytics
        val realmAccess = RealmAccess()

        // copyFromRealm gives detached copies, so the removeAll and add calls below change only
        // these lists, not the stored collections.
        val audiobookForYouList = realmAccess.realm.copyFromRealm(
                realmAccess.getAudiobookCollection(RealmAccess.FOR_YOU)?.audiobooks ?: ArrayList()
        )

        val recommendedList = realmAccess.realm.copyFromRealm(
                realmAccess.getAudiobookCollection(RealmAccess.RECOMMENDED)?.audiobooks ?: ArrayList()
        )

        val downloadedList = realmAccess.getDownloadedAudiobooks() ?: ArrayList()

        val userAudiobookProgressList = realmAccess.realm.copyFromRealm(
                realmAccess.getUserAudiobookProgressList() ?: ArrayList()
        )
        val alreadyReadingList: MutableList<Audiobook> = ArrayList()
        userAudiobookProgressList.forEach {
            realmAccess.getAudiobook(it.audiobookId)?.let { audiobook -> alreadyReadingList.add(realmAccess.realm.copyFromRealm(audiobook)) }
        }

        // removeAll matches by Audiobook equality. Filtering happens before the split below, so
        // the skipped third is a third of the books that remain.
        audiobookForYouList.removeAll(downloadedList)
        audiobookForYouList.removeAll(recommendedList)
        audiobookForYouList.removeAll(alreadyReadingList)

        // Skip the first third of the list, then pick from the rest in random order
        val candidates: List<Audiobook> = audiobookForYouList.subList(audiobookForYouList.size / 3, audiobookForYouList.size).shuffled()

        Timber.d("recommendation cadidates size = ${candidates.size}")
        // With 10 remaining books the first 3 are skipped and one of the last 7 is picked. With 1
        // or 2 nothing is skipped. An empty list shows nothing and saves nothing.
        if (candidates.isNotEmpty()) {
            val book = candidates.first()
            try {
                showRecomendation(book)
            } catch (e: Exception) {
                // A failed cover download or notification still releases the realm.
                realmAccess.close()
                throw e
            }
            // The book joins RECOMMENDED only after the notification call returns, and the whole
            // collection is written back with it.
            recommendedList.add(book)
            val newRecommendedAndPilotCollection = AudiobookCollection()
            newRecommendedAndPilotCollection.audiobooks.addAll(recommendedList)
            newRecommendedAndPilotCollection.name = RealmAccess.RECOMMENDED
            realmAccess.saveAudioBookCollection(newRecommendedAndPilotCollection)
        }

        realmAccess.close()
        // Success is returned even when there was no candidate, so the periodic schedule carries
        // on.
        return Result.success()
    }

    private fun showRecomendation(book: Audiobook) {
        if (shouldCreateNotificationChannel()) createChannel()

        val context = applicationContext

        val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)

        // Picasso get() downloads synchronously, which is allowed because doWork runs off the main
        // thread. The network constraint in scheduleWork lets the cover load.
        val bitmap = Picasso.get().load(book.coverUrlBig.ifEmpty { null }).get()

        // FLAG_CANCEL_CURRENT below replaces any earlier pending intent with request code 0, so a
        // tap opens this book rather than a previous one.
        val intent = AudiobookInfoActivity.makeIntent(
                context = context,
                book = book,
                isBookRecommendation = true
        )

        val contentView = RemoteViews(
                context.packageName,
                R.layout.notification_layout_custom
        )
        contentView.setImageViewBitmap(R.id.image, bitmap)
        contentView.setTextViewText(R.id.title, "Audiobook recommendation for you")
        contentView.setTextViewText(R.id.text, book.title + " - " + book.author)

        // The fixed NOTIFICATION_ID makes a newer recommendation replace one still shown. The
        // ebook worker uses another id, so both can be visible at once.
        val notification = builder.setSmallIcon(R.drawable.ic_readingnow)
                .setLargeIcon(bitmap)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.nightaccentcolor))
                .setCustomContentView(contentView)
                .setCustomBigContentView(contentView)
                .setContentIntent(
                        PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
                )
                .build()

        val platformNotificationManager = context.getSystemService(
                Context.NOTIFICATION_SERVICE) as NotificationManager

        platformNotificationManager.notify(NOTIFICATION_ID, notification)
        firebaseAnalytics.logEvent("audiobook_recommendation_showed", null)
    }

    /**
     * Channels exist only from API 26. Below that, NotificationCompat ignores the channel id. The
     * channel is created once and reused by later runs.
     */
    private fun shouldCreateNotificationChannel() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !channelExists()

    private fun channelExists() = platformNotificationManager.getNotificationChannel(
            NOTIFICATION_CHANNEL
    ) != null

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createChannel() {
        val mChannel = NotificationChannel(
                NOTIFICATION_CHANNEL,
                applicationContext.getString(R.string.audiobook_recommendation),
                NotificationManager
                        .IMPORTANCE_DEFAULT
        )
        platformNotificationManager.createNotificationChannel(mChannel)
    }

    companion object {
        fun scheduleWork(
                context: Context,
                policy: ExistingPeriodicWorkPolicy = ExistingPeriodicWorkPolicy.KEEP
        ) {
            // Runs every 168 hours, and the first run also waits 168 hours.
            var time: Long = TimeUnit.DAYS.toHours(7)
            val timeUnits: TimeUnit = TimeUnit.HOURS
            var initialDelay: Long = TimeUnit.DAYS.toHours(7)
            val initialDelayTimeUnits: TimeUnit = TimeUnit.HOURS

            val date = Date()
            val calendar = GregorianCalendar.getInstance()
            calendar.time = date

            // Move the first run out of the night hours
            val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
            // Starting between 23:00 and 08:59 adds 13 hours. At 02:00 the first run lands near
            // 15:00 a week later, and at 23:00 near 12:00.
            if (currentHour in (0..8) || currentHour == 23) {
                initialDelay += 13
            }

            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

            val myWorkRequest = PeriodicWorkRequestBuilder<AudiobookRecommendationWorker>(time, timeUnits)
                    .setInitialDelay(initialDelay, initialDelayTimeUnits)
                    .setConstraints(constraints)
                    .build()


            Timber.d("time = $time, initialDelay = $initialDelay")

            // With KEEP, a schedule already queued under this unique name stays as it is, so
            // repeated calls do not push the first run back. Passing REPLACE restarts it with the
            // new delay.
            WorkManager
                    .getInstance(context)
                    .enqueueUniquePeriodicWork("audiobook_recommendation", policy, myWorkRequest)
        }
    }
}
