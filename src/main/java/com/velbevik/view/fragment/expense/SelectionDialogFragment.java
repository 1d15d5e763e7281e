/*
 * Shows a list dialog of either expense categories or payment modes, chosen by the option type
 * given to showDialog. showDialog packs that type and a data int into the arguments, and onCreate
 * reads the type back. loadItems queries the database for the matching rows, and createAdapter
 * wraps them in OptionAdapter. The row holder and the adapter both branch on the type for layout
 * and icon. A row click passes the type and the chosen ExpenseCategory to the parent fragment, or
 * else the activity, then dismisses.
 */
package com.velbevik.view.fragment.expense;

import android.database.Cursor;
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

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.expense.ExpenseCategory;
import com.velbevik.expense.ExpenseRepository;
import com.velbevik.expense.PaymentModeRelation;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.velbevik.view.fragment.dialog.RecyclerListDialog;
import com.tahiti.R;

import java.util.ArrayList;

public class SelectionDialogFragment extends RecyclerListDialog {

    /**
     * Holds the option type from the arguments; loadItems, the row holder and the adapter pick
     * their query, layout and icon handling by it.
     */
    private int selectionType = 0;

    /**
     * Gets the option type that opened the dialog along with the picked entry, so one host can
     * tell category picks from payment-mode picks.
     */
    public interface OnOptionSelectedListener {
        void onOptionSelected(int optionId, ExpenseCategory category);
    }

    /**
     * optionType is expected to be R.id.changeExpenseCategory or R.id.changePaymentMethod; any
     * other value yields an empty list. data is handed to the row readers unchanged.
     */
    public static void showDialog(int optionType, int data, FragmentManager fragmentManager) {
        presentFragment(fragmentManager, SelectionDialogFragment.class.toString());
        SelectionDialogFragment dialogNew = new SelectionDialogFragment();
        dialogNew.setStyle(DialogFragment.STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        Bundle bundle = new Bundle();
        bundle.putInt("facebook-session", optionType);
        bundle.putInt("KY_DATA", data);
        dialogNew.setArguments(bundle);

        dialogNew.show(fragmentManager, SelectionDialogFragment.class.toString());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getInt returns 0 when the key is absent, which matches neither case in loadItems.
        selectionType = getArguments().getInt("facebook-session");
    }

    @Override
    public final RecyclerView.Adapter createAdapter(Object data) {
        // Unchecked cast of whatever loadData produced; a null list makes getItemCount report 0
        // rather than failing.
        ArrayList<ExpenseCategory> items = (ArrayList<ExpenseCategory>) data;
        return new OptionAdapter(items);
    }

    @Override
    public final Object loadData() {
        return loadItems();
    }

    /**
     * The list is built before any query, so on an unknown type or an exception an empty or partly
     * filled list comes back, never null.
     */
    private ArrayList<ExpenseCategory> loadItems() {
        ArrayList<ExpenseCategory> items = new ArrayList<ExpenseCategory>();
        switch (selectionType) {
            case R.id.changeExpenseCategory:
                try {
                    DatabaseAccess db = SuggestionDao.getInstance(getContext());
                    SuggestionDao.getInstance(getContext());
                    MapManager.touch();
                    // A category name in the current language is used when one exists, otherwise
                    // the stored name. Only relations with a positive category and the main
                    // voyage's id are listed, sorted by that resulting name.
                    try (Cursor cc = db.rawQuery("select  "
                            + PoiQueries.coalesceTwo("ztranslation.zname", "ZEXPENSECATEGORIES.ZNAME")
                            + " as ZEXPENSECATEGORIES_ZNAME  ,ZEXPENSECATEGORIES.ZIDMTRIP as ZEXPENSECATEGORIES_ZIDMTRIP,  ZEXPENSECATEGORIES.ZSYMBOL as ZEXPENSECATEGORIES_ZSYMBOL  from ZPMCRELATION  left join zguide on zguide.zisselected=1  left join ZEXPENSECATEGORIES on ZEXPENSECATEGORIES.zidmtrip=ZPMCRELATION.ZEXPENSECATEGORY left join ZTRANSLATION on ZTRANSLATION.ZMODELID=ZEXPENSECATEGORIES.zidmtrip and ztranslation.zmodeltype='expense_categories'  and ztranslation.zlanguage = '"
                            + AppSettings.getLanguageCode(db.context)
                            + "' where  ZPMCRELATION.ZEXPENSECATEGORY>0 and ZPMCRELATION.ZVOYAGEID=? order by  ZEXPENSECATEGORIES_ZNAME asc ",
                            new String[] {String.valueOf(VoyageQueries.getMainVoyageId(db))})) {
                        // The loop ends on a null cursor or on the last row; try-with-resources
                        // closes the cursor even if a row read throws.
                        while (cc != null && cc.moveToNext()) {
                            // KY_DATA goes to every row reader unchanged; how it shapes each
                            // ExpenseCategory is decided inside readCategory.
                            items.add(ExpenseRepository.readCategory(cc, getArguments().getInt("KY_DATA")));
                        }
                    }
                } catch (Exception e) {
                    // The exception is logged and swallowed; rows read before the failure stay in
                    // the returned list.
                    ExceptionReporter.logException(e, false);
                }
                break;
            case R.id.changePaymentMethod:
                try {
                    SuggestionDao.getInstance(getContext());
                    MapManager.touch();
                    // Same row-by-row reading as the category case, but PaymentModeRelation
                    // supplies the cursor instead of an inline query.
                    try (Cursor c = PaymentModeRelation.loadPaymentModes(SuggestionDao.getInstance(getContext()))) {
                        while (c != null && c.moveToNext()) {
                            items.add(ExpenseRepository.readPaymentMode(c, getArguments().getInt("KY_DATA")));
                        }
                    }
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                break;
        }
        return items;
    }


    /**
     * One holder type serves both row layouts; only the payment-method layout is looked up for
     * R.id.iconITV.
     */
    final class OptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleView, iconView;
        private final ToggleButton checkBox;

        public OptionViewHolder(View row) {
            super(row);
            row.setOnClickListener(this);
            titleView = row.findViewById(R.id.itemBtn1);
            titleView.setTextColor(ContextCompat.getColor(row.getContext(), R.color.darkGreyColor));
            // iconView stays null for category lists, and onBindViewHolder touches it only under
            // the same check.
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
                // Negative when the row is no longer bound, so a click during removal or rebinding
                // does nothing.
                int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0)
                    return;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter == null)
                    return;
                OptionAdapter itemAdapter = (OptionAdapter) adapter;
                ExpenseCategory category = null;
                // The position is checked against the adapter's list, so a stale position cannot
                // throw.
                if (itemAdapter.items != null && adapterPosition < itemAdapter.items.size())
                    category = itemAdapter.items.get(adapterPosition);
                if (category == null)
                    return;
                SelectionDialogFragment target = SelectionDialogFragment.this;
                // The parent fragment wins over the activity; the option type is read again from
                // the arguments rather than from selectionType.
                if (target.getParentFragment() instanceof OnOptionSelectedListener) {
                    ((OnOptionSelectedListener) target.getParentFragment()).onOptionSelected(target.getArguments().getInt("facebook-session"), category);
                } else if (target.getActivity() instanceof OnOptionSelectedListener) {
                    ((OnOptionSelectedListener) target.getActivity()).onOptionSelected(target.getArguments().getInt("facebook-session"), category);
                }
                // The dialog closes even if no listener was found.
                target.dismiss();
            }
        }

    }

    protected final class OptionAdapter extends RecyclerView.Adapter {

        /**
         * Package-visible so the row holder can read the clicked entry directly.
         */
        final ArrayList<ExpenseCategory> items;

        private OptionAdapter(ArrayList<ExpenseCategory> items) {
            this.items = items;
        }

        @Override
        public final int getItemCount() {
            return this.items != null ? this.items.size() : 0;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            OptionViewHolder vh = (OptionViewHolder) holder;
            ExpenseCategory item = items.get(position);
            vh.titleView.setText(item.displayName);
            // The check toggle mirrors item.isDefault, as set when the row was read.
            vh.checkBox.setChecked(item.isDefault);
            vh.checkBox.setVisibility(item.isDefault ? View.VISIBLE : View.INVISIBLE);
            if (selectionType == R.id.changePaymentMethod) {
                // A blank icon hides the icon view with GONE so the title takes its place. Both
                // branches set visibility because holders are reused.
                if (!TextUtils2.isBlank(item.icon)) {
                    vh.iconView.setVisibility(View.VISIBLE);
                    vh.iconView.setText(item.icon);
                } else
                    vh.iconView.setVisibility(View.GONE);
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Example: with R.id.changePaymentMethod the icon-text-check row is inflated;
            // otherwise the same row layout as the date dialog.
            View view = inflater.inflate(selectionType == R.id.changePaymentMethod ? R.layout.recycler_view_dialog_icon_text_check_row : R.layout.expense_order_selections_row, parent, false);
            return new OptionViewHolder(view);
        }
    }

}
