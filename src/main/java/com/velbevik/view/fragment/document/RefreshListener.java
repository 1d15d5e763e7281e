/*
 * Handles pull-to-refresh on the document list by leaving edit mode, which rebinds the rows, and
 * then reloading the documents.
 */
package com.velbevik.view.fragment.document;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
  private final DocumentListDialogFragment fragment;

  public RefreshListener(final DocumentListDialogFragment documentListDialogFragment) {
    this.fragment = documentListDialogFragment;
  }

  @Override
  public final void onRefresh() {
    this.fragment.setEditMode(false);
    this.fragment.reloadDocuments();
  }
}
