/*
 * Handles a picked row from ItemPickerDialog by saving it in the background. When the save
 * succeeds, it notifies the confirmation callback and returns the item's detail to the dialog's
 * target fragment. compute runs MapStateSaver.persistMapState, and onResult acts on the Boolean it
 * returns.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Activity;
import android.content.Intent;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.component.cityarea.MapStateSaver;
import com.velbevik.view.date.MapLinkView;
import com.velbevik.view.fragment.recycler.adapter.ItemSelectedCallback;

final class ItemClickHandler implements ItemSelectedCallback {

    private final ItemPickerDialog dialog;

    public ItemClickHandler(ItemPickerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemSelected(final Object identity) {
        final ItemPickerDialog.PickItem item = (ItemPickerDialog.PickItem) identity;
        try {
            // A null selection just closes the dialog without saving anything.
            if (item == null) {
                dialog.dismiss();
                return;
            }
            AsyncRunner.runInBackground(new BackgroundTask() {

                @Override
                public void onResult(Object value) {
                    super.onResult(value);
                    Boolean confirmed = (Boolean) value;
                    // On a false result, or once the activity is gone, nothing happens and the
                    // dialog stays open.
                    if (confirmed && !dialog.isActivityGone()) {
                        try {
                            // The parent fragment takes precedence over the activity as the
                            // ResultCallback. If neither implements it, only the result intent
                            // below is sent.
                            if (dialog.getParentFragment() instanceof MapLinkView.ResultCallback)
                                ((MapLinkView.ResultCallback) dialog.getParentFragment()).onConfirmed();
                            else if (dialog.getActivity() instanceof MapLinkView.ResultCallback)
                                ((MapLinkView.ResultCallback) dialog.getActivity()).onConfirmed();
                            Intent output = new Intent();
                            output.putExtra("title_key", item.detail);
                            // Delivered straight to the target fragment, with the request code set
                            // in showPicker (34) and the detail under the key title_key.
                            dialog.getTargetFragment().onActivityResult(dialog.getTargetRequestCode(), Activity.RESULT_OK, output);
                            dialog.dismiss();
                        } catch (Exception e) {
                            ExceptionReporter.logException(e, false);
                            dialog.dismiss();
                        }
                    }
                }

                @Override
                public Object compute() throws Exception {
                    return MapStateSaver.persistMapState(item, SuggestionDao.getInstance(dialog.getContext()));
                }
            });
        } catch (Exception e) {
            // Failures while scheduling the task are logged and close the dialog, the same as
            // failures inside onResult.
            ExceptionReporter.logException(e, false);
            dialog.dismiss();
        }
    }
}
