/*
 * Dialog that hosts an AlbumFragment and forwards its own arguments, which carry the category the
 * album shows.
 */
package com.velbevik.view.fragment.note.album;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class AlbumDialog extends DialogHelper {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.album_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child gets this dialog's bundle, so a category key set on the dialog reaches the
        // album query.
        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        AlbumFragment fragment = new AlbumFragment();
        fragment.setArguments(getArguments());
        // Placed in the container inflated from album_dialog above.
        transaction.add(R.id.fragment_container_album, fragment);
        transaction.commit();
    }
}
