// Stands in for Realm Java (io.realm.RealmConfiguration); not the real library.
package io.realm

/**
 * Names an in-memory store. A store starts empty at the configured schema version, as a new Realm file
 * does, so there is never an older version to migrate and version and migration are not kept.
 */
class RealmConfiguration private constructor(val name: String) {

    class Builder {
        private var name = "default.realm"

        fun name(filename: String) = apply { name = filename }

        fun schemaVersion(@Suppress("UNUSED_PARAMETER") schemaVersion: Long) = this

        fun migration(@Suppress("UNUSED_PARAMETER") migration: RealmMigration) = this

        fun build() = RealmConfiguration(name)
    }
}
