/*
 * On click, shares the viewer's document through ShareDocumentTask, passing the path built from
 * document.path and fileName, a MIME type taken from the URL, and a path in a "temp" folder named
 * after the URL's last segment.
 */
package com.velbevik.view.fragment.document;

import android.view.View;

import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.travel.document.ShareDocumentTask;

final class ShareClickListener implements View.OnClickListener {

    public ShareClickListener(DocumentViewerDialog docDialog) {
        this.dialog = docDialog;
    }

    private final DocumentViewerDialog dialog;

    @Override
    public final void onClick(View view) {
        String filePath = dialog.document.path + "/" + dialog.document.fileName;
        new ShareDocumentTask((BaseMtripActivity) dialog.getActivity()).execute(filePath, CommonUtils.mimeType(dialog.document.url),
                dialog.document.path + "/temp" + dialog.document.url.substring(dialog.document.url.lastIndexOf("/")));
    }
}
