/*
 * A button row that inflates a layout with a main button, icon text, instruction text and a
 * clickable parent, and can show or hide a sibling view named by an attribute. Attributes give the
 * expandable view id, the instruction text resource and the initial expanded state. Background and
 * click setters are redirected to the inner main button, and setChecked swaps background, icon
 * text and colours from values set beforehand through the setBkg, setText and colour setters.
 * Without attributes nothing is inflated, so the null-checked setters do nothing.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.velbevik.attrs.ResourceAttributes;
import com.velbevik.tools.TextUtils2;
import com.tahiti.R;

public class ExpendableButton extends LinearLayout {
	private View mainButton;
	private TextView iconText;
	protected TextView instructionText;
	private String textOn, textOff;
	/**
	 * -1 means no background resource; setChecked changes backgrounds only when both are set.
	 */
	protected int backgroundOnRes = -1;
	protected int backgroundOffRes = -1;
	private int instructionColorOn = -1;
	private int instructionColorOff = -1;
	/**
	 * Resolved in onFinishInflate, after children declared inside this view in XML have been
	 * added.
	 */
	private int expandableViewId;
	boolean expanded;
	public boolean checked;

	public ExpendableButton(Context context, AttributeSet attrs) {

		super(context, attrs);

		if (null != attrs) {

			TypedArray attr = getContext().obtainStyledAttributes(attrs, ResourceAttributes.Styleable.expendableButtonAttrs, 0, 0);

			expandableViewId = attr.getResourceId(2, 0);
			int instructionText = attr.getResourceId(
					0,
					0
			);

			// Always expanded in the layout editor so the hidden view can be previewed.
			expanded = isInEditMode() || attr.getBoolean(
					1,
					false
			);

			attr.recycle();

			LayoutInflater.from(context).inflate(getLayout(), this, true);
			mainButton = findViewById(R.id.mainButton);
			// The inner button takes this view's id so the declared id also applies to the
			// clickable button.
			mainButton.setId(getId());

			iconText = findViewById(R.id.iconBtn);
			this.instructionText = findViewById(R.id.instructionTV);
			this.instructionText.setText(instructionText);
		}
	}

	public void setIconText(String iconText) {
		if (null != this.iconText) {
			this.iconText.setText(iconText);
		}
	}

	public void setText(String text) {
		if (null != instructionText) {
			instructionText.setText(text);
		}
	}

	public void setChecked(boolean checked) {
		this.checked = checked;

		// Both backgrounds must be set before a checked state changes the background.
		if (backgroundOnRes != -1 && backgroundOffRes != -1) {
			setBackgroundResource(checked ? backgroundOnRes : backgroundOffRes);
		}

		// The icon text changes only when both on and off texts are non-blank.
		if (!TextUtils2.isBlank(textOff) && !TextUtils2.isBlank(textOn)) {
			iconText.setText(checked ? textOn : textOff);
		}

		// The chosen colour goes to both the icon and the instruction text.
		setTextColor(checked ? instructionColorOn : instructionColorOff);
	}

	public void setTextColor(int color) {
		setIconTextColor(color);
		setInstructionTextColor(color);
	}

	public void setIconTextColor(int color) {
		if (null != iconText) {
			iconText.setTextColor(color);
		}
	}

	public void setInstructionTextColor(int color) {
		if (null != instructionText) {
			instructionText.setTextColor(color);
		}
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		if (null != mainButton) {
			// Clicks are handled by the inner button only, not by this layout.
			mainButton.setOnClickListener(listener);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		View view = findViewById(expandableViewId);
		// No matching descendant means no toggling is wired up.
		if (view == null) return;
		view.setVisibility(expanded ? View.VISIBLE : View.GONE);
		// Toggle the expandable view with a slide transition
		findViewById(R.id.parentBtnLL).setOnClickListener(v -> {
			expanded = !expanded;
			// Slides from the top when opening and toward the bottom when closing.
			Transition transition = new Slide(expanded ? Gravity.TOP : Gravity.BOTTOM);
			transition.setDuration(300L);
			transition.addTarget(expandableViewId);
			// The transition is begun before the visibility change so it animates that change.
			TransitionManager.beginDelayedTransition(this, transition);
			view.setVisibility(expanded ? View.VISIBLE : View.GONE);
		});
	}

	@Override
	public void setBackgroundColor(int color) {
		if (null != mainButton) {
			mainButton.setBackgroundColor(color);
		}
	}

	@Override
	public void setBackgroundResource(int resId) {
		// Unlike the other background setters this one is not null-checked, and setChecked relies
		// on it.
		mainButton.setBackgroundResource(resId);
	}

	@Override
	public void setBackgroundDrawable(Drawable d) {
		if (null != mainButton) {
			mainButton.setBackgroundDrawable(d);
		}
	}

	protected int getLayout() {
		return R.layout.expendable_button;
	}

	public void setBkgOn(int id) {
		backgroundOnRes = id;
	}

	public void setBkgOff(int id) {
		backgroundOffRes = id;
	}

	public void setTextOn(String text) {
		this.textOn = text;
	}

	public void setTextOff(String text) {
		this.textOff = text;
	}

	public void setInstructionTextColorOff(int colorOff) {
		this.instructionColorOff = colorOff;
	}

	public void setInstructionTextColorOn(int colorOn) {
		this.instructionColorOn = colorOn;
	}
}
