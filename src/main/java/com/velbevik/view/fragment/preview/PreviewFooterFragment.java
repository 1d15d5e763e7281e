/*
 * Builds the preview footer, either inside this fragment or on any footer view passed to the
 * static bindFooter. When checkConnectivity() returns false the view is only hidden. Otherwise
 * bindFooter fills the two text views, wires the upgrade button to PreviewFooterClickListener and
 * hides the already-bought button.
 */
package com.velbevik.view.fragment.preview;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.tahiti.R;

public class PreviewFooterFragment extends MtripBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.preview_footer_fragment, container, false);
		
		if(checkConnectivity()){
			
			BaseMtripActivity activity = (BaseMtripActivity) getActivity();
			
			bindFooter(view, activity);
			
		} else {
			view.setVisibility(View.GONE);
		}
		
		return view;
	}

	/**
	 * Static so callers can bind a footer view they inflated themselves. That view must contain
	 * detailedInfoTV, moreItemTV, upgradeBtn and alreadyBougthBtn, and the activity supplies the
	 * strings and the upgrade handling.
	 */
	public static void bindFooter(final View footerView,
			BaseMtripActivity activity) {
		
		Context context = footerView.getContext();
		
		AppSettings2.getInstance(context);
		final String appName = AppSettings2.valueOrEmpty(AppSettings2.appName, context);
		
		final int mapMode = AppSettings.getPoiCount(appName,context);
		TextView detailedInfoTV= (TextView) footerView.findViewById(R.id.detailedInfoTV);
		TextView moreItemTV=(TextView) footerView.findViewById(R.id.moreItemTV);
		
		moreItemTV.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		
		CharSequence text1=activity.getString(R.string.also_included_tow_points____Offline_maps___Navigation___Trip_Genius___Add_your_own_places___Sync_itineraries_between_devices);
		detailedInfoTV.setText(text1);
		
		// A POI count of 0 or less falls back to 1000, so a count of 250 shows 250 while 0 shows
		// 1000.
		CharSequence text2=activity.getString(R.string.Get__decimalValue__places_in_the_premium_guide,mapMode > 0 ? mapMode : 1000);
		moreItemTV.setText(text2);
		
		footerView.findViewById(R.id.upgradeBtn).setOnClickListener(new PreviewFooterClickListener(activity));
		
		footerView.findViewById(R.id.alreadyBougthBtn).setVisibility(View.GONE);
	}
}
