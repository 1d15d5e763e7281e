/*
 * Dismisses the document list dialog when clicked; the dialog attaches it to its back button.
 */
package com.velbevik.view.fragment.document;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
  private final DocumentListDialogFragment fragment;

  public DismissClickListener(final DocumentListDialogFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(final View v) {
    fragment.dismiss();
  }
}
