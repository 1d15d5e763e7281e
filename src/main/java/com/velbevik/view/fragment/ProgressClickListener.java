/*
 * Click handler for the download ring. When the fragment's activity is present and not finishing,
 * it asks ActivityNavigator to show the abort-download dialog on that BaseMtripActivity.
 */
package com.velbevik.view.fragment;

import android.view.View;

import com.velbevik.ActivityNavigator;
import com.velbevik.view.BaseMtripActivity;

final class ProgressClickListener implements View.OnClickListener {

  private final DownloadProgressFragment fragment;

  public ProgressClickListener(DownloadProgressFragment downloadProgressFragment) {
    fragment = downloadProgressFragment;
  }

  @Override
  public final void onClick(View v) {
    if (!fragment.isActivityGone()) {
      ActivityNavigator.showDownloadAbortDialog(
          (BaseMtripActivity) fragment.getActivity());
    }
  }
}
