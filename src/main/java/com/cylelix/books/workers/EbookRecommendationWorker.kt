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
import com.cylelix.books.collector.struct.feedbooks.Ebook
import com.cylelix.books.struct.EbookCollection
import com.cylelix.books.struct.RealmAccess
import com.cylelix.books.ui.EbookInfoActivity
import com.squareup.picasso.Picasso

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.concurrent.TimeUnit

import timber.log.Timber

/**
 * Periodic worker that picks one FOR_YOU ebook that is neither downloaded nor already recommended.
 * It shows that ebook as a notification and adds it to RECOMMENDED so it is not offered again.
 */
class EbookRecommendationWorker(
        context: Context,
        workerParams: WorkerParameters
) : Worker(context, workerParams) {

    val NOTIFICATION_CHANNEL = "selena.ebook.recommendation"
    val NOTIFICATION_ID = 588
    private val platformNotificationManager: NotificationManager = context.getSystemService(
            Context.NOTIFICATION_SERVICE) as NotificationManager

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun doWork(): Result {
        firebaseAnalytics = Firebase.analytics
        firebaseAnalytics.logEvent("ebook_recommendation_prepare", null)
        val realmAccess = RealmAccess()

        // copyFromRealm gives detached copies, so removeAll and add below change only these lists,
        // not the stored collections.
        val ebookForYouList = realmAccess.realm.copyFromRealm(
                realmAccess.getEbookCollection(RealmAccess.FOR_YOU)?.ebooks ?: ArrayList()
        )

        val recommendedList = realmAccess.realm.copyFromRealm(
                realmAccess.getEbookCollection(RealmAccess.RECOMMENDED)?.ebooks ?: ArrayList()
        )


        val downloadedList = realmAccess.getDownloadedEbooks() ?: ArrayList()

        // removeAll matches by Ebook equality. Filtering comes before the split, so the skipped
        // third is a third of what remains.
        ebookForYouList.removeAll(downloadedList)
        ebookForYouList.removeAll(recommendedList)

        // Skip the first third of the list, then pick from the rest in random order
        val candidates: List<Ebook> = ebookForYouList.subList(ebookForYouList.size / 3, ebookForYouList.size).shuffled()

        Timber.d("recommendation cadidates size = ${candidates.size}")
        // With 9 remaining ebooks the first 3 are skipped and one of the last 6 is picked. With 1
        // or 2 nothing is skipped. An empty list shows and saves nothing.
        if (candidates.isNotEmpty()) {
            val book = candidates.first()
            try {
                showRecomendation(book)
            } catch (e: Exception) {
                // A failed cover download or notification still releases the realm.
                realmAccess.close()
                throw e
            }
            // The ebook joins RECOMMENDED only after the notification call returns, and the full
            // collection is written back.
            recommendedList.add(book)
            val newRecommendedAndPilotCollection = EbookCollection()
            newRecommendedAndPilotCollection.ebooks.addAll(recommendedList)
            newRecommendedAndPilotCollection.name = RealmAccess.RECOMMENDED
            realmAccess.saveEbookCollection(newRecommendedAndPilotCollection)
        }

        realmAccess.close()
        // Success is returned even with no candidate, so the periodic schedule continues.
        return Result.success()
    }

    private fun showRecomendation(book: Ebook) {
        if (shouldCreateNotificationChannel()) createChannel()

        val context = applicationContext

        val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)

        // Synchronous download, allowed because doWork runs off the main thread. It relies on the
        // network constraint set in scheduleWork.
        val bitmap = Picasso.get().load(book.coverBig.ifEmpty { null }).get()

        // FLAG_CANCEL_CURRENT below replaces any earlier pending intent with request code 0, so a
        // tap opens this ebook.
        val intent = EbookInfoActivity.makeIntent(
                context = context,
                ebook = book,
                isBookRecommendation = true
        )

        val contentView = RemoteViews(
                context.packageName,
                R.layout.notification_layout_custom
        )
        contentView.setImageViewBitmap(R.id.image, bitmap)
        contentView.setTextViewText(R.id.title, "E-book recommendation for you")
        contentView.setTextViewText(R.id.text, book.title + " - " + book.author)

        // The fixed NOTIFICATION_ID makes a newer recommendation replace one still shown. It
        // differs from the audiobook worker's id, so both can appear together.
        val notification = builder
                .setContentTitle("Book recommendation for you")
                .setContentText(book.title + " - " + book.author)
                .setSmallIcon(R.drawable.ic_readingnow)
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
        firebaseAnalytics.logEvent("ebook_recommendation_showed", null)
    }

    /**
     * Channels exist only from API 26. Below that, NotificationCompat ignores the channel id.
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
                applicationContext.getString(R.string.ebook_recommendation),
                NotificationManager
                        .IMPORTANCE_DEFAULT
        )
        platformNotificationManager.createNotificationChannel(mChannel)
    }

    companion object {
        fun scheduleWork(context: Context) {
            Firebase.analytics.logEvent("ebook_recommendation_schedule", null)
            // Runs every 168 hours, with the first run after 96 hours.
            var time: Long = TimeUnit.DAYS.toHours(7)
            val timeUnits: TimeUnit = TimeUnit.HOURS
            var initialDelay: Long = TimeUnit.DAYS.toHours(4)
            val initialDelayTimeUnits: TimeUnit = TimeUnit.HOURS

            val date = Date()
            val calendar = GregorianCalendar.getInstance()
            calendar.time = date

            // Move the first run out of the night hours
            val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
            // Starting between 23:00 and 08:59 adds 13 hours, making 109. At 02:00 the first run
            // lands near 15:00 four days later.
            if (currentHour in (0..8) || currentHour == 23) {
                initialDelay += 13
            }

            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

            val myWorkRequest = PeriodicWorkRequestBuilder<EbookRecommendationWorker>(time, timeUnits)
                    .setInitialDelay(initialDelay, initialDelayTimeUnits)
                    .setConstraints(constraints)
                    .build()


            Timber.d("time = $time, initialDelay = $initialDelay")

            // KEEP leaves an already queued schedule under this unique name untouched, so calling
            // this on every start does not push the first run back.
            WorkManager
                    .getInstance(context)
                    .enqueueUniquePeriodicWork("ebook_recommendation", ExistingPeriodicWorkPolicy.KEEP, myWorkRequest)
        }
    }
}
