/*
 * Builds an upgrade banner whose visibility depends on checkConnectivity(). When it returns true
 * the banner text is filled in and the upgrade button starts the upgrade flow with the configured
 * app name. Otherwise the inflated view is set to GONE and still returned, so the parent keeps an
 * empty slot.
 */
package com.velbevik.view.fragment.preview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.tools.AppSettings2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.tahiti.R;

public class PreviewBannerFragment extends MtripBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.previousbarll, container, false);
		
		if(checkConnectivity()){
			
			// The activity is captured once, at view creation. The click handler re-checks it for
			// null and for finishing state because a click can arrive after that.
			final BaseMtripActivity activity = (BaseMtripActivity) getActivity();
			
			TextView textView = (TextView) view.findViewById(R.id.moreItemTV);
			final String string = view.getContext().getString(R.string.Get_OFFLINE_maps___navigation_with_additional_features_and_content);
			
			textView.setText(string);
			
			view.setVisibility(View.VISIBLE);
			
			view.findViewById(R.id.upgradeBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Context context = view.getContext();
					if (context != null && activity != null && !activity.isFinishing()) {
						AppSettings2.getInstance(context);
						activity.startUpgrade(AppSettings2.valueOrEmpty(AppSettings2.appName, context), true);
					}
				}
			});
			
		} else {
			view.setVisibility(View.GONE);
		}
		
		return view;
	}
}
