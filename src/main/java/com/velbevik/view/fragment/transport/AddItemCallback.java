/*
 * Notifications an add dialog passes upward: content updated, an item id selected, and closed.
 */
package com.velbevik.view.fragment.transport;

public interface AddItemCallback {
    void notifyUpdated();
    void notifyItemSelected(int content);
    void notifyClosed();
}
