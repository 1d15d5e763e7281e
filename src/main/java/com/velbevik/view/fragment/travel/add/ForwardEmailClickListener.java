package com.velbevik.view.fragment.travel.add;

import android.view.View;

import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.email.ForwardEmailView;

/**
 * Copies the forward address captured in ForwardEmailTask.onResult. The activity is read from the
 * task's fragment at click time.
 */
final class ForwardEmailClickListener implements View.OnClickListener {

    ForwardEmailClickListener(ForwardEmailTask a,String str) {
        this.task = a;
        this.email = str;
    }

    private final ForwardEmailTask task;
    private final String email;

    @Override
    public final void onClick(View view) {
        ForwardEmailTask forwardEmailTask = task;
        String str = email;
        ForwardEmailView.copyEmailToClipboard((BaseMtripActivity)forwardEmailTask.fragment.getActivity(),str,view);
    }
}
