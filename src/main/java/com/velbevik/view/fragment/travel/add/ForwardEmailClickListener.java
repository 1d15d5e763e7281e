/*
 * Copies the group forward address to the clipboard when the forward email view is tapped. The
 * activity is read from the task's fragment at click time and cast to BaseMtripActivity, so the
 * host must be one.
 */
package com.velbevik.view.fragment.travel.add;

import android.view.View;

import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.email.ForwardEmailView;

final class ForwardEmailClickListener implements View.OnClickListener {

    ForwardEmailClickListener(ForwardEmailTask task,String email) {
        this.task = task;
        this.email = email;
    }

    private final ForwardEmailTask task;
    private final String email;

    @Override
    public final void onClick(View view) {
        ForwardEmailView.copyEmailToClipboard((BaseMtripActivity)task.fragment.getActivity(),email,view);
    }
}
