// Stand-in for DocumentSnapshot of Cloud Firestore: a document of the in-process store as read.
package com.google.firebase.firestore;

import java.util.Map;

/**
 * A document's id and fields at the time it was read; a missing document has no fields.
 */
public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    /**
     * @param field a field name, or a dotted path into nested maps
     * @return its value, or null when it is not set
     */
    public Object get(String field) {
        return data == null ? null : field(data, field);
    }

    /**
     * @return an object of the class filled from the fields, or null for a missing document
     */
    public <T> T toObject(Class<T> type) {
        return data == null ? null : FirebaseFirestore.toObject(data, type);
    }

    static Object field(Map<String, Object> data, String fieldPath) {
        Object value = data;
        for (String name : fieldPath.split("\\.")) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(name);
        }
        return value;
    }
}
