// Stand-in for io.realm.RealmQuery: filters the rows of one class of the in-memory Realm by the
// value of a field.
package io.realm;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final List<E> rows;

    RealmQuery(List<E> rows) {
        this.rows = rows;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        rows.removeIf(row -> !Objects.equals(value, fieldValue(row, fieldName)));
        return this;
    }

    public E findFirst() {
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * These rows are a copy taken when where() ran, unlike Realm, whose query results update live
     * after later writes.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(rows);
    }

    static Object fieldValue(Object row, String fieldName) {
        try {
            Field field = row.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(row);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Invalid field name: " + fieldName, exception);
        }
    }
}
