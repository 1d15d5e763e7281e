/*
 * Gives fragments one way to close: dismiss the enclosing dialog fragment when there is one,
 * otherwise ask the hosting activity to end its flow.
 */
package com.velbevik.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velbevik.view.BaseMtripActivity;

/**
 * Base fragment that can dismiss its parent dialog or, otherwise, close
 * through its activity.
 */
public abstract class DismissableFragment extends MtripBaseFragment {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Any parent that is not a DialogFragment, including none at all, takes the activity branch,
     * so the host activity must then be a BaseMtripActivity for the cast to hold.
     */
    public final void dismissParentOrExitFlow() {
        final Fragment p = getParentFragment();
        if (p instanceof DialogFragment) {
            ((DialogFragment) p).dismiss();
        } else {
            ((BaseMtripActivity) getActivity()).exitFlow();
        }
    }

}
