// Stand-in for Firebase Remote Config (not the real library): no server is asked, so every value
// comes from the in-app defaults (an XML resource in the <defaultsMap><entry><key/><value/></entry>
// form), read with the context kept by FirebaseInitProvider.
package com.google.firebase.remoteconfig

import com.google.firebase.provider.FirebaseInitProvider
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfigSettings {
    var minimumFetchIntervalInSeconds: Long = 43200
}

class FirebaseRemoteConfig internal constructor() {
    private var settings = FirebaseRemoteConfigSettings()
    private val defaults = HashMap<String, String>()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings) {
        this.settings = settings
    }

    fun setDefaultsAsync(resourceId: Int) {
        val parser = FirebaseInitProvider.appContext.resources.getXml(resourceId)
        var tag = ""
        var key = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.END_TAG -> tag = ""
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> defaults[key] = parser.text.trim()
                }
            }
        }
        parser.close()
    }

    /** No server to fetch from: the active values stay as they are. */
    fun fetchAndActivate() {}

    fun getBoolean(key: String) = defaults[key].toBoolean()
}
