/*
 * Deletes a swiped expense on the server, then touches the local record through ExpenseRepository,
 * off the main thread. compute returns TRUE only when the server call succeeds, and null otherwise
 * or on an exception. onResult then refreshes the total and starts a sync only for TRUE, and does
 * nothing once the fragment's activity is gone.
 */
package com.velbevik.view.fragment.expense;

import com.velbevik.api.ExpenseApi;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.http.HttpResponse;
import com.velbevik.expense.Expense;
import com.velbevik.expense.ExpenseRepository;
import com.velbevik.tools.ExceptionReporter;

final class ExpenseLookupTask extends BackgroundTask
{
    final Expense expense;
    final ExpenseListFragment fragment;

    ExpenseLookupTask(ExpenseListFragment fragment, Expense expense)
    {
        this.fragment = fragment;
        this.expense = expense;
    }

    @Override
    public Object compute() throws Exception
    {
        return this.lookupExpense();
    }

    @Override
    public void onResult(Object result)
    {
        Boolean b = (Boolean) result;
        super.onResult(b);

        if (fragment.isActivityGone()) return;

        // null means the deletion failed or threw, so the total and the data are left as they are.
        if (b != null)
        {
            this.fragment.updateTotal();

            SyncLauncher.startSync(this.fragment.getContext(), 8);
        }
    }

    private Boolean lookupExpense()
    {
        // Stays null unless the server confirms the deletion.
        Boolean result = null;
        try
        {
            // delete on the server first, then locally
            HttpResponse<String> response = ExpenseApi.deleteExpense(expense.tripId, expense.id, this.fragment.getContext());

            if (HttpResponse.isSuccessResponse(response))
            {
                SuggestionDao dao = SuggestionDao.getInstance(fragment.getContext());
                ExpenseRepository.expenseExists(dao, this.expense);
                result = Boolean.TRUE;
            }
        }
        catch (Exception ex)
        {
            ExceptionReporter.logException(ex, false);
        }
        return result;
    }
}
