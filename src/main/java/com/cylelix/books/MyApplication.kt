package com.cylelix.books

import androidx.multidex.MultiDexApplication
import io.realm.Realm

class MyApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        // Realm must be initialised before any Realm access, including the RealmAccess created by
        // activities.
        Realm.init(this)
        initLogger()
    }
}
