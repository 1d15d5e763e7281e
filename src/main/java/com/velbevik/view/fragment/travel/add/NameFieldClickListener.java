/*
 * Moves focus into the trip name's inner EditText when the field is tapped, looking the field up
 * on the fragment at click time.
 */
package com.velbevik.view.fragment.travel.add;

import android.view.View;
import android.widget.EditText;

import com.velbevik.tools.ViewUtils;

final class NameFieldClickListener implements View.OnClickListener {

    private final TravelCreateFragment fragment;

    public NameFieldClickListener(TravelCreateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        EditText et = fragment.travelNameField.getEditText();
        ViewUtils.focusEditText(et);
    }
}
