/*
 * Sets the text of the TextView found under parent by id, passing the value through
 * TextUtils2.emptyIfNull; nothing happens when no view has that id.
 */
package com.velbevik.tools;

import android.view.View;
import android.widget.TextView;

public final class ViewTextSetter {

    public static void setTextById(final String stPrestationsId, final int id, final View parent){
        final TextView stPoiName = (TextView) parent.findViewById(id);
        if(stPoiName != null){
            stPoiName.setText(TextUtils2.emptyIfNull(stPrestationsId));
        }
    }
}
