// Stand-in for io.realm.RealmResults: the rows that a query of the in-memory Realm found.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

/**
 * add works on this ArrayList, unlike Realm's RealmResults, which throws
 * UnsupportedOperationException.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    RealmResults(Collection<E> rows) {
        super(rows);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        Comparator<E> comparator = Comparator.comparing(row -> (Comparable) RealmQuery.fieldValue(row, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        RealmResults<E> sorted = new RealmResults<>(this);
        sorted.sort(sortOrder == Sort.ASCENDING ? comparator : comparator.reversed());
        return sorted;
    }
}
