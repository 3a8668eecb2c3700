/*
 * Realm record that ties a download id, its primary key, to an ebook and a count of download
 * tries.
 */
package com.cylelix.books.struct

import com.cylelix.books.collector.struct.feedbooks.Ebook
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class EbookDownloadInfo (
        @PrimaryKey
        var downloadId:Long = 0,
        var ebook: Ebook? = Ebook(),
        var tries: Int = 0
                             ): RealmObject()
{

}
