/*
 * Lists period types from the database in a recycler list. loadData runs the query, createAdapter
 * wraps the resulting cursor, and each row is bound to a holder that keeps the row's id. A click
 * reports that id through ValueChangeListener with key 1042 to the parent fragment or the
 * activity, then dismisses the dialog. When the query yields exactly one row, that row is chosen
 * at once and no list is shown.
 */
package com.velbevik.view.trip.detail;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.velbevik.view.fragment.dialog.RecyclerListDialog;
import com.velbevik.view.fragment.dialog.ValueChangeListener;
import com.tahiti.R;

public class PeriodTypeDialog extends RecyclerListDialog {
    /**
     * periodTypeId is rewritten on every bind, and the click handler reads the field at click
     * time, so a recycled holder reports the row it currently shows.
     */
    final class PeriodTypeViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        int periodTypeId;

        public PeriodTypeViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.itemBtn1);
            // The text colour is set once, when the holder is created, and not on each bind.
            titleView.setTextColor(ContextCompat.getColor(itemView.getContext(),
                    R.color.darkGreyColor));
            itemView.setOnClickListener(v -> {
                selectPeriodType(periodTypeId);
                dismiss();
            });
        }
    }

    public final class PeriodTypeAdapter extends CursorRecyclerAdapter {
        private PeriodTypeAdapter(Cursor cursor) {
            super(cursor);
        }

        @Override
        public final void bindCursorToHolder(RecyclerView.ViewHolder holder, Cursor cursor, int i) {
            PeriodTypeViewHolder viewHolder = (PeriodTypeViewHolder) holder;
            // Column 0 is the _id alias of zidmtrip, and column 1 is the name column built by
            // PoiQueries.coalesceTwo.
            viewHolder.periodTypeId = cursor.getInt(0);
            viewHolder.titleView.setText(cursor.getString(1));
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // The item layout is inflated with attachToRoot false, because RecyclerView attaches
            // each item view itself.
            return new PeriodTypeViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_view_v3_item_navigation_no_icon, viewGroup, false));
        }
    }

    @Override
    public final RecyclerView.Adapter createAdapter(Object data) {
        // data is the object returned by loadData, which is a Cursor.
        Cursor cursor = (Cursor) data;
        return new PeriodTypeAdapter(cursor);
    }

    public static void show(FragmentManager fm) {
        presentFragment(fm, PeriodTypeDialog.class.toString());

        PeriodTypeDialog dialog = new PeriodTypeDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);

        Bundle arguments = new Bundle();
        dialog.setArguments(arguments);

        dialog.show(fm, PeriodTypeDialog.class.toString());
    }

    final void selectPeriodType(int periodTypeId) {
        // The parent fragment is preferred over the activity; when neither implements
        // ValueChangeListener, the selection is reported to no one.
        if (getParentFragment() instanceof ValueChangeListener) {
            ((ValueChangeListener) getParentFragment()).onValueChanged(1042, periodTypeId);
        } else if (getActivity() instanceof ValueChangeListener) {
            ((ValueChangeListener) getActivity()).onValueChanged(1042, periodTypeId);
        }
    }

    @Override
    public final Object loadData() {
        DatabaseAccess dao = SuggestionDao.getInstance(getContext());

        // Joins the selected guide (zisselected=1) and keeps a period type only if its
        // configuration item belongs to that guide's configuration, it is not accommodation and it
        // has a subject link. The name is translated for the app language code. GROUP BY merges
        // the duplicate rows that several subject links produce, and the result is ordered by
        // configuration position.
        Cursor cursor = dao.rawQuery(" SELECT zperiodtype.zidmtrip AS _id," +
                PoiQueries.coalesceTwo("PERIODTYPETRANSLATION.zname", "zperiodtype.zname") +
                " FROM zperiodtype " +
                " left join zguide on zguide.zisselected=1 " +
                SqlFragments.periodTypeTranslationJoin(AppSettings.getLanguageCode(dao.context)) +
                " LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.ZIDMTRIP " +
                " LEFT JOIN ZPERIODTYPESUBJECT ON ZPERIODTYPESUBJECT.ZPERIODTYPE=zperiodtype.zidmtrip " +
                " WHERE " +
                " zguide.ZPERIODTYPECONF=ZPERIODTYPECONFITEM.ZPERIODTYPECONF " +
                " AND zperiodtype.ZISACCOMMODATION!=1 " +
                " AND ZPERIODTYPESUBJECT.zperiodtype>0 " +

                " GROUP BY zperiodtype.zidmtrip " +
                " order by ZPERIODTYPECONFITEM.zposition asc ",
                (String[]) null);

        // The prepared cursor is returned as is; onLoadFinished copes with null.
        return CommonUtils.prepareCursor(cursor);
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // Example: a single row is selected and the dialog dismissed; null, zero rows or several
        // rows go to the base class to show the list.
        if (cursor != null && cursor.getCount() == 1) {
            selectPeriodType(cursor.getInt(0));
            dismiss();
        } else {
            super.onLoadFinished(loader, cursor);
        }
    }
}
