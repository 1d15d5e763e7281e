/*
 * Dispatches taps on the journal's floating action menu. Each item has a layout id and a title id
 * that lead to the same action. Camera and video requests use codes 84 and 8181, which
 * JournalListFragment.onActivityResult routes to the camera and video imports. Notes and check-ins
 * open dialogs in the fragment's child fragment manager.
 */
package com.velbevik.view.fragment.journal.list;

import android.content.Intent;
import android.view.View;

import com.velbevik.ActivityNavigator;
import com.velbevik.dao.services.location.LocationUtils;
import com.velbevik.helpers.LifecycleHelper;
import com.velbevik.tools.MapManager;
import com.velbevik.view.component.FabMenu;
import com.velbevik.view.fragment.journal.list.dialog.entry.JournalNoteEditDialog;
import com.velbevik.view.fragment.share.SubjectPickerDialog;
import com.tahiti.R;

final class ShadowViewClickAdapter implements FabMenu.FabMenuItemListener {

    private final JournalListFragment fragment;

    public ShadowViewClickAdapter(JournalListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClicked(View view) {
        // Ids not listed here are ignored.
        switch (view.getId()) {
            case R.id.fabTakePhotoLL:
            case R.id.fabTakePhotoTitleTV:
                // The fragment is cast to LifecycleOwner for the navigator; its result returns
                // with code 84.
                ActivityNavigator.takePhoto(84, (androidx.lifecycle.LifecycleOwner) fragment);
                break;
            case R.id.fabFromAlbumLL:
            case R.id.fabFromAlbumTitleTV:
                ActivityNavigator.openImagePicker(true, fragment);
                break;
            case R.id.fabTakeVideoLL:
            case R.id.fabTakeVideoTitleTV:
                openVideoFilePicker();
                break;
            case R.id.fabWriteNoteLL:
            case R.id.fabWriteNoteTitleTV:
                // A null uuid is passed, so the editor is not given an existing note.
                openNote(null, fragment);
                break;
            case R.id.fabCheckInLL:
            case R.id.fabCheckInTitleTV:
                openCheckInSelector();
                break;
        }
    }

    private void openVideoFilePicker() {
        // Without an activity or app context the picker is not started and the tap does nothing.
        if (LifecycleHelper.getFragmentActivity(fragment) != null && LifecycleHelper.getAppContext(fragment) != null) {
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
            // Several videos may be picked at once; MediaImportTask imports each ClipData item.
            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
            intent.setType("video/*");
            intent.addCategory("android.intent.category.OPENABLE");
            // Read permission on the returned URIs lets the background import open them.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            LifecycleHelper.startActivityForResult(intent, 8181, fragment);
        }
    }

    private void openNote(String uuid, JournalListFragment fragment) {
        JournalNoteEditDialog.showEditor(uuid, fragment.getChildFragmentManager());
    }

    /**
     * Shows the subject picker directly, without the guide selection step that onGuideSelected
     * goes through.
     */
    private void openCheckInSelector() {
        fragment.getContext();
        MapManager.isOffline();
        SubjectPickerDialog.showDialog(fragment.getChildFragmentManager());
    }
}
