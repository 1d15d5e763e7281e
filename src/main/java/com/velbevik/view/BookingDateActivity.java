/*
 * Shows a date-picking screen for a booking link. It seeds the date fragment with the arrival and
 * departure stored in app settings, shows the place name from the intent, and builds the next
 * button's listener from the fragment and link. checkDates passes those same three values to
 * DateCheckTask on a background thread, which fills a BookingParams.
 */
package com.velbevik.view;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velbevik.background.AsyncRunner;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.tahiti.R;

public class BookingDateActivity extends BaseMtripActivity {


	@Override
	protected final void initGeneratedState(Bundle pSavedInstanceState) {
		super.initGeneratedState(pSavedInstanceState);
		setContentView(R.layout.guide_booking_date);
		final String link = getIntent().getStringExtra("LINK_KEY");
		FragmentManager fm = getSupportFragmentManager();
		final TowDateFragment fragment = (TowDateFragment) fm.findFragmentById(R.id.dateFragment);
		View nextBtn = findViewById(R.id.nextBtn);
		nextBtn.setOnClickListener(new DateClickListener(this,fragment, link));
		final AppSettings settings = AppSettings.getInstance(getApplicationContext());
		// Both keys default to -1 when nothing is stored, and the fragment receives that value as
		// it is.
		long arrival = settings.getLong("CHECKING", -1);
		long departure = settings.getLong("CHECKOUT", -1);
		fragment.setDates(arrival, departure, true, getApplicationContext());
		final TextView poiNameTv =  (TextView) findViewById(R.id.poiNameTv);
		final String poiName = getIntent().getStringExtra("facebook-session");
		poiNameTv.setText(poiName);
	}

	@Override
	public final void exitFlow() {
		finish();
	}

	static void checkDates(BookingDateActivity pActivity, TowDateFragment pFragment, String pLink) {
		AsyncRunner.runInBackground(new DateCheckTask(pActivity, pFragment, pLink));
	}

	static final class BookingParams {
		/**
		 * Set when the departure day is not after the arrival day, and link is then left null.
		 */
		boolean invalid;
		String link;
	}
}
