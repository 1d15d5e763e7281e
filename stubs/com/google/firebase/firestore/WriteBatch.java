// Stand-in for WriteBatch of Cloud Firestore: updates applied to the in-process store together.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Field updates that commit all together, or not at all.
 */
public class WriteBatch {
    private final FirebaseFirestore firestore;
    private final Map<String, Map<String, Object>> updates = new LinkedHashMap<>();

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    /**
     * @param field a field name or dotted field path
     */
    public WriteBatch update(DocumentReference document, String field, Object value) {
        Map<String, Object> fields = updates.get(document.path);
        if (fields == null) {
            fields = new LinkedHashMap<>();
            updates.put(document.path, fields);
        }
        fields.put(field, value);
        return this;
    }

    /**
     * Fails, writing nothing, when one of the documents does not exist.
     */
    public Task<Void> commit() {
        if (!firestore.update(updates)) {
            return Tasks.forException(new FirebaseFirestoreException("A document to update does not exist"));
        }
        return Tasks.forResult(null);
    }
}
