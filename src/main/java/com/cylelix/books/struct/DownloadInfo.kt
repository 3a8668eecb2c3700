/*
 * Persists one download, keyed by downloadId, with its chapter and a tries count.
 */
package com.cylelix.books.struct

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class DownloadInfo(
        @PrimaryKey
        var downloadId: Long = 0,

        var chapter: Chapter? = Chapter(),

        var tries: Int = 0
) : RealmObject()
