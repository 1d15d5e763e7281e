/*
 * Asks whether a POI was visited. It reads the POI id from its arguments, loads a field of that
 * POI in the background to show as the title, and reports the user's answer through DialogHelper
 * before closing. The no button delivers plain success and the yes button delivers the result
 * stored in the arguments, so callers tell the answers apart by which delivery they receive.
 */
package com.velbevik.view.trip.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Poi;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class PoiVisitedDialog extends DialogHelper implements View.OnClickListener {
    int poiId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trip_activity_poi_visited_dialog, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without an ID_POI_KEY argument the id is -1, and it is passed to the lookup as is.
        poiId = getArguments().getInt("ID_POI_KEY", -1);
        view.findViewById(R.id.noBtn).setOnClickListener(this);
        view.findViewById(R.id.yesBtn).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                return Poi.getPoiFieldByPk(poiId, SuggestionDao.getInstance(getContext()));
            }

            @Override
            public final void onResult(Object result) {
                final String name = (String) result;
                super.onResult(name);
                // The lookup may finish after the dialog is gone, and getView can still be null,
                // hence both checks.
                if (isActivityGone()) {
                    return;
                }
                final View contentView = getView();
                if (contentView != null) {
                    //Setup POI title
                    final TextView dialogTitle = contentView.findViewById(R.id.poiNameTV);
                    dialogTitle.setText(name);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.noBtn:
                // Both branches deliver before dismissing, so the result is sent while the dialog
                // is still attached.
                deliverSuccess(this);
                dismiss();
                break;
            case R.id.yesBtn:
                deliverResultFromArguments(this);
                dismiss();
                break;
        }
    }
}
