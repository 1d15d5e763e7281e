/*
 * Shows a full-screen, title-less dialog for one POI whose body is a PoiPhotoFragment held in the
 * dialog's child fragment manager. showForPoi calls presentFragment with a tag built from the
 * class. It then creates the dialog, stores the POI id under "ID_POI_KEY" and shows it under that
 * same tag. onViewCreated later hands the same arguments bundle to the nested fragment.
 */
package com.velbevik.view.fragment.poidetail.album;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class AlbumDialogFragment extends DialogHelper {

    public static void showForPoi(FragmentManager supportFragmentManager, int poiId) {
        // Class.toString gives "class " plus the full name, e.g. "class
        // com.velbevik.view.fragment.poidetail.album.AlbumDialogFragment".
        String tag = AlbumDialogFragment.class.toString();
        presentFragment(supportFragmentManager, tag);
        AlbumDialogFragment fragment = new AlbumDialogFragment();
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle bundle = new Bundle();
        bundle.putInt("ID_POI_KEY", poiId);
        fragment.setArguments(bundle);
        fragment.show(supportFragmentManager, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.album_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On recreation the child fragment manager restores the nested fragment itself, so adding
        // one here again would put a second PoiPhotoFragment in the container.
        if (savedInstanceState != null) return;

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        PoiPhotoFragment fragment = new PoiPhotoFragment();
        fragment.setArguments(getArguments());
        fragmentTransaction.add(R.id.fragment_container_album, fragment);
        fragmentTransaction.commit();
    }
}
