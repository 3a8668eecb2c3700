/*
 * Persists a named list of Ebook entries, with the name as primary key, so each name has exactly
 * one collection.
 */
package com.cylelix.books.struct

import com.cylelix.books.collector.struct.feedbooks.Ebook
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class EbookCollection : RealmObject() {

    @PrimaryKey
    var name: String = ""

    var ebooks: RealmList<Ebook> = RealmList()

    init {
        name = ""
        ebooks = RealmList()
    }
}
