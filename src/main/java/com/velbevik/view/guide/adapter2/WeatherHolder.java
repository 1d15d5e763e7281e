/*
 * Holder exposing the card's WeatherView and title view. weatherShown starts as true, and nothing
 * in this class reads or changes it.
 */
package com.velbevik.view.guide.adapter2;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.view.fragment.weather.WeatherView;
import com.tahiti.R;

public final class WeatherHolder extends RecyclerView.ViewHolder {
	public final WeatherView weatherView;
	public final TextView titleView;

	public boolean weatherShown = true;

	public WeatherHolder(View parentView) {
		super(parentView);
		weatherView = (WeatherView) parentView.findViewById(R.id.weatherView);
		titleView = (TextView) parentView.findViewById(R.id.titleNameTV);
	}
}
