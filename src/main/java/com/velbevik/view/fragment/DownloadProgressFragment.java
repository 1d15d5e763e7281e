/*
 * Shows download progress as a ring with speed and status text, driven only by local broadcasts.
 * onResume hides the view and registers two receivers with LocalBroadcastManager, and onPause
 * hides it and unregisters them, so broadcasts reach it only while it is resumed. The progress
 * receiver switches on the int extra "fbMode" to update the ring, hide the view, or open screens
 * and dialogs on the host BaseMtripActivity. The error dialog is shown with code 2110, and that
 * code routes its callbacks back through logInfo, which sends a feedback email, and logError,
 * which restarts the download. A click on the ring goes through ProgressClickListener to ask
 * whether to abort.
 */
package com.velbevik.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velbevik.ActivityNavigator;
import com.velbevik.helpers.OfflineManager;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.waiting.CircularDownloadProgressView;
import com.tahiti.R;

/**
 * A fragment that defined the screen visible while downloading OFFLINE data
 * <p>
 * Listens to downloading information and shows the downloading percentage
 *
 */
public class DownloadProgressFragment extends MtripBaseFragment {

  /**
   * Ring that shows the percentage; its colours and click listener are set in onViewCreated.
   */
  private CircularDownloadProgressView progressView;

  /**
   * Status line that switches between the downloading text and the extracting text.
   */
  private TextView infoText;

  /**
   * Shows the formatted rate in parentheses, or is blank when no rate arrives.
   */
  private TextView speedText;

  /**
   * Action that visibilityReceiver listens for; nulled in onDestroy.
   */
  private IntentFilter visibilityFilter = new IntentFilter(
      "ba7.com.tahiti");

  /**
   * Reacts only to fbMode 122 by hiding the view. A missing extra reads as -1, and it and every
   * other value are ignored.
   */
  private final BroadcastReceiver visibilityReceiver = new BroadcastReceiver() {

    @Override
    public final void onReceive(Context context, Intent intent) {
      if (isActivityGone()) {
        return;
      }
      int fbMode = intent.getIntExtra("fbMode", -1);
      switch (fbMode) {
        case 122:
          getView().setVisibility(View.GONE);
          break;
        default:
      }
    }
  };

  /**
   * Action that progressReceiver listens for; nulled in onDestroy.
   */
  private IntentFilter progressFilter = new IntentFilter("ba1.com.tahiti");

  private BroadcastReceiver progressReceiver = new BroadcastReceiver() {

    @Override
    public final void onReceive(Context context, Intent intent) {
      if (intent == null) {
        return;
      }
      try {
        new StringBuilder("starting dealing with BroadcastReceiver in DownloadProgressViewFragment ")
            .append(intent.getIntExtra("fbMode", -1));
        // Skips all handling when the fragment is detached or its activity is finishing, because
        // later cases call getView and cast getActivity.
        if (isActivityGone()) {
          return;
        }
        switch (intent.getIntExtra("fbMode", -1)) {
          // progress update
          case 124:
            // The array is read as source[0] as the divisor, source[1] as the amount, and an
            // optional source[2] as the rate. An array shorter than two elements throws, and the
            // outer catch logs it.
            double[] source = intent.getDoubleArrayExtra("BRODCAST_INFO_INTENT");
            if (isActivityGone() || source == null) {
              break;
            }
            getView().setVisibility(View.VISIBLE);
            progressView.setVisibility(View.VISIBLE);
            // The percent is 100 * max(source[1], |source[0]/100|) / source[0], so the ring shows
            // at least 1%. For example, {2000, 0} gives max(0, 20)/2000 = 0.01, which is 1, and
            // {2000, 500} gives 500/2000, which is 25.
            int roundUp = (int) (100
                * (Math.max(source[1],
                Math.abs(source[0] / 100)) / source[0]));
            progressView.setProgressValue(roundUp);
            // A third element switches to the downloading text with the rate truncated to int.
            // Without it the speed is cleared and the extracting text is shown.
            if (source.length > 2 && speedText != null) {
              int speed = (int) source[2];
              speedText.setText(String.format("(%s)",
                  CommonUtils.formatRate(speed, getContext())));
              infoText.setText(R.string.Downloading_your_OFFLINE_travel_guide______);
            } else if (speedText != null) {
              speedText.setText("");
              infoText.setText(R.string.Extracting_data);
            }
            break;
          // download finished
          case 122:
            // Hides the progress UI before asking the activity to open its download screen.
            getView().setVisibility(View.GONE);
            ((BaseMtripActivity) getActivity()).openDownloadScreen();
            break;
          // download failed
          case 121:
            getView().setVisibility(View.GONE);
            try {
              new StringBuilder().append(intent.getStringExtra("BRODCAST_INFO_INTENT")).append("\n");
            } catch (Exception e) {
              ExceptionReporter.logException(e, false);
            }

            // Dialog code 2110 ties the buttons' callbacks to logInfo and logError below. The
            // message is filled with the BRODCAST_INFO_BUNDLE_TITLE extra and a contact address.
            ActivityNavigator.showLoadingDialog(
                2110,
                getString(R.string.Contact_us),
                getString(R.string.try_again),
                getString(R.string.There_was_an_error_while_downloading_the__STRING__file___Please_try_again___If_it_continues_please_contact_us_at_STRING,
                    intent.getStringExtra("BRODCAST_INFO_BUNDLE_TITLE"),
                    "feedback@guide.example"),
                intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"),
                getChildFragmentManager()
            );
            break;
          case 125:
            // Only hides the view, with no further action.
            getView().setVisibility(View.GONE);
            break;
          case 131:
            // Launches only when checkInternet returns true.
            if (((BaseMtripActivity) getActivity()).checkInternet(
                R.string.A_connection_to_the_internet_is_required_to_download_the_complimentary_data__one_time_download_)) {
              ((BaseMtripActivity) getActivity()).showDownloadError(intent);
            }
            break;
          // Passes the string extra BRODCAST_INFO_INTENT to the activity's storage settings
          // dialog.
          case 130:
            ((BaseMtripActivity) getActivity()).showStorageSettingsDialog(intent.getStringExtra("BRODCAST_INFO_INTENT"));
            break;
          default:
        }
      } catch (Exception e) {
        // Any exception raised while handling a broadcast is logged and not rethrown, so one bad
        // intent does not crash the app.
        ExceptionReporter.logException(e, false);
      }

    }
  };

  @Override
  public View onCreateView(LayoutInflater inflate, ViewGroup c, Bundle b) {
    // Inflated without attaching, since the container adds the view itself.
    return inflate.inflate(R.layout.progress_bar_in_view_layout, c, false);
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);
    infoText = v.findViewById(R.id.infoDlTV);
    speedText = v.findViewById(R.id.speedTV);
    progressView = v.findViewById(R.id.circularDownloadProgressview);

    // The fill is transparent so only the light gray ring and the white progress colour are drawn.
    progressView.fillPaint.setColor(Color.TRANSPARENT);
    progressView.ringPaint.setColor(
        ContextCompat.getColor(progressView.getContext(), R.color.light_gray));
    progressView.setMainColor(Color.WHITE);
    progressView.setOnClickListener(new ProgressClickListener(this));
  }

  @Override
  public void onResume() {
    super.onResume();
    View v = getView();

    // Starts hidden; only a progress broadcast (case 124) makes it visible again.
    if (v != null) { v.setVisibility(View.GONE); }

    LocalBroadcastManager manager =
        LocalBroadcastManager.getInstance(getContext());

    // Registration happens after onViewCreated, so the cached views exist before any broadcast is
    // handled.
    manager.registerReceiver(progressReceiver, progressFilter);
    manager.registerReceiver(visibilityReceiver, visibilityFilter);
  }

  @Override
  public void onPause() {
    super.onPause();
    View v = getView();

    if (v != null) { v.setVisibility(View.GONE); }

    LocalBroadcastManager manager =
        LocalBroadcastManager.getInstance(getContext());

    // Unregisters exactly the two receivers registered in onResume, keeping every registration
    // paired.
    manager.unregisterReceiver(progressReceiver);
    manager.unregisterReceiver(visibilityReceiver);
  }

  @Override
  public final void logInfo(int logId, String message, Object bundle) {
    // Builds the mail text as the message plus a newline (when it is not blank), then "2110__" and
    // the app name. For example, "Timeout" becomes "Timeout\n2110__" followed by
    // AppSettings2.appName.
    if (logId == 2110) {
      String msg = "";

      if (!TextUtils2.isBlank(message)) { msg = message + "\n"; }
      msg = msg + logId + "__";
      AppSettings2.getInstance(getContext());
      ActivityNavigator.sendFeedbackEmail(
          msg + AppSettings2.appName,
          (BaseMtripActivity) getActivity());
    } else {
      // Other codes fall through to the base handling, which opens wireless settings for 14778.
      super.logInfo(logId, message, bundle);
    }
  }

  @Override
  public final void logError(int logId, String message, Object bundle) {
    if (logId == 2110) {
      // Code 2110 starts the offline download again for the host activity.
      OfflineManager.startDownload((BaseMtripActivity) getActivity());
    } else {
      super.logError(logId, message, bundle);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Drops view and receiver references; in the normal lifecycle onPause has already unregistered
    // both receivers.
    infoText = null;
    speedText = null;
    progressView = null;
    progressReceiver = null;
    progressFilter = null;
    visibilityFilter = null;
  }
}
