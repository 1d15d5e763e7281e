package com.velbevik.view.fragment.poidetail.album;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.ActivityNavigator;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.model.Picture;
import com.velbevik.view.BaseMtripActivity;

final class InfoClickListener implements View.OnClickListener{

	private final PoiPhotoFragment fragment;


	public InfoClickListener(PoiPhotoFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {

		// The text is looked up in the suggestion database by the pager's current file name;
		// bindPhotoInfo hides this button whenever that text is blank.
		BaseMtripActivity activity = (BaseMtripActivity)fragment.getActivity();
		final String currentPicture = fragment.photoAdapter.getCurrent();
		ActivityNavigator.showOkMessage(Picture.getCopyrightInfo(SuggestionDao.getInstance(fragment.getContext()), currentPicture), (FragmentActivity) activity);

	}

}
