/*
 * Resolves three colors from resources once and splits each into red, green and blue parts, so the
 * fade methods only pick an alpha from a progress value. colorWithFade switches at progress 0.5
 * from a fading white or dark grey to the top bar text and icon color, and setBackgroundFade
 * paints a view with the top bar background color at progress-scaled alpha.
 */
package com.velbevik.view.task;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.tahiti.R;

public final class ColorTheme {

  private final int backgroundColor;

  private final int backgroundRed;

  private final int backgroundGreen;

  private final int backgroundBlue;

  private final int textIconColor;

  private final int textIconRed;

  private final int textIconGreen;

  private final int textIconBlue;

  private final int darkGreyRed;

  private final int darkGreyGreen;

  private final int darkGreyBlue;

  public ColorTheme(Context context) {
    textIconColor = androidx.core.content.ContextCompat.getColor(context, R.color.topBarTextIconColor);
    // The shifts and masks drop the alpha byte; both fade methods supply their own alpha.
    textIconRed = (textIconColor >> 16) & 0xFF;
    textIconGreen = (textIconColor >> 8) & 0xFF;
    textIconBlue = textIconColor & 0xFF;

    int darkGreyColor = androidx.core.content.ContextCompat.getColor(context, R.color.darkGreyColor);
    darkGreyRed = (darkGreyColor >> 16) & 0xFF;
    darkGreyGreen = (darkGreyColor >> 8) & 0xFF;
    darkGreyBlue = darkGreyColor & 0xFF;

    backgroundColor = androidx.core.content.ContextCompat.getColor(context, R.color.topBarBkgColor);
    backgroundRed = (backgroundColor >> 16) & 0xFF;
    backgroundGreen = (backgroundColor >> 8) & 0xFF;
    backgroundBlue = backgroundColor & 0xFF;
  }

  public final int colorWithFade(float progress, boolean bkgIsDark) {
    // Below 0.5 alpha falls as progress rises, e.g. 0.25 gives 255 - 63 = 192; from 0.5 it rises
    // again, so 0.5 gives 127 and 1.0 gives 255.
    if (progress < 0.5f) {
      if (bkgIsDark) {
        return Color.argb(255 - (int) (progress * 255f), 255, 255, 255);
      } else {
        return Color.argb(255 - (int) (progress * 255f), darkGreyRed, darkGreyGreen, darkGreyBlue);
      }
    } else {
      return Color.argb((int) (progress * 255f), textIconRed, textIconGreen, textIconBlue);
    }
  }

  public final void setBackgroundFade(float progress, View view) {
    // For example progress 0 gives a fully transparent background and 0.5 gives alpha 127.
    view.setBackgroundColor(
        Color.argb((int) (progress * 255f), backgroundRed, backgroundGreen, backgroundBlue));
  }
}
