/*
 * On each draw, resets one reused path to a circle and clips the canvas to it around the parent's
 * drawing, so only pixels inside the circle show.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * IconImageView clipped to a circle. The circle's radius is half the shorter side less the
 * padding hack.
 */
public class CircleImageView extends IconImageView {

  private final Path clipPath = new Path();

  public CircleImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float centreX = getWidth() / 2f;
    float centreY = getHeight() / 2f;
    clipPath.reset();
    clipPath.addCircle(centreX, centreY, Math.min(centreX, centreY) - paddingHack, Path.Direction.CW);
    // save and restore bracket the clip so it does not carry over to later drawing on the same
    // canvas.
    canvas.save();
    canvas.clipPath(clipPath);
    super.onDraw(canvas);
    canvas.restore();
  }
}
