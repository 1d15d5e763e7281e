/*
 * Builds one journal list row from the current cursor row, reading entry, journal, creator and
 * linked point-of-interest columns and preformatting an hour text and a weekday-date text.
 * resolveType folds the stored type string, text, image names and link columns into one integer
 * code, and hasPoiLink serves several of its checks. rowId doubles as the key exposed to
 * ItemDiffCallback; the no-argument constructor reads nothing.
 */
package com.velbevik.view.fragment.journal.model;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.poi.CursorReader;
import com.velbevik.poi.ItemDiffCallback;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class JournalEntry extends com.velbevik.dao.journal.JournalEntry implements ItemDiffCallback.Identifiable {
    public int rowId;

    public final boolean valid;
    public boolean selected;
    public String smbName, poiName, poiImageFileName, dateText, dateTimeText;
    public int entryType;
    public int imageTripId;

    @Override
    public final int getItemKey() {
        return rowId;
    }

    /**
     * Reads only the row the caller has positioned the cursor on; hourFormat is applied to ZTIME
     * after DateUtil.convertTimeZone, and context is used only to format ZDATE.
     */
    public JournalEntry(SimpleDateFormat hourFormat, Cursor cursor, Context context) {
        valid = false;
        rowId = DatabaseAccess.getIntColumn(cursor, "_ROWID");
        poiId = DatabaseAccess.getIntColumn(cursor, "ZPOI_PK");
        idLocal = DatabaseAccess.getString(cursor, "_id");
        imageFileName = DatabaseAccess.getString(cursor, "ZTRIPJOURNALENTRY_ZIMAGEFILENAME");
        videoFileName = DatabaseAccess.getString(cursor, "ZTRIPJOURNALENTRY_ZVIDEOFILENAME");
        journalIdShare = DatabaseAccess.getIntColumn(cursor, "ZJOURNAL_ZIDSHARE");
        presigned_url = DatabaseAccess.getString(cursor, "ZTRIPJOURNALENTRY_ZURL");

        idShare = DatabaseAccess.getIntColumn(cursor, "ZTRIPJOURNALENTRY_ZIDSHARE");

        // Point-of-interest image fields are read only when the entry has no image of its own;
        // otherwise poiImageFileName stays null and imageTripId stays 0.
        if (TextUtils2.isBlank(imageFileName)) {
            poiImageFileName = DatabaseAccess.getString(cursor, "ZTRIPJOURNALENTRY_ZIMAGEPOIFILENAME");
            imageTripId = DatabaseAccess.getIntColumn(cursor, "ZTRIPJOURNALENTRY_ZIMAGEIMTRIP");
        }

        poiName = CursorReader.readText(cursor, "ZTRIPJOURNALENTRY_ZPOINAME");
        creatorId = DatabaseAccess.getIntColumn(cursor, "ZTRIPJOURNALENTRY_ZCREATORID");
        creatorName = CursorReader.readText(cursor, "ZTRIPJOURNALENTRY_ZCREATORNAME");
        text = DatabaseAccess.getString(cursor, "ZTRIPJOURNALENTRY_ZTEXT");
        smbName = CursorReader.readText(cursor, "ZTRIPJOURNALENTRY_ZSBJSMB");
        dateText = hourFormat.format(new Date(DateUtil.convertTimeZone(new Date(CursorReader.readLong(cursor,
                "ZTRIPJOURNALENTRY_ZTIME")).getTime(), true)));
        entryType = resolveType(cursor);
        isSynced = CursorReader.readBoolean(cursor, "ZTRIPJOURNALENTRY_ZISSYNC");
        updatedAt = CursorReader.readLong(cursor, "ZTRIPJOURNALENTRY_ZUPDATEDAT");

        // Any failure while parsing or formatting ZDATE, including a missing or malformed value,
        // is logged and leaves dateTimeText empty instead of failing the whole row.
        try {
            dateTimeText = DateUtils.formatDateTime(context, IsoDateFormats.newDefaultDateFormat().parse(
                    DatabaseAccess.getString(cursor, "ZTRIPJOURNALENTRY_ZDATE")).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            dateTimeText = "";
        }
    }

    /**
     * Video returns 7 at once. Otherwise, in order: picture with text gives 4; text with a link
     * gives 22; picture with a link gives 3; own or POI image name with a link gives 3; any other
     * linked row gives 22; unlinked rows keep 1 for picture, 2 otherwise. Example: a non-picture
     * row, blank text, no image names, ZPOI_PK 5 reaches the final link check and gets 22. Read
     * errors are logged and give -1.
     */
    private static int resolveType(final Cursor cursor) {
        try {
            final String rawType = DatabaseAccess.getString(cursor, "ZTRIPJOURNALENTRY_ZTYPE");

            int type;
            if ("picture".equalsIgnoreCase(rawType)) {
                type = 1;
            } else if ("video".equalsIgnoreCase(rawType)) {
                type = 7;
            } else {
                type = 2;
            }
            if (type == 7) {
                return 7;
            }
            final boolean hasDescription = !TextUtils2.isBlank(DatabaseAccess.getString(cursor, "ZTRIPJOURNALENTRY_ZTEXT"));
            if (type == 1 && hasDescription) {
                return 4;
            } else if (hasDescription && hasPoiLink(cursor)) {
                return 22;
            } else if (type == 1 && hasPoiLink(cursor)) {
                return 3;
            } else if ((!TextUtils2.isBlank(DatabaseAccess.getString(cursor, "ZTRIPJOURNALENTRY_ZIMAGEFILENAME"))
                    || !TextUtils2.isBlank(DatabaseAccess.getString(cursor, "ZTRIPJOURNALENTRY_ZIMAGEPOIFILENAME"))) && hasPoiLink(cursor)) {
                return 3;
            }

            if (hasPoiLink(cursor)) {
                return 22;
            }

            return type;
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return -1;
        }
    }

    /**
     * True when any of the three numeric ids is positive or the local id is non-blank; zero or
     * negative ids count as no link.
     */
    private static boolean hasPoiLink(Cursor cursor) {
        return DatabaseAccess.getIntColumn(cursor, "ZPOI_PK") > 0
                || DatabaseAccess.getIntColumn(cursor, "ZTRIPJOURNALENTRY_ZPOIIDMTRIP") > 0
                || DatabaseAccess.getIntColumn(cursor, "ZTRIPJOURNALENTRY_ZPOIIDSHARE") > 0
                || !TextUtils2.isBlank(DatabaseAccess.getString(cursor, "ZTRIPJOURNALENTRY_ZPOIIDLOCAL"));
    }

    public JournalEntry() {
        valid = false;
    }
}
