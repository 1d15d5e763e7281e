/*
 * Turns edits in the search box into list reloads. While search is open, each change becomes
 * searchQuery and calls reloadData, and the clear button shows only for queries longer than two
 * characters. While search is closed, any non-empty change opens it.
 */
package com.velbevik.view.fragment.browse;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;

final class SearchTextWatcher implements TextWatcher {

	private final GuideBrowserFragment fragment;
	private final View clearButton;


	SearchTextWatcher(GuideBrowserFragment fragment, View clearButton) {
		this.fragment = fragment;
		this.clearButton = clearButton;
	}

	@Override
	public final void beforeTextChanged(CharSequence arg0, int start, int before,
			int count) {
	}

	@Override
	public final void afterTextChanged(Editable arg0) {
	}

	@Override
	public final void onTextChanged(CharSequence search, int start,
			int before, int count) {

		try {
			if (fragment.searchOpen) {
				fragment.searchQuery = search.toString();

				// Example: "ab" keeps the clear button invisible, while "abc" shows it.
				if (TextUtils2.isBlank(fragment.searchQuery) || fragment.searchQuery.length() <= 2) {
					clearButton.setVisibility(View.INVISIBLE);

				} else {
					clearButton.setVisibility(View.VISIBLE);
				}
				fragment.reloadData();

			} else {
				if (search != null && search.length() > 0) {
					// Only opens the panel; this change is not copied into searchQuery.
					fragment.openSearch();

				}
			}

		} catch (Exception gen) {

			ExceptionReporter.report(gen, false);
		}

	}
}
