// Stands in for Realm Java (io.realm) model types; not the real library.
package io.realm

/**
 * Base of stored models. An instance returned by the store is "managed": it is the stored row itself.
 */
abstract class RealmObject {
    @Transient
    internal var store: RealmStore? = null

    /** Removes this managed row from its table; links to it become null and lists drop it. */
    fun deleteFromRealm() {
        checkNotNull(store) { "Only managed objects can be deleted from Realm" }.delete(this)
    }
}

/** A list field of a model; the store keeps its own copy, holding the stored rows of linked objects. */
class RealmList<E> : ArrayList<E>()

enum class Sort {
    ASCENDING,
    DESCENDING
}
