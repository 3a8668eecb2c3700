package com.cylelix.books

import androidx.multidex.MultiDexApplication
import io.realm.Realm
import timber.log.Timber

class MyApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        // Realm must be initialised before any Realm access, including the RealmAccess created by
        // activities.
        Realm.init(this)
        initLogger()
    }
}

/**
 * Plants Timber's debug tree, so the app's Timber calls reach Logcat.
 */
fun initLogger() {
    Timber.plant(Timber.DebugTree())
}
