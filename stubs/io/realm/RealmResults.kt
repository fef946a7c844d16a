// Stand-in for Realm Java's RealmResults (see Realm.kt): a live list that runs its query on each read.
package io.realm

import io.realm.rx.CollectionChange
import io.reactivex.Observable

class RealmResults<E : RealmObject>(private val query: RealmQuery<E>) : AbstractList<E>() {

    override val size get() = query.matches().size

    override fun get(index: Int) = query.matches()[index]

    /**
     * Emits after every transaction, even one that leaves the results unchanged.
     */
    fun asChangesetObservable(): Observable<CollectionChange<RealmResults<E>>> =
        RealmList.changes { CollectionChange(this) }
}
