/*
 * Photo browser reused from the point-of-interest album, narrowed to one category's pictures and
 * with the take-picture button hidden. loadPhotoCursor supplies pictures for the category found in
 * the arguments. The share icon routes through AlbumShareListener to shareCurrentPhoto.
 */
package com.velbevik.view.fragment.note.album;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.velbevik.ActivityNavigator;
import com.velbevik.dao.BitmapHelper;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.model.Picture;
import com.velbevik.share.ShareHelper;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.poidetail.album.PoiPhotoFragment;
import com.tahiti.R;

public class AlbumFragment extends PoiPhotoFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.takePictureBtn).setVisibility(View.GONE);
        view.findViewById(R.id.shareIV).setOnClickListener(new AlbumShareListener(this));
    }

    @Override
    public final Cursor loadPhotoCursor() {
        // -1 is used when the arguments carry no category key.
        int category = getArguments().getInt("current_category_key", -1);
        return Picture.queryCategoryPictures(category, SuggestionDao.getInstance(getContext()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getContext();
        AnalyticsReporter.logActivityView("BrowseCategoryAlbum");
    }

    void shareCurrentPhoto() {
        // The current photo's file is checked first; when it is missing, a message is shown
        // instead of opening a share.
        if (BitmapHelper.hasFile(getCurrentPhotoPath(), getContext())) {
            // The cast requires the host activity to be a BaseMtripActivity.
            ShareHelper.shareTripPicture((BaseMtripActivity) getActivity(),
                    getCurrentPhotoPath());
        } else {
            ActivityNavigator.showOkMessage(getString(R.string.No_Pictures),
                    (BaseMtripActivity) getActivity());
        }
    }
}
