/*
 * Holder for a water card that finds the title, icon, water-type icon and water-type text views
 * and exposes them as public fields. It sets no text or listeners itself.
 */
package com.velbevik.view.guide.adapter2;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tahiti.R;

public final class WaterHolder extends RecyclerView.ViewHolder {
	public final TextView titleView;
	public final TextView iconView;

	public final TextView waterTypeIconView;
	public final TextView waterTypeView;

	public WaterHolder(View parentView) {
		super(parentView);

		titleView = (TextView) parentView.findViewById(R.id.titleNameTV);
		iconView = (TextView) parentView.findViewById(R.id.iconTV);

		waterTypeIconView = (TextView) parentView.findViewById(R.id.waterTypeIconTV);
		waterTypeView = (TextView) parentView.findViewById(R.id.waterTypeTV);
	}
}
