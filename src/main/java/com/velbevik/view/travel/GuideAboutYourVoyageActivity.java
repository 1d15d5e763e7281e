/*
 * Shows the text from the launching intent's "KY_TEXT" extra in the descriptionTV view of the
 * guide_about_your_voyage layout, and logs an "About travel" screen view. The activity finishes
 * when its flow exits.
 */
package com.velbevik.view.travel;

import android.os.Bundle;
import android.widget.TextView;

import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.view.BaseMtripActivity;
import com.tahiti.R;

public class GuideAboutYourVoyageActivity extends BaseMtripActivity {


	@Override
	public final void initGeneratedState(Bundle savedInstanceState) {
		super.initGeneratedState(savedInstanceState);
		setContentView(R.layout.guide_about_your_voyage);

		AnalyticsReporter.logActivityView("About travel");

		((TextView)findViewById(R.id.descriptionTV)).setText(getIntent().getStringExtra("KY_TEXT"));
	}

	@Override public final void exitFlow() {
		finish();
	}
}
