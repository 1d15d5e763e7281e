/*
 * Opens the album dialog for the back image when a DoublePhotosFragment's back picture is tapped.
 * It passes the fragment's blobData argument and false, using the fragment's child fragment
 * manager.
 */
package com.velbevik.view.travel.document;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.vcc.album.AlbumDialogFragment;

final class PictureBackClickListener implements View.OnClickListener {
	private final GuideVoyageDocumentsActivity.DoublePhotosFragment holder;
	public PictureBackClickListener(GuideVoyageDocumentsActivity.DoublePhotosFragment holder) { this.holder = holder; }

	@Override
	public final void onClick(View v) {
		FragmentManager childFragmentManager = this.holder.getChildFragmentManager();
		String blobData = this.holder.getArguments().getString("blobData");
		AlbumDialogFragment.showDialog(childFragmentManager, blobData, false);
	}
}
