// Stand-in for io.realm.RealmObject: the base class of the rows that the in-memory Realm holds.
package io.realm;

public abstract class RealmObject {
}
