/*
 * Loads the current group's forward address and the user's address in the background, then reveals
 * the forward email panel in the create form. compute returns either a two-element array from
 * fetchForwardEmail or null. onResult fills ForwardEmailView and makes the createNewLayout section
 * visible only when the array is present. TravelCreateFragment hides that section before starting
 * this task, so the section stays hidden whenever no address is found.
 */
package com.velbevik.view.fragment.travel.add;

import android.content.Context;
import android.view.View;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.GroupInfo;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.email.ForwardEmailView;
import com.tahiti.R;

final class ForwardEmailTask extends BackgroundTask {

    final TravelCreateFragment fragment;

    ForwardEmailTask(TravelCreateFragment c) {
        this.fragment = c;
    }

    @Override
    public final Object compute() throws Exception {
        return fetchForwardEmail();
    }

    @Override
    public final void onResult(Object result) {
        String[] strings = (String[])result;
        super.onResult(strings);

        // Both entries are non-blank whenever fetchForwardEmail returns an array, so checking the
        // first is enough; the activity check keeps a late result from touching a detached view.
        if (fragment.isActivityGone() || strings == null || TextUtils2.isBlank(strings[0])) {
            return;
        }
        fragment.getView().findViewById(R.id.createNewLayout).setVisibility(View.VISIBLE);
        String email = strings[0];
        String userEmail = strings[1];
        ForwardEmailView emailView = fragment.forwardEmailView;
        emailView.emailView.setText(email);
        emailView.userEmailView.setText(emailView.getContext().getString(R.string.Please_make_sure_to_send_it_from_STRING__and_that_the_booking_dates_fall_within_the_trip_dates,userEmail));
        emailView.setVisibility(View.VISIBLE);
        // Tapping anywhere on the panel copies the forward address, not the user's one.
        fragment.forwardEmailView.setOnClickListener(new ForwardEmailClickListener(this,email));
    }

    /**
     * Returns null when there is no current group, when its forward address or the user address is
     * blank, or when any step throws; the exception is logged, not rethrown.
     */
    private String[] fetchForwardEmail() {
        try {
            Context appContext = fragment.getContext();
            GroupInfo groupInfo = GroupInfo.loadCurrentGroup(SuggestionDao.getInstance(appContext));
            String groupForward = groupInfo != null ? groupInfo.forwardEmail : "";
            if (!TextUtils2.isBlank(groupForward)) {
                // the user's own address, shown as the sender to use
                String userEmail = ((BaseMtripActivity)fragment.getActivity()).getHelper().getAccount(appContext).getPassportNumber(appContext);
                if (!TextUtils2.isBlank(userEmail)) {
                    return new String[] {groupForward,userEmail};
                }
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e,false);
        }
        return null;
    }
}
