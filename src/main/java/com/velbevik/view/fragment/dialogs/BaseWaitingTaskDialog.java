/*
 * Shows a progress dialog whose bar, percentage title and closing are driven by local broadcasts.
 * The receiver listens for two actions only between onResume and onPause. Each broadcast's integer
 * fbMode extra picks the reaction: dismiss, abort then dismiss, ask the host activity for a
 * storage or download-error dialog, or update the bar. Subclasses supply onAbort and start their
 * own work.
 */
package com.velbevik.view.fragment.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public abstract class BaseWaitingTaskDialog extends DialogHelper {

    private ProgressBar progressBar;

    private TextView titleView;

    private TextView speedView;

    /**
     * Both filters feed one receiver, which ignores the action and reads only the fbMode extra.
     */
    private final IntentFilter progressFilter = new IntentFilter("ba10.com.tahiti");

    private final IntentFilter resultFilter = new IntentFilter("ba1.com.tahiti");

    // Handles progress and result broadcasts sent by the running background task
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Returns early on a null intent or a gone activity, because every branch touches the
        // dialog or its host. A missing fbMode reads as -1 and matches no case.
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (null == intent) {
                return;
            }
            new StringBuilder("starting dealing with BroadcastReceiver in BaseWaitingTaskDialog ").append(intent.getIntExtra("fbMode", -1));
            if (isActivityGone()) {
                return;
            }
            // Exceptions in any branch, such as a failed cast to BaseMtripActivity or a progress
            // array shorter than two, are logged as non-fatal instead of escaping.
            try {
                switch (intent.getIntExtra("fbMode", -1)) {
                    case 121:
                        dismiss();
                        break;
                    case 122:
                        onAbort();
                        dismiss();
                        break;
                    case 125:
                        dismiss();
                        break;
                    case 130:
                        ((BaseMtripActivity) getActivity()).showStorageSettingsDialog(intent.getStringExtra("BRODCAST_INFO_INTENT"));
                        break;
                    case 131:
                        ((BaseMtripActivity) getActivity()).showDownloadError(intent);
                        break;
                    case 124: {
                        // Index 0 is the total and index 1 the amount done.
                        final double[] progress = intent.getDoubleArrayExtra("BRODCAST_INFO_INTENT");
                        if (isActivityGone() || progressBar == null || titleView == null || progress == null) {
                            break;
                        }
                        progressBar.setMax((int) Math.round(progress[0]));
                        progressBar.setProgress((int) Math.round(progress[1]));
                        // The done amount is raised to at least a hundredth of the total, so work
                        // under way shows a nonzero percent. Total 200 with 50 done gives 25;
                        // total 200 with 0 done gives 2/200*100 = 1. Total 0 with 0 done yields
                        // NaN, which casts to 0.
                        final int percent = (int) (Math.max(progress[1], Math.abs(progress[0] / 100.0)) / progress[0] * 100.
                        );
                        titleView.setText(ViewUtils.formatPercent(percent, context));
                        // Zero hides both bar and title; any other value shows them again.
                        if (percent == 0) {
                            progressBar.setVisibility(View.GONE);
                            titleView.setVisibility(View.GONE);
                        } else {
                            progressBar.setVisibility(View.VISIBLE);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                }
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mtrip_progress_dialog, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleView = (TextView) view.findViewById(R.id.primaryTitleTV);

        speedView = (TextView) view.findViewById(R.id.speedTV);
        if (null != speedView) {
            speedView.setText("");
        }
        // Starts at 2 of 100 so a sliver is visible until the first progress broadcast sets real
        // values.
        progressBar = (ProgressBar) view.findViewById(R.id.main_bar);
        progressBar.setMax(100);
        progressBar.setProgress(2);
        // Cancel asks for confirmation first instead of aborting at once.
        view.findViewById(R.id.cancelBtn).setOnClickListener(new CancelClickListener(this));
    }

    @Override
    public void onProgress(int percent) {
        //no-op
    }

    @Override
    public void onPause() {
        super.onPause();
        // One unregister call removes the receiver from both filters.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        receiver = null;
        progressBar = null;
        titleView = null;
        speedView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, progressFilter);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, resultFilter);
    }

    /**
     * Invoked for fbMode 122, right before the base class dismisses.
     */
    protected abstract void onAbort();
}
