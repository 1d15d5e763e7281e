/*
 * Makes a toggle button whose look follows both its enabled and checked state. initViews picks the
 * two background drawables and the two instruction text colours. setEnabled and setChecked then
 * swap between those backgrounds and a flat grey. Both overrides call the superclass first and
 * then adjust the background, so the grey disabled look wins whenever the view is disabled.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.tahiti.R;

public class PoiButtonIconTextViewToggle extends IconTextViewToggle {

    public PoiButtonIconTextViewToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // When the inherited enabledState flag is false, nothing beyond the superclass handling is
        // applied.
        if(!this.enabledState){
            return;
        }

        if(!enabled){
            // The background resource is cleared first so the flat colour replaces the drawable
            // instead of sitting under it.
            setBackgroundResource(0);
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ultraultraLightGreyColor_pressed));
            setTextColor(ContextCompat.getColor(getContext(), R.color.ultraultraLightGreyColor_pressed));
        } else {
            // -1 marks a background that has not been set, so nothing is restored until both
            // exist.
            if (bkgOn == -1 || bkgOff == -1) return;

            int resource = this.checked ? bkgOn : bkgOff;
            setBackgroundResource(resource);
        }
    }

    @Override
    protected final void initViews(Context context){
        super.initViews(context);

        setBkgOn(R.drawable._dialog_button_cancel_bkg_green_border_rounded);

        setBkgOff(R.drawable._dialog_button_green_rounded_radius_card_bkg);


        setInstructionTextColorOn(ContextCompat.getColor(getContext(), R.color.mainColor));
        setInstructionTextColorOff(ContextCompat.getColor(getContext(), R.color.white));
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // The superclass may have just swapped the background for the new checked state, so the
        // grey is applied again while disabled.
        if(!isEnabled()){
            setBackgroundResource(0);
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ultraultraLightGreyColor_pressed));
        }
    }
}
