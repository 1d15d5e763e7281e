/*
 * Drives a five-tab bottom bar: guide, my trip, map, share and more. After inflation, the row,
 * label, icon and selector views are looked up, click listeners are attached, and the tab matching
 * the hosting activity's type is highlighted. highlightTab recolours every tab in one pass so that
 * one tab appears selected. The static open methods highlight a tab and then start its screen
 * through ActivityNavigator. The disabled flag short-circuits inflation, setup and highlighting.
 */
package com.velbevik.view.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.velbevik.ActivityNavigator;
import com.velbevik.tools.Typefaces;
import com.velbevik.view.SuggestedItineraryActivity;
import com.velbevik.view.component.IconTextView;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.journal.GuideTripJournalActivity;
import com.velbevik.view.journal.GuideTripJournalMainActivity;
import com.velbevik.view.map.BaseTripMapActivity;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.map.MapViewRoutingActivity;
import com.velbevik.view.more.MorePanelListActivity;
import com.velbevik.view.settings.GeneralInfoActivity;
import com.velbevik.view.trip.MyTripActivity;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.web.InfoTabWebViewActivity;
import com.tahiti.R;

public class ToolBarFragment extends MtripBaseFragment{

	/**
	 * When true, the bar inflates as an empty LinearLayout and every setup and highlight step
	 * returns early; onCreate resets it to false.
	 */
	private boolean disabled;
	
	/**
	 * Resolved once in onCreate. selectedBackgroundColor is 0, which Android treats as fully
	 * transparent, so the selected row gets no fill and selection shows through text, icon and
	 * selector colours.
	 */
	private int selectedBackgroundColor, selectedColor, unselectedColor;
	private View guideRow, myTripRow, mapRow, shareRow, moreRow;
	private TextView guideText, myTripText, mapText, shareText, moreText;
	private IconTextView guideIcon, myTripIcon, mapIcon, shareIcon, moreIcon;
	/**
	 * Selector strips under each tab; guideSelector doubles as the check for whether the layout
	 * has them at all.
	 */
	private View guideSelector, mapSelector, shareSelector, moreSelector, itinerarySelector;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getContext();
		disabled = false;
		selectedBackgroundColor = 0;
		selectedColor = ContextCompat.getColor(getContext(), R.color.bottomBarTextIconColor);
		unselectedColor = ContextCompat.getColor(getContext(), R.color.bottomBarTextIconColor_unselected);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// View references are dropped after the superclass teardown; highlightTab dereferences
		// rows, labels and icons without checks, so it must not run after this.
		guideRow = myTripRow = mapRow = shareRow = moreRow = null;
		guideText = myTripText = mapText = shareText = moreText = null;
		guideIcon = myTripIcon = mapIcon = shareIcon = moreIcon = null;
		guideSelector = mapSelector = shareSelector = moreSelector = itinerarySelector = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (disabled) {
			// An empty placeholder keeps the container valid while showing nothing.
			return new LinearLayout(getContext());
		}
		// The inflated layout must hold every row, label and icon id looked up in onViewCreated,
		// since they are used without null checks.
		return inflater.inflate(R.layout.toolbar_guide_no_journal, container, false);
	}
	
	/**
	 * Before API 23 only the Context overload of setTextAppearance exists; from API 23 on, the
	 * single-argument form is used.
	 */
	private static void applyTextStyle(final TextView tv, final int styleId) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
		    tv.setTextAppearance(tv.getContext().getApplicationContext(), styleId);
        } else {
			tv.setTextAppearance(styleId);
        }
		// The app font is set after the appearance, so it is the typeface that remains even when
		// the style names its own.
		tv.setTypeface(Typefaces.getMtripFont(tv.getContext().getApplicationContext()));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A disabled bar has none of these ids, so setup stops here.
		if (disabled) return;
		
		guideRow = view.findViewById(R.id.guideRL);
		myTripRow = view.findViewById(R.id.myTripRL);
		mapRow = view.findViewById(R.id.mapRL);
		shareRow = view.findViewById(R.id.shareRL);
		moreRow = view.findViewById(R.id.moreRL);
		
		guideText = (TextView) view.findViewById(R.id.guideTB);
		myTripText = (TextView) view.findViewById(R.id.myTripTB);
		mapText = (TextView) view.findViewById(R.id.mapTB);
		shareText = (TextView) view.findViewById(R.id.shareTB);
		moreText = (TextView) view.findViewById(R.id.moreTB);
		
		guideIcon = (IconTextView) view.findViewById(R.id.guideIcon);
		myTripIcon = (IconTextView) view.findViewById(R.id.myTripIcon);
		mapIcon = (IconTextView) view.findViewById(R.id.mapIcon);
		shareIcon = (IconTextView) view.findViewById(R.id.shareIcon);
		moreIcon = (IconTextView) view.findViewById(R.id.moreIcon);
		
		guideSelector = view.findViewById(R.id.selectorGuideIV);
		itinerarySelector = view.findViewById(R.id.selectorItineraryIV);
		mapSelector = view.findViewById(R.id.selectorMapIV);
		shareSelector = view.findViewById(R.id.selectorShareIV);
		moreSelector = view.findViewById(R.id.selectorMoreIV);
		
		// Sets the single-character text of four icons; moreIcon keeps whatever text its layout
		// gives it.
		guideIcon.setText("\u00f7");
		myTripIcon.setText("\u00ac");
		mapIcon.setText("\u00ab");
		shareIcon.setText("\u2039");
		
		// set on click listeners
		guideRow.setOnClickListener(new ToolBarGuideClickListener(this));
		myTripRow.setOnClickListener(new ToolBarMyTripClickListener(this));
		mapRow.setOnClickListener(new ToolBarMapClickListener(this));
		shareRow.setOnClickListener(new ToolBarShareClickListener(this));
		moreRow.setOnClickListener(new ToolBarMoreClickListener(this));
		
		// set initial state
		final FragmentActivity activity = getActivity();
		// Branches are tested in order and the first match wins; an activity matching none leaves
		// every tab in its layout default state.
		if (activity instanceof GuideActivity) {
			highlightTab(R.id.guideRL);
		} else if (activity instanceof SuggestedItineraryActivity 
			|| activity instanceof MyTripActivity
			|| activity instanceof BaseTripMapActivity
			|| activity instanceof TripActivity) {
			highlightTab(R.id.myTripRL);
		} else if (activity instanceof MapViewActivity || activity instanceof MapViewRoutingActivity) {
			highlightTab(R.id.mapRL);
		} else if (activity instanceof GeneralInfoActivity
			|| activity instanceof GuideTripJournalActivity
			|| activity instanceof GuideTripJournalMainActivity
			|| activity instanceof InfoTabWebViewActivity) {
			highlightTab(R.id.shareRL);
		} else if (activity instanceof MorePanelListActivity) {
			highlightTab(R.id.moreRL);
		}
		
	}
	
	/**
	 * @param item R.id.guideRL, R.id.myTripRL, R.id.mapRL, R.id.shareRL, R.id.moreRL
	 */
	final void highlightTab(int item) {
		// A disabled bar has no views to recolour.
		if (disabled) return;
		
		// Each case gives its own tab selectedColor on selector, label and icon, the
		// iconWhiteBottomBar style, and selectedBackgroundColor on the row. The other four tabs
		// get colour 0, the medium icon style and unselectedColor. An id outside the five cases
		// changes nothing.
		switch (item) {
		
		case R.id.guideRL:
			// Without selectors in the layout, only rows, labels and icons are recoloured; the
			// other four selectors are assumed present whenever guideSelector is.
			if (guideSelector != null) {
				guideSelector.setBackgroundColor(selectedColor);
				itinerarySelector.setBackgroundColor(0);
				mapSelector.setBackgroundColor(0);
				shareSelector.setBackgroundColor(0);
				moreSelector.setBackgroundColor(0);
				// Styles are applied before the setTextColor calls below, so those colours
				// override any colour a style carries.
				applyTextStyle(guideIcon, R.style.iconWhiteBottomBar);
				applyTextStyle(myTripIcon, R.style.iconWhiteMediumBottomBar);
				applyTextStyle(mapIcon, R.style.iconWhiteMediumBottomBar);
				applyTextStyle(shareIcon, R.style.iconWhiteMediumBottomBar);
				applyTextStyle(moreIcon, R.style.iconWhiteMediumBottomBar);
			}

			// With selectedBackgroundColor at 0, every row ends up transparent here.
			guideRow.setBackgroundColor(selectedBackgroundColor);
			myTripRow.setBackgroundColor(0);
			mapRow.setBackgroundColor(0);
			shareRow.setBackgroundColor(0);
			moreRow.setBackgroundColor(0);
			
			guideText.setTextColor(selectedColor);
			myTripText.setTextColor(unselectedColor);
			mapText.setTextColor(unselectedColor);
			shareText.setTextColor(unselectedColor);
			moreText.setTextColor(unselectedColor);
			
	        guideIcon.setTextColor(selectedColor);
	        myTripIcon.setTextColor(unselectedColor);
			mapIcon.setTextColor(unselectedColor);
			shareIcon.setTextColor(unselectedColor);
			moreIcon.setTextColor(unselectedColor);
			break;
			
		case R.id.myTripRL:
			if (guideSelector != null) {
				guideSelector.setBackgroundColor(0);
				// The my-trip tab's selector is the one named itinerarySelector.
				itinerarySelector.setBackgroundColor(selectedColor);
				mapSelector.setBackgroundColor(0);
				shareSelector.setBackgroundColor(0);
				moreSelector.setBackgroundColor(0);
				applyTextStyle(guideIcon, R.style.iconWhiteMediumBottomBar);
				applyTextStyle(myTripIcon, R.style.iconWhiteBottomBar);
				applyTextStyle(mapIcon, R.style.iconWhiteMediumBottomBar);
				applyTextStyle(shareIcon, R.style.iconWhiteMediumBottomBar);
				applyTextStyle(moreIcon, R.style.iconWhiteMediumBottomBar);
			}

			guideRow.setBackgroundColor(0);
			myTripRow.setBackgroundColor(selectedBackgroundColor);
			mapRow.setBackgroundColor(0);
			shareRow.setBackgroundColor(0);
			moreRow.setBackgroundColor(0);
			
			guideText.setTextColor(unselectedColor);
			myTripText.setTextColor(selectedColor);
			mapText.setTextColor(unselectedColor);
			shareText.setTextColor(unselectedColor);
			moreText.setTextColor(unselectedColor);
			
			guideIcon.setTextColor(unselectedColor);
	        myTripIcon.setTextColor(selectedColor);
			mapIcon.setTextColor(unselectedColor);
			shareIcon.setTextColor(unselectedColor);
			moreIcon.setTextColor(unselectedColor);
			break;
			
		// Same pattern as the guide case, with the map tab selected.
		case R.id.mapRL:
			if (guideSelector != null) {
				guideSelector.setBackgroundColor(0);
				itinerarySelector.setBackgroundColor(0);
				mapSelector.setBackgroundColor(selectedColor);
				shareSelector.setBackgroundColor(0);
				moreSelector.setBackgroundColor(0);
				applyTextStyle(guideIcon, R.style.iconWhiteMediumBottomBar);
				applyTextStyle(myTripIcon, R.style.iconWhiteMediumBottomBar);
				applyTextStyle(mapIcon, R.style.iconWhiteBottomBar);
				applyTextStyle(shareIcon, R.style.iconWhiteMediumBottomBar);
				applyTextStyle(moreIcon, R.style.iconWhiteMediumBottomBar);
			}

			guideRow.setBackgroundColor(0);
			myTripRow.setBackgroundColor(0);
			mapRow.setBackgroundColor(selectedBackgroundColor);
			shareRow.setBackgroundColor(0);
			moreRow.setBackgroundColor(0);
			
			guideText.setTextColor(unselectedColor);
			myTripText.setTextColor(unselectedColor);
			mapText.setTextColor(selectedColor);
			shareText.setTextColor(unselectedColor);
			moreText.setTextColor(unselectedColor);
			
			guideIcon.setTextColor(unselectedColor);
	        myTripIcon.setTextColor(unselectedColor);
			mapIcon.setTextColor(selectedColor);
			shareIcon.setTextColor(unselectedColor);
			moreIcon.setTextColor(unselectedColor);
			break;
			
		// Selected here for the general info, journal and web activities that onViewCreated maps
		// to the share tab.
		case R.id.shareRL:
			if (guideSelector != null) {
				guideSelector.setBackgroundColor(0);
				itinerarySelector.setBackgroundColor(0);
				mapSelector.setBackgroundColor(0);
				shareSelector.setBackgroundColor(selectedColor);
				moreSelector.setBackgroundColor(0);
				applyTextStyle(guideIcon, R.style.iconWhiteMediumBottomBar);
				applyTextStyle(myTripIcon, R.style.iconWhiteMediumBottomBar);
				applyTextStyle(mapIcon, R.style.iconWhiteMediumBottomBar);
				applyTextStyle(shareIcon, R.style.iconWhiteBottomBar);
				applyTextStyle(moreIcon, R.style.iconWhiteMediumBottomBar);
			}

			guideRow.setBackgroundColor(0);
			myTripRow.setBackgroundColor(0);
			mapRow.setBackgroundColor(0);
			shareRow.setBackgroundColor(selectedBackgroundColor);
			moreRow.setBackgroundColor(0);
			
			guideText.setTextColor(unselectedColor);
			myTripText.setTextColor(unselectedColor);
			mapText.setTextColor(unselectedColor);
			shareText.setTextColor(selectedColor);
			moreText.setTextColor(unselectedColor);
			
			guideIcon.setTextColor(unselectedColor);
	        myTripIcon.setTextColor(unselectedColor);
	        mapIcon.setTextColor(unselectedColor);
	        shareIcon.setTextColor(selectedColor);
	        moreIcon.setTextColor(unselectedColor);
	        break;
	        
		case R.id.moreRL:
			if (guideSelector != null) {
				guideSelector.setBackgroundColor(0);
				itinerarySelector.setBackgroundColor(0);
				mapSelector.setBackgroundColor(0);
				shareSelector.setBackgroundColor(0);
				moreSelector.setBackgroundColor(selectedColor);
				applyTextStyle(guideIcon, R.style.iconWhiteMediumBottomBar);
				applyTextStyle(myTripIcon, R.style.iconWhiteMediumBottomBar);
				applyTextStyle(mapIcon, R.style.iconWhiteMediumBottomBar);
				applyTextStyle(shareIcon, R.style.iconWhiteMediumBottomBar);
				applyTextStyle(moreIcon, R.style.iconWhiteBottomBar);
			}
			
			guideRow.setBackgroundColor(0);
			myTripRow.setBackgroundColor(0);
			mapRow.setBackgroundColor(0);
			shareRow.setBackgroundColor(0);
			moreRow.setBackgroundColor(selectedBackgroundColor);
			
			guideText.setTextColor(unselectedColor);
			myTripText.setTextColor(unselectedColor);
			mapText.setTextColor(unselectedColor);
			shareText.setTextColor(unselectedColor);
			moreText.setTextColor(selectedColor);
			
			guideIcon.setTextColor(unselectedColor);
	        myTripIcon.setTextColor(unselectedColor);
	        mapIcon.setTextColor(unselectedColor);
	        shareIcon.setTextColor(unselectedColor);
	        moreIcon.setTextColor(selectedColor);
	        break;
		}

	}

	/**
	 * Clears the KY_KEY_SCROLL_STATE entry from the session before starting GuideActivity, so that
	 * entry is absent when the guide screen opens.
	 */
	static void openGuide(ToolBarFragment fragment) {
		// Highlighting first means the bar shows the chosen tab before the new screen starts; this
		// needs onViewCreated to have run.
		fragment.highlightTab(R.id.guideRL);
		FragmentActivity activity = fragment.getActivity();
		fragment.session.remove("KY_KEY_SCROLL_STATE");
		ActivityNavigator.startActivityClass(GuideActivity.class, true, activity);
	}

	/**
	 * The target screen is decided inside ActivityNavigator.openTripEntry, not here.
	 */
	static void openMyTrip(ToolBarFragment fragment) {
		fragment.highlightTab(R.id.myTripRL);
		ActivityNavigator.openTripEntry(fragment.getActivity());
	}

	/**
	 * The map tab opens the exploration map through ActivityNavigator.
	 */
	static void openMap(ToolBarFragment fragment) {
		fragment.highlightTab(R.id.mapRL);
		ActivityNavigator.openExplorationMap(fragment.getActivity());
	}

	/**
	 * The share tab opens the general info screen with the fixed arguments "" and "1".
	 */
	static void openShare(ToolBarFragment fragment) {
		fragment.highlightTab(R.id.shareRL);
		ActivityNavigator.openGeneralInfo("", "1", fragment.getActivity());
	}

	/**
	 * MorePanelListActivity is also the activity that onViewCreated maps back to the more tab.
	 */
	static void openMore(ToolBarFragment fragment) {
		fragment.highlightTab(R.id.moreRL);
		ActivityNavigator.startActivityClass(MorePanelListActivity.class, true, fragment.getActivity());
	}
}
