// Stands in for Realm Java (io.realm.RealmQuery); not the real library.
package io.realm

/**
 * Field names may follow links, as in "chapter.audioURL"; a null link matches no value. Results are
 * the stored rows themselves, read when findFirst or findAll is called.
 */
class RealmQuery<E : RealmObject> internal constructor(private val store: RealmStore, private val clazz: Class<E>) {
    private val conditions = ArrayList<(E) -> Boolean>()
    private var order: Comparator<E>? = null

    fun equalTo(fieldName: String, value: String) = filter { valueAt(it, fieldName) == value }

    fun equalTo(fieldName: String, value: Long) = filter { valueAt(it, fieldName) == value }

    fun notEqualTo(fieldName: String, value: Long) = filter { valueAt(it, fieldName) != value }

    fun isNotEmpty(fieldName: String) = filter {
        when (val value = valueAt(it, fieldName)) {
            is CharSequence -> value.isNotEmpty()
            is Collection<*> -> value.isNotEmpty()
            else -> false
        }
    }

    fun sort(fieldName: String, sortOrder: Sort): RealmQuery<E> {
        val ascending = compareBy<E> { valueAt(it, fieldName) as Comparable<*>? }
        order = if (sortOrder == Sort.DESCENDING) ascending.reversed() else ascending
        return this
    }

    fun findFirst(): E? = findAll().firstOrNull()

    fun findAll(): List<E> = synchronized(store) {
        val rows = store.rows(clazz).filter { row -> conditions.all { it(row) } }
        order?.let { rows.sortedWith(it) } ?: rows
    }

    private fun filter(condition: (E) -> Boolean): RealmQuery<E> {
        conditions.add(condition)
        return this
    }
}
