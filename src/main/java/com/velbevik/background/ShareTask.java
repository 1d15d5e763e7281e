/*
 * Builds a text/html ACTION_SEND intent describing a POI and opens a share chooser for it.
 * onPreExecute checks that the activity is alive and online and posts message 143. doInBackground
 * fills an HTML template from the params, and onPostExecute posts 143 again with an argument
 * before starting the chooser. The activity is held weakly, and each step stops quietly when it is
 * gone or finishing.
 */
package com.velbevik.background;

import android.content.Intent;
import android.os.AsyncTask;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Poi;
import com.velbevik.share.ShareHelper;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.tahiti.R;

import java.lang.ref.WeakReference;

public final class ShareTask extends AsyncTask {

	private WeakReference<BaseMtripActivity> activityRef;
	
	@Override
	protected final Object doInBackground(Object[] params) {
		return buildShareIntent(params);
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		Intent shareIntent = (Intent) result;
		BaseMtripActivity activity = activityRef.get();
		if (activity == null || activity.isFinishing()) {
			return;
		} else {
			// 143 must match the id passed to postEmptyMessage in onPreExecute.
			activity.postMessageWithArg(143);
			ShareHelper.startChooser(shareIntent, activity);
			super.onPostExecute(shareIntent);
		}
	}
	
	public ShareTask(BaseMtripActivity activity) {
		activityRef = new WeakReference<BaseMtripActivity>(activity);
	}

	private Intent buildShareIntent(Object... params) {
		try {
			BaseMtripActivity activity =  activityRef.get();
			if (activity != null && !activity.isFinishing() && params != null && params.length > 0) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/html");
				// Params are: [0] the POI primary key, [1] the city and category text, [2] the
				// description, [3] the POI name, and an optional [5] subject; [4] is not read
				// here.
				Object inputPoiPk = params[0];
				SuggestionDao dao = SuggestionDao.getInstance(activity.getApplicationContext());
				// replaceAll reads $ and \ in its replacement as group references and escapes, so
				// such characters in the params can change the text or throw. DESCRIPTION_TAG uses
				// replace, which inserts the description literally. Any exception is logged, and
				// null is returned.
				shareIntent.putExtra(Intent.EXTRA_TEXT,CommonUtils.fromHtmlPlain("<p>&nbsp;</p> <div class=\"table bloc\" style=\"background: white; display: table; border-collapse: separate; background-color:white; padding: 10px; margin: 4px; border: solid 1px #CCC; -webkit-border-radius: 6px 6px 6px 6px; -moz-border-radius: 6px 6px 6px 6px; -ms-border-radius: 6px 6px 6px 6px; -o-border-radius: 6px 6px 6px 6px; border-radius: 6px 6px 6px 6px; -webkit-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -moz-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -ms-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); -o-box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); box-shadow: 1px 1px 5px rgba(0, 0, 0, 0.2); font-family: Helvetica,Sans-serif;color:#333132; \" bgcolor=\"#FFFFFF\"> <div class=\"tr\"> <div class=\"td\" style=\"float:left;\" ><a href=\"URL_POI_TAG\" style=\"color:#0877BF; font-weight:bold;font-size:15px; text-decoration:none;\"><b>POI_NAME_TAG</b></a></td><div class=\"td\" style=\"color:#999;font-size:12px;clear:both;\">CITY_CATEGORY_TAG</div> </div> <div class=\"tr\" style=\"clear:both;\"> <div class=\"td\" style=\"color:#333;font-size:14px;\">DESCRIPTION_TAG</div> </div> <div class=\"tr\"> <div class=\"td\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\"><a href=\"URL_POI_TAG\" style=\"color:#0877BF; font-weight:bold;font-size:12px;\">MORE_INFO_TAG</a></div> </div> </div></div> <p style=\"color:#CCC;font-size:11px; font-family:Arial, Helvetica, sans-serif; clear:both;\">SEND_VIA_TAG </p>".replaceAll("URL_POI_TAG",
						"http://www.island-guide.example/applications-mobiles").replaceAll("URL_PICTURE_TAG", "http://www.island-guide.example/applications-mobiles")
				.replaceAll("CITY_CATEGORY_TAG", params[1].toString()).replace("DESCRIPTION_TAG",
						params[2].toString()).replaceAll("POI_NAME_TAG", params[3].toString())
				.replaceAll("MORE_INFO_TAG", activity.getString(R.string.more))
				.replaceAll("SEND_VIA_TAG", TripHelper.getDownloadGuideText(dao))));

				// With six params the caller's subject is used. Otherwise a default subject is
				// added only when the POI keyed by params[0] has no coupon, so a POI with a coupon
				// gets no subject.
				if (params.length == 6) {
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, params[5].toString());
				} else if (!Poi.hasCoupon(dao, Integer.valueOf(inputPoiPk.toString()))) {			
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.Check_out_where_I_went_during_my_trip));			
				}
				return shareIntent;
			}
		} catch (Exception cause) {
			ExceptionReporter.logException(cause, false);
		}
		// Reached when the activity is gone or finishing, when params are empty, or when building
		// failed; onPostExecute then receives null.
		return null;
	}

	@Override
	protected final void onPreExecute() {
		BaseMtripActivity activity = activityRef.get();
		if (activity == null || activity.isFinishing()) {
			return;
		} else	if (!activity.checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
			return;
		} else {
			activity.postEmptyMessage(143);
			super.onPreExecute();
		}
	}
}
