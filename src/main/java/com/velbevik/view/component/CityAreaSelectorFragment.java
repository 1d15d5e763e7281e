/*
 * Hosts a filter button that opens a map link picker and routes its events to whichever host
 * implements ResultCallback. onViewCreated inflates the button, hides it when traffic display is
 * off in MapManager, and wraps it in a MapLinkView. Activity results, confirmation and the
 * confirmed state are all forwarded, trying the parent fragment first and the activity second. If
 * neither host implements ResultCallback, results are dropped and isConfirmed reports false.
 */
package com.velbevik.view.component;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.tools.MapManager;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.view.date.MapLinkView;
import com.velbevik.view.date.MapLinkView.ResultCallback;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.tahiti.R;

public class CityAreaSelectorFragment extends MtripBaseFragment implements ResultCallback {
	private MapLinkView filterView;

	/**
	 * Ignored when the view is not yet created, the box is null or the activity is gone; otherwise
	 * the box tile becomes the button label.
	 */
	public final void onItemSelected(final BoundingBox boundingBox) {
		if (null != filterView && null != boundingBox && !isActivityGone()) {
			filterView.setDisplayText(boundingBox.getTile());
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (null == filterView) {
			return;
		}

		// The parent fragment takes precedence over the activity, matching onConfirmed and
		// isConfirmed.
		if (getParentFragment() instanceof ResultCallback) {
			filterView.handleResult(requestCode, resultCode, data, (ResultCallback) getParentFragment());
		} else if (getActivity() instanceof ResultCallback) {
			filterView.handleResult(requestCode, resultCode, data, (ResultCallback) getActivity());
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.filter_btn, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The view is only hidden, not skipped, so filterView is still built and results can still
		// arrive.
		if (!MapManager.obtain(getContext()).showTraffic) {
			view.setVisibility(View.GONE);
		}

		// isConfirmed is read once here, so the MapLinkView starts with the host's state at
		// creation time.
		filterView = new MapLinkView(getView(), SuggestionDao.getInstance(getContext()), isConfirmed(), this);
	}

	@Override
	public final void onConfirmed() {
		if (getParentFragment() instanceof ResultCallback) {
			((ResultCallback) getParentFragment()).onConfirmed();
		} else if (getActivity() instanceof ResultCallback) {
			((ResultCallback) getActivity()).onConfirmed();
		}
	}

	@Override
	public final boolean isConfirmed() {
		if (getParentFragment() instanceof ResultCallback) {
			return ((ResultCallback) getParentFragment()).isConfirmed();
		} else if (getActivity() instanceof ResultCallback) {
			return ((ResultCallback) getActivity()).isConfirmed();
		}
		return false;
	}
}
