/*
 * Styles the button from the inherited added flag: when added, it gets the green rounded
 * background with the white icon color list, and otherwise a transparent background with the green
 * icon color list.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.tahiti.R;

public class IconWalkButton extends AddRemoveButtonTextView {
  public IconWalkButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public IconWalkButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public final void updateStyle() {
    // In the layout editor preview the style is left as it is and no resources are loaded.
    if (isInEditMode()) {
      return;
    }
    if (added) {
      setBackgroundResource(R.drawable._bkg_button_dialog_green_rounded);
    } else {
      setBackgroundColor(Color.TRANSPARENT);
    }
    setTextColor(added?
                 ContextCompat.getColorStateList(getContext(), R.drawable._txt_icon_white_color):
                 ContextCompat.getColorStateList(getContext(), R.drawable._txt_icon_green_color));
  }
}
