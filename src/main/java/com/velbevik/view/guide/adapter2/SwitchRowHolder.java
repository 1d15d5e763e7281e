/*
 * Card row with a switch showing whether geofencing is active. A tap on the row and a tap on the
 * switch both call the same onRefresh, and each bind resets the switch from
 * GeofenceManager.isGeofenceActive. The holder never writes the geofence state itself.
 */
package com.velbevik.view.guide.adapter2;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.velbevik.dao.services.location.GeofenceManager;
import com.velbevik.tools.Typefaces;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.guide.adapter.OnRefreshListener;
import com.velbevik.view.guide.model.GuideItem;
import com.tahiti.R;

public final class SwitchRowHolder extends BaseCardHolder {
	private final TextView titleView;
	private final TextView iconView;
	private final SwitchButton switchButton;

	public SwitchRowHolder(View parentView, OnRefreshListener onRefreshListener) {
		super(parentView);

		// This layout uses different view ids for the title and icon than the other card rows.
		titleView = (TextView) parentView.findViewById(R.id.itemSubjectBtn1);
		iconView = (TextView) parentView.findViewById(R.id.iconSubject1ITV);

		iconView.setTypeface(Typefaces.getAncillariesFont(parentView.getContext()));

		parentView.setOnClickListener(new RowTapListener(onRefreshListener));

		switchButton = (SwitchButton) parentView.findViewById(R.id.activeSB);
		switchButton.setOnClickListener(new SwitchTapListener(onRefreshListener));

		iconView.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public void bindRow(GuideItem item) {
		super.bindRow(item);
		iconView.setText(item.iconText);
		iconView.setTextColor(item.textColor);
		titleView.setText(item.lastUpdate);

		switchButton.setChecked(GeofenceManager.isGeofenceActive(itemView.getContext()));
	}
}
