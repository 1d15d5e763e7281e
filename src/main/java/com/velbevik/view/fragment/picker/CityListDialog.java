/*
 * Lists the municipalities of one subject as a single-choice picker dialog, led by an All cities
 * row. showCityPicker stores the subject id in the arguments. loadItems reads that id back, asks
 * the parent fragment or else the activity for the current selection, and builds one CityItem per
 * cursor row. Each row's view holder binds its item and sends taps to CityItemClickListener, which
 * reports the row key through the same CityPickerListener.
 */
package com.velbevik.view.fragment.picker;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.poi.Poi;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseRecyclerAdapterFragment;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.item.ItemInfo;
import com.tahiti.R;

import java.util.ArrayList;

public class CityListDialog
    extends BaseRecyclerAdapterFragment<CityListDialog.CityItem, BaseRecyclerAdapterFragment.ItemViewHolder<CityListDialog.CityItem>> {

    /**
     * Builds and shows the picker under a tag taken from the class, and passes that same tag to
     * presentFragment before showing.
     */
    public static void showCityPicker(final int subjectId, final FragmentManager fragmentManager) {
        final String dialogTag = CityListDialog.class.toString();
        DialogHelper.presentFragment(fragmentManager, dialogTag);
        final CityListDialog dialog = new CityListDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        final Bundle arguments = new Bundle();
        arguments.putInt("KY_CURRENT_SUBJECT", subjectId);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, dialogTag);

    }

    @Override
    public final int getLayoutId() {
        return R.layout.recycler_view_dialog_center;
    }

    @Override
    public final BaseRecyclerAdapterFragment.ItemViewHolder<CityItem> createViewHolder(final ViewGroup parent, final int viewType) {
        return new CityViewHolder(LayoutInflater.from(parent.getContext()).inflate(
            R.layout.list_view_v3_item_checked_only, parent, false));
    }

    @Override
    public final ArrayList<CityItem> loadItems() {
        final ArrayList<CityItem> list = new ArrayList<CityItem>();
        try {
            // A parent fragment that implements the listener wins; otherwise the activity is cast,
            // so an activity without the interface throws and the outer catch returns an empty
            // list.
            final CityPickerListener l = (getParentFragment() instanceof CityPickerListener) ? (CityPickerListener) getParentFragment()
                : (CityPickerListener) this.getActivity();
            final String selectedCity = l.getSelectedCity();

            Cursor cursor = null;
            try {
                // The leading row has an empty key and is checked only when the current selection
                // is blank. A null selection makes hashCode throw first, and the inner catch logs
                // it, leaving the list empty.
                list.add(new CityItem("", getString(R.string.All_cities), selectedCity.hashCode(),
                    TextUtils2.isBlank(selectedCity)));

                SuggestionDao dao = SuggestionDao.getInstance(getContext());
                cursor = Poi.queryMunicipalities(dao, getArguments().getInt("KY_CURRENT_SUBJECT"));
                // Column 0 holds the municipality name. It becomes the key and also the label,
                // unless it matches the R.string._none_ text ignoring case; such a row shows
                // Others but still reports its raw name. Selection is compared ignoring case.
                while (cursor != null && cursor.moveToNext()) {
                    String c = cursor.getString(0);
                    list.add(new CityItem(c, getString(R.string._none_).equalsIgnoreCase(c) ? getString(R.string.Others)
                        : c, selectedCity.hashCode(), c.equalsIgnoreCase(selectedCity)));
                }
            } catch (final Exception e) {
                ExceptionReporter.logException(e, false);
            } finally {
                // The cursor is closed here whether the query succeeded or threw.
                CommonUtils.closeCursor(cursor);
            }

        } catch (final Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return list;
    }

    /**
     * Implemented by the parent fragment or the host activity. getSelectedCity supplies the
     * current choice, and onCityPicked receives a row key, which is empty for All cities.
     */
    public interface CityPickerListener {

        void onCityPicked(final String key);

        String getSelectedCity();
    }

    /**
     * POJO
     */
    public static final class CityItem
        extends ItemInfo {

        /**
         * Key reported on click: empty for the All cities row, otherwise the municipality name
         * from the cursor.
         */
        String key;

        public CityItem(final String key, final String value, final int hashCode, final boolean enabled) {
            super(hashCode, "", value, enabled);
            this.key = key;
        }
    }

    /** ViewHolder. */
    public final class CityViewHolder
        extends BaseRecyclerAdapterFragment.ItemViewHolder {

        /**
         * Set by bind and read by CityItemClickListener; it is null until the first bind.
         */
        CityItem item;

        // owning dialog, reached by the click listener
        final CityListDialog dialog = CityListDialog.this;

        private final TextView titleView;
        private final ToggleButton checkBox;
        private final int selectedColor;
        private final int unselectedColor;

        public CityViewHolder(View view) {
            super(view);

            Context context = view.getContext();
            selectedColor = ContextCompat.getColor(context, R.color.darkGreyColor);
            unselectedColor = ContextCompat.getColor(context, R.color.ultraLightGreyColor);
            titleView = (TextView) view.findViewById(R.id.itemBtn1);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.darkGreyColor));
            checkBox = (ToggleButton) view.findViewById(R.id.checkVisiteIV);
            view.setOnClickListener(new CityItemClickListener(this));
        }

        @Override
        public final void bind(Object item) {
            CityItem it = (CityItem) item;
            // A null item leaves the previous binding in place.
            if (it != null) {
                this.item = it;
                titleView.setText(it.detail);
                checkBox.setChecked(it.enabled);
                // Checked rows get dark text and a visible toggle. Other rows get light grey text
                // and an invisible toggle that still keeps its space.
                titleView.setTextColor(it.enabled ? selectedColor : unselectedColor);
                checkBox.setVisibility(it.enabled ? View.VISIBLE : View.INVISIBLE);
            }
        }

    }
}
