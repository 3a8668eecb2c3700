/*
 * Persisted ebook record (a Realm object) holding catalog metadata, download links, cover URLs,
 * the local file path and a saved reading position. getDownloadState derives its status by
 * checking the file on disk first, then asking RealmAccess for a download-info record. Equality
 * and hashing use only the id.
 */
package com.cylelix.books.collector.struct.feedbooks

import android.widget.ImageView
import com.cylelix.books.R
import com.cylelix.books.struct.RealmAccess
import com.squareup.picasso.Picasso
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.File

open class Ebook : RealmObject() {

    enum class DownloadState{
        NOT_DOWNLOADED,
        IN_PROGRESS,
        DOWNLOADED
    }

    @PrimaryKey var id: String = ""
    var title: String = ""
    var author: String = ""
    var authorId: String = ""
    var published: String = ""
    var updated: String = ""
    var language: String = ""
    var summary: String = ""
    var categories: RealmList<String> = RealmList()
    var categoriesIds: RealmList<String> = RealmList()
    var epubLink: String = ""
    var pdfLink: String = ""
    var coverSmall: String = ""
    var coverBig: String = ""
    var lastOpenDate: Long = 0
    var filePath: String = ""
    var readLocator: String = ""

    /**
     * An empty coverBig becomes null, so Picasso shows only the placeholder instead of requesting
     * an empty path.
     */
    fun loadCover(cover: ImageView) {
        Picasso.get()
            .load(coverBig.ifEmpty { null })
            .placeholder(R.drawable.ebook_placeholder)
            .into(cover)
    }

    fun getDownloadState() : DownloadState {
        if(filePath.isNotEmpty() && File(filePath).exists()) {
            return DownloadState.DOWNLOADED
        }
        // This is reached only when no local file exists. A download-info record is then treated
        // as IN_PROGRESS, and both branches close the RealmAccess before returning.
        val realmAccess = RealmAccess()
        val downloadInfo = realmAccess.getEbookDownloadInfo(this)

        // CASE In progress - still downloading
        if(downloadInfo != null) {
            realmAccess.close()
            return DownloadState.IN_PROGRESS
        }
        realmAccess.close()
        return DownloadState.NOT_DOWNLOADED
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Ebook) return false
        return id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

}
