/*
 * Opens one document in the background. onPrepare shows a waiting dialog, and compute passes the
 * document's type code, presigned URL and local path to DocumentOpener.prepareDocument. onResult
 * opens the result with the row position and hides the waiting dialog, but only while the activity
 * is still there.
 */
package com.velbevik.view.fragment.document;

import com.velbevik.background.BackgroundTask;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.velbevik.view.fragment.attachment.Attachment;
import com.velbevik.view.travel.document.DocumentOpener;

final class DocumentOpenTask extends BackgroundTask {
  final Attachment attachment;
  final DocumentListDialogFragment fragment;
  final int position;

  DocumentOpenTask(final DocumentListDialogFragment documentListDialogFragment, final Attachment document, final int adapterPosition) {
    this.fragment = documentListDialogFragment;
    this.attachment = document;
    this.position = adapterPosition;
  }

  @Override
  public final Object compute() throws Exception {
    final String documentPath, tmp;
    // documents with a negative id are kept in the tmp folder
    if (attachment.typeCode < 0) {
      // For example, rootDir "/g" and key "doc_5" give "/g/tmp/doc_5" for typeCode -3 and
      // "/g/doc_5" for typeCode 3.
      tmp = "/tmp";
      documentPath = attachment.rootDir + tmp + "/" + attachment.key;
    } else {
      documentPath = attachment.rootDir + "/" + attachment.key;
    }
    return DocumentOpener.prepareDocument(attachment.typeCode, attachment.presignedUrl, documentPath, fragment.getContext());
  }

  @Override
  public final void onResult(final Object data) {
    final DocumentOpener.OpenResult openResult = (DocumentOpener.OpenResult) data;
    super.onResult(openResult);
    if (!fragment.isActivityGone()) {
      // A null result opens nothing, but the waiting dialog is still hidden.
      if (openResult != null) {
         openResult.open((BaseMtripActivity) fragment.getActivity(), position, null);
      }
      WaitingDialog.hideWaiting(fragment.getActivity().getSupportFragmentManager());
    }
  }

  @Override
  public final void onPrepare() {
    super.onPrepare();
    WaitingDialog.showWaiting(fragment.getActivity().getSupportFragmentManager(), 145);
  }
}
