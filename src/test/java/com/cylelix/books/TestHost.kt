package com.cylelix.books

import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import catalogue.CatalogueServer
import com.google.firebase.provider.FirebaseInitProvider
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.URL
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * Plays the part of Android that Robolectric leaves out: the manifest's content providers and
 * WorkManager (run synchronously), the Dalvik VM name by which Retrofit and OkHttp pick their
 * Android platform (callbacks on the main thread), and points the app's collectors at the catalogue
 * stand-in.
 */
object TestHost {
    val catalogue: CatalogueServer by lazy { CatalogueServer().start() }

    fun start(catalogueReachable: Boolean = true) {
        System.setProperty("java.vm.name", "Dalvik")
        val archive = if (catalogueReachable) catalogue.archiveBaseUrl else "http://127.0.0.1:1/"
        System.setProperty("books.archive.base_url", archive)
        System.setProperty("books.feedbooks.base_url", if (catalogueReachable) catalogue.feedbooksBaseUrl else archive)
        System.setProperty("books.feedbooks.base_url2", if (catalogueReachable) catalogue.feedbooksBaseUrl2 else archive)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val now = Executor { it.run() }
        val configuration = Configuration.Builder().setExecutor(now).setTaskExecutor(now).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(RuntimeEnvironment.getApplication(), configuration,
            WorkManagerTaskExecutor(configuration.taskExecutor), true))
    }

    /** Runs the main looper until [done] holds, while the catalogue answers on other threads. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
    }

    /** Plays DownloadManager: fetches the file to the requested destination, then reports the end. */
    fun complete(id: Long, successful: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(id))
        if (successful) {
            val file = File(request.destination.path!!)
            file.parentFile!!.mkdirs()
            URL(request.uri.toString()).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        }
        request.status = if (successful) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
