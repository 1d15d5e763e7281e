/*
 * A text view that, when the static enabled flag is set, shows a trimmed copy of its text and
 * toggles to the full text on click with a height animation. setText keeps the original, builds
 * the trimmed copy and displays one of them through updateDisplay according to showingTrimmed.
 * With the flag false, as declared, it reads no attributes, installs no click listener and passes
 * setText straight through.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.velbevik.attrs.ResourceAttributes;
import com.velbevik.view.component.police.TextViewStyleBase;

public class ExpandableTextView extends TextViewStyleBase {
	// Change this value to enable/disable
	private static boolean enabled = false;
	/**
	 * -1 means the height has not been recorded yet.
	 */
	int collapsedHeight = -1, expandedHeight = -1;
	boolean showingTrimmed = true;
	private CharSequence originalText;
	private CharSequence trimmedText;
	int trimLength;
	private BufferType bufferType;

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// When disabled, trimLength stays 0 and no click handling exists.
		if (!enabled) {
			return;
		}

		TypedArray a = context.obtainStyledAttributes(attrs, ResourceAttributes.Styleable.expandableTextAttrs);
		// Defaults to 200 characters when the attribute is absent.
		trimLength = a.getInt(0, 200);
		a.recycle();

		setOnClickListener(v -> {
			// The collapsed height is recorded on the first click made while trimmed, and reused
			// as the target of every later collapse.
			if (collapsedHeight == -1 && showingTrimmed) {
				collapsedHeight = v.getMeasuredHeight();
			}

			showingTrimmed = !showingTrimmed;
			if (showingTrimmed) {
				// collapse back to the trimmed text
				final int startHeight = v.getMeasuredHeight();
				v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				final int target = collapsedHeight;
				Animation animation = new Animation() {
					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t) {
						v.getLayoutParams().height = (int) (startHeight + (target - startHeight) * interpolatedTime);
						v.requestLayout();
						// The trimmed text is swapped in only at the end, so the full text stays
						// visible while the view shrinks.
						if (interpolatedTime == 1f) {
							updateDisplay();
						}
					}

					@Override
					public boolean willChangeBounds() {
						return true;
					}
				};
				animation.setDuration(500L);
				v.startAnimation(animation);
				return;
			}

			// The full text is shown first so the measurement below sees its real height.
			updateDisplay();
			if (expandedHeight == -1 && !showingTrimmed) {
				expandedHeight = v.getMeasuredHeight();
			}

			if (!showingTrimmed) {
				// expand to the full text height
				final int startHeight = v.getMeasuredHeight();
				// Exact width with unspecified height yields the full text height to animate
				// towards.
				v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				final int targetHeight = v.getMeasuredHeight();
				// Pins the height at its current value so the expansion starts without a jump.
				v.getLayoutParams().height = startHeight;
				Animation animation = new Animation() {
					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t) {
						v.getLayoutParams().height = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
						v.requestLayout();
					}

					@Override
					public boolean willChangeBounds() {
						return true;
					}
				};
				animation.setDuration(200L);
				v.startAnimation(animation);
			}
			requestFocusFromTouch();
		});
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (!enabled) {
			super.setText(text, type);
			return;
		}

		// Both versions are kept so clicks can swap between them without recomputing.
		originalText = text;
		trimmedText = getTrimmedText();
		bufferType = type;
		updateDisplay();
	}

	private CharSequence getTrimmedText() {
		if (originalText != null && originalText.length() > trimLength) {
			// Keeps trimLength plus one characters: with trimLength 200 a 250-character text
			// becomes its first 201 characters followed by "...".
			return new SpannableStringBuilder(originalText, 0, trimLength + 1).append("...");
		} else {
			return originalText;
		}
	}

	final void updateDisplay() {
		super.setText(getDisplayableText(), bufferType);
	}

	private CharSequence getDisplayableText() {
		return showingTrimmed ? trimmedText : originalText;
	}

	public CharSequence getOriginalText() {
		return originalText;
	}

	public int getTrimLength() {
		return trimLength;
	}

	public void setTrimLength(int trimLength) {
		this.trimLength = trimLength;
		// The length is stored even when disabled, but the text is not re-trimmed then.
		if (!enabled) {
			return;
		}
		trimmedText = getTrimmedText();
		updateDisplay();
	}
}
