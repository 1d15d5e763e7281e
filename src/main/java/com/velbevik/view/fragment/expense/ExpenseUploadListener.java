/*
 * Watches the S3 upload of the receipt zip. When the transfer completes, it runs
 * ExpenseSendResultTask so the report is e-mailed with the uploaded receipts. On error, it
 * releases the send button and tells the user, with the exception's message when there is one.
 */
package com.velbevik.view.fragment.expense;

import androidx.fragment.app.FragmentActivity;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.google.android.material.snackbar.Snackbar;
import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.view.BaseMtripActivity;
import com.tahiti.R;

final class ExpenseUploadListener implements TransferListener
{
    final ExpenseListFragment fragment;
    final ExpenseListFragment.ExpenseReport report;

    ExpenseUploadListener(ExpenseListFragment fragment, ExpenseListFragment.ExpenseReport report)
    {
        this.fragment = fragment;
        this.report = report;
    }

    @Override
    public void onStateChanged(int i, TransferState transferState)
    {
        // Other states such as progress or pause are ignored; only completion triggers the send.
        if (transferState == TransferState.COMPLETED)
        {
            AsyncRunner.runInBackground(new ExpenseSendResultTask(this.fragment, this.report));
        }
    }

    @Override
    public void onProgressChanged(int i, long l, long l1)
    {

    }

    @Override
    public void onError(int i, Exception e)
    {
        // Releases the waiting button because the send step, which would otherwise do it, will not
        // run.
        if(fragment.waitingSendButton != null)
        {
            fragment.waitingSendButton.showContent();
        }

        // When an exception is given, a dialog shows its message after the generic text; otherwise
        // a short snackbar is shown.
        if (e != null)
        {
            // show details to user
            BaseMtripActivity activity = (BaseMtripActivity) fragment.getActivity();
            ActivityNavigator.showCancelMessage(fragment.getString(R.string.An_error_has_occured__please_try_later) + "\n\n" + e
                    .getMessage(), (FragmentActivity) activity);
        }
        else
        {
            Snackbar.make(fragment.coordinatorLayout, this.fragment.getString(R.string
                    .An_error_has_occured__please_try_later), Snackbar.LENGTH_SHORT)
                    .show();
        }
    }
}
