/*
 * Sends the expense report to the stored e-mail address for the report's voyage and language
 * through ExpenseApi. It runs after a direct send or after the receipt zip upload completes. The
 * result shows a success or error snackbar and always releases the send button unless the activity
 * is gone.
 */
package com.velbevik.view.fragment.expense;

import com.google.android.material.snackbar.Snackbar;
import com.velbevik.api.ExpenseApi;
import com.velbevik.background.BackgroundTask;
import com.velbevik.http.HttpResponse;
import com.velbevik.tools.ExceptionReporter;
import com.tahiti.R;

final class ExpenseSendResultTask extends BackgroundTask
{
    final ExpenseListFragment.ExpenseReport report;
    final ExpenseListFragment fragment;

    ExpenseSendResultTask(ExpenseListFragment fragment, ExpenseListFragment.ExpenseReport report)
    {
        this.fragment = fragment;
        this.report = report;
    }

    @Override
    public Object compute() throws Exception
    {
        return sendReport();
    }

    @Override
    public void onResult(Object result)
    {
        HttpResponse<String> response = (HttpResponse<String>) result;
        super.onResult(response);

        if (fragment.isActivityGone()) return;

        try
        {
            // A null response, left by an exception in sendReport, counts as an error.
            if (response != null && response.isSuccess())
            {
                Snackbar.make(fragment.coordinatorLayout, this.fragment.getString(R.string.The_expense_report_has_been_sent)
                    , Snackbar.LENGTH_SHORT).show();
            }
            else
            {
                Snackbar.make(fragment.coordinatorLayout, this.fragment.getString(R
                        .string.There_was_an_error_while_sending_your_expense_report), Snackbar
                        .LENGTH_SHORT).show();
            }

            // Releases the button that stayed waiting because autoEndLoading is off.
            if (fragment.waitingSendButton != null)
            {
                fragment.waitingSendButton.showContent();
            }
        }
        catch (Exception ex)
        {
            ExceptionReporter.logException(ex, false);
        }
    }

    private HttpResponse<String> sendReport()
    {
        // Left null if the call throws, so onResult shows the error message.
        HttpResponse<String> response = null;
        try
        {
            response = ExpenseApi.sendExpensesToEmail(report.voyageId, report.email, report.language, fragment.getContext());
        }
        catch (Exception ex)
        {
            ExceptionReporter.logException(ex, false);
        }
        return response;
    }
}
