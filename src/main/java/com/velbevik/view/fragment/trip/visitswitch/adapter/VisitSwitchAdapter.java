/*
 * Binds a visit cursor to a sticky-header list. Rows with ZPOI_IS_SEPARATOR_VIEW equal to 1 become
 * header holders of type 0, other rows become PoiItemHolder rows of type 1, and ZVISIT_ZPERIODTYPE
 * gives the header id. The adapter is also the drag listener. onRowMoved writes a visit's new
 * order or period through TripVisitDao, reloads the cursor via the host and swaps it in. Drag
 * start and end change the row background, and the end of a drag touches the main trips.
 */
package com.velbevik.view.fragment.trip.visitswitch.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.PeriodTypeQueries;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.adapter.decorator.SectionedAdapter;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.velbevik.view.fragment.trip.visititem.PoiItemHolder;
import com.velbevik.view.fragment.trip.visititem.SeparatorHolder;
import com.velbevik.view.fragment.trip.visititem.VisitItemHolder;
import com.velbevik.view.fragment.trip.visitswitch.VisitRowTouchCallback;
import com.velbevik.view.fragment.trip.visitswitch.VisitSwitchHost;
import com.tahiti.R;

public final class VisitSwitchAdapter extends CursorRecyclerAdapter implements SectionedAdapter, VisitRowTouchCallback.RowListener {

    /**
     * Owner used to read the trip and reload visits after a move; the same object is handed to
     * every PoiItemHolder.
     */
    private final VisitSwitchHost host;

    public VisitSwitchAdapter(Cursor cursor, VisitSwitchHost host) {
        super(cursor);
        this.host = host;
    }

    @Override
    public int getItemViewType(int position) {
        try {
            final Cursor cursor = (Cursor) getItem(position);
            // Type 0 only for a separator row at a valid cursor position, so a null cursor or
            // position -1 counts as an item; any exception is logged and treated as a header.
            return cursor != null && cursor.getPosition() != -1 && isSeparator(cursor) ? 0 : 1;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_switch_visit_list_fragment_row, parent, false);
            return new PoiItemHolder(v, host);
        } else if (viewType == 0) {
            return createHeaderViewHolder(parent);
        } else {
            // getItemViewType yields only 0 or 1, so this branch covers any other type.
            return null;
        }
    }

    @Override
    public void bindCursorToHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
        try {
            // A closed cursor leaves the holder unbound.
            if (cursor.isClosed()) {
                return;
            }
            // The type is recomputed from the position rather than read from the holder.
            final int itemViewType = getItemViewType(position);
            if (itemViewType == 1) {
                ((PoiItemHolder) holder).bindCursor(cursor);
            } else if (itemViewType == 0) {
                bindHeaderViewHolder(holder, position);
            }
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
    }

    private boolean isSeparator(Cursor cursor) {
        if (DatabaseAccess.getIntColumn(cursor, "ZPOI_IS_SEPARATOR_VIEW") == 1) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isStickyEnabled() {
        return true;
    }

    @Override
    public int getSpanCount() {
        return 1;
    }

    @Override
    public long getHeaderId(int position) {
        final Cursor item = (Cursor) getItem(position);
        // -1 when there is no item; otherwise the period type, so all rows of one period share one
        // header id.
        return item == null ? -1 : DatabaseAccess.getIntColumn(item, "ZVISIT_ZPERIODTYPE");
    }

    @Override
    public int getSectionForPosition(int position) {
        return position;
    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
        View separatorRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_activity_header_switch_row, parent, false);
        return new SeparatorHolder(separatorRow);
    }

    @Override
    public void bindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SeparatorHolder holder = (SeparatorHolder) viewHolder;
        holder.bindCursor((Cursor) getItem(position));
    }

    @Override
    public boolean isHeaderPosition(int position) {
        return getItemViewType(position) == 0;
    }

    @Override
    public int getItemIndexInSection(int position) {
        return position;
    }

    @Override
    public long getItemHeaderType(int position) {
        final Cursor item = (Cursor) getItem(position);
        return item == null ? -1 : DatabaseAccess.getIntColumn(item, "ZVISIT_ZPERIODTYPE");
    }

    @Override
    public void onRowMoved(@NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target, @NonNull Context context) {
        int targetDayPeriod;

        // Both holders are cast to VisitItemHolder, so only holders of that type may reach this
        // method.
        VisitItemHolder src = (VisitItemHolder) source;
        VisitItemHolder tgt = (VisitItemHolder) target;
        int sourcePosition = source.getAdapterPosition();
        int destinationPosition = target.getAdapterPosition();

        getClass().getName();
        Trip trip = host.getTrip();
        int dayNumber = trip.dayNumber;
        int srcTargetPeriodType = src.dayPeriod;
        int tgtTargetPeriodType = tgt.dayPeriod;
        int srcTargetOrderInPeriod = src.orderInPeriod;
        int tgtTargetOrderInPeriod = tgt.orderInPeriod;
        // By default the dragged visit goes to the target row's period.
        targetDayPeriod = tgtTargetPeriodType;
        int tgtMainPosition = tgt.itemId;
        int srcMainPosition = src.itemId;
        SuggestionDao suggestionDao = SuggestionDao.getInstance(context);
        // When both ids are non-negative, the two visits trade period and order.
        if (srcMainPosition >= 0 && tgtMainPosition >= 0) {
            //swapping visits
            if (srcTargetOrderInPeriod == tgtTargetOrderInPeriod) {
                // Equal orders would leave both visits unchanged, so the source gets the next one:
                // with both at 2, the source takes 3 and the target keeps 2.
                tgtTargetOrderInPeriod++;
            }
            TripVisitDao.updateVisitOrder(srcMainPosition, tgtTargetOrderInPeriod, dayNumber, targetDayPeriod, trip.pk, suggestionDao);
            TripVisitDao.updateVisitOrder(tgtMainPosition, srcTargetOrderInPeriod, dayNumber, srcTargetPeriodType, trip.pk, suggestionDao);
            Cursor newCursor = host.loadVisits();
            swapCursor(newCursor);
        } else if (srcMainPosition >= 0 && tgtMainPosition < -1) {
            // Within the same period at a different order, the visit moves instead to the period
            // that PeriodTypeQueries reports as preceding the source's.
            if (srcTargetPeriodType == tgtTargetPeriodType && srcTargetOrderInPeriod != tgtTargetOrderInPeriod) {
                final int targetPeriodType = PeriodTypeQueries.getPreviousPeriodType(suggestionDao, srcTargetPeriodType);
                targetDayPeriod = targetPeriodType;
            }
            // When hasVisitAt reports the visit already at that day and period, nothing is
            // written, although the cursor is still reloaded.
            final boolean hasVisitAt = TripVisitDao.hasVisitAt(suggestionDao, srcMainPosition, dayNumber, targetDayPeriod, trip.pk);
            if (!hasVisitAt) {
                // An upward drag appends the visit after the period's last order (max 4 gives 5);
                // a downward drag reorders the period first and then gives the visit order 1.
                if (destinationPosition < sourcePosition) {
                    final int newMax = TripVisitDao.queryMaxOrderInPeriod(dayNumber, targetDayPeriod, trip.pk, suggestionDao) + 1;
                    TripVisitDao.updateVisitOrderAndPeriod(srcMainPosition, newMax, dayNumber, targetDayPeriod, srcTargetPeriodType, trip.pk, suggestionDao);
                } else {
                    TripVisitDao.reorderVisitsInPeriod(suggestionDao, dayNumber, targetDayPeriod, trip.pk);
                    TripVisitDao.updateVisitOrderAndPeriod(srcMainPosition, 1, dayNumber, targetDayPeriod, srcTargetPeriodType, trip.pk, suggestionDao);
                }
            }
            Cursor newCursor = host.loadVisits();
            swapCursor(newCursor);
        }
        // Runs on every move, whether or not any branch changed the data.
        notifyDataSetChanged();
    }

    @Override
    public void onDragStarted(@NonNull RecyclerView.ViewHolder source) {
        final PoiItemHolder sourceHolder = (PoiItemHolder) source;
        // Marks the dragged row with the holder's disabled colour until onDragFinished restores
        // the selectable background.
        sourceHolder.contentLayout.setBackgroundColor(sourceHolder.disabledColor);
    }

    @Override
    public void onDragFinished(@NonNull RecyclerView.ViewHolder source) {
        PoiItemHolder src = (PoiItemHolder) source;
        src.contentLayout.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection);
        // After each drop, Trip.touchMainTrips runs against the SuggestionDao for the row's
        // context.
        Trip.touchMainTrips(SuggestionDao.getInstance(source.itemView.getContext()));
    }
}
