// Stand-in for DocumentReference of Cloud Firestore: a document of the in-process store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;

/**
 * A document, named by its path.
 */
public class DocumentReference {
    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /** @return the last segment of the path */
    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(getId(), firestore.read(path)));
    }

    /**
     * Sets the given fields; keys may be dotted field paths. Fails, writing nothing, when the
     * document does not exist.
     */
    public Task<Void> update(Map<String, Object> data) {
        if (!firestore.update(Collections.singletonMap(path, data))) {
            return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path));
        }
        return Tasks.forResult(null);
    }

    /**
     * The listener first gets the document as it is, then each time it changes.
     */
    public ListenerRegistration addSnapshotListener(final EventListener<DocumentSnapshot> listener) {
        return firestore.addWatch(firestore.new Watch() {
            private boolean delivered;
            private Map<String, Object> last;

            @Override
            void refresh() {
                Map<String, Object> now = firestore.read(path);
                if (delivered && (last == null ? now == null : last.equals(now))) {
                    return;
                }
                delivered = true;
                last = now;
                listener.onEvent(new DocumentSnapshot(getId(), now), null);
            }
        });
    }
}
