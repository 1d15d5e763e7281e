/*
 * Runs the save button's task for ExpenseEditFragment: isReady checks the form, doInBackground
 * copies the fields into the fragment's expense and saves it locally, and onResult either finishes
 * the edit or first uploads the receipt image to S3. Every step reads and writes the fragment's
 * package-private fields, so it depends on the fragment's views and loaded expense being present.
 * onResult returns false on every path, with finishing signalled through finishEdit instead.
 */
package com.velbevik.view.fragment.expense;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.google.android.material.snackbar.Snackbar;
import com.velbevik.ActivityNavigator;
import com.velbevik.dao.BitmapHelper;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.http.HttpResponse;
import com.velbevik.cdn.ImageUrls;
import com.velbevik.expense.ExpenseRepository;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CdnUploader;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.DateUtil;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.tahiti.R;

import java.io.File;
import java.util.Date;
import java.util.UUID;

/**
 * Manage the logic for save/upload and react to the user facing the save button
 */
final class ExpenseSaveController implements WaitingButton.WaitingTask {

	/**
	 * The view fragment
	 */
	final ExpenseEditFragment fragment;

	/**
	 * Constructor with field setting
	 * 
	 * @param fragment the view fragment
	 */
	ExpenseSaveController(ExpenseEditFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final boolean onResult(Object result) {
		// The result is the HttpResponse built by buildResult on the background thread.
		return saveAndUpload((HttpResponse) result);
	}

	@Override
	public final void onPreExecute() {
	}

	@Override
	public final Object doInBackground() {
		return buildResult();
	}

	@Override
	public final boolean isReady() {
		// The amount must be non-empty, parse as a double and be at least 1; "0.5" fails the
		// comparison and "abc" fails in the catch.
		boolean amountValid = true;
		try {
			amountValid = !(CommonUtils.isEmpty(fragment.amountField.getText()) || (Double.parseDouble(fragment.amountField.getText().toString()) < 1));
		}
		catch (Exception except) {
			amountValid = false;
		}
		if (!amountValid) {
			fragment.amountField.setError(fragment.getString(R.string.Please_fill_every_fields));
			return false;
		}
		// Checks run in order and stop at the first failure, so only one field shows an error per
		// attempt.
		if (fragment.dateText.getTag() == null || (Long) fragment.dateText.getTag() < 1) {
			fragment.dateText.setError(fragment.getString(R.string.Please_fill_every_fields));
			return false;
		}
		// A category needs a positive id, while the payment mode only needs to be present.
		if (fragment.expense.category == null || fragment.expense.category.id <= 0) {
			fragment.categoryText.setError(fragment.getString(R.string.Please_fill_every_fields));
			return false;
		}
		if (fragment.expense.paymentMode == null) {
			fragment.paymentMethodText.setError(fragment.getString(R.string.Please_fill_every_fields));
			return false;
		}
		if (fragment.expense.currency == null || !fragment.expense.currency.isValid()) {
			fragment.currencyButton.setError(fragment.getString(R.string.Please_fill_every_fields));
			return false;
		}
		return true;
	}

	private HttpResponse<Boolean> buildResult() {
		HttpResponse<Boolean> result = new HttpResponse();
		try {
			// isReady already required a parseable value of at least 1; 0 is only the fallback.
			fragment.expense.amount = TextUtils2.toDouble(fragment.amountField.getText().toString(), 0);
			fragment.expense.date = new Date(((Long) fragment.dateText.getTag()).longValue());
			fragment.expense.updatedAt = DateUtil.nowWithoutMillis();
			fragment.expense.note = fragment.noteField.getText().toString();
			fragment.expense.vendor = fragment.vendorField.getText().toString();
			// Same trip and user defaults loadExpense applies to templates, for expenses saved
			// without them.
			if (fragment.expense.tripId <= 0) {
				SuggestionDao dao = SuggestionDao.getInstance(fragment.getContext());
				MapManager.isOffline();
				fragment.expense.tripId = VoyageQueries.getMainVoyageId(dao);
			}
			Context context = fragment.getContext();
			if (fragment.expense.userId <= 0) {
				fragment.expense.userId = AppSettings.getInstance(context).getUserInfo(context).position;
			}
			// The picture is stored only when its URI resolves to a file path; an existing
			// receiptName is kept, and a new one is "local_" plus a random UUID plus ".jpg".
			if (fragment.pictureUri != null && !TextUtils2.isBlank(CommonUtils.resolveFilePath(fragment.pictureUri, fragment.getActivity()))) {
				if (TextUtils2.isBlank(fragment.expense.receiptName)) {
					fragment.expense.receiptName = "local_" + UUID.randomUUID().toString() + ".jpg";
				}
				File dstFile = new File(StoragePaths.getInstance(context).receiptPathFor(fragment.expense.tripId, fragment.expense.userId, fragment.expense.receiptName));
				// The copy happens only when no file already exists at the destination path.
				if (!dstFile.exists()) {
					BitmapHelper.copyUriToFile(dstFile.getAbsolutePath(), fragment.pictureUri, fragment.getActivity());
				}
				// Same key as the upload in saveAndUpload, prefixed with the CDN host. For
				// example, user 12, trip 34 and name "r.jpg" give
				// .../user_pictures/12/voyages/34/r.jpg.
				fragment.expense.receiptUrl = String.format(ImageUrls.locale, "https://cdn.travelguide.example/user_pictures/%d/voyages/%d/%s", fragment.expense.userId, fragment.expense.tripId, fragment.expense.receiptName);
			}
			// 200 when the local save succeeds, -500 otherwise; saveAndUpload branches on
			// result.isSuccess().
			result.code = ExpenseRepository.saveExpense(SuggestionDao.getInstance(fragment.getContext()), fragment.expense, false) ? 200 : -500;
		}
		catch (Exception except) {
			result.code = -500;
			// Exceptions here are logged with the flag set to true, unlike the other logging calls
			// in this class.
			ExceptionReporter.logException(except, true);
		}
		return result;
	}

	private boolean saveAndUpload(HttpResponse<Boolean> result) {
		// Nothing is shown once the activity is gone.
		if (fragment.isActivityGone()) {
			return false;
		}
		try {
			if (result.isSuccess()) {
				// Without a receipt the edit finishes at once; with one, finishEdit waits for the
				// upload's COMPLETED state.
				if (fragment.expense == null || TextUtils2.isBlank(fragment.expense.receiptName)) {
					fragment.finishEdit();
				}
				else {
					TransferListener transferListener = new TransferListener() {

						@Override
						public final void onStateChanged(int id, TransferState state) {
							// Only COMPLETED finishes the edit; other states are ignored.
							if (state == TransferState.COMPLETED && !fragment.isActivityGone()) {
								fragment.finishEdit();
							}
						}

						@Override
						public final void onProgressChanged(int step, long p, long progress1) {
							// not handled
						}

						@Override
						public final void onError(int id, Exception error) {
							if (fragment.isActivityGone()) {
								return;
							}
							// An exception's message is shown in the cancel dialog; a null error
							// gets the generic snackbar instead.
							if (error != null) {
								BaseMtripActivity activity = (BaseMtripActivity) fragment.getActivity();
								ActivityNavigator.showCancelMessage(fragment.getString(R.string.An_error_has_occured__please_try_later) + "\n" + error.getMessage(), (FragmentActivity) activity);
							}
							else {
								Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.An_error_has_occured__please_try_later), Snackbar.LENGTH_SHORT).show();
							}
						}
					};
					try {
						if (fragment.expense == null || fragment.expense.receiptName == null || fragment.expense.receiptName.length() <= 0) {
							// A missing receipt name is reported through the same error path as a
							// failed upload.
							transferListener.onError(-1, null);
						}
						else {
							ObjectMetadata details = new ObjectMetadata();
							details.setContentType("image/jpeg");
							Context context = fragment.getContext();
							// the transfer utility is created once and shared
							if (CdnUploader.transferUtility == null) {
								// The AWS transfer utility requires the network-loss handler to be
								// initialised before it is built.
								TransferNetworkLossHandler.getInstance(context);
								CdnUploader.transferUtility = TransferUtility.builder()
										.s3Client(CdnUploader.createS3Client(context.getApplicationContext())).context(context).build();
							}
							// The object key matches the path in receiptUrl set by buildResult,
							// and the file is the one copied there.
							CdnUploader.transferUtility.upload("cdn.travelguide.example",
									String.format(ImageUrls.locale, "user_pictures/%d/voyages/%d/%s", fragment.expense.userId, fragment.expense.tripId, fragment.expense.receiptName),
									new File(StoragePaths.getInstance(context).receiptPathFor(fragment.expense.tripId, fragment.expense.userId, fragment.expense.receiptName)),
									details, null).setTransferListener(transferListener);
						}
					}
					catch (Exception except) {
						// Synchronous failures while starting the upload are reported like
						// transfer errors.
						transferListener.onError(-1, except);
					}
				}
			}
			else {
				// The local save failed, so no upload is attempted.
				Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.An_error_has_occured__please_try_later), Snackbar.LENGTH_SHORT).show();
			}
		}
		catch (Exception e) {
			((BaseMtripActivity) fragment.getActivity()).showMessage(R.string.An_error_has_occured__please_try_later);
			ExceptionReporter.logException(e, false);
		}
		return false;
	}
}
