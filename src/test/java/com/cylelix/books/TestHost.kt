package com.cylelix.books

import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import catalogue.CatalogueServer
import com.google.firebase.provider.FirebaseInitProvider
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executor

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
}
