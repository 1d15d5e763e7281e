// Stand-in for SKAnnotationView of the SKMaps SDK: the view that shows an annotation.
package com.skobbler.ngx.map;

import android.view.View;

/**
 * A marker's view, with an identifier under which equal views may be shared.
 */
public class SKAnnotationView {
    private View view;
    private String reuseIdentifier;

    public void setView(View view) {
        this.view = view;
    }

    public void setReuseIdentifierWithId(String reuseIdentifier) {
        this.reuseIdentifier = reuseIdentifier;
    }

    public String getReuseIdentifierWithId() {
        return reuseIdentifier;
    }
}
