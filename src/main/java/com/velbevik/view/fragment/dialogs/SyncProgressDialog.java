/*
 * Waiting dialog that starts a guide import as soon as its view exists and closes on the
 * broadcasts handled by its base class. An abort notifies a SyncCompleteListener parent fragment.
 * Error code 560 switches to a download instead of the inherited error handling.
 */
package com.velbevik.view.fragment.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.tools.AppSettings2;
import com.velbevik.view.fragment.dialog.DialogHelper;

public class SyncProgressDialog extends BaseWaitingTaskDialog {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();
        final boolean offlineMode = AppSettings2.isCategoryPoiTranslated(context);
        AppSettings2.getInstance(context);
        SyncLauncher.startImport(context, offlineMode, false, AppSettings2.appName);
    }

    @Override
    public final void onProgress(int percent) {
        //no-op
    }

    /**
     * Only the parent fragment is notified, not the activity; the dialog closes either way.
     */
    @Override
    protected final void onAbort() {
        if (getParentFragment() instanceof SyncProgressDialog.SyncCompleteListener) {
            ((SyncProgressDialog.SyncCompleteListener) getParentFragment()).onSyncDone();
        }
        dismiss();
    }

    @Override
    public final void logError(int code, String name, Object arg3) {
        // Code 560 starts a download and closes this dialog; every other code goes to the
        // inherited handling.
        if (code == 560) {
            DownloadLauncher.startDownload(getContext(), true);
            dismiss();
        } else {
            super.logError(code, name, arg3);
        }
    }

    public static void showDialog(FragmentManager fm) {
        DialogHelper.presentFragment(fm, SyncProgressDialog.class.toString());
        SyncProgressDialog dialog = new SyncProgressDialog();
        dialog.setArguments(new Bundle());
        dialog.show(fm, SyncProgressDialog.class.toString());
    }

    /**
     * Implemented by GuideUpdateSyncDialog, which refreshes its counts when called.
     */
    public interface SyncCompleteListener {

        void onSyncDone();

    }
}
