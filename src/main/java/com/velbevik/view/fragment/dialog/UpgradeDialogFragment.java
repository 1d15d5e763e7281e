/*
 * Shows an upgrade prompt inflated from a layout, filling title, message and button text from the
 * arguments; the button reports the data string to logError and dismisses the dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.tools.TextUtils2;
import com.tahiti.R;

public class UpgradeDialogFragment extends DialogHelper {
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.my_trip_activity_popup_preview, container);
		// Read from the "title_up" key; when it is blank, the layout's own title text stays.
		final String title = this.getArguments().getString("title_up");

		if (!TextUtils2.isBlank(title)) {
			((TextView) root.findViewById(R.id.upgradeTitleTV)).setText(title);
		}

		((TextView) root.findViewById(R.id.upgradeTV)).setText(getArguments().getString(KEY_MSG));
		final TextView upgradeBtn = (TextView) root.findViewById(R.id.upgradeBtn);

		upgradeBtn.setText(getArguments().getString("KEY_BTN_POSITIVE"));
		upgradeBtn.setOnClickListener(new UpgradeClickListener(this));
		return root;
	}
}
