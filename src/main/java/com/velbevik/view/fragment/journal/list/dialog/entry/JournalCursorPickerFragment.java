/*
 * Supplies the picker's cursor. It queries image names for the entry ids passed under KY_JEIDLOCAL
 * and, when KY_JEIDLOCAL1 names a preset entry, stores that row's index in the inherited
 * selectedPosition.
 */
package com.velbevik.view.fragment.journal.list.dialog.entry;

import android.database.Cursor;
import android.os.Bundle;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.JournalEntryQueries;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.journal.list.dialog.JournalCursorFragmentBase;

public class JournalCursorPickerFragment extends JournalCursorFragmentBase {

    @Override
    public final Cursor loadCursor() {
        Bundle arguments = getArguments();
        Cursor jeCursor = null;
        // With no arguments, or a null or empty id array, the method returns null and leaves
        // selectedPosition untouched.
        if (arguments != null) {
            String[] journalEntryIdLocals = arguments.getStringArray("KY_JEIDLOCAL");
            if (journalEntryIdLocals != null && journalEntryIdLocals.length > 0) {
                jeCursor = JournalEntryQueries.getImageNamesForIds(journalEntryIdLocals,
                        SuggestionDao.getInstance(getContext()));
                String selected = arguments.getString("KY_JEIDLOCAL1");
                if (!TextUtils2.isBlank(selected)) {
                    // Scans the rows comparing column 0 without regard to case, and the first
                    // match wins. For example, a selected "AB12" matches a row holding "ab12" at
                    // index 3, giving selectedPosition 3. With no match, selectedPosition is
                    // unchanged and the cursor is left on the last row.
                    for (int i = 0; i < jeCursor.getCount(); i++) {
                        jeCursor.moveToPosition(i);
                        if (selected.equalsIgnoreCase(jeCursor.getString(0))) {
                            selectedPosition = i;
                            break;
                        }
                    }
                }
            }
        }
        return jeCursor;
    }

}
