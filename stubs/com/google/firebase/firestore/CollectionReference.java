// Stand-in for CollectionReference of Cloud Firestore: a collection of the in-process store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A collection, queried as a whole.
 */
public class CollectionReference extends Query {
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, new LinkedHashMap<String, Object>(), null, Query.Direction.ASCENDING);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(firestore, collectionPath + "/" + id);
    }

    /**
     * Stores the object as a new document with a random 20-character id.
     */
    @SuppressWarnings("unchecked")
    public Task<DocumentReference> add(Object data) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        DocumentReference reference = document(id.toString());
        firestore.put(reference.path, (Map<String, Object>) FirebaseFirestore.toStored(data));
        return Tasks.forResult(reference);
    }
}
