/*
 * Emergency-numbers card with four rows (country, police, ambulance and fire), each pairing a
 * layout with a phone text view. The constructor finds the views and makes each layout dial its
 * own number. The dial listeners read the phone text only when tapped, so the number dialled is
 * whatever text the view holds at that moment.
 */
package com.velbevik.view.guide.adapter2;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tahiti.R;

public final class EmergencyHolder extends RecyclerView.ViewHolder {
	public final TextView titleView;
	public final TextView iconView;

	public final View countryLayout;
	public final View policeLayout;
	public final View ambulanceLayout;
	public final View fireLayout;

	public final TextView countryPhoneView;
	public final TextView policePhoneView;
	public final TextView ambulancePhoneView;
	public final TextView firePhoneView;

	public EmergencyHolder(View parentView) {
		super(parentView);

		titleView = (TextView) parentView.findViewById(R.id.titleNameTV);
		iconView = (TextView) parentView.findViewById(R.id.iconTV);

		countryLayout = parentView.findViewById(R.id.countryLL);
		policeLayout = parentView.findViewById(R.id.policeLL);
		ambulanceLayout = parentView.findViewById(R.id.ambulanceLL);
		fireLayout = parentView.findViewById(R.id.fireLL);

		countryPhoneView = (TextView) parentView.findViewById(R.id.countryPhoneTV);
		policePhoneView = (TextView) parentView.findViewById(R.id.policePhoneTV);
		ambulancePhoneView = (TextView) parentView.findViewById(R.id.ambulancePhoneTV);
		firePhoneView = (TextView) parentView.findViewById(R.id.firePhoneTV);

		// One dial listener per row, each holding this holder.
		countryLayout.setOnClickListener(new CountryDialListener(this));
		policeLayout.setOnClickListener(new PoliceDialListener(this));
		ambulanceLayout.setOnClickListener(new AmbulanceDialListener(this));
		fireLayout.setOnClickListener(new FireDialListener(this));
	}
}
