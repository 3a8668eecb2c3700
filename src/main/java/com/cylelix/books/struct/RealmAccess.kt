/*
 * Wraps one Realm file, "userdata.realm", at schema version 4, behind save, lookup and delete
 * helpers for books, collections, download records and progress. Every write runs in
 * executeTransaction with copyToRealmOrUpdate, so saving an object whose primary key already
 * exists replaces the stored one. Lookups return live managed objects or results tied to the realm
 * field, and they stop being usable once close is called. The nested migration brings older files
 * up one version step at a time.
 */
package com.cylelix.books.struct

import com.cylelix.books.collector.struct.feedbooks.Ebook
import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmMigration
import io.realm.Sort

class RealmAccess {

    /**
     * POPULAR, NEW and FOR_YOU hold the same string as SELECTED, so saving or fetching a
     * collection under any of them addresses the same name.
     */
    companion object {
        val TMP = "TMP"
        val SELECTED = "SELECTED"
        val POPULAR = SELECTED
        val NEW = SELECTED
        val FOR_YOU = SELECTED

        val RECOMMENDED = "RECOMMENDED"
    }

    private val SCHEMA_VERSION: Long = 4
    private val config: RealmConfiguration = RealmConfiguration.Builder()
        .name("userdata.realm")

        // You have to increment the version number whenever you change your realm schema
        // otherwise, your users' app will crash
        .schemaVersion(SCHEMA_VERSION)

        .migration(MyMigration())
        .build()

    /**
     * Opened once for each RealmAccess instance; a Realm instance belongs to the thread that
     * opened it, and close must be called to release this one.
     */
    val realm: Realm = Realm.getInstance(config)


    fun close() {
        realm.close()
    }


    /**
     * An empty name keeps the collection's current name, while a non-empty one overwrites it
     * before the copy, so the stored record is later found by that name.
     */
    fun saveAudioBookCollection(collection: AudiobookCollection, name: String = "") {
        if (name.isNotEmpty()) collection.name = name

        realm.executeTransaction {
            realm.copyToRealmOrUpdate(collection)
        }
    }
    fun getAudiobookCollection(name: String): AudiobookCollection? {
        return realm.where(AudiobookCollection::class.java).equalTo("name", name).findFirst()
    }


    fun saveEbookCollection(collection: EbookCollection, name: String = "") {
        if (name.isNotEmpty()) collection.name = name

        realm.executeTransaction {
            realm.copyToRealmOrUpdate(collection)
        }
    }
    fun getEbookCollection(name:String):EbookCollection?
    {
        return realm.where(EbookCollection::class.java).equalTo("name", name).findFirst()
    }


    fun getDownloadInfo(id:Long):DownloadInfo?
    {
        return realm.where(DownloadInfo::class.java).equalTo("downloadId", id).findFirst()
    }

    /**
     * Matches through the linked chapter's audioURL and returns the first hit, or null when no
     * record links a chapter with that URL.
     */
    fun getDownloadInfo(chapter: Chapter):DownloadInfo?
    {
        return realm.where(DownloadInfo::class.java).equalTo("chapter.audioURL", chapter.audioURL).findFirst()
    }

    fun getEbookDownloadInfo(ebook: Ebook):EbookDownloadInfo?
    {
        return realm.where(EbookDownloadInfo::class.java).equalTo("ebook.id", ebook.id).findFirst()
    }

    fun getEbookDownloadInfo(id:Long):EbookDownloadInfo?
    {
        return realm.where(EbookDownloadInfo::class.java).equalTo("downloadId", id).findFirst()
    }

    /**
     * When no record has this id, the safe call on findFirst makes this a no-op.
     */
    fun deleteDownloadInfo(id:Long) {
        realm.executeTransaction {
            it.where(DownloadInfo::class.java).equalTo("downloadId", id).findFirst()?.deleteFromRealm()
        }
    }

    fun deleteEbookDownloadInfo(id: Long) {
        realm.executeTransaction {
            it.where(EbookDownloadInfo::class.java).equalTo("downloadId", id).findFirst()?.deleteFromRealm()
        }
    }

    fun deleteUserAudiobookProgress(audiobook: Audiobook)
    {
        realm.executeTransaction {
            it.where(UserAudiobookProgress::class.java).equalTo("audiobookId", audiobook.id).findFirst()?.deleteFromRealm()
        }
    }

    /**
     * The lookup by id runs inside the transaction, so an unmanaged copy with the right id still
     * deletes the stored ebook.
     */
    fun deleteEbook(ebook: Ebook) {
        realm.executeTransaction {
            val found = it.where(Ebook::class.java).equalTo("id", ebook.id).findFirst()
            found?.deleteFromRealm()
        }
    }

    fun saveAudioBook(audiobook: Audiobook)
    {
        realm.executeTransaction {
            realm.copyToRealmOrUpdate(audiobook)
        }
    }

    fun saveChapter(chapter: Chapter) {
        realm.executeTransaction {
            realm.copyToRealmOrUpdate(chapter)
        }
    }

    fun saveEbook(ebook: Ebook) {
        realm.executeTransaction {
            realm.copyToRealmOrUpdate(ebook)
        }
    }
    fun saveDownloadInfo(downloadInfo: DownloadInfo)
    {
        realm.executeTransaction {
            realm.copyToRealmOrUpdate(downloadInfo)
        }
    }

    fun saveEbookDownloadInfo(ebookDownloadInfo: EbookDownloadInfo) {
        realm.executeTransaction {
            realm.copyToRealmOrUpdate(ebookDownloadInfo)
        }
    }

    fun getAudiobook(id:String):Audiobook?
    {
        return realm.where(Audiobook::class.java).equalTo("id", id).findFirst()
    }
    fun getFeedbook(id:String):Ebook?
    {
        return realm.where(Ebook::class.java).equalTo("id", id).findFirst()
    }


    fun saveUserAudiobookProgress(userAudiobookProgress: UserAudiobookProgress) {
        realm.executeTransaction {
            realm.copyToRealmOrUpdate(userAudiobookProgress)
        }
    }

    fun getUserAudiobookProgress(id:String):UserAudiobookProgress?{
        return realm.where(UserAudiobookProgress::class.java).equalTo("audiobookId", id).findFirst()
    }

    /**
     * Newest date first; the results are live and reflect later writes.
     */
    fun getUserAudiobookProgressList():List<UserAudiobookProgress> {

        return realm.where(UserAudiobookProgress::class.java).sort("date", Sort.DESCENDING).findAll()
    }

    /**
     * Collects distinct audiobooks from chapters that have a non-empty filePath and a DOWNLOADED
     * state, then reverses the order. Example: chapters A1, A2 and B1, all downloaded, give [A,
     * B], which is returned as [B, A].
     */
    fun getDownloadedAudiobooks():List<Audiobook>
    {
        val results = realm.where(Chapter::class.java).isNotEmpty("filePath").findAll()
        val list = mutableListOf<Audiobook>()

        results.forEach {

            it.audiobook?.apply {

                if (!list.contains(this) && it.getDownloadState() == Chapter.DownloadState.DOWNLOADED)
                {
                    list.add(this)
                }
            }
        }

        list.reverse()

        return list
    }

    /**
     * The filePath filter narrows the query, getDownloadState makes the final choice, and the list
     * comes back in reverse query order.
     */
    fun getDownloadedEbooks():List<Ebook>
    {
        val results = realm.where(Ebook::class.java).isNotEmpty("filePath").findAll()
        val list = mutableListOf<Ebook>()

        results.forEach {
            if (it.getDownloadState() == Ebook.DownloadState.DOWNLOADED)
                    list.add(it)
        }

        list.reverse()
        return list
    }

    /**
     * Ebooks whose lastOpenDate is 0 are left out, and the rest come largest lastOpenDate first.
     */
    fun getHistoryEbooks():List<Ebook> {
        return realm.where(Ebook::class.java).notEqualTo("lastOpenDate", 0L).sort("lastOpenDate", Sort.DESCENDING).findAll()
    }

    /**
     * Each step checks the running version, changes the schema and increments version, so the
     * later steps run too. Example: a file at version 2 gains tries on both download classes,
     * passes through 3 unchanged and reaches 4, where category is added.
     */
    class MyMigration: RealmMigration {
        /**
         * Any RealmMigration compares equal and every instance has the same hash, so
         * configurations built with separate MyMigration objects compare equal.
         */
        override fun equals(other: Any?) = other is RealmMigration
        override fun hashCode() = 37
        override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
            val schema = realm.schema
            var version = oldVersion
            if (version == 1L) {
                schema.get("Chapter")!!
                    .addField("totalTimeMs", Long::class.java)
                version++
            }

            if (version == 2L)
            {
                schema.get("EbookDownloadInfo")!!
                    .addField("tries", Int::class.java)

                schema.get("DownloadInfo")!!
                    .addField("tries", Int::class.java)
                version++
            }

            if (version == 3L)
            {
                version++
            }

            // Adds category only when the Audiobook class exists and lacks the field, so a file
            // that already has it is left unchanged.
            if (version == 4L)
            {
                val audiobookSchema = schema.get("Audiobook")
                if (audiobookSchema != null)
                {
                    if (!audiobookSchema.hasField("category"))
                    {
                        audiobookSchema
                            .addField("category", String::class.java, FieldAttribute.REQUIRED)
                    }
                }
            }
        }
    }
}
