// Stand-in for QuerySnapshot of Cloud Firestore: the result of a query on the in-process store.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The documents a query matched, and how they changed since the listener's last snapshot.
 */
public class QuerySnapshot {
    private final List<DocumentSnapshot> documents = new ArrayList<>();
    private final List<DocumentChange> changes = new ArrayList<>();

    private QuerySnapshot() {
    }

    /**
     * Compares two query results (id to fields, in query order): documents new in the second are
     * added, those with other fields modified, those gone removed.
     */
    static QuerySnapshot between(Map<String, Map<String, Object>> before, Map<String, Map<String, Object>> now) {
        QuerySnapshot snapshot = new QuerySnapshot();
        for (Map.Entry<String, Map<String, Object>> entry : now.entrySet()) {
            DocumentSnapshot document = new DocumentSnapshot(entry.getKey(), entry.getValue());
            snapshot.documents.add(document);
            Map<String, Object> old = before.get(entry.getKey());
            if (old == null) {
                snapshot.changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
            } else if (!old.equals(entry.getValue())) {
                snapshot.changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, document));
            }
        }
        for (Map.Entry<String, Map<String, Object>> entry : before.entrySet()) {
            if (!now.containsKey(entry.getKey())) {
                snapshot.changes.add(new DocumentChange(DocumentChange.Type.REMOVED,
                        new DocumentSnapshot(entry.getKey(), entry.getValue())));
            }
        }
        return snapshot;
    }

    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }

    public List<DocumentChange> getDocumentChanges() {
        return changes;
    }
}
