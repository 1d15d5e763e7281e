package com.velbevik.view.trip.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.fragment.ImageFragment;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.note.FullScreenPictureFragment;
import com.velbevik.view.gallery.GalleryFragment;
import com.tahiti.R;

import java.util.ArrayList;

/**
 * Full-screen host for a single picture fragment. Data changes are forwarded to the parent
 * fragment first, then to the activity. If neither is a listener, the change is dropped.
 */
public class AlbumDialog extends DialogHelper implements FullScreenPictureFragment.OnDataChangedListener {

    /**
     * Start a full screen dialog presenting the given images.
     * @param fm fragment manager used to show the dialog
     * @param imageIdx current selected image index
     * @param arguments image resources to present
     */
    public static void open(final FragmentManager fm, final int imageIdx, ArrayList<ImageFragment.ImageArgs> arguments) {
        presentFragment(fm, AlbumDialog.class.toString());

        //setup fragment
        AlbumDialog f = new AlbumDialog();
        f.setStyle(STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);

        Bundle b = new Bundle();
        // Both variants store current_selection. They differ only in whether KY_DATA or
        // id_poi_key_of_br is present.
        b.putInt("current_selection", imageIdx);
        b.putParcelableArrayList("KY_DATA", arguments);
        f.setArguments(b);
        f.show(fm, AlbumDialog.class.toString());
    }

    /**
     * Start a full screen dialog presenting the pictures of a POI.
     * @param fm fragment manager used to show the dialog
     * @param imageIdx current selected image index
     * @param poiId id of the POI that has the gallery to show
     */
    public static void open(final FragmentManager fm, final int imageIdx, final int poiId) {
        presentFragment(fm, AlbumDialog.class.toString());

        //setup fragment
        AlbumDialog f = new AlbumDialog();
        f.setStyle(STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);

        Bundle b = new Bundle();
        b.putInt("current_selection", imageIdx);
        b.putInt("id_poi_key_of_br", poiId);
        f.setArguments(b);
        f.show(fm, AlbumDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.album_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //configure fragment manager for the fragments
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        FullScreenPictureFragment f;
        // The presence of KY_DATA chooses the child. An explicit image list goes to
        // GalleryFragment, and otherwise TripDetailFragment is used.
        if (getArguments().containsKey("KY_DATA")) {
            f = new GalleryFragment();
        } else {
            f = new TripDetailFragment();
        }
        // The child receives this dialog's own argument bundle, including current_selection.
        f.setArguments(getArguments());

        ft.add(R.id.fragment_container_album, f);
        ft.commit();
    }

    @Override
    public final void onDataChanged() {
        if (getParentFragment() instanceof FullScreenPictureFragment.OnDataChangedListener) {
            ((FullScreenPictureFragment.OnDataChangedListener)getParentFragment()).onDataChanged();
        } else if (getActivity() instanceof FullScreenPictureFragment.OnDataChangedListener){
            ((FullScreenPictureFragment.OnDataChangedListener)getActivity()).onDataChanged();
        }
    }
}
