/*
 * Handles a tap on a city row: it flips the row's enabled flag, reports the row key to the nearest
 * CityPickerListener and closes the dialog.
 */
package com.velbevik.view.fragment.picker;

import android.view.View;

import com.velbevik.tools.TextUtils2;

final class CityItemClickListener
    implements View.OnClickListener {

    private final CityListDialog.CityViewHolder holder;

    public CityItemClickListener(CityListDialog.CityViewHolder holder) {

        this.holder = holder;
    }

    @Override
    public final void onClick(final View view) {

        holder.item.enabled = !holder.item.enabled;

        // A blank key reports an empty string; any other row reports its key, not its displayed
        // label.
        String oldCity = TextUtils2.isBlank(holder.item.key) ? "" : holder.item.key;
        // notify result
        if (holder.dialog.getParentFragment() instanceof CityListDialog.CityPickerListener) {
            ((CityListDialog.CityPickerListener) holder.dialog.getParentFragment()).onCityPicked(oldCity);
        } else if (holder.dialog.getActivity() instanceof CityListDialog.CityPickerListener) {
            ((CityListDialog.CityPickerListener) holder.dialog.getActivity()).onCityPicked(oldCity);
        }
        // The dialog closes even when neither the parent fragment nor the activity implements
        // CityPickerListener, and the pick is then not reported anywhere.
        holder.dialog.dismiss();
    }
}
