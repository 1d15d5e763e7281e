/*
 * Base fragment for screens hosted by BaseMtripActivity. onCreate takes the session helper from
 * that activity, and several helpers cast getActivity to it, so another host type throws. As a
 * LogListener it routes dialog callbacks with code 14778 from ensureNetwork: logInfo opens
 * wireless settings and logError calls onRetry. Other codes go to PermissionResultHandler.
 * Location callbacks from LocationRequester, started by requestData with this fragment as the
 * callback, are empty hooks for subclasses.
 */
package com.velbevik.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velbevik.helpers.permissions.PermissionResultHandler;
import com.velbevik.location.LocationRequester;
import com.velbevik.permission.PermissionUtil;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.TitledItem;
import com.velbevik.view.fragment.dialog.LogListener;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.search.SearchFragment.SearchActionListener;
import com.tahiti.R;

@SuppressWarnings({"WeakerAccess", "unused"})
public class MtripBaseFragment extends Fragment
    implements LocationRequester.LocationResultCallback, LogListener {

  public interface Host {
    boolean isSearchVisible();
    boolean handleBackPressed();
  }

  // Set in onCreate and cleared in onDestroy, so it is null outside that span.
  public AppSettings session;

  // Requires the fragment to be attached to a BaseMtripActivity; otherwise the cast or the call
  // throws. Hides the waiting dialog that showStatus opened with the same code (143, 145).
  public final void showMessage(int messageId) {
    BaseMtripActivity activity = (BaseMtripActivity) getActivity();

    activity.postMessageWithArg(messageId);
  }

  // The text goes to the activity's trackEvent with true, not to postMessageWithArg.
  public final void showMessage(String message) {
    BaseMtripActivity activity = (BaseMtripActivity) getActivity();

    activity.trackEvent(message, true);
  }

  // Prefers the parent fragment over the activity; returns null when neither implements
  // TitledItem.
  public TitledItem findHost() {
    TitledItem item = null;

    if (getParentFragment() instanceof TitledItem) {
      item = (TitledItem) getParentFragment();
    } else if (getActivity() instanceof TitledItem) {
      item = (TitledItem) getActivity();
    }

    return item;
  }

  public final void showDefaultError() {
    final BaseMtripActivity activity = (BaseMtripActivity) getActivity();

    // Posts the fixed id 145 the same way showMessage(int) posts its id.
    activity.postMessageWithArg(145);
  }

  public final void showStatus(int messageId) {
    BaseMtripActivity activity = (BaseMtripActivity) getActivity();

    activity.showStatus(messageId);
  }

  public final boolean checkConnectivity() {
    getContext();
    // The result comes only from BaseMtripActivity.isTestMode(); no network state is read here.
    return BaseMtripActivity.isTestMode();
  }

  public boolean isActivityGone() {
    FragmentActivity activity = getActivity();

    // True when detached or finishing; receivers check it before touching views or casting the
    // activity.
    return activity == null || activity.isFinishing();
  }

  @SuppressWarnings("WeakerAccess")
  public final FragmentManager getFragmentManagerOrNull() {
    FragmentActivity activity = getActivity();

    FragmentManager mgr = null;

    if (activity != null) {
      mgr = activity.getSupportFragmentManager();
    }

    return mgr;
  }

  // Returns true at once when connected. Otherwise it shows a confirm dialog with code 14778 in
  // the child fragment manager and returns false; the user's choice comes back through logInfo or
  // logError.
  public final boolean ensureNetwork(final int messageId) {
    Context c = getContext();

    if (CommonUtils.isNetworkConnected(c)) {
      return true;
    }

    // 14778: network settings dialog
    MessageDialog.presentConfirmDialog(
        14778,
        ViewUtils.getSettingsLabel(c),
        getString(R.string.try_again),
        getString(messageId),
        null,
        false,
        getChildFragmentManager());

    return false;
  }

  @Override
  public void logInfo(int logCode, String message, Object bundle) {
    // Any other code is ignored here; subclasses that override this call super for codes they
    // don't handle.
    if (logCode == 14778) {
      PermissionUtil.openWirelessSettings(this);
    }
  }

  @Override
  public final void logWarning(int logCode, String message, Object bundle) {
    // Every warning code is passed on as a permission flag with its message.
    PermissionResultHandler.setPermissionFlag(logCode, message, this);
  }

  @Override
  public void logError(int logCode, String message, Object bundle) {
    if (logCode == 14778) {
      // Code 14778 retries; any other code is treated as a permission request code.
      onRetry();
    } else {
      PermissionResultHandler.dispatchRequestCode(logCode, message, this);
    }
  }

  // Empty hook, called from logError for 14778 and from onActivityResult for request 116.
  public void onRetry() {
    /*to override*/
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 116) {
      onRetry();
    }
    // Every result, including 116, is also forwarded to LocationRequester.
    LocationRequester.getInstance().onActivityResult(requestCode, data, this);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    PermissionResultHandler.handlePermissionResult(
        requestCode, permissions, grantResults, this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Needs an attached BaseMtripActivity; a null or other activity throws here.
    session = ((BaseMtripActivity)this.getActivity()).getHelper();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    session = null;
  }

  public final void requestData(int requestor, boolean reloadMap, boolean isSilentMode) {
    // Defaults isCacheable to true.
    requestData(requestor, reloadMap, true, isSilentMode);
  }

  public final void requestData(int requestor, boolean loadNearMap, boolean isCacheable, boolean isSilentMode) {
    // The third argument is fixed to false on every request made from here.
    LocationRequester.getInstance().requestLocation(
        requestor, loadNearMap, false, isCacheable, isSilentMode, this);
  }

  @Override
  public void onLocationCancelled(int requestCode) {
    // Resumes the same request code that was cancelled.
    LocationRequester.getInstance().resumeRequest(requestCode, this);
  }

  @Override
  public void onLocationDisabled(int requestCode) {
    LocationRequester.getInstance();
  }

  @Override
  public void onProgress(int requestCode) {
    /*to override*/
  }

  @Override
  public void onLocationFound(int requestCode, Location loc) {
    /*to override*/
  }

  @Override
  public void onLocationError(int requestCode) {
    /*to override*/
  }

  @Override
  public void onLocationTimeout(int requestCode) {
    /*to override*/
  }

  @Override
  public void onLocationPartial(int requestCode, Location loc) {
    /*to override*/
  }

  // Looks for a SearchActionListener in the activity, then the parent fragment, then the
  // grandparent; returns null when none implements it.
  public final SearchActionListener getSearchHost() {
    if (getActivity() instanceof SearchActionListener) {
      return (SearchActionListener) getActivity();
    }

    Fragment parent = getParentFragment();

    if (parent != null
        && (parent instanceof SearchActionListener || parent.getParentFragment() instanceof SearchActionListener)) {
      return (SearchActionListener) (parent instanceof SearchActionListener
          ? parent : parent.getParentFragment());
    }
    return null;
  }

  public void dismissSelf() {
    // Inside a DialogFragment parent it dismisses that dialog; otherwise it asks the activity to
    // exit its flow.
    if (getParentFragment() != null && getParentFragment() instanceof DialogFragment) {
      ((DialogFragment) getParentFragment()).dismiss();
      return;
    }
    ((BaseMtripActivity) getActivity()).exitFlow();
  }

  public final boolean hasNoContext() {
    ((BaseMtripActivity) getActivity()).getApplicationContext();
    // Always returns false; the call before it only needs the cast to BaseMtripActivity to
    // succeed.
    return false;
  }

  public final boolean showNoInternet() {
    // Returns the activity's checkInternet result for the not-connected message.
    return ((BaseMtripActivity) getActivity()).checkInternet(
        R.string.You_are_not_connected_to_the_Internet);
  }
}
