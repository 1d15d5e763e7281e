/*
 * Callbacks a journal list host provides: refresh requests and edit-mode state.
 */
package com.velbevik.view.fragment.journal.list;

public interface JournalRefreshListener {

    void requestRefresh();

    boolean isEditMode();
}
