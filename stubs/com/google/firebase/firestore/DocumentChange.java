// Stand-in for DocumentChange of Cloud Firestore: one change in a query's result.
package com.google.firebase.firestore;

/**
 * A document that was added to, modified in or removed from a query's result.
 */
public class DocumentChange {

    public enum Type {
        ADDED, MODIFIED, REMOVED
    }

    private final Type type;
    private final DocumentSnapshot document;

    DocumentChange(Type type, DocumentSnapshot document) {
        this.type = type;
        this.document = document;
    }

    public DocumentSnapshot getDocument() {
        return document;
    }

    public Type getType() {
        return type;
    }
}
