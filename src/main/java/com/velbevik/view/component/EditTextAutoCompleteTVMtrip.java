/*
 * A place-search field made of an EditTextMtrip, a RecyclerView of Places autocomplete predictions
 * and an attribution view. Typing feeds the adapter's filter, the adapter reports back through an
 * inner PlaceSearchListener that shows or hides the list, and a chosen place is written back into
 * the field and forwarded to the listener set by setOnPlaceEvent. Programmatic text changes detach
 * the search watcher so they do not start a new search. The adapter is released on detach and
 * restored on attach.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.velbevik.attrs.ResourceAttributes;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.fragment.transport.AccommodationSearchFragment;
import com.velbevik.view.fragment.transport.PlaceAutocompleteAdapter;
import com.tahiti.R;

public class EditTextAutoCompleteTVMtrip extends LinearLayout {
	public EditTextMtrip editText;
	private RecyclerView recyclerView;
	private View attributionView;
	private PlaceAutocompleteAdapter placesAdapter;
	private PlaceAutocompleteAdapter.PlaceSearchListener placeListener;
	/**
	 * Only afterTextChanged acts; it is the watcher removed and re-added around programmatic text
	 * changes.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int before, final int after) {
		}

		@Override
		public final void afterTextChanged(final Editable s) {
			if (!TextUtils2.isEmpty(s)) {
				// A search needs at least three characters and a network connection: "ab" does
				// nothing, "abc" filters with "abc".
				if (s.length() >= 3 && CommonUtils.isNetworkConnected(getContext())) {
					placesAdapter.getFilter().filter(s.toString());
				}
			}
		}

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		}
	};

	public EditTextAutoCompleteTVMtrip(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	public EditTextAutoCompleteTVMtrip(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context, attrs);
	}

	private void initView(final Context context, final AttributeSet attrs) {
		LayoutInflater.from(context).inflate(R.layout.edit_field_auto_complete_mtrip, this, true);

		editText = findViewById(R.id.editTextMtrip);
		recyclerView = findViewById(R.id.recyclerViewList);
		attributionView = findViewById(R.id.googleAttributionIV);
		UtilsRecyclerView.applyStyle(recyclerView, false, 1, getContext());

		// Initialize the SDK
		if (!Places.isInitialized()) {
			// Places is initialised once per process; the key is assembled from three string
			// resources by TripHelper.
			Places.initializeWithNewPlacesApiEnabled(context, TripHelper.buildThreePartString(R.string.mga_sk, R.string.mga_em, R.string.mga_ss, context));
		}

		placesAdapter = new PlaceAutocompleteAdapter(context);
		// The adapter calls back here; this inner listener updates the views and then hands on to
		// the outer placeListener.
		placesAdapter.listener = new PlaceAutocompleteAdapter.PlaceSearchListener() {
			@Override
			public void onPlaceSelected(final Place place) {
				recyclerView.setVisibility(GONE);
				attributionView.setVisibility(GONE);
				AccommodationSearchFragment.hideKeyboard(editText.getContext(), editText);
				// Written silently so putting the place name in the field does not start another
				// search.
				setTextSilently(place.getDisplayName());

				if (null != placeListener) {
					placeListener.onPlaceSelected(place);
				}
			}

			@Override
			public void onResultsChanged(final boolean triggered) {
				// true shows the list and attribution together, false hides both; the visibility
				// checks skip redundant updates.
				if (triggered) {
					if (recyclerView.getVisibility() == GONE) {
						recyclerView.setVisibility(VISIBLE);
						attributionView.setVisibility(VISIBLE);
					}
				} else if (recyclerView.getVisibility() == VISIBLE) {
					recyclerView.setVisibility(GONE);
					attributionView.setVisibility(GONE);
				}
			}

			@Override
			public boolean shouldSearch() {
				// Without an outer listener no search is allowed.
				return placeListener != null && placeListener.shouldSearch();
			}
		};
		recyclerView.setAdapter(placesAdapter);
		editText.addTextWatcher(textWatcher);

		// Reads the same editTextAttrs indices as EditTextMtrip, input type at 8 and hint at 4, so
		// the inner field and wrapper stay in step.
		if (null != attrs) {
			TypedArray attr = context.obtainStyledAttributes(attrs, ResourceAttributes.Styleable.editTextAttrs, 0, 0);

			editText.setInputType(attr.getInt(8, 0));
			editText.setHint(attr.getString(4));

			attr.recycle();
		}
	}

	/**
	 * Goes through replaceText, which clears and appends, whereas setText below sets the text
	 * directly; both suspend the search watcher.
	 */
	public final void setTextSilently(final String text) {
		if (null != editText) {
			editText.removeTextWatcher(textWatcher);
			editText.replaceText(text);
			editText.addTextWatcher(textWatcher);
		}
	}

	public void setOnPlaceEvent(final PlaceAutocompleteAdapter.PlaceSearchListener listener) {
		placeListener = listener;
	}

	public Editable getText() {
		return editText.getText();
	}

	public void setText(String text) {
		if (null != editText) {
			editText.removeTextWatcher(textWatcher);
			editText.setText(text);
			editText.addTextWatcher(textWatcher);
		}
	}

	public void setHint(String text) {
		editText.setHint(text);
	}

	/**
	 * Only the inner field is enabled or disabled; this layout's own enabled state is left
	 * unchanged.
	 */
	@Override
	public void setEnabled(final boolean enabled) {
		editText.setEnabled(enabled);
	}

	public void setError(String text) {
		editText.setError(text);
	}

	public void setCleanBtnOnClickListener(View.OnClickListener listener) {
		editText.setCleanBtnOnClickListener(listener);
	}

	/**
	 * Each call registers another watcher and none are removed, so these listeners also fire
	 * during setText and setTextSilently.
	 */
	public void setOnTextChange(TextChangeListener listener) {
		editText.addTextWatcher(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				listener.onEditableChanged(s);
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The list adapter is released on detach and set back in onAttachedToWindow; the other
		// references are kept so the view can be attached again.
		if (null != recyclerView) {
			recyclerView.setAdapter(null);
			recyclerView.clearOnScrollListeners();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restores the adapter only when detach cleared it, so a first attach keeps the one set in
		// initView.
		if (null != recyclerView && null == recyclerView.getAdapter()) {
			recyclerView.setAdapter(placesAdapter);
		}
	}

	public interface TextChangeListener {
		void onEditableChanged(Editable s);
	}
}
