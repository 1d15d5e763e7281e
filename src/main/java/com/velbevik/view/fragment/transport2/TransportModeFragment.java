/*
 * Lets the user pick a route mode: walk (1), subway (2) or, when its buttons are shown, mode 4.
 * onCreateView picks a layout from MapManager's offlineMode. onViewCreated attaches
 * WalkClickListener and SubwayClickListener and restores the checked buttons from the stored
 * KEY_ROUTE_MODE. It also starts a background task that decides whether uberButton and
 * fakeUberButton are shown. The click listeners store the new mode and report it through
 * TransportModeListener.
 */
package com.velbevik.view.fragment.transport2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.MapManager;
import com.velbevik.view.component.AddRemoveButtonTextView;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.tahiti.R;

public class TransportModeFragment extends MtripBaseFragment
{
	private View uberButton ,fakeUberButton;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState)
	{
        int layoutId;
		getContext();
		MapManager.isDebug();
		// With offlineMode off the no-metro layout is used; with it on, the layout with metro.
		if(!MapManager.obtain(getContext()).offlineMode)
		{
			layoutId = R.layout.transport_mode_view_fragment_no_metro;
		}
		else
		{
			layoutId = R.layout.transport_mode_view_fragment;
		}
		return inflater.inflate(layoutId, container, false);
	}
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		uberButton = view.findViewById(R.id.uberBtn);
		fakeUberButton =  view.findViewById(R.id.fakeUberBtn);
		// Both buttons start hidden; fakeUberBtn is expected to exist whenever uberBtn does.
		if(uberButton!= null)
		{
			uberButton.setVisibility(View.GONE);
			fakeUberButton.setVisibility(View.GONE);

		}
		AddRemoveButtonTextView subwayButton = null;
		// subwayButton stays null unless offlineMode is on, and every later use checks for that.
		if(MapManager.obtain(getContext()).offlineMode)
			subwayButton = (AddRemoveButtonTextView) view.findViewById(R.id.subwayBtn);
		AddRemoveButtonTextView walkButton = (AddRemoveButtonTextView) view.findViewById(R.id.walkBtn);
		final AddRemoveButtonTextView carButton = (AddRemoveButtonTextView) view.findViewById(R.id.carBtn);
		if(carButton != null) {
			// The car button is always hidden when present.
			carButton.setVisibility(View.GONE);
		}
		final AppSettings routeStore = AppSettings.getInstance(getContext());
		// walkButton is used without a null check, so the layout must contain walkBtn.
		walkButton.setOnClickListener(new WalkClickListener(this, routeStore, subwayButton, walkButton, carButton));

		if (subwayButton != null)
		{
			subwayButton.setOnClickListener(new SubwayClickListener(this, routeStore, subwayButton, walkButton, carButton));

		}
		// route modes: 1 = walk, 2 = subway
		boolean walBtnChecked = routeStore.getInt("KEY_ROUTE_MODE", 1) == 1;
		boolean busBtnChecked = routeStore.getInt("KEY_ROUTE_MODE", 1) == 2;
		routeStore.getInt("KEY_ROUTE_MODE", 1);
		// Stored mode 1 checks walk; 2 checks subway and unchecks walk; any other value, for
		// example 4, leaves walk checked and subway unchecked.
		walkButton.setChecked(!(!walBtnChecked && busBtnChecked));
		if (subwayButton != null)
		{
			subwayButton.setChecked(busBtnChecked);
		}
		if(uberButton!= null)
		{
			AsyncRunner.runInBackground(new BackgroundTask() {
				@Override
				public Object compute() throws Exception
				{
					TransportModeFragment.this.getContext();
					MapManager.isOffline();
					// compute yields FALSE, so onResult takes the branch that keeps both buttons
					// hidden.
					return Boolean.FALSE;
				}

				@Override
				public void onResult(Object result)
				{
					Boolean uberisAvailable = (Boolean)result;
					super.onResult(uberisAvailable);
					// uberButton is nulled in onDestroy, so a result arriving after destruction
					// stops here.
					if(isActivityGone() || uberisAvailable == null || uberButton == null)
					{
						return;
					}

					if(uberisAvailable)
					{
						uberButton.setOnClickListener(new UberClickListener(TransportModeFragment.this));

						fakeUberButton.setVisibility(View.VISIBLE);
						uberButton.setVisibility(View.VISIBLE);
					}
					else
					{
						fakeUberButton.setVisibility(View.GONE);
						uberButton.setVisibility(View.GONE);
					}

				}
			});
		}
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
        // Lets a late background result see the view as gone.
        uberButton = null;
    }


	public interface TransportModeListener
	{
		void onModeSelected(int modeId);
	}
}
