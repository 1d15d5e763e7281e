/*
 * WaitingGPSFragment variant that uses the green medium text layout, supplies a tint list loaded
 * from resources in onCreate and released in onDestroy, and always answers true to shouldRetryGps.
 */
package com.velbevik.view.fragment;

import android.content.res.ColorStateList;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.tahiti.R;

public class WaitingGPSGreenFragment extends WaitingGPSFragment {

  private ColorStateList iconColors;

  /**
   * Returns null before onCreate runs and after onDestroy clears the field.
   */
  @Override
  public final ColorStateList getDefaultTint() {
    return iconColors;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    iconColors = ContextCompat
        .getColorStateList(getContext(), R.drawable._txt_icon_green_color);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    iconColors = null;
  }

  @Override
  protected final boolean shouldRetryGps() {
    return true;
  }

  @Override
  protected final int getLayoutId() {
    return R.layout.gps_waiting_navigation_text_medium_green;
  }
}
