/*
 * A dialog shell with no title that hosts a ShareTripLinkFragment in its fragment_container. Its
 * own arguments, including facebook-session set to -111, are handed to the child.
 */
package com.velbevik.view.fragment.share;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class ShareTripLinkDialog extends DialogHelper {

    public static void showDialog(FragmentManager fm) {
        DialogHelper.presentFragment(fm, ShareTripLinkDialog.class.toString());
        ShareTripLinkDialog dialog = new ShareTripLinkDialog();
        dialog.setStyle(STYLE_NO_TITLE, 0);
        Bundle bundle = new Bundle();
        bundle.putInt("facebook-session", -111);
        dialog.setArguments(bundle);
        dialog.show(fm, ShareTripLinkDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_share_trip_link_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child FragmentManager restores the fragment itself, so adding
        // another would stack a duplicate in the container.
        if (getChildFragmentManager().findFragmentById(R.id.fragment_container) != null) return;

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        ShareTripLinkFragment fragment = new ShareTripLinkFragment();
        // The child receives this dialog's own arguments Bundle rather than a copy made here.
        fragment.setArguments(getArguments());
        transaction.add(R.id.fragment_container, fragment);
        transaction.commit();
    }
}
