/*
 * String and Long helpers for case-insensitive matching, time formatting, URL encoding and Uri
 * parsing.
 */
package com.cylelix.books.extensions

import android.net.Uri
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset

/**
 * Two nulls count as a match, while one null alone never matches. Lowercasing uses the default
 * locale.
 */
fun String?.containsCaseInsensitive(other: String?): Boolean {

    if(this == null && other == null) {
        return true
    } else if (this == null || other == null) {
        return false
    }

    return this.toLowerCase().contains(other.toLowerCase())

}

// Extend Long to format it as readable TimeString (`h:mm:ss`, hours only when non-zero)
fun Long.msToTimeString() : String {
    // Example: 3723000 gives 1:02:03 and 65000 gives 01:05.
    if(this < 0) return "00:00"
    val seconds = this / 1000 % 60
    val minutes = this / (1000 * 60) % 60
    val hours = this / (1000 * 60 * 60)

    return (if (hours > 0) "$hours:" else "") + String.format("%02d:%02d", minutes, seconds)
}

@Throws(UnsupportedEncodingException::class)
fun String?.getUrlEncoded() : String {
    // A null receiver encodes as an empty string. The fallback uses the platform default charset.
    var encoded = ""

    if(Charset.isSupported("UTF-8")) {
        encoded = "${URLEncoder.encode(this ?: "", "UTF-8")}"
    } else {
        encoded = "${URLEncoder.encode(this ?: "")}"
    }


    return encoded

}

fun String?.toUri(): Uri {
    return this?.let { Uri.parse(it) } ?: Uri.EMPTY
}
