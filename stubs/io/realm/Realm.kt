// Stands in for Realm Java (io.realm.Realm); not the real library. Data lives in memory for the life
// of the process, one store per application files dir and configuration name.
package io.realm

import android.content.Context
import java.io.File
import java.util.IdentityHashMap

class Realm private constructor(private val store: RealmStore) {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    var isClosed = false
        private set

    fun close() {
        isClosed = true
    }

    /**
     * Runs the block holding the store's lock, so queries and transactions on other threads wait for
     * it. A block that throws is not rolled back.
     */
    fun executeTransaction(transaction: Transaction) = synchronized(open()) { transaction.execute(this) }

    /** Stores a deep copy of obj and of the objects it links, replacing rows with the same primary keys. */
    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E = synchronized(open()) {
        @Suppress("UNCHECKED_CAST")
        store.upsert(obj, IdentityHashMap()) as E
    }

    fun <E : RealmObject> copyFromRealm(obj: E): E = copyFromRealm(listOf(obj))[0]

    /** Detached deep copies; changing them leaves the stored rows as they are. */
    fun <E : RealmObject> copyFromRealm(objects: Iterable<E>): MutableList<E> = synchronized(open()) {
        val copies = IdentityHashMap<RealmObject, RealmObject>()
        @Suppress("UNCHECKED_CAST")
        objects.mapTo(ArrayList()) { store.detach(it, copies) as E }
    }

    fun <E : RealmObject> where(clazz: Class<E>) = RealmQuery(open(), clazz)

    private fun open(): RealmStore {
        check(!isClosed) { "This Realm instance has already been closed" }
        return store
    }

    companion object {
        private var filesDir: File? = null
        private val stores = HashMap<String, RealmStore>()

        fun init(context: Context) {
            synchronized(stores) { filesDir = context.filesDir }
        }

        fun getInstance(configuration: RealmConfiguration): Realm = synchronized(stores) {
            val dir = checkNotNull(filesDir) { "Call Realm.init(Context) before Realm.getInstance" }
            Realm(stores.getOrPut(File(dir, configuration.name).path) { RealmStore() })
        }
    }
}
