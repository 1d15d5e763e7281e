package com.velbevik.view.fragment.trip.visititem;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.poi.CursorReader;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.MapManager;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.fragment.trip.itinerary.PoiViewHolder;
import com.velbevik.view.fragment.trip.visitswitch.VisitSwitchHost;
import com.tahiti.R;

/**
 * Row for one place in a visit period. Drag and click are both allowed only for visits with no
 * creator id or created by the current user.
 */
public final class PoiItemHolder extends VisitItemHolder {

    final int userId;
    public final int disabledColor;

    public final View contentLayout;
    private final TextView titleView;
    private final TextView categoryView;
    private final PositionImageView photoView;
    private final View dragButton;

    private final boolean showCategory;

    public PoiItemHolder(View itemView, VisitSwitchHost callback) {
        super(itemView);
        contentLayout = itemView.findViewById(R.id.contentLayoutLL);
        titleView = itemView.findViewById(R.id.poiTitleTV);
        categoryView = itemView.findViewById(R.id.poiCategoryTV);
        photoView = itemView.findViewById(R.id.photoIV);
        dragButton = itemView.findViewById(R.id.dragBtn);
        Context context = itemView.getContext();
        // Read once per holder and compared with creatorId on every bind and click.
        userId = AppSettings.getShareId(context);
        showCategory = MapManager.obtain(context).showLabels;

        disabledColor = ContextCompat.getColor(context, R.color.view_edit_disable_mode);

        dragButton.setOnTouchListener(new DragTouchListener(this, callback));
        itemView.setOnClickListener(new ItemClickListener(this, callback));
    }

    @Override
    public final String toString() {
        // Gives the shown title, or falls back to the base id text when the title view is missing.
        return titleView != null ? titleView.getText().toString() : super.toString();
    }

    @Override
    public final void bindCursor(Cursor cursor) {
        super.bindCursor(cursor);
        // nearby is true only when the row carries coordinates that pass validation.
        nearby = CoordinateValidator.isValidCoordinate(CursorReader.readDouble(cursor, "ZA_ZLATITUDE"), CursorReader.readDouble(cursor, "ZA_ZLONGITUDE"));
        visitPk = DatabaseAccess.getIntColumn(cursor, "ZVISIT_Z_PK");
        creatorId = DatabaseAccess.getIntColumn(cursor, "ZVISIT_ZCREATORID");
        // A creatorId of 0 or less counts as editable. Keep this rule in step with
        // ItemClickListener, or rows could be dragged but not opened, or the reverse.
        dragButton.setVisibility((creatorId <= 0 || creatorId == userId) ? View.VISIBLE : View.GONE);
        photoView.setSymbole(DatabaseAccess.getString(cursor, "ZSYMBOL"));
        ImageLoader.load(photoView, DatabaseAccess.getString(cursor, "ZA_ZPICTURE"), -1);
        titleView.setText(title);
        PoiViewHolder.bindCategory(categoryView, showCategory, cursor);
    }
}
