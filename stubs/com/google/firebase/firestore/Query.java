// Stand-in for Query of Cloud Firestore: a filtered, ordered view of a collection in the in-process store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The documents directly in a collection whose fields equal the given values, ordered by a field
 * (then by id) when one is given.
 */
public class Query {

    public enum Direction {
        ASCENDING, DESCENDING
    }

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final Map<String, Object> equalities;
    private final String orderField;
    private final Direction direction;

    Query(FirebaseFirestore firestore, String collectionPath, Map<String, Object> equalities, String orderField,
            Direction direction) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.equalities = equalities;
        this.orderField = orderField;
        this.direction = direction;
    }

    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> more = new LinkedHashMap<>(equalities);
        more.put(field, FirebaseFirestore.toStored(value));
        return new Query(firestore, collectionPath, more, orderField, direction);
    }

    /**
     * orderBy replaces any earlier order instead of adding another sort key as Cloud Firestore
     * does, and it keeps documents that lack the field, sorted first as null, where Cloud
     * Firestore leaves them out.
     */
    public Query orderBy(String field, Direction direction) {
        return new Query(firestore, collectionPath, equalities, field, direction);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(QuerySnapshot.between(new LinkedHashMap<String, Map<String, Object>>(), run()));
    }

    /**
     * The listener first gets all matching documents as added, then the changes after each write.
     */
    public ListenerRegistration addSnapshotListener(final EventListener<QuerySnapshot> listener) {
        return firestore.addWatch(firestore.new Watch() {
            private Map<String, Map<String, Object>> delivered;

            @Override
            void refresh() {
                Map<String, Map<String, Object>> now = run();
                if (delivered != null && delivered.equals(now)) {
                    return;
                }
                Map<String, Map<String, Object>> before = delivered != null ? delivered
                        : new LinkedHashMap<String, Map<String, Object>>();
                delivered = now;
                listener.onEvent(QuerySnapshot.between(before, now), null);
            }
        });
    }

    /** @return id and fields of the matching documents, in query order */
    Map<String, Map<String, Object>> run() {
        List<Map.Entry<String, Map<String, Object>>> matches = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : firestore.readCollection(collectionPath).entrySet()) {
            if (matches(entry.getValue())) {
                matches.add(entry);
            }
        }
        if (orderField != null) {
            Collections.sort(matches, new Comparator<Map.Entry<String, Map<String, Object>>>() {
                @Override
                public int compare(Map.Entry<String, Map<String, Object>> one,
                        Map.Entry<String, Map<String, Object>> two) {
                    int order = compareValues(DocumentSnapshot.field(one.getValue(), orderField),
                            DocumentSnapshot.field(two.getValue(), orderField));
                    if (order == 0) {
                        order = one.getKey().compareTo(two.getKey());
                    }
                    return direction == Direction.DESCENDING ? -order : order;
                }
            });
        }
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : matches) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    private boolean matches(Map<String, Object> data) {
        for (Map.Entry<String, Object> equality : equalities.entrySet()) {
            // A missing field reads as null here, so whereEqualTo(field, null) also matches
            // documents without the field, while Cloud Firestore matches only a field set to null.
            Object value = DocumentSnapshot.field(data, equality.getKey());
            if (compareValues(value, equality.getValue()) != 0) {
                return false;
            }
        }
        return true;
    }

    /** Nulls first; numbers by value; values of one comparable kind by their order; else by kind. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object one, Object two) {
        if (one == null || two == null) {
            return one == null ? (two == null ? 0 : -1) : 1;
        }
        if (one instanceof Number && two instanceof Number) {
            return Double.compare(((Number) one).doubleValue(), ((Number) two).doubleValue());
        }
        if (one.getClass() == two.getClass() && one instanceof Comparable) {
            return ((Comparable) one).compareTo(two);
        }
        // Values of different kinds order by class name, not by Cloud Firestore's fixed order of
        // value types.
        return one.equals(two) ? 0 : one.getClass().getName().compareTo(two.getClass().getName());
    }
}
