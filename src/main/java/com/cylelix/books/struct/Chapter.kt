/*
 * Stores one audio track of an audiobook and derives its download state. A local file that exists
 * means the track is downloaded. Otherwise, a matching DownloadInfo record means the download is
 * in progress.
 */
package com.cylelix.books.struct

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.File

open class Chapter : RealmObject() {
    /**
     * Primary key, although equals also compares the owning audiobook's id.
     */
    @PrimaryKey
    var audioURL: String = ""

    var title: String = ""

    var totalTime: String = ""

    var totalTimeMs: Long = 0L

    var size: String = ""

    var trackNum: String = ""

    var reader: String = ""

    var format: String = ""

    var filePath: String = ""

    var audiobook: Audiobook? = null

    init {
        audioURL = ""
        title = ""
        totalTime = ""
        size = ""
        trackNum = ""
        reader = ""
        format = ""
        filePath = ""
    }

    override fun equals(other: Any?): Boolean {
        if (other !is Chapter) return false
        // The String? equals extension returns true when both ids are null, so two chapters with
        // no audiobook and the same URL are equal.
        return audioURL == other.audioURL && (audiobook?.id.equals(other.audiobook?.id))
    }

    enum class DownloadState {
        NOT_DOWNLOADED, IN_PROGRESS, DOWNLOADED
    }

    fun getDownloadState(): DownloadState {
        // The file check runs first, so an existing file reports DOWNLOADED even if a download
        // record remains.
        if (filePath.isNotEmpty() && File(filePath).exists()) {
            return DownloadState.DOWNLOADED
        }
        // RealmAccess is closed on both return paths below.
        val access = RealmAccess()
        if (access.getDownloadInfo(this) != null) {
            access.close()
            return DownloadState.IN_PROGRESS
        }
        access.close()
        return DownloadState.NOT_DOWNLOADED
    }
}
