/*
 * Shows the two-sided picture viewer as a full-screen dialog without a title. showDialog stores
 * the blob data and the starting side in the arguments, and onViewCreated hosts a
 * PictureFullScreenFragment in the album container, handing it that same arguments bundle.
 */
package com.velbevik.view.fragment.vcc.album;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

/**
 * Fullscreen picture viewer.
 */
@SuppressWarnings("PMD.AvoidDuplicateLiterals")
public class AlbumDialogFragment extends DialogHelper {

    /**
     * Instantiate, attach and show the album fragment.
     * 
     * @param fm
     *            fragment manager to present fragment
     * @param blobData
     *            JSON data holding the front and back images
     * @param isFront
     *            true to start on the front image
     */
    public static void showDialog(FragmentManager fm, String blobData, boolean isFront) {
        presentFragment(fm, AlbumDialogFragment.class.toString());
        AlbumDialogFragment frag = new AlbumDialogFragment();
        // The style is set before show so the dialog is created full screen and without a title
        // bar.
        frag.setStyle(DialogFragment.STYLE_NO_TITLE,
                R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle bundle = new Bundle();
        bundle.putString("blobData", blobData);
        bundle.putBoolean("isFront", isFront);
        frag.setArguments(bundle);
        frag.show(fm, AlbumDialogFragment.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.album_dialog, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            // On recreation the child fragment manager restores the existing picture fragment, so
            // adding one here would stack a second copy.
            return;
        }
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        PictureFullScreenFragment photoFrag = new PictureFullScreenFragment();
        // The child reads blobData and isFront from these arguments in its onCreate.
        photoFrag.setArguments(getArguments());
        ft.add(R.id.fragment_container_album, photoFrag);
        ft.commit();
    }
}
