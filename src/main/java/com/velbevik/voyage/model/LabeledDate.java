/*
 * A Date carrying a never-null label and a sort index; equality compares only the instant against
 * any Date, ignoring label and sortIndex.
 */
package com.velbevik.voyage.model;

import com.velbevik.tools.TextUtils2;

import java.util.Date;

public final class LabeledDate extends Date {
    public int sortIndex;
    public final String label;

    public LabeledDate(Date d, String label) {
        super(d.getTime());
        this.label = TextUtils2.emptyIfNull(label);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof Date) {
            return getTime() == ((Date) obj).getTime();
        }
        return false;
    }
}
