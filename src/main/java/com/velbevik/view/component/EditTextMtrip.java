/*
 * A FrameLayout wrapping an inflated layout of a TextInputLayoutM with an AppCompatEditText and a
 * clean button. init reads editTextAttrs by index to configure input type, gravity, lines, IME
 * options, separator, colour, hint and max length. The clean button is visible only while the
 * field has focus and holds more than two characters, and any text change clears the error.
 * Subclasses can supply another layout through getLayout as long as it contains the same view ids.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.design.widget.TextInputLayoutM;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.velbevik.attrs.ResourceAttributes;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.tools.TextUtils2;
import com.tahiti.R;

public class EditTextMtrip extends FrameLayout {
	/**
	 * Package-private so other classes in this package can reach the inner field and button
	 * directly.
	 */
	AppCompatEditText textField;
	View cleanButton;
	View.OnClickListener cleanClickListener;
	private TextInputLayoutM textInputLayout;

	public EditTextMtrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public EditTextMtrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	// initializer method
	private void init(Context context, AttributeSet attrs) {
		// Fetch the layout for the component
		View view = View.inflate(context, getLayout(), null);

		// The ids looked up here and below must exist in whatever layout getLayout returns.
		textInputLayout = view.findViewById(R.id.textFieldTIL);
		textField = view.findViewById(R.id.textFieldET);

		// Gives the layout editor a visible red placeholder with sample text.
		if (isInEditMode()) {
			replaceText("edit_mode");
			setBackgroundColor(Color.RED);
			setMinimumHeight(60);
			setMinimumWidth(150);
		}

		// Check if there are associated Attributes to apply
		if (null != attrs) {
			TypedArray attr = context.obtainStyledAttributes(attrs, ResourceAttributes.Styleable.editTextAttrs, 0, 0);

			// Text input attributes
			textField.setInputType(attr.getInt(8, 0));

			// 0 means no gravity attribute, keeping the layout's default.
			int gravity = attr.getInt(3, 0);
			if (gravity != 0)
				textField.setGravity(gravity);

			// Input lines
			int lines = attr.getInt(5, -1);
			// -1 means unset; 0 is still applied as an explicit line count.
			if (lines >= 0)
				textField.setLines(lines);

			int minLines = attr.getInt(6, -1);
			if (minLines >= 0)
				textField.setMinLines(minLines);

			int imeOptions = attr.getInt(9, 0);
			// 0 means unset, leaving the field's IME options as inflated.
			if (imeOptions != 0)
				textField.setImeOptions(imeOptions);

			// Hide or not the line separator
			boolean showEdit = attr.getBoolean(10, true);
			if (!showEdit) {
				View separatorIV = view.findViewById(R.id.separatorIV);
				separatorIV.setVisibility(View.GONE);
			}

			// -1 marks a missing colour attribute.
			int textColor = attr.getColor(2, -1);
			if (textColor != -1)
				textField.setTextColor(textColor);

			// Hint attributes
			textInputLayout.setHint(attr.getString(4));
			// Max length attribute
			int maxLength = attr.getInt(7, -1);

			EditText editText = textField;
			// Only a positive length installs a filter, and it replaces any filters already on the
			// field.
			if (maxLength > 0)
				editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

			attr.recycle();
		}

		cleanButton = view.findViewById(R.id.cleanTextFieldITV);
		// Starts hidden because the field begins without focus or text.
		cleanButton.setVisibility(View.INVISIBLE);

		textField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(final Editable s) {
				// Editing clears any error shown on the label.
				setError(null);
				// With focus, "abc" shows the button and "ab" hides it; the same threshold as
				// hasValidText.
				cleanButton.setVisibility(
						(textField.hasFocus() && s.length() > 2 ? View.VISIBLE : View.INVISIBLE)
				);
			}

			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			}
		});

		//Click listener for clean button
		cleanButton.setOnClickListener(v -> {
			// The external listener runs before clearing, so it still sees the old text; then the
			// keyboard is shown for new input.
			if (null != cleanClickListener) {
				cleanClickListener.onClick(v);
			}
			textField.setText("");
			KeyboardUtils.showKeyboard(textField);
		});
		// Show the clean button only while focused with enough text
		textField.setOnFocusChangeListener((v, hasFocus) -> {
			if (null != cleanButton) {
				// Focus changes apply the same more-than-two-characters rule as the text watcher.
				if (hasFocus && hasValidText()) {
					cleanButton.setVisibility(View.VISIBLE);
				} else {
					cleanButton.setVisibility(View.INVISIBLE);
				}
			}
		});

		// Add the view to the Component
		addView(view);
	}

	/**
	 * Blank input leaves the field empty; non-blank text is appended after clearing.
	 */
	public final void replaceText(final String text) {
		if (null != textField) {
			textField.setText("");

			if (!TextUtils2.isBlank(text)) {
				textField.append(text);
			}
		}
	}

	public void setError(final String error) {
		textInputLayout.setError(error);
	}

	/**
	 * True only for more than two characters, for example "abc" but not "ab".
	 */
	public final boolean hasValidText() {
		return null != textField && null != getText() && getText().toString().length() > 2;
	}

	public Editable getText() {
		return textField.getText();
	}

	public void setText(String text) {
		if (null != textField) {
			textField.setText("");

			if (!TextUtils2.isBlank(text)) {
				textField.setText(text);
			}
		}
	}

	public EditText getEditText() {
		return textField;
	}

	/**
	 * @return Edit Text field to edit
	 */
	public EditText getTextFieldET() {
		return textField;
	}

	public final boolean isTextBlank() {
		return null == textField || null == getText() || TextUtils2.isBlank(getText().toString());
	}

	/**
	 * The hint goes to the floating label and the field's own hint is cleared, so only the label
	 * shows it.
	 */
	public void setHint(final String hint) {
		textInputLayout.setHint(hint);
		textField.setHint("");
	}

	@Override
	public void setEnabled(final boolean enable) {
		// super is not called; enabling applies to the inner field and clean button.
		textField.setEnabled(enable);
		cleanButton.setEnabled(enable);
	}

	public final void addTextWatcher(TextWatcher watcher) {
		textField.addTextChangedListener(watcher);
	}

	public final void removeTextWatcher(TextWatcher watcher) {
		textField.removeTextChangedListener(watcher);
	}

	public void setCleanBtnOnClickListener(final View.OnClickListener listener) {
		this.cleanClickListener = listener;
	}

	public final void clearText() {
		if (null != textField) {
			textField.setText("");
		}
	}

	public void setInputType(final int type) {
		if (null != textField) {
			textField.setInputType(type);
		}
	}

	/**
	 * Overridable; the returned layout needs textFieldTIL, textFieldET, cleanTextFieldITV, and
	 * separatorIV when the separator attribute is false.
	 */
	protected int getLayout() {
		return R.layout.edit_field_mtrip;
	}

	public void setImeOptions(final int imeOptions_) {
		if (null != textField) {
			textField.setImeOptions(imeOptions_);
		}
	}

	public void setOnEditorActionListener(final TextView.OnEditorActionListener onEditorActionListener_) {
		if (null != textField) {
			textField.setOnEditorActionListener(onEditorActionListener_);
		}
	}
}
