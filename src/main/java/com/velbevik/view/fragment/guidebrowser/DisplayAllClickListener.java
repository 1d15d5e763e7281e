/*
 * Forwards a tap on the display-all button to the given selection dialog, whose refreshSubjects
 * toggles and reloads the subjects.
 */
package com.velbevik.view.fragment.guidebrowser;

import android.view.View;

final class DisplayAllClickListener implements View.OnClickListener {

    private final SubjectSelectionDialog dialog;

    public DisplayAllClickListener(SubjectSelectionDialog dialog) {
        this.dialog = dialog;
    }


    // Overrides

    @Override
    public final void onClick(View view) {
        this.dialog.refreshSubjects();
    }
}
