package com.velbevik.view.fragment.trip.visititem;

import android.database.Cursor;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.poi.CursorReader;

/**
 * Base holder for rows of the visit list. bindCursor fills the fields from one cursor row, and the
 * click and drag listeners read them later.
 */
public class VisitItemHolder extends RecyclerView.ViewHolder {

    public int itemId;
    public int dayPeriod;
    public int dayNumber;
    public boolean nearby;

    /**
     * pour bien distinguer l'id d'un visit de celui de l'objet
     */
    public int visitPk;

    public int creatorId;

    public int orderInPeriod;

    protected String title;
    protected int subjectId;

    public VisitItemHolder(View itemView) {
        super(itemView);
    }

    @Override
    public String toString() {
        return " id " + itemId + " dayPeriod : " + dayPeriod + " dayNumber: " + dayNumber;
    }

    /**
     * Subclasses call this first, so title and the ids are set before they bind their own views.
     */
    public void bindCursor(Cursor cursor) {
        title = CursorReader.readText(cursor, "ZA_ZNAME");
        subjectId = DatabaseAccess.getIntColumn(cursor, "ZSUBJECT_ZIDMTRIP");
        itemId =  DatabaseAccess.getIntColumn(cursor, "_id");
        visitPk =  DatabaseAccess.getIntColumn(cursor, "ZVISIT_Z_PK");
        creatorId = DatabaseAccess.getIntColumn(cursor, "ZVISIT_ZCREATORID");
        dayNumber = DatabaseAccess.getIntColumn(cursor, "ZVISIT_ZDAYNUMBER");
        dayPeriod = DatabaseAccess.getIntColumn(cursor, "ZVISIT_ZPERIODTYPE");
        orderInPeriod = DatabaseAccess.getIntColumn(cursor, "ZVISIT_ZORDERINPERIOD");
    }
}
