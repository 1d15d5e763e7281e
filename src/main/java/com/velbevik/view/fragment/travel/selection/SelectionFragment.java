/*
 * Shows a dialog of booking statuses that the user can switch on and off, and saves the choice.
 * SelectionLoader reads the statuses from SuggestionDao on a background thread and enables those
 * named in the saved selection, or all of them when nothing is saved. Each click toggles one
 * SelectionItem in place, writes every enabled item as a quoted list under BOOK_STAT_USER_SELEC in
 * AppSettings, and calls onSelectionDone. getSavedSelection reads back that same key, so the click
 * handler and the loader must agree on the quoted format.
 */
package com.velbevik.view.fragment.travel.selection;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.fragment.dialog.RecyclerListDialog;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.item.ItemInfo;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.List;

public class SelectionFragment extends RecyclerListDialog {

    // Toggles an item on click and stores the enabled selection
    public final class SelectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final TextView itemButton;
        public final TextView iconView;

        /**
         * The item last bound to this row. onClick flips its flag directly, so the adapter's list
         * sees the change without a copy.
         */
        private SelectionItem selectedItem;

        public SelectionViewHolder(final View itemView) {
            super(itemView);

            iconView = (TextView) itemView.findViewById(R.id.iconITV);
            // This is an inner class, so getContext() here is the enclosing fragment's context.
            final Context context = getContext();

            iconView.setTextColor(ContextCompat.getColorStateList(context, R.drawable._txt_icon_green_color));

            itemButton = (TextView) itemView.findViewById(R.id.itemBtn1);
            itemButton.setTextColor(ContextCompat.getColorStateList(context, R.drawable._txt_color_dark_enable_mode));

            itemView.setOnClickListener(SelectionViewHolder.this);
        }

        @Override
        public final void onClick(final View v) {

            // Rebinding right after the toggle refreshes the enabled state of both views without
            // notifying the adapter.
            selectedItem.enabled = !selectedItem.enabled;
            bind(selectedItem);

            final SelectionFragment fragment = SelectionFragment.this;
            final SelectionListener selectionListener;

            // The parent fragment is preferred over the activity.
            if (fragment.getParentFragment() instanceof SelectionListener) {
                selectionListener = (SelectionListener) fragment.getParentFragment();
            } else if (fragment.getActivity() instanceof SelectionListener) {
                selectionListener = (SelectionListener) fragment.getActivity();
            } else {
                selectionListener = null;
            }

            // Without a listener or an adapter, the toggle only changes the screen and nothing is
            // written to AppSettings.
            if (selectionListener != null) {
                final RecyclerView.Adapter adapter = fragment.recyclerView.getAdapter();
                if (adapter != null) {
                    final SelectionAdapter selectionAdapter = (SelectionAdapter) adapter;
                    final List list = new ArrayList<>();
                    if (selectionAdapter.items != null) {
                        // Collects enabled items from the whole list, not just this row, so the
                        // stored string reflects the full current selection.
                        for (final SelectionItem item : selectionAdapter.items) {
                            if (item.enabled) {
                                list.add(item);
                            }
                        }
                    }
                    // The loader enables a status when the saved text contains its name wrapped in
                    // single quotes, so this list must keep that quoting. For example, enabled
                    // items A and C must give a string containing 'A' and 'C'.
                    final String selections = TextUtils2.toQuotedList(list);
                    final AppSettings appSettings = AppSettings.getInstance(fragment.getContext());
                    appSettings.putString("BOOK_STAT_USER_SELEC", selections);
                    selectionListener.onSelectionDone();
                }
            }
        }

        /**
         * Also called from onClick to redraw after a toggle, and keeps the item so the next click
         * acts on it.
         */
        public final void bind(final SelectionItem item) {
            selectedItem = item;
            itemButton.setText(item.detail);
            itemButton.setEnabled(item.enabled);
            iconView.setText(item.label);
            iconView.setEnabled(item.enabled);
        }

    }

    @Override
    public final RecyclerView.Adapter createAdapter(final Object object) {
        final ArrayList<SelectionItem> items = (ArrayList<SelectionItem>) object;
        return new SelectionAdapter(items);
    }

    @Override
    public final Object loadData() {
        return null;
    }

    @Override
    public final Loader<ArrayList<SelectionItem>> onCreateLoader(final int id, final Bundle args) {
        return new SelectionLoader(getActivity());
    }

    @Override
    public final int getColumnCount() {
        return 3;
    }

    // This is the recycler view adapter which will hold these items and
    // inflate a list-view
    public final class SelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        final List<SelectionItem> items;

        private SelectionAdapter(final List<SelectionItem> items) {
            this.items = items;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_v3_item, parent, false);
            return new SelectionViewHolder(itemView);
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final SelectionViewHolder itemHolder = (SelectionViewHolder) holder;
            final SelectionItem item = (items != null && position < items.size()) ? items.get(position) : null;
            itemHolder.bind(item);
        }

        @Override
        public final int getItemViewType(final int position) {
            // Every row uses the same layout, so one constant view type is enough.
            return 1;
        }

        @Override
        public final int getItemCount() {
            return items != null ? items.size() : 0;
        }

    }

    /**
     * A status entry whose name is the raw status value from the database. The loader fills its
     * label and description from TripHelper.
     */
    public static final class SelectionItem extends ItemInfo {

        public String name;

        public SelectionItem(final int id, final String label, final boolean enabled, final String name, final String description) {
            super(id, description, label, enabled);
            this.name = name;
        }

        @Override
        public final boolean equals(final Object obj) {
            // Two SelectionItems are equal when their names match, whatever their ids, and the
            // loader's contains check relies on this to drop repeated statuses. Comparing with any
            // other type falls back to ItemInfo.equals.
            return obj instanceof SelectionItem ? name.equals(((SelectionItem) obj).name) : super.equals(obj);
        }

        @Override
        public final String toString() {
            // Returns the raw status name rather than the display label.
            return name;
        }

    }

    static final class SelectionLoader extends AsyncTaskLoader<ArrayList<SelectionItem>> {

        private ArrayList<SelectionItem> loadItems() {
            final ArrayList<SelectionItem> items = new ArrayList<SelectionItem>();
            final Context context = getContext();
            // try-with-resources closes the cursor even when a row fails, and a null cursor simply
            // yields no rows.
            try (final Cursor cursor = VoyageQueries.queryBookingStatuses(SuggestionDao.getInstance(context))) {
                // Read once per load, so every row is tested against the same saved string.
                final String savedSelection = getSavedSelection(context);
                while (cursor != null && cursor.moveToNext()) {
                    final String bookingStat = cursor.getString(0);
                    // A blank saved value enables every status. Otherwise a status is enabled when
                    // its quoted name occurs as a whole entry in the saved string.
                    // The id is the cursor row position.
                    final SelectionItem item = new SelectionItem(cursor.getPosition(), TripHelper.getStatusLabel(bookingStat, context), TextUtils2.isBlank(savedSelection) || (!TextUtils2.isBlank(savedSelection) && savedSelection.contains("'" + bookingStat + "'")),
                            bookingStat, TripHelper.getStatusSymbol(bookingStat));
                    // Duplicates are filtered by name: if two rows carry status A, only the first
                    // is kept, with its own row position as id.
                    if (!items.contains(item)) {
                        items.add(item);
                    }
                }
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }

            return items;
        }

        @Override
        public final ArrayList<SelectionItem> loadInBackground() {
            return loadItems();
        }

        @Override
        public final void onStartLoading() {
            super.onStartLoading();
            // Loads again on every start instead of delivering a cached result.
            forceLoad();
        }

        // getContext() == context
        public SelectionLoader(final Context context) {
            super(context);
        }

    }

    public interface SelectionListener {

        void onSelectionDone();

    }

    /**
     * Opens the dialog with an empty argument bundle, since the loader takes what it needs from
     * the database and AppSettings.
     */
    public static void showSelectionDialog(final FragmentManager manager) {
        DialogHelper.presentFragment(manager, SelectionFragment.class.toString());

        final SelectionFragment dialog = new SelectionFragment();

        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        final Bundle bundle = new Bundle();
        dialog.setArguments(bundle);
        dialog.show(manager, SelectionFragment.class.toString());
    }

    public static String getSavedSelection(final Context context) {
        // Defaults to an empty string, which the loader treats as every status being enabled.
        return AppSettings.getInstance(context).getString("BOOK_STAT_USER_SELEC", "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
