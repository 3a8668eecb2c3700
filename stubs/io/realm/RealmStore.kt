// Part of the stand-in for Realm Java (io.realm); not the real library. The in-memory tables behind
// one Realm "file", read and written through Java reflection over the models' declared fields.
package io.realm

import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Date
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap

/** One table per model class; rows keyed by primary key, in insertion order. Callers lock the store. */
internal class RealmStore {
    private val tables = HashMap<Class<*>, LinkedHashMap<Any?, RealmObject>>()

    @Suppress("UNCHECKED_CAST")
    fun <E : RealmObject> rows(clazz: Class<E>): List<E> = tables[clazz]?.values?.toList() as List<E>? ?: emptyList()

    /**
     * Writes obj into the row with its primary key (a new row if none), and each linked object into its
     * own table, so linked rows are shared. copied maps each source object to its row, which ends cycles.
     */
    fun upsert(obj: RealmObject, copied: IdentityHashMap<RealmObject, RealmObject>): RealmObject {
        copied[obj]?.let { return it }
        val table = tables.getOrPut(obj.javaClass) { LinkedHashMap() }
        val key = primaryKey(obj.javaClass)?.get(obj) ?: Any()
        val row = table.getOrPut(key) { newInstance(obj.javaClass).also { it.store = this } }
        copied[obj] = row
        copyFields(obj, row) { upsert(it, copied) }
        return row
    }

    fun detach(obj: RealmObject, copies: IdentityHashMap<RealmObject, RealmObject>): RealmObject {
        copies[obj]?.let { return it }
        val copy = newInstance(obj.javaClass)
        copies[obj] = copy
        copyFields(obj, copy) { detach(it, copies) }
        return copy
    }

    fun delete(obj: RealmObject) = synchronized(this) {
        tables[obj.javaClass]?.values?.removeAll { it === obj }
        for (row in tables.values.flatMap { it.values }) {
            for (field in fieldsOf(row.javaClass).values) {
                val value = field.get(row)
                if (value === obj) field.set(row, null) else if (value is RealmList<*>) value.removeAll { it === obj }
            }
        }
        obj.store = null
    }
}

private val fieldCache = ConcurrentHashMap<Class<*>, Map<String, Field>>()

/** The stored fields of a model: its own and its superclasses' instance fields, up to RealmObject. */
private fun fieldsOf(clazz: Class<*>): Map<String, Field> = fieldCache.getOrPut(clazz) {
    generateSequence(clazz) { it.superclass }
        .takeWhile { it != RealmObject::class.java && it != Any::class.java }
        .flatMap { it.declaredFields.asSequence() }
        .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
        .onEach { it.isAccessible = true }
        .associateBy { it.name }
}

private fun primaryKey(clazz: Class<*>) = fieldsOf(clazz).values.firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }

/** The value at a field name or a dotted path through links; null once a link on the way is null. */
internal fun valueAt(obj: RealmObject, path: String): Any? = path.split('.').fold(obj as Any?) { value, name ->
    value?.let {
        val field = fieldsOf(it.javaClass)[name]
            ?: throw IllegalArgumentException("Invalid field name '$name' in ${it.javaClass.simpleName}")
        field.get(it)
    }
}

private fun newInstance(clazz: Class<out RealmObject>): RealmObject =
    clazz.getDeclaredConstructor().apply { isAccessible = true }.newInstance()

private fun copyFields(from: RealmObject, to: RealmObject, link: (RealmObject) -> RealmObject) {
    for (field in fieldsOf(from.javaClass).values) field.set(to, copyValue(field.get(from), link))
}

private fun copyValue(value: Any?, link: (RealmObject) -> RealmObject): Any? = when (value) {
    is RealmObject -> link(value)
    is RealmList<*> -> value.mapTo(RealmList<Any?>()) { copyValue(it, link) }
    is Date -> Date(value.time)
    else -> value
}
