/*
 * Checks the two dates picked in the fragment off the UI thread. Back on the UI thread it either
 * warns that departure must follow arrival or opens the booking link with both dates appended.
 * compute returns a BookingParams, or null after a logged failure, and onResult casts the result
 * and acts on it.
 */
package com.velbevik.view;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.BackgroundTask;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.tahiti.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

final class DateCheckTask extends BackgroundTask {

	final BookingDateActivity activity;
	final TowDateFragment fragment;
	final String link;

	DateCheckTask(BookingDateActivity pActivity, TowDateFragment pFragment,
			String pLink) {
		activity = pActivity;
		fragment = pFragment;
		link = pLink;
	}

	@Override
	public final Object compute() throws Exception {
		return computeParams();
	}

	@Override
	public final void onResult(Object result) {
		final BookingDateActivity.BookingParams params = (BookingDateActivity.BookingParams) result;
		super.onResult(params);
		// A null result means computeParams caught and logged an exception, so nothing is shown; a
		// finishing activity gets no toast or dialog either.
		if (activity.isFinishing() || null == params) {
			return;
		}
		if (params.invalid) {
			TripHelper.showShortToastRes(R.string.Your_departure_date_must_be_after_your_arrival_date,
					activity);
		}
		else {
			// The web dialog opens only when checkInternet returns true.
			if (activity.checkInternet(R.string.No_network_is_detected)) {
				ActivityNavigator.showWebDialog(-1, -1, false, params.link,"",activity);
			}
		}
	}

	private BookingDateActivity.BookingParams computeParams() {
		try {
			final BookingDateActivity.BookingParams params = new BookingDateActivity.BookingParams();
			long arrivalDate = fragment.getArrivalMillis();
			long departureDate = fragment.getDepartureMillis();
			final Calendar checkin = Calendar.getInstance();
			checkin.setTimeInMillis(arrivalDate);
			// Both calendars are pinned to the same time of day, 01:01:01.001, so only the
			// calendar day decides the comparison. Arrival at 23:00 on day 10 and departure at
			// 08:00 on day 11 become 01:01 on days 10 and 11, which passes.
			checkin.set(Calendar.HOUR_OF_DAY,1);
			checkin.set(Calendar.MINUTE,1);
			checkin.set(Calendar.SECOND,1);
			checkin.set(Calendar.MILLISECOND,1);
			final Calendar checkout = Calendar.getInstance();
			checkout.setTimeInMillis(departureDate);
			checkout.set(Calendar.HOUR_OF_DAY,1);
			checkout.set(Calendar.MINUTE,1);
			checkout.set(Calendar.SECOND,1);
			checkout.set(Calendar.MILLISECOND,1);
			// after() is strict, so a departure on or before the arrival day is flagged invalid.
			if (!checkout.after(checkin)) {
				params.invalid = true;
			}
			else {
				SimpleDateFormat dtf = IsoDateFormats.newPlainDateFormat();
				final StringBuilder sb = new StringBuilder();
				sb.append(link);
				sb.append("&checkin=");
				// The raw millis are formatted, not the normalised calendars. The parameters start
				// with an ampersand, so they extend whatever query the link already holds.
				sb.append(dtf.format(Long.valueOf(arrivalDate)));
				sb.append("&checkout=");
				sb.append(dtf.format(Long.valueOf(departureDate)));
				params.link = sb.toString();
			}
			return params;
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
		return null;
	}
}
