// Stands in for Realm Java (io.realm.annotations.PrimaryKey); not the real library.
package io.realm.annotations

/**
 * Marks the field whose value identifies a row; copyToRealmOrUpdate replaces the row with the same value.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
