/*
 * Persists a named list of audiobooks, with the name as primary key, so each name maps to one
 * collection.
 */
package com.cylelix.books.struct

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class AudiobookCollection : RealmObject() {

    @PrimaryKey
    var name: String = ""

    var audiobooks: RealmList<Audiobook> = RealmList()

    init {
        name = ""
        audiobooks = RealmList()
    }
}
