// Stand-in for Realm Java's RealmQuery (see Realm.kt): fields are named as the Kotlin properties.
package io.realm

class RealmQuery<E : RealmObject>(private val clazz: Class<E>) {

    private val conditions = ArrayList<Pair<String, Any?>>()

    fun equalTo(field: String, value: String?) = apply { conditions.add(field to value) }

    fun equalTo(field: String, value: Boolean?) = apply { conditions.add(field to value) }

    fun findFirst(): E? = findAll().firstOrNull()

    fun findAll() = RealmResults(this)

    internal fun matches(): List<E> = synchronized(Realm.store) {
        // An unknown field name throws NoSuchElementException here; Realm throws
        // IllegalArgumentException.
        Realm.store.filterIsInstance(clazz).filter { obj ->
            conditions.all { (name, value) -> Realm.fields(obj.javaClass).first { it.name == name }.get(obj) == value }
        }
    }
}
