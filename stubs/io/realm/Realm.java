// Stand-in for the Realm database (io.realm), whose served library holds only Android-ABI native
// code. A small in-memory store with only the members that the app and its tests call; the rows
// live from Realm.init, at the app's start, until the next Realm.init.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static Map<Class<?>, List<RealmObject>> tables;
    private boolean closed;

    public static synchronized void init(Context context) {
        tables = new HashMap<>();
    }

    public static Realm getDefaultInstance() {
        if (tables == null) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm");
        }
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        synchronized (Realm.class) {
            return new RealmQuery<>(new ArrayList<>(table(clazz)));
        }
    }

    public void beginTransaction() {
        checkOpen();
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        checkOpen();
        synchronized (Realm.class) {
            table(object.getClass()).add(object);
        }
        return object;
    }

    public void commitTransaction() {
        checkOpen();
    }

    public void close() {
        closed = true;
    }

    @SuppressWarnings("unchecked")
    private static <E> List<E> table(Class<?> clazz) {
        return (List<E>) tables.computeIfAbsent(clazz, key -> new ArrayList<>());
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }
}
