/*
 * A RecyclerView cursor adapter that can insert a leading header, a trailing footer and
 * section-header rows among the cursor rows. getItemCount adds these extra rows. getItemViewType
 * and isHeaderPosition classify a position, and getItemIndexInSection maps an adapter position
 * back to a cursor row. The number of section rows comes from the cursor's SECTION_COUNT column on
 * swapCursor. The Section map given to setSections supplies each section's row count and starting
 * position. Per-position view types are cached and cleared only by setSections and clearSections.
 * Sections switch on only if a non-empty map is already set, so setSections must come before
 * setSectionsEnabled.
 */
package com.velbevik.view.component.sectioned;

import android.database.Cursor;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.velbevik.tools.TextUtils2;
import com.velbevik.view.adapter.decorator.SectionedAdapter;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.tahiti.R;

public abstract class SectionedCursorAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter<VH> implements SectionedAdapter<VH> {
    /**
     * Maps an adapter position to its getSectionViewType result; -1 marks a position not yet
     * computed.
     */
    private final SparseIntArray viewTypeCache = new SparseIntArray();
    private int columnCount;
    private boolean showEmptySections = false;
    private boolean sectionsEnabled = false;
    public boolean footerEnabled = false;
    private boolean headerEnabled = false;
    /**
     * Walked with valueAt in ascending key order; getItemId looks a header position up with
     * indexOfKey.
     */
    private SparseArray<Section> sections = new SparseArray<>();
    /**
     * Number of section-header rows added to the item count, read from SECTION_COUNT.
     */
    private int sectionCount = 0;

    public SectionedCursorAdapter(Cursor cursor, int columnCount) {
        super(cursor);
        this.columnCount = columnCount;
    }

    public SectionedCursorAdapter() {
        this(null, 1);
        columnCount = 1;
    }

    protected abstract long getItemIdForCursor(Cursor cursor);

    /**
     * The old map object is cleared in place, so a caller still holding it sees it empty. Cached
     * view types are dropped so they are recomputed, and sectionsEnabled is left unchanged.
     */
    public final void setSections(SparseArray<Section> sections1) {
        if (sections != null) {
            sections.clear();
        }
        if (viewTypeCache != null)
            viewTypeCache.clear();
        sections = sections1;
    }

    @Override
    public int getItemViewType(int position) {
        // The leading header is checked first, so position 0 is never reported as the footer or a
        // section header while the header is on.
        if (isLeadingHeader(position))
            return -10033;
        else if (isFooterPosition(position))
            return -1003;
        else if (isHeaderPosition(position))
            return 0;
        else
            return 1001;
    }

    private boolean isLeadingHeader(int position) {
        return headerEnabled && position == 0;
    }

    private boolean isFooterPosition(int position) {
        return footerEnabled && position == getItemCount() - 1;
    }

    // -1000: section header, -1001: empty section header, -1002: no section header
    private int getSectionViewType(int position) {
        int offset = 0;
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.valueAt(i);
            int sectionItemCount = section.count;
            if (position == i + offset) {
                return (showEmptySections && sectionItemCount <= 0) ? -1001 : -1000;
            } else if (section.position <= position && i != sections.size() - 1) {
                offset += sectionItemCount;
            } else {
                break;
            }
        }

        return -1002;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // The plain cursor binding is used only when no extra rows exist. Otherwise
        // bindCursorToHolder receives the raw adapter position.
        if (!sectionsEnabled && !footerEnabled && !headerEnabled)
            super.onBindViewHolder(holder, position);
        else
            bindCursorToHolder(holder, cursor, position);
    }

    @Override
    public long getItemId(int position) {
        // The leading header and the footer get fixed negative ids. Section headers count down
        // from Integer.MAX_VALUE by section index. Item rows use the cursor id at the row index
        // that getItemIndexInSection maps to.
        if (headerEnabled && position == 0) {
            return -40042523L;
        } else if (footerEnabled && position == getItemCount() - 1) {
            return -4004252L;
        } else if (isHeaderPosition(position)) {
            return Integer.MAX_VALUE - sections.indexOfKey(position);
        } else {
            return super.getItemId(getItemIndexInSection(position));
        }
    }

    @Override
    public int getItemCount() {
        // Example: 10 cursor rows, sectionCount 2, with both footer and header on, gives 10+2+1+1
        // = 14.
        int count = super.getItemCount();
        if (!sectionsEnabled)
            return count + (footerEnabled ? 1 : 0) + (headerEnabled ? 1 : 0);
        else
            return count + sectionCount + (footerEnabled ? 1 : 0) + (headerEnabled ? 1 : 0);
    }


    /**
     * Swaps in a new Cursor. When sections are enabled, the number of section
     * rows is read from the cursor's {@code SECTION_COUNT} column.
     *
     * @param cursor The new cursor to be used.
     * @return the result of the parent implementation.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        // sectionCount is refreshed only while sections are enabled; otherwise the old value is
        // kept.
        if (sectionsEnabled) {
            int newCount = 0;

            if (sectionsEnabled && cursor != null && cursor.getCount() > 0) {
                if (cursor.getPosition() == -1) {
                    // An unpositioned cursor is moved to its first row so getInt can read it, and
                    // the cursor is left there.
                    cursor.moveToFirst();
                }
                final int index = cursor.getColumnIndex("SECTION_COUNT");
                // A missing column gives 0 section rows, and a negative value is clamped to 0.
                if (index != -1)
                    newCount = Math.max(0, cursor.getInt(index));
            }

            sectionCount = Math.max(0, newCount);
        }
        return super.swapCursor(cursor);
    }

    @Override
    public final boolean isHeaderPosition(int position) {
        // Leading-header and footer positions are never section headers.
        if (!sectionsEnabled || isFooterPosition(position) || isLeadingHeader(position))
            return false;

        // view types are cached per position
        int type = viewTypeCache.get(position, -1);
        if (type == -1) {
            type = getSectionViewType(position);
            viewTypeCache.put(position, type);
        }

        // True for -1000, and for -1001 only while showEmptySections is on.
        return ((type != -1002) && !(type == -1001 && !showEmptySections));
    }

    /**
     * The argument is an adapter position, and the result is its cursor row index.
     */
    @Override
    public final int getSectionForPosition(int section) {
        return getItemIndexInSection(section);
    }

    @Override
    public final boolean isStickyEnabled() {
        return sectionsEnabled;
    }

    public final void setSectionsEnabled(boolean enabled) {
        // Passing true with a null or empty map leaves sections off. Later clearing the map does
        // not switch them off.
        this.sectionsEnabled = enabled && (sections != null && sections.size() > 0);
    }

    @Override
    public final long getHeaderId(int position) {
        // The cursor is moved to the given index; -1001 is returned if there is no cursor or that
        // row is out of range.
        if (cursor == null || !cursor.moveToPosition(position))
            return -1001L;

        return getItemIdForCursor(cursor);
    }

    @Override
    public final int getItemIndexInSection(int position) {
        // Without sections, only the leading header shifts rows, so position 3 maps to row 2.
        if (!sectionsEnabled)
            return position + (headerEnabled && position > 0 ? -1 : 0);

        final int sectionCount = sections.size();
        int offset = 0;
        int i = 0;
        // Example with (3, 0) and (2, 4): position 2 reaches i=1, where 4 > 2 steps i back to 0,
        // giving 2-0-1 = row 1. Position 6 ends at the last section with i=1, giving 6-1-1 = row
        // 4.
        while (i < sectionCount) {
            Section section = sections.valueAt(i);
            if (position == offset + i || section.position > position) {
                i--;
            } else if (i != sectionCount - 1) {
                offset += section.count;
                i++;
                continue;
            }
            return position - i - 1;
        }

        // Reached only when the map is empty, for instance after clearSections with sections still
        // enabled.
        return position + (headerEnabled ? -1 : 0);
    }

    /**
     * Returns the header id at {@code position}.
     *
     * @param adapterPosition adapter position to query
     * @return the id of the header at index {@code position}
     */
    @Override
    public final long getItemHeaderType(int adapterPosition) {
        // The adapter position goes to getHeaderId unchanged, so the cursor is moved to that same
        // index with no header rows subtracted.
        return getHeaderId(adapterPosition);
    }

    @Override
    public final int getSpanCount() {
        // This is the column count from the constructor, 1 for the no-argument constructor.
        return columnCount;
    }

    /**
     * Unlike setSections, this keeps the same map object; sectionsEnabled is unchanged.
     */
    public final void clearSections() {
        if (sections != null) {
            sections.clear();
        }
        if (viewTypeCache != null)
            viewTypeCache.clear();
    }

    /**
     * count is the number of rows in the section. position is compared with adapter positions
     * while sections are walked.
     */
    public static final class Section {
        int count;
        int position;

        public Section(int count, int position) {
            this.count = count;
            this.position = position;
        }
    }

    public static final class FooterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView textView;

        public FooterViewHolder(View footerView) {
            super(footerView);
            StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT, StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT);
            // Full span makes the footer stretch across every column of a staggered grid.
            layoutParams.setFullSpan(true);
            footerView.setLayoutParams(layoutParams);
        }

        @Override
        public final void onClick(View v) {
            // The tag holds the string id currently shown, with footer_top_text given to
            // TextUtils2.toInt as the fallback. Each click swaps between the two strings and
            // stores the new id back in the tag.
            int currentTextId = TextUtils2.toInt(textView.getTag(), R.string.footer_top_text);
            int value = currentTextId == R.string.read_more___ ? R.string.footer_top_text : R.string.read_more___;
            textView.setText(value);
            textView.setTag(value);
        }

    }
}
