// Stand-in for Realm Java's CollectionChange (see Realm.kt): the collection after a change.
package io.realm.rx

/**
 * Carries no changeset, unlike Realm's CollectionChange.
 */
class CollectionChange<E>(val collection: E)
