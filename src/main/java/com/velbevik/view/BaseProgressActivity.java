/*
 * Splash-layout screen whose second local receiver, separate from the parents' receivers, sends
 * each intent to handleProgressIntent while the screen is resumed. That method closes, resets
 * guide data, reports errors or updates the progress bar, percent text and speed text depending on
 * fbMode, then calls the afterProgressIntent hook. initGeneratedState binds the views that mode
 * 124 writes. Back closes with RESULT_CANCELED, and enableSync starts a download through
 * DownloadLauncher.
 */
package com.velbevik.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.StringFormatter;
import com.tahiti.R;

/**
 * Base screen that shows the download progress received through the
 * ba1.com.tahiti local broadcast.
 */
public abstract class BaseProgressActivity extends BaseMtripActivity {

	private IntentFilter actionFilter = new IntentFilter("ba1.com.tahiti");

	private ProgressBar progressBar;
	private TextView infoText;

	// speedText could be null only if we did override initGeneratedState
	private TextView speedText;

	@Override
	public void onDestroy() {
		super.onDestroy();
	
		receiver2 = null;
		progressBar = null;
		infoText = null;
		actionFilter = null;
		speedText = null;
	}

	@Override
	public void exitFlow() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver2, actionFilter);
	}

	@Override
	public final void enableSync() {
		DownloadLauncher.startDownload(getApplicationContext(), true);
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver2);
	}
	
	protected final void handleProgressIntent(final android.content.Intent intent) {

		// Null intents and a finishing activity are ignored, and afterProgressIntent is then not
		// called either.
		if (isFinishing() || intent == null) {
			return;
		}

		switch (intent.getIntExtra("fbMode", -1)) {
		// 125 closes with RESULT_CANCELED. Modes 122, 126 and 128 all call resetGuideData, which
		// by default reapplies the language through AppSettings.
		case 125 :
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		case 121 :
			showDownloadError(intent);
			break;
		case 121121 :
			showLoadingDialog(com.velbevik.tools.ViewUtils.getSettingsLabel(getApplicationContext()),
					getString(R.string.try_again),
					getString(R.string.We_need_to_download_guide_s_data) + "\n" +
					getString(R.string.Do_you_want_to_proceed_now__));
			break;
		case 122 :
		case 128 :
		{
			resetGuideData();
			break;
		}
		case 130 :
		{
			showStorageSettingsDialog(intent.getStringExtra("BRODCAST_INFO_INTENT"));
			break;
		}
		case 126 :
		{
			resetGuideData();
			break;
		}
		case 131 :
		{
			showDownloadError(intent);
			break;
		}
		case 124 :
		{
			// [0] total, [1] done, optional [2] speed
			double[] tab = intent.getDoubleArrayExtra("BRODCAST_INFO_INTENT");
			// A done count above total is replaced by 1 of 2; for example, total 10 and done 12
			// shows 50%. Total 200 and done 50 sets max 200, progress 50 and 25%. Total and done
			// both 0 give NaN, which casts to 0, so the text is hidden.
			if (tab[0] < tab[1]) {
				tab[0] = 2;
				tab[1] = 1;
			}
			progressBar.setMax((int) Math.round(tab[0]));      
			progressBar.setProgress((int) Math.round(tab[1]));
			int perc = (int) ((tab[1] / tab[0]) * 100);
			infoText.setText(StringFormatter.format(getApplicationContext(), "%d%% %s", perc, ""));
			// 0% hides the text rather than showing "0%".
			if (perc == 0)
			{
				infoText.setVisibility(View.GONE);
			} else {
				infoText.setVisibility(View.VISIBLE);
			}
			
			if (speedText != null) {
				if (tab.length > 2) {
					// The optional third value is truncated to int before formatting, and without
					// it the speed text is cleared.
					speedText.setText(CommonUtils.formatRate((int) tab[2], getApplicationContext()));
				} else {
					speedText.setText("");
				}
			}
			break;
		}
		default :
			break;
		}
		
		afterProgressIntent(intent);
	}

	protected void afterProgressIntent(Intent intent) {
	}
	
	protected void resetGuideData() {
		AppSettings.updateLanguage(getApplicationContext(), SuggestionDao.getInstance(getApplicationContext()));
	}

	@Override
	public void initGeneratedState(Bundle savedInstanceState) {
		super.initGeneratedState(savedInstanceState);
		setContentView(R.layout.guide_container_guide_splash_screen_activity);

		setVisible(false);
		infoText = (TextView) findViewById(R.id.infoDlTV);
		infoText.setText("");
		
		speedText = (TextView) findViewById(R.id.speedTV);
		speedText.setText("");
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(true);
	}
	
	private BroadcastReceiver receiver2 = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context arg0, Intent intent) {
			// Exceptions from handling, such as a missing progress array for mode 124, are
			// reported instead of escaping onReceive.
			try {
				handleProgressIntent(intent);
			} catch (Exception e) {
				ExceptionReporter.logException(e, false);
			}
		}
	};
}
