/*
 * Shows the sort or filter choices for one subject as a single-choice picker dialog. loadItems
 * turns the rows from queryItems into DateItems. The row whose type is trip_dates or ac_date is
 * expanded into a current-trip entry plus thirteen month ranges. Entries that match the selection
 * read from the nearest DateSelectionListener are checked. A tap goes through ItemClickListener;
 * distance rows first request a coarse location and finish in onLocationFound. notifyCallback then
 * passes the item's type, date range and ascending flag to the listener.
 */
package com.velbevik.view.fragment.picker;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Subject;
import com.velbevik.poi.Trip;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.view.BaseRecyclerAdapterFragment;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.item.ItemInfo;
import com.tahiti.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SubjectListDialog
    extends BaseRecyclerAdapterFragment<SubjectListDialog.DateItem, BaseRecyclerAdapterFragment.ItemViewHolder<SubjectListDialog.DateItem>> {

    /**
     * Read from the arguments in onCreate; it stays 0 when no arguments are set.
     */
    private int subjectId;
    /**
     * Created lazily in loadItems from the context's month-year format, and cleared in onDestroy.
     */
    private DateFormat dateFormat;
    /**
     * Row waiting for a location fix: set by ItemClickListener and consumed by onLocationFound.
     */
    DateItem selectedItem;

    /**
     * Builds and shows the picker, storing the subject id and both flags in the arguments under a
     * tag derived from the class.
     */
    public static void showSubjectPicker(final FragmentManager fragmentManager, final int subjectId,
        final boolean isNearMyAcco, final boolean isOnMyWay) {
        final String dialogTag = SubjectListDialog.class.toString();
        DialogHelper.presentFragment(fragmentManager, dialogTag);
        final SubjectListDialog dialog = new SubjectListDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        final Bundle arguments = new Bundle();
        arguments.putInt("KY_CURRENT_SUBJECT", subjectId);
        arguments.putBoolean("is_near_my_acco", isNearMyAcco);
        arguments.putBoolean("is_on_my_way", isOnMyWay);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, dialogTag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        if (arguments != null) {
            this.subjectId = arguments.getInt("KY_CURRENT_SUBJECT");
        }
    }

    /**
     * Sends the item to the parent fragment if it implements DateSelectionListener, otherwise to
     * the activity. When neither does, the call does nothing.
     */
    void notifyCallback(DateItem item) {
        if (getParentFragment() instanceof DateSelectionListener) {
            ((DateSelectionListener) getParentFragment())
                .onDateSelected(item.subjectType, item.startDate, item.endDate, item.ascending);
        } else if (getActivity() instanceof DateSelectionListener) {
            ((DateSelectionListener) getActivity()).onDateSelected(item.subjectType, item.startDate, item.endDate,
                item.ascending);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.dateFormat = null;
        // Dropping the pending row means a location fix that arrives after destruction finds
        // nothing to select.
        this.selectedItem = null;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.recycler_view_dialog_center;
    }

    @Override
    public final BaseRecyclerAdapterFragment.ItemViewHolder<DateItem> createViewHolder(final ViewGroup parent,
        final int viewType) {
        return new SubjectViewHolder(LayoutInflater.from(parent.getContext()).inflate(
            R.layout.list_view_v3_item_checked_only, parent, false));
    }

    /**
     * Implemented by the parent fragment or the host activity. Its getters supply the current
     * selection used to check rows, and onDateSelected receives the chosen row.
     */
    public interface DateSelectionListener {

        void onDateSelected(String subjectType, Date startDate, Date endDate, boolean ascending);

        Date getStartDate();

        Date getEndDate();

        String getSelectedSubjectType();
    }

    /**
     * POJO
     */
    public static final class DateItem
        extends ItemInfo {

        /**
         * Date range sent with the selection. It is null for plain sort rows and set for the trip
         * and month rows.
         */
        Date startDate;
        Date endDate;
        String subjectType;
        /**
         * Taken from the ZSORTKEYCONFITEM_ZASCEND column; true only when that column equals 1.
         */
        boolean ascending;

        public DateItem(int id, final String subjectType, final String label, Date startDate, Date endDate,
            boolean ascending, boolean selected) {
            super(id, "", label, selected);
            this.startDate = startDate;
            this.endDate = endDate;
            this.subjectType = subjectType;
            this.ascending = ascending;
        }
    }

    /** ViewHolder. */
    public final class SubjectViewHolder
        extends BaseRecyclerAdapterFragment.ItemViewHolder {

        /**
         * Set by bind and read by ItemClickListener; it is null until the first bind.
         */
        DateItem item;

        // owning dialog, reached by the click listener
        final SubjectListDialog dialog = SubjectListDialog.this;

        private final TextView titleView;
        private final ToggleButton checkBox;
        private final int selectedColor;
        private final int unselectedColor;

        public SubjectViewHolder(View view) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.itemBtn1);
            Context context = view.getContext();
            titleView.setTextColor(ContextCompat.getColor(context, R.color.darkGreyColor));

            checkBox = (ToggleButton) view.findViewById(R.id.checkVisiteIV);
            selectedColor = ContextCompat.getColor(context, R.color.darkGreyColor);
            unselectedColor = ContextCompat.getColor(context, R.color.ultraLightGreyColor);
            view.setOnClickListener(new ItemClickListener(this));
        }

        @Override
        public final void bind(Object item2) {

            DateItem it = (DateItem) item2;
            if (it != null) {
                this.item = it;
                this.titleView.setText(it.detail);
                this.checkBox.setChecked(it.enabled);
                titleView.setTextColor(it.enabled ? selectedColor : unselectedColor);
                checkBox.setVisibility(it.enabled ? View.VISIBLE : View.INVISIBLE);
            }
        }

    }

    @Override
    public final ArrayList<DateItem> loadItems() {
        final ArrayList<DateItem> list = new ArrayList<DateItem>();
        Cursor cursor = null;
        try {
            // With no listener in either place, the list stays empty because the selection cannot
            // be read.
            DateSelectionListener l = null;
            if (getParentFragment() instanceof DateSelectionListener) {
                l = (DateSelectionListener) getParentFragment();
            } else if (this.getActivity() instanceof DateSelectionListener) {
                l = (DateSelectionListener) this.getActivity();
            }

            if (l != null) {
                String selectedSubjectType = l.getSelectedSubjectType();

                // Rows are read by position: column 0 is the id, 1 the label and 2 the type, while
                // the ascending flag is looked up by column name.
                cursor = queryItems();
                while (cursor != null && cursor.moveToNext()) {
                    int id = cursor.getInt(0);

                    String subjectTypeValue = cursor.getString(2);

                    // This check comes before the id filter, so the date row is expanded even when
                    // its id is 0 or negative.
                    if ("trip_dates".equalsIgnoreCase(subjectTypeValue) || "ac_date".equalsIgnoreCase(subjectTypeValue)) {
                        Trip t = Trip.getCurrent(SuggestionDao.getInstance(getContext()));

                        // The current-trip entry appears only when the trip has dates. It is
                        // checked when the row type equals the selected type ignoring case, so
                        // with ac_date selected, both it and the matching months can be checked.
                        if (t.hasDates()) {
                            String label = cursor.getString(1);
                            Date start = new Date(t.startDate);
                            Date end = new Date(t.endDate);
                            boolean ascending = cursor.getInt(cursor.getColumnIndex(
                                "ZSORTKEYCONFITEM_ZASCEND"))
                                == 1;
                            boolean isSelected = subjectTypeValue.equalsIgnoreCase(selectedSubjectType);
                            DateItem dateItem = new DateItem(id, subjectTypeValue, label, start, end, ascending,
                                isSelected);
                            list.add(dateItem);
                        }
                        // The first range starts at the present moment, not at the start of the
                        // month, and ends at the last millisecond of the current month. Maxing
                        // hour, minute, second and millisecond and then the day turns 15 March
                        // 10:20 into an end of 31 March 23:59:59.999.
                        Calendar c = Calendar.getInstance();
                        Date currentDate = c.getTime();
                        c.set(Calendar.HOUR_OF_DAY, c.getActualMaximum(Calendar.HOUR_OF_DAY));
                        c.set(Calendar.MINUTE, c.getActualMaximum(Calendar.MINUTE));
                        c.set(Calendar.SECOND, c.getActualMaximum(Calendar.SECOND));
                        c.set(Calendar.MILLISECOND, c.getActualMaximum(Calendar.MILLISECOND));
                        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                        Date currentDateEnd = c.getTime();
                        // Resetting the calendar to now makes the loop's first month step start
                        // from today.
                        c.setTime(currentDate);
                        Date startPlan = l.getStartDate();
                        Date endPlan = l.getEndDate();

                        // Thirteen entries cover the rest of the current month and the twelve
                        // whole months after it. All of them share this row's id and report type
                        // ac_date.
                        for (int i = 0; i < 13; i++) {
                            if (dateFormat == null) {
                                dateFormat = LocalDateFormats.monthYearFormat(getContext());
                            }
                            String label = dateFormat.format(currentDate);
                            boolean ascending = cursor.getInt(cursor.getColumnIndex(
                                "ZSORTKEYCONFITEM_ZASCEND"))
                                == 1;

                            // A month is checked only when ac_date is the selected type and the
                            // month's whole range lies inside the listener's start and end dates.
                            // A plan from 1 April to 30 June 23:59:59.999 checks April, May and
                            // June, but not a first entry that starts mid-March.
                            boolean isSelected = ("ac_date".equalsIgnoreCase(selectedSubjectType)) && startPlan != null
                                && endPlan != null && currentDate.compareTo(startPlan) >= 0
                                && currentDate.compareTo(endPlan) <= 0 && currentDateEnd.compareTo(endPlan) <= 0
                                && currentDateEnd.compareTo(startPlan) >= 0;
                            DateItem dateItem = new DateItem(id, "ac_date", label, currentDate, currentDateEnd,
                                ascending, isSelected);
                            list.add(dateItem);
                            // Adding a month and then setting day 1 keeps short months intact:
                            // from 31 January, adding a month lands at the end of February, and
                            // day 1 then gives 1 February 00:00:00.000.
                            c.add(Calendar.MONTH, 1);
                            c.set(Calendar.DAY_OF_MONTH, 1);
                            c.set(Calendar.HOUR_OF_DAY, c.getActualMinimum(Calendar.HOUR_OF_DAY));
                            c.set(Calendar.MINUTE, c.getActualMinimum(Calendar.MINUTE));
                            c.set(Calendar.SECOND, c.getActualMinimum(Calendar.SECOND));
                            c.set(Calendar.MILLISECOND, c.getActualMinimum(Calendar.MILLISECOND));
                            currentDate = c.getTime();
                            // Each end is recomputed from that month's own last day, so 30-day
                            // months and February get their real length, ending at 23:59:59.999.
                            c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                            c.set(Calendar.HOUR_OF_DAY, c.getActualMaximum(Calendar.HOUR_OF_DAY));
                            c.set(Calendar.MINUTE, c.getActualMaximum(Calendar.MINUTE));
                            c.set(Calendar.SECOND, c.getActualMaximum(Calendar.SECOND));
                            c.set(Calendar.MILLISECOND, c.getActualMaximum(Calendar.MILLISECOND));
                            currentDateEnd = c.getTime();
                        }
                        // Leaving the loop here means cursor rows after the date row are never
                        // read.
                        break;
                    }

                    if (id <= 0) {
                        continue;
                    }
                    String label = cursor.getString(1);

                    boolean ascending = cursor.getInt(cursor.getColumnIndex("ZSORTKEYCONFITEM_ZASCEND")) == 1;

                    boolean isSelected = subjectTypeValue.equalsIgnoreCase(selectedSubjectType);
                    // Plain rows carry no dates and are checked when their type equals the
                    // selected type ignoring case.
                    list.add(new DateItem(id, subjectTypeValue, label, null, null, ascending, isSelected));
                }
            }
        } catch (final Exception e) {
            ExceptionReporter.logException(e, false);
        } finally {
            // The cursor is closed whether loading finished, left the loop early or threw.
            CommonUtils.closeCursor(cursor);
        }
        return list;
    }

    /**
     * SubjectTypeListDialog overrides this to query by type string instead of subject id.
     */
    protected Cursor queryItems() {
        return Subject.querySortKeys(SuggestionDao.getInstance(getContext()), subjectId);
    }

    @Override
    public final void onLocationFound(int requestId, Location location) {
        // 304 is the id sent by requestCoarseLocation. The result is handled only when
        // isActivityGone() returns false.
        if (304 == requestId && !this.isActivityGone()) {
            // The result is dropped when the list has no adapter or no row is pending. Otherwise
            // the pending row is toggled and reported, and the dialog closes, the same steps a
            // plain tap takes at once.
            ItemAdapter adapter = (ItemAdapter) ((recyclerView != null && recyclerView.getAdapter() != null)
                ? recyclerView.getAdapter() : null);
            if (adapter != null && selectedItem != null) {
                this.selectedItem.enabled = !this.selectedItem.enabled;
                notifyCallback(this.selectedItem);
                this.dismiss();
            }
        }
    }

    /**
     * Sent with id 304 so that onLocationFound recognises its own result; the three flags are
     * passed as they stand to requestLocation.
     */
    void requestCoarseLocation() {
        requestLocation(304, true, false, false);
    }
}
