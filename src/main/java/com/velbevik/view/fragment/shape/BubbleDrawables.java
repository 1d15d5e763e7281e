/*
 * Builds rounded chat-bubble backgrounds. Each public getter fixes the two corner flags and routes
 * to createBubble. createBubble first checks a SparseArray keyed by the flag combination, then
 * picks a color by the self flag and sets per-corner radii, so which corners stay square depends
 * on both flags.
 */
package com.velbevik.view.fragment.shape;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.tahiti.R;

public final class BubbleDrawables
{
	private static SparseArray<GradientDrawable> bubbleCache =
			new SparseArray<>();

	/**
	 * For the self color, top-left is rounded and bottom-left is square. Otherwise, bottom-right
	 * is the only square corner.
	 */
	public static GradientDrawable getLeftBubble(
			final Context c, final boolean highlighted)
	{
		return createBubble(c, true, false, highlighted);
	}

	private static GradientDrawable createBubble(
			final Context c, final boolean showLeft, final boolean showRight, final boolean isSelf)
	{
		// Cache key encodes the flags as digits
		final int key = Integer.valueOf(
				new StringBuilder("1").append(showLeft ? "1" : "2")
									  .append(showRight ? "1" : "2")
									  .append("1")
									  .append(!isSelf ? "2" : "1")
									  .toString());
		// With showLeft true, showRight false and isSelf true, the digits read 11211. Only eight
		// distinct keys can occur.
		GradientDrawable bubble = bubbleCache.get(key);
		if(bubble != null)
			return bubble;
		bubble = new GradientDrawable();
		// Self bubbles use the pressed light grey, and others use the top bar background color.
		bubble.setColor(
				isSelf ? ContextCompat.getColor(c, R.color.ultraLightGreyColor_pressed)
					   : ContextCompat.getColor(c, R.color.topBarBkgColor));
		// setCornerRadii takes x/y pairs for top-left, top-right, bottom-right and bottom-left in
		// that order. The value 20 is in pixels.
		final float[] radii = new float[8];
		if(isSelf)
		{
			// Self layout: the right side is always rounded, top-left follows showLeft, and
			// bottom-left follows showRight.
			radii[0] = showLeft ? 20 : 0;
			radii[1] = showLeft ? 20 : 0;
			radii[2] = 20;
			radii[3] = 20;
			radii[4] = 20;
			radii[5] = 20;
			radii[6] = showRight ? 20 : 0;
			radii[7] = showRight ? 20 : 0;
		}
		else
		{
			// Other layout: the left side is always rounded, top-right follows showLeft, and
			// bottom-right follows showRight.
			radii[0] = 20;
			radii[1] = 20;
			radii[2] = showLeft ? 20 : 0;
			radii[3] = showLeft ? 20 : 0;
			radii[4] = showRight ? 20 : 0;
			radii[5] = showRight ? 20 : 0;
			radii[6] = 20;
			radii[7] = 20;
		}
		bubble.setCornerRadii(radii);
		return bubble;
	}

	/**
	 * Both flags are set, so all four corners are rounded in either color.
	 */
	public static GradientDrawable getJoinedBubble(
			final Context c, final boolean highlighted)
	{
		return createBubble(c, true, true, highlighted);
	}

	/**
	 * For self, top-left is the only square corner. Otherwise, top-right is square.
	 */
	public static GradientDrawable getRightBubble(
			final Context c, final boolean isSelf)
	{
		return createBubble(c, false, true, isSelf);
	}

	public static GradientDrawable getSingleBubble(
			final Context c, final boolean isSelf)
	{
		// With both flags off, self bubbles square the left corners and others square the right
		// corners.
		return createBubble(c, false, false, isSelf);
	}
}
