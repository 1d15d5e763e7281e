/*
 * Shows every ExpenseColumn as a list dialog and marks the column passed to showDialog with a
 * check. showDialog stores that column's text resource id in the arguments, and onCreate reads it
 * into selectedResId. The adapter then compares each row's textResId against it. A row click
 * reports the column to the parent fragment, or else to the activity, and then dismisses.
 */
package com.velbevik.view.fragment.expense;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.expense.ExpenseColumn;
import com.velbevik.tools.Typefaces;
import com.velbevik.view.fragment.dialog.RecyclerListDialog;
import com.tahiti.R;

public class DateSelectionDialogFragment extends RecyclerListDialog {

    /**
     * selectionType is compared with R.id.changePaymentMethod in the row holder; selectedResId is
     * the text resource id of the row to check.
     */
    private int selectionType = 0, selectedResId;

    /**
     * Implemented by the host parent fragment or activity to receive the picked column; the parent
     * fragment is tried first.
     */
    public interface OnDateSelectedListener {
        void onDateSelected(ExpenseColumn category);
    }

    public static void showDialog(FragmentManager fragmentManager, ExpenseColumn selected) {
        presentFragment(fragmentManager, DateSelectionDialogFragment.class.toString());
        DateSelectionDialogFragment dialogNew = new DateSelectionDialogFragment();
        dialogNew.setStyle(DialogFragment.STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        Bundle bundle = new Bundle();
        // A null choice falls back to DATE, so the DATE row is shown checked.
        if (selected == null)
            selected = ExpenseColumn.DATE;
        // The column travels as its text resource id, not as the enum, and rows are matched by
        // that id when bound.
        bundle.putInt("KY_DATA", selected.textResId);
        dialogNew.setArguments(bundle);

        dialogNew.show(fragmentManager, DateSelectionDialogFragment.class.toString());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getInt yields 0 when the key was not supplied.
        selectionType = getArguments().getInt("facebook-session");
        selectedResId = getArguments().getInt("KY_DATA");
    }

    @Override
    public final RecyclerView.Adapter createAdapter(Object data) {
        // The data argument is ignored because rows come from the enum values, which is why
        // loadData returns null.
        return new DateSelectionAdapter();
    }

    @Override
    public final Object loadData() {
        return null;
    }

    final class DateSelectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView, iconView;
        private final ToggleButton checkBox;

        public DateSelectionViewHolder(View row) {
            super(row);
            row.setOnClickListener(this);
            titleView = row.findViewById(R.id.itemBtn1);
            titleView.setTextColor(ContextCompat.getColor(row.getContext(), R.color.darkGreyColor));
            if (selectionType == R.id.changePaymentMethod) {
                iconView = row.findViewById(R.id.iconITV);
                iconView.setTypeface(Typefaces.getExpensesFont(row.getContext()));
            }
            checkBox = row.findViewById(R.id.checkItemToggle);
        }

        @Override
        public final void onClick(View view) {
            if (!isActivityGone()) {
                if (recyclerView == null)
                    return;
                // getAdapterPosition is negative (NO_POSITION) while the row has no bound
                // position, so such clicks are dropped.
                int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0)
                    return;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter == null)
                    return;
                // createAdapter here builds only DateSelectionAdapter instances, and this cast
                // relies on that.
                DateSelectionAdapter dateAdapter = (DateSelectionAdapter) adapter;
                ExpenseColumn column = dateAdapter.getItem(adapterPosition);
                if (column == null)
                    return;
                DateSelectionDialogFragment target = DateSelectionDialogFragment.this;
                if (target.getParentFragment() instanceof OnDateSelectedListener) {
                    ((OnDateSelectedListener) target.getParentFragment()).onDateSelected(column);
                } else if (target.getActivity() instanceof OnDateSelectedListener) {
                    ((OnDateSelectedListener) target.getActivity()).onDateSelected(column);
                }
                // The dialog is dismissed even when neither parent fragment nor activity
                // implements the listener; the pick is then dropped.
                target.dismiss();
            }
        }

    }

    protected final class DateSelectionAdapter extends RecyclerView.Adapter {

        /**
         * Each enum constant becomes one row, in declaration order.
         */
        private final ExpenseColumn[] dateOptions = ExpenseColumn.values();

        private DateSelectionAdapter() {
        }

        @Override
        public final int getItemCount() {
            return this.dateOptions != null ? this.dateOptions.length : 0;
        }

        @Nullable
        public final ExpenseColumn getItem(int position) {
            // A position at or past the end yields null, which onClick treats as nothing picked.
            return this.dateOptions != null && position < this.dateOptions.length ? this.dateOptions[position] : null;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final DateSelectionViewHolder dateHolder = (DateSelectionViewHolder) holder;
            final ExpenseColumn item = getItem(position);
            dateHolder.titleView.setText(item.textResId);
            // Example: opened with ExpenseColumn.DATE, only rows whose textResId equals
            // DATE.textResId are checked.
            boolean isChecked = selectedResId == item.textResId;
            dateHolder.checkBox.setChecked(isChecked);
            // INVISIBLE rather than GONE keeps the toggle's space, so titles stay aligned whether
            // checked or not.
            dateHolder.checkBox.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.expense_order_selections_row, parent, false);
            return new DateSelectionViewHolder(view);
        }
    }

}
