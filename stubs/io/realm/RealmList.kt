// Stand-in for Realm Java's RealmList (see Realm.kt): an ArrayList whose listeners and streams are
// told after each transaction.
package io.realm

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.realm.rx.CollectionChange
import java.util.concurrent.ConcurrentHashMap

class RealmList<E> : ArrayList<E>() {

    private val changeListeners = ConcurrentHashMap<RealmChangeListener<RealmList<E>>, () -> Unit>()

    /**
     * Works on unmanaged lists here, where Realm throws; listeners also run after every
     * transaction, changed or not.
     */
    fun addChangeListener(listener: RealmChangeListener<RealmList<E>>) {
        val call = { listener.onChange(this) }
        changeListeners[listener]?.let { Realm.listeners.remove(it) }
        changeListeners[listener] = call
        Realm.listeners.add(call)
    }

    fun removeChangeListener(listener: RealmChangeListener<RealmList<E>>) {
        changeListeners.remove(listener)?.let { Realm.listeners.remove(it) }
    }

    fun asChangesetObservable(): Observable<CollectionChange<RealmList<E>>> = changes { CollectionChange(this) }

    fun asFlowable(): Flowable<RealmList<E>> = changes { this }.toFlowable(BackpressureStrategy.LATEST)

    companion object {
        /** Emits [value] at once and after each transaction, until disposed. */
        internal fun <T : Any> changes(value: () -> T): Observable<T> = Observable.create { emitter ->
            val call = { emitter.onNext(value()) }
            Realm.listeners.add(call)
            emitter.setCancellable { Realm.listeners.remove(call) }
            call()
        }
    }
}
