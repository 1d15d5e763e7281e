/*
 * Playback is set up once the view exists. A VideoView gets a MediaController, a file or remote
 * URI is chosen from the arguments, and playback starts. onPause pauses the video and onDestroy
 * stops it and drops the view, and both check for a view that was never bound.
 */
package com.velbevik.view.fragment.journal.list.dialog;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.velbevik.helpers.StoragePaths;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.journal.list.JournalEntryListFragment;
import com.tahiti.R;

import java.io.File;

/**
 * Plays the video of one journal entry, named by the "videoFileName" argument. The local copy is
 * played when present; otherwise the video streams from the owner's journal pictures.
 */
public class JournalVideoFragment extends MtripBaseFragment {

	/**
	 * Null before onViewCreated binds it and after onDestroy clears it; both lifecycle methods
	 * check for null first.
	 */
	private VideoView videoView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.journal_video_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The host activity must be a BaseMtripActivity, or the cast in the click handler throws.
		view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BaseMtripActivity) getActivity()).exitFlow();
			}
		});
		videoView = view.findViewById(R.id.videoView);
		MediaController controller = new MediaController(getContext());
		// Anchoring to the VideoView places the playback controls over the video.
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);

		Bundle arguments = getArguments();
		// With no arguments or no file name, the player stays empty and playback never starts.
		String videoFileName = arguments != null ? arguments.getString("videoFileName") : null;
		if (videoFileName == null) {
			return;
		}
		// Whether this file exists decides between local playback and the remote URL.
		File localFile = new File(StoragePaths.getInstance(getContext()).journalPicPath(videoFileName));
		if (localFile.exists()) {
			videoView.setVideoURI(Uri.fromFile(localFile));
		} else {
			// A missing "user_id" argument gives -1 to buildPictureUrl.
			String url = JournalEntryListFragment.buildPictureUrl(arguments.getInt("user_id", -1), videoFileName);
			// Without a user id there is no remote copy to play.
			if (url == null) {
				return;
			}
			videoView.setVideoURI(Uri.parse(url));
		}
		// Reached only when one of the two branches has set a URI.
		videoView.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (videoView != null) {
			videoView.pause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (videoView != null) {
			videoView.stopPlayback();
			// Cleared after stopPlayback, so later null checks skip the stopped view.
			videoView = null;
		}
	}
}
