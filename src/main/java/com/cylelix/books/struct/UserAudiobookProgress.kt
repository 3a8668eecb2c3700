/*
 * Realm record of listening progress, one per audiobookId, with a date that RealmAccess sorts
 * newest first.
 */
package com.cylelix.books.struct

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Date

open class UserAudiobookProgress (
        @PrimaryKey
        var audiobookId:String = "",
        var chapter:Int = 0,
        var time:Int = 0
                         ): RealmObject(){

    var date:Date = Date()
    var finished:Boolean = false
}
