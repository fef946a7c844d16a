// Stand-in for Realm Java, whose native core does not load on a desktop JVM: one in-memory store
// shared by every instance, holding the members that the app calls. Objects are managed once
// copyToRealm adds them or a managed object links them at the end of a transaction; change
// listeners run after each executeTransaction. Each instance counts as open until its close().
package io.realm

import java.lang.reflect.Field

class Realm private constructor() : java.io.Closeable {

    private var closed = false

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(clazz)

    /**
     * Unlike Realm, a transaction that throws is not rolled back here: edits it already made to
     * objects stay.
     */
    fun executeTransaction(transaction: Transaction) {
        synchronized(store) {
            transaction.execute(this)
            val seen = HashSet<RealmObject>()
            store.toList().forEach { adopt(it, seen) }
        }
        listeners.toList().forEach { it() }
    }

    /**
     * Returns obj itself and needs no transaction; Realm returns a managed copy and throws outside
     * a write transaction.
     */
    fun <E : RealmObject> copyToRealm(obj: E): E = obj.also { synchronized(store) { adopt(it, HashSet()) } }

    override fun close() {
        if (!closed) openInstances.decrementAndGet()
        closed = true
    }

    companion object {
        internal val store = LinkedHashSet<RealmObject>()
        internal val listeners: MutableSet<() -> Unit> = java.util.concurrent.CopyOnWriteArraySet()
        internal val openInstances = java.util.concurrent.atomic.AtomicInteger()

        @JvmStatic
        fun getDefaultInstance() = Realm().also { openInstances.incrementAndGet() }

        /** Adds [obj] and every RealmObject that it holds, directly or in a RealmList. */
        private fun adopt(obj: RealmObject, seen: MutableSet<RealmObject>) {
            if (!obj.isValid || !seen.add(obj)) return
            store.add(obj)
            fields(obj.javaClass).forEach { field ->
                when (val value = field.get(obj)) {
                    is RealmObject -> adopt(value, seen)
                    is RealmList<*> -> value.filterIsInstance<RealmObject>().forEach { adopt(it, seen) }
                }
            }
        }

        internal fun fields(clazz: Class<*>): List<Field> =
            generateSequence(clazz) { it.superclass }.flatMap { it.declaredFields.asSequence() }
                .filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) }
                .onEach { it.isAccessible = true }.toList()

        /** Removes [obj] from the store and from every RealmList of a stored object. */
        internal fun remove(obj: RealmObject) = synchronized(store) {
            store.remove(obj)
            store.forEach { owner ->
                fields(owner.javaClass).forEach { (it.get(owner) as? RealmList<*>)?.remove(obj) }
            }
        }
    }
}
