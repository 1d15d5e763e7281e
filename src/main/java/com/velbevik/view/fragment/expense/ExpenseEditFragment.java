/*
 * Loads or creates an expense in the background once the activity exists, fills the form from it,
 * and keeps the shared expense object in step with the user's choices from the currency, category,
 * payment-method and date dialogs. When the expense arguments have no match, a template seeded
 * from the last category and payment method stored in AppSettings is used, and each new pick is
 * written back there for the next expense. A picture returned by the camera or gallery is recorded
 * in pictureUri and decoded off the UI thread for the thumbnail. The package-private fields are
 * read and written by the click listeners and by ExpenseSaveController, which validates and saves
 * this same state. onDestroy nulls them all, so callbacks check isActivityGone or null views
 * before touching them.
 */
package com.velbevik.view.fragment.expense;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.BitmapHelper;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.CurrencyInfo;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.expense.Expense;
import com.velbevik.expense.ExpenseCategory;
import com.velbevik.expense.ExpenseRepository;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.dialog.FragmentCallbacks;
import com.tahiti.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * Screen to create or edit an expense
 */
public class ExpenseEditFragment extends MtripBaseFragment implements FragmentCallbacks.DateCallback, CurrencyPickerDialog.OnCurrencySelectedListener, SelectionDialogFragment.OnOptionSelectedListener {

	/**
	 * The expense being edited; null until the load task in onActivityCreated delivers it, which
	 * is why the listeners and apply methods guard against null.
	 */
	Expense expense;
	EditTextMtrip amountField, noteField, vendorField;
	private TextView amountIconView;
	/**
	 * Last picture taken or picked; set before decoding starts so buildResult can copy it into
	 * receipt storage even if the preview fails.
	 */
	Uri pictureUri;
	TextView categoryText;
	TextView paymentMethodText;
	private TextView paymentMethodIconView;
	ImageViewWithCallBack thumbnailView;
	/**
	 * Its tag holds the selected time in milliseconds as a Long, read by DateClickListener,
	 * isReady and buildResult.
	 */
	TextView dateText;
	/**
	 * Its tag holds the selected CurrencyInfo.
	 */
	TextView currencyButton;
	View coordinatorLayout;
	private DateFormat dateFormat;
	/**
	 * Progress indicator shown while a picture is being decoded.
	 */
	View waitingView;

	/**
	 * Implemented by the hosting fragment or activity to learn that the save, and any receipt
	 * upload, has finished.
	 */
	public interface ExpenseEditCallback {
		public void onEditFinished();
	}

	/**
	 * Notifies the host that implements ExpenseEditCallback, checking the parent fragment before
	 * the activity so a nested host wins. If neither implements it, nothing happens.
	 */
	public final void finishEdit() {
		if (getParentFragment() instanceof ExpenseEditCallback) {
			((ExpenseEditCallback) getParentFragment()).onEditFinished();
		}
		else if (getActivity() instanceof ExpenseEditCallback) {
			((ExpenseEditCallback) getActivity()).onEditFinished();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results from the camera or gallery are ignored.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		// Only the catch branches leave the switch with a break, so only a failed load reaches the
		// log call; success and unknown request codes return first.
		Exception except;
		switch (requestCode) {
		// picture taken with the camera
		case 84: {
			try {
				// The camera writes to the URI from getCameraImageUri, so the intent data is not
				// read here.
				loadPicture(CommonUtils.getCameraImageUri(getContext()));
			}
			catch (Exception e) {
				except = e;
				break;
			}
			return;
		}
		// picture picked from the gallery
		case 81: {
			try {
				// A gallery result without intent data is dropped silently.
				if (data != null) {
					loadPicture(data.getData());
				}
			}
			catch (Exception e) {
				except = e;
				break;
			}
			return;
		}
		default:
			return;
		}
		ExceptionReporter.logException(except, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Medium date style in the default locale, used by setDate to render the chosen day.
		dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dateFormat = null;
		dateText = null;
		thumbnailView = null;
		currencyButton = null;
		paymentMethodIconView = null;
		paymentMethodText = null;
		categoryText = null;
		amountField = null;
		noteField = null;
		vendorField = null;
		expense = null;
		pictureUri = null;
		amountIconView = null;
		waitingView = null;
		coordinatorLayout = null;
	}

	/**
	 * onPrepare shows the waiting view, compute decodes the image on a background thread, and
	 * onResult hands the bitmap to BitmapPreviewRunnable.
	 */
	private void loadPicture(final Uri imageUri) {
		this.pictureUri = imageUri;
		AsyncRunner.runInBackground(new BackgroundTask() {
			@Override
			public Object compute() throws Exception {
				return decodeBitmap();
			}

			@Override
			public void onResult(Object result) {
				Bitmap bitmap = (Bitmap) (result);
				// The fragment may have been destroyed while decoding, which leaves waitingView
				// null.
				if (isActivityGone() || waitingView == null) {
					return;
				}
				// A failed decode hides the spinner and leaves the previous thumbnail untouched.
				if (bitmap == null) {
					waitingView.setVisibility(View.GONE);
					return;
				}
				getActivity().runOnUiThread(new BitmapPreviewRunnable(ExpenseEditFragment.this, bitmap));
			}

			@Override
			public void onPrepare() {
				if (isActivityGone() || waitingView == null) {
					return;
				}
				waitingView.setVisibility(View.VISIBLE);
			}

			private Bitmap decodeBitmap() {
				try {
					Thread.sleep(1500);
					// Any decode error is logged and becomes null, which onResult treats as
					// failure.
					return BitmapHelper.decodeSampledUri(imageUri, getContext());
				}
				catch (Exception e) {
					ExceptionReporter.logException(e, false);
				}
				return null;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.expense_edit_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);
		amountIconView = (TextView) view.findViewById(R.id.amountIconIETV);
		amountField = (EditTextMtrip) view.findViewById(R.id.amountET);
		noteField = (EditTextMtrip) view.findViewById(R.id.noteET);
		vendorField = (EditTextMtrip) view.findViewById(R.id.vendorET);
		currencyButton = (TextView) view.findViewById(R.id.currencyBtn);
		// Each listener receives this fragment and reads its fields only at click time, so they
		// see the latest expense.
		currencyButton.setOnClickListener(new CurrencyClickListener(this));
		dateText = (TextView) view.findViewById(R.id.dateTV);
		view.findViewById(R.id.changeDateLL).setOnClickListener(new DateClickListener(this));
		paymentMethodIconView = (TextView) view.findViewById(R.id.paymentMethodIconTV);
		// The icon text set in applyOption is a glyph from the expenses font.
		paymentMethodIconView.setTypeface(Typefaces.getExpensesFont(getContext()));
		paymentMethodText = (TextView) view.findViewById(R.id.paymentMethodTV);
		categoryText = (TextView) view.findViewById(R.id.expenseCategory);
		view.findViewById(R.id.changeExpenseCategory).setOnClickListener(new ExpenseCategoryClickListener(this));
		view.findViewById(R.id.changePaymentMethod).setOnClickListener(new PaymentMethodClickListener(this));
		thumbnailView = ((ImageViewWithCallBack) view.findViewById(R.id.thumbnailsImageView));
		waitingView = view.findViewById(R.id.waitingPicturePB);
		view.findViewById(R.id.addAPictureBtn).setOnClickListener(new AddPictureClickListener(this));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AsyncRunner.runInBackground(new BackgroundTask() {
			@Override
			public Object compute() throws Exception {
				return loadExpense();
			}

			@Override
			public void onResult(Object result) {
				Expense expense = (Expense) result;
				super.onResult(expense);
				// A null result means loadExpense failed and already logged the error; the form
				// stays empty.
				if (isActivityGone() || expense == null) {
					return;
				}
				ExpenseEditFragment.this.expense = expense;
				// A positive amount is shown as text, for example 12.5 becomes "12.5"; a template
				// amount of 0 leaves the field blank and focused for input.
				if (ExpenseEditFragment.this.expense.amount > 0) {
					amountField.replaceText(new Double(ExpenseEditFragment.this.expense.amount).toString());
				}
				else {
					ViewUtils.focusEditText(amountField.getEditText());
				}
				noteField.replaceText(ExpenseEditFragment.this.expense.note);
				vendorField.replaceText(ExpenseEditFragment.this.expense.vendor);
				noteField.replaceText(ExpenseEditFragment.this.expense.note);
				if (((Expense) (result)).date != null) {
					// Stores the time in dateText's tag as well as showing it.
					setDate(((Expense) (result)).date.getTime(), false);
				}
				// These calls also write the values back into the expense object and tag the
				// views.
				applyCurrency(((Expense) (result)).currency);
				applyOption(R.id.changePaymentMethod, ((Expense) result).paymentMode);
				applyOption(R.id.changeExpenseCategory, ((Expense) result).category);
				// A Refreshable host is told the data is loaded, checking the parent fragment
				// before the activity.
				if (getParentFragment() instanceof Refreshable) {
					((Refreshable) getParentFragment()).refresh();
				}
				else if (getActivity() instanceof Refreshable) {
					((Refreshable) getActivity()).refresh();
				}
				if (ExpenseEditFragment.this.waitingView != null) {
					ExpenseEditFragment.this.waitingView.setVisibility(View.GONE);
				}
				if (thumbnailView != null) {
					// An existing receipt is loaded from the directory for this expense's trip and
					// user; otherwise the thumbnail stays hidden until a picture is picked.
					if (expense != null && !TextUtils2.isBlank(expense.receiptName)) {
						Context context = thumbnailView.getContext();
						ImageLoader.loadFromDir(expense.receiptName, expense.receiptUrl, thumbnailView, StoragePaths.getInstance(context).receiptDirPath(expense.tripId, expense.userId));
					}
					else {
						thumbnailView.setVisibility(View.GONE);
					}
				}
			}

			private Expense loadExpense() {
				getClass().getName();
				try {
					SuggestionDao dao = SuggestionDao.getInstance(getContext());
					// The "KY_DATA" argument carries the expense's local id; no match means a new
					// expense is created.
					Expense expense = ExpenseRepository.findExpenseByLocalId(dao, getArguments().getString("KY_DATA"));
					AppSettings settings = ((BaseMtripActivity) getActivity()).getHelper();
					if (expense == null) {
						// The template is seeded with the last chosen category id (currencyKey3)
						// and payment method id (currencyKey2), both 0 if never stored.
						expense = ExpenseRepository.loadExpenseTemplate(dao, settings.getInt("currencyKey3", 0), settings.getInt("currencyKey2", 0));
						MapManager.isOffline();
						// A new expense gets the main voyage's id and the current user's id.
						// buildResult applies the same defaults when these are 0 or less.
						expense.tripId = VoyageQueries.getMainVoyageId(dao);
						expense.userId = settings.getUserInfo(getContext()).position;
					}
					// Currency falls back in order: the last chosen id in currencyKey1 when it is
					// positive and found, then the locale's currency.
					if (expense.currency == null) {
						int currencyId = settings.getInt("currencyKey1", 0);
						if (currencyId > 0) {
							expense.currency = CurrencyInfo.findCurrencyById(dao, currencyId);
						}
						if (expense.currency == null) {
							expense.currency = CurrencyInfo.getLocaleCurrency(dao);
						}
					}
					if (expense.date == null) {
						// New or undated expenses default to the current moment.
						expense.date = new Date();
					}
					return expense;
				}
				catch (Exception except) {
					// Any failure is logged and turns into a null result.
					ExceptionReporter.logException(except, false);
				}
				return null;
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void applyCurrency(CurrencyInfo currency) {
		// A null currency is ignored, leaving the button as it was.
		if (isActivityGone() || currency == null) {
			return;
		}
		if (expense != null) {
			expense.currency = currency;
		}
		currencyButton.setTag(currency);
		currencyButton.setText(currency.name);
		amountIconView.setText(currency.symbol);
	}

	private void applyOption(int viewId, ExpenseCategory expenseCategory) {
		if (expenseCategory == null) {
			return;
		}
		switch (viewId) {
		default:
			return;
		case R.id.changeExpenseCategory: {
			if (expense != null) {
				expense.category = expenseCategory;
			}
			// Clears the error isReady may have put on this field.
			categoryText.setError(null);
			categoryText.setTag(expenseCategory);
			categoryText.setText(expenseCategory.displayName);
			return;
		}
		case R.id.changePaymentMethod: {
			if (expense != null) {
				expense.paymentMode = expenseCategory;
			}
			paymentMethodText.setError(null);
			paymentMethodText.setTag(expenseCategory);
			paymentMethodIconView.setText(expenseCategory.icon);
			paymentMethodText.setText(expenseCategory.displayName);
		}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velbevik.view.fragment.expense.CurrencyPickerDialog.OnCurrencySelectedListener#onCurrencySelected(com.velbevik.poi.CurrencyInfo)
	 */
	@Override
	public final void onCurrencySelected(CurrencyInfo currency) {
		// Stored so that loadExpense picks this currency for the next expense lacking one.
		AppSettings.getInstance(getContext()).putInt("currencyKey1", currency.currencyId);
		applyCurrency(currency);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velbevik.view.fragment.expense.SelectionDialogFragment.OnOptionSelectedListener#onOptionSelected(int, com.velbevik.expense.ExpenseCategory)
	 */
	@Override
	public final void onOptionSelected(int viewId, ExpenseCategory expenseCategory) {
		// Category ids go to currencyKey3 and every other view id, in practice the payment method,
		// to currencyKey2; loadExpense passes both to loadExpenseTemplate.
		if (viewId == R.id.changeExpenseCategory) {
			AppSettings.getInstance(getContext()).putInt("currencyKey3", expenseCategory.id);
		}
		else {
			AppSettings.getInstance(getContext()).putInt("currencyKey2", expenseCategory.id);
		}
		applyOption(viewId, expenseCategory);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velbevik.view.fragment.dialog.FragmentCallbacks.DateCallback#setDate(long, boolean)
	 */
	@Override
	public final void setDate(long time, boolean dateOnly) {
		if (isActivityGone()) {
			return;
		}
		// The raw milliseconds in the tag are what buildResult turns back into expense.date;
		// dateOnly has no effect here.
		dateText.setTag(time);
		dateText.setText(dateFormat.format(new Date(time)));
	}
}
