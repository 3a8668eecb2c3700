// Stands in for Realm Java's migration API (io.realm); not the real library.
package io.realm

// The in-memory store has no schema and never runs a migration (see RealmConfiguration), so these are
// the types a RealmMigration is written against, with nothing behind them.

interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

abstract class DynamicRealm {
    abstract val schema: RealmSchema
}

abstract class RealmSchema {
    abstract fun get(className: String): RealmObjectSchema?
}

abstract class RealmObjectSchema {
    abstract fun addField(fieldName: String, fieldType: Class<*>, vararg attributes: FieldAttribute): RealmObjectSchema

    abstract fun hasField(fieldName: String): Boolean
}

enum class FieldAttribute {
    REQUIRED
}
