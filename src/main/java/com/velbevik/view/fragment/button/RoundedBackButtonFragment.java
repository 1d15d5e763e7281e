/*
 * Back button with BackButtonFragment's click handling and the rounded layout.
 */
package com.velbevik.view.fragment.button;

import com.tahiti.R;

public class RoundedBackButtonFragment extends BackButtonFragment {

	@Override
	protected final int getLayoutId() {
		return R.layout.back_btn_rounded_layout;
	}
}
