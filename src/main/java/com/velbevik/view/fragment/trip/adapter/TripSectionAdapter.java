/*
 * Cursor adapter for a sectioned trip list whose section headers are keyed by the visit period
 * column. A header shows the upper-cased place name only for rows that have a POI item and whose
 * period is not TimeSlot.DAY. It can also scan the cursor for the starting-point row, saving and
 * restoring the shared cursor's position around the scan.
 */
package com.velbevik.view.fragment.trip.adapter;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.model.TimeSlot;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.adapter.decorator.SectionedAdapter;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.tahiti.R;

public abstract class TripSectionAdapter extends CursorRecyclerAdapter implements SectionedAdapter {

	/**
	 * Cursor position captured by saveCursorPosition; it starts at 0.
	 */
	private int savedPosition;

	public TripSectionAdapter(Cursor cursor) {
		super(cursor);
	}

	@Override
	public final long getHeaderId(int position) {
		Cursor item = (Cursor) getItem(position);
		// -1 is returned when getItem gives no cursor for the position.
		if (item == null) {
			return -1;
		}
		return DatabaseAccess.getIntColumn(item, "ZVISIT_ZPERIODTYPE");
	}

	@Override
	public final RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_list_fragment_header_row, parent, false);
		return new HeaderViewHolder(view);
	}

	@Override
	public final void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
		HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
		Cursor cursor = (Cursor) getItem(position);

		// The title is hidden first because header holders are reused. It becomes visible only
		// when the row has a POI item, its period is not TimeSlot.DAY and the name is non-blank,
		// and the name is then upper-cased with the default locale.
		headerViewHolder.titleView.setVisibility(View.GONE);
		if (DatabaseAccess.getIntColumn(cursor, "HAS_POI_ITEM") != 0) {

			if (DatabaseAccess.getIntColumn(cursor, "ZVISIT_ZPERIODTYPE") != TimeSlot.DAY.idMtrip) {
				String title = DatabaseAccess.getString(cursor, "ZA_ZNAME");

				if (!TextUtils2.isBlank(title)) {
					headerViewHolder.titleView.setVisibility(View.VISIBLE);
					headerViewHolder.titleView.setText(title.toUpperCase());
				}
			}
		}
	}

	@Override
	public final boolean isHeaderPosition(int position) {
		// view type 0 marks a section header
		return getItemViewType(position) == 0;
	}

	@Override
	public final long getItemHeaderType(int position) {
		Cursor item = (Cursor) getItem(position);
		if (item == null) {
			return -1;
		}
		return DatabaseAccess.getIntColumn(item, "ZVISIT_ZPERIODTYPE");
	}

	public final void saveCursorPosition() {
		savedPosition = cursor.getPosition();
	}

	public final void restoreCursorPosition() {
		// A saved position outside 0 to getItemCount() - 1 is ignored, and the cursor stays where
		// it is.
		if (savedPosition >= 0 && savedPosition < getItemCount()) {
			cursor.moveToPosition(savedPosition);
		}
	}

	public final int findStartingPointId() {
		Cursor cursor = this.cursor;
		// With fewer than two rows no search is made and -1 is returned.
		if (cursor.getCount() < 2) {
			return -1;
		}

		int firstPoiId = -1;
		saveCursorPosition();

		// Scanning from the end means the highest-index flagged row wins. With four rows flagged
		// at 1 and 3, the loop stops at 3 and returns that row's _id; if no row is flagged, the
		// result is -1.
		for (int i = getItemCount() - 1; i >= 0; i--) {
			if (cursor.moveToPosition(i)) {
				if (DatabaseAccess.getIntColumn(cursor, "ZPOI_IS_STARTING_POINT") == 1) {
					firstPoiId = DatabaseAccess.getIntColumn(cursor, "_id");
					break;
				}
			}
		}

		// Puts the cursor back so callers reading the current row see the same row as before the
		// search.
		restoreCursorPosition();
		return firstPoiId;
	}

	@Override
	public final boolean isStickyEnabled() {
		return true;
	}

	@Override
	public final int getSpanCount() {
		return 1;
	}

	@Override
	public final int getSectionForPosition(final int position) {
		// Each position maps to itself, both as its section and as its index within that section.
		return position;
	}

	@Override
	public final int getItemIndexInSection(final int position) {
		return position;
	}

	final class HeaderViewHolder extends RecyclerView.ViewHolder {

		public TextView titleView;

		public HeaderViewHolder(View itemView) {
			super(itemView);
			titleView = itemView.findViewById(R.id.separatorLL);
		}
	}
}
