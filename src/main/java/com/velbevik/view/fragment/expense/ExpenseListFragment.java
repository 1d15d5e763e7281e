/*
 * Shows a full-screen dialog listing the user's expenses for the main voyage, grouped under header
 * rows by date, payment method or currency. A loader reads the sorted expenses and returns one
 * flat list in which headers are extra Expense objects flagged deleted; ExpenseAdapter renders
 * them as section headers and FloatingHeaderDecoration pins them. Rows swiped left wait 2 seconds
 * for undo before ExpenseLookupTask deletes them. The send button first asks for an e-mail
 * address, then logError starts the WaitingTask, which fetches and imports server expenses and
 * zips the receipt images. handleResult then either sends the report directly or uploads the zip,
 * and ExpenseUploadListener sends the report once the upload completes. A local broadcast
 * receiver, registered only between onResume and onPause, restarts the loader when a sync reports
 * back.
 */
package com.velbevik.view.fragment.expense;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.google.android.material.snackbar.Snackbar;
import com.velbevik.api.ExpenseApi;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.cdn.ImageUrls;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.http.HttpResponse;
import com.velbevik.poi.CurrencyInfo;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.expense.Expense;
import com.velbevik.expense.ExpenseColumn;
import com.velbevik.expense.ExpenseRepository;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CdnUploader;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.Typefaces;
import com.velbevik.util.DateUtil;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.adapter.decorator.FloatingHeaderDecoration;
import com.velbevik.view.adapter.decorator.SectionedAdapter;
import com.velbevik.view.component.ImageLoadCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.IconExpenseTextView;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.ItineraryNameDialog;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.apache.commons.io.IOUtils;

public class ExpenseListFragment extends DialogHelper implements LoaderManager.LoaderCallbacks<ArrayList<Expense>>, ExpenseEditFragment.ExpenseEditCallback, DateSelectionDialogFragment.OnDateSelectedListener
{
	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts sent while the dialog is
	 * paused are not seen.
	 */
	private final IntentFilter receiptIntentFilter = new IntentFilter("ba6.com.tahiti");
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The receiver can fire after the host activity has finished, when getString or the
			// loader manager would no longer be usable.
			if (isActivityGone()) return;

			// Mode 8 is also the value this class passes to SyncLauncher.startSync, and it reloads
			// the list.
			if (intent.getIntExtra("fbMode", -1) == 8)
			{
				// Id 0 equals LOADER, so this replaces the loader started in onViewCreated instead
				// of adding a second one.
				getLoaderManager().restartLoader(0, null, ExpenseListFragment.this);
			}
			else if (coordinatorLayout != null)
			{
				// Mode 88 shows the connection error, but only while coordinatorLayout is set,
				// that is, between onViewCreated and onDestroy.
				if (intent.getIntExtra("fbMode", -1) == 88)
				{
					Snackbar.make(coordinatorLayout, getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "feedback@support.example")
							, Snackbar.LENGTH_SHORT).show();
				}
			}
		}
	};

	// constants
	static final int LOADER = 0;

	// attributes
	SwipeRefreshLayout swipeRefresh;
	StickyListHeadersRecyclerGridView recyclerView;
	/**
	 * Replaced in onCreate by the stored preference and set to null in onDestroy; the loader adds
	 * no headers while it is null.
	 */
	ExpenseColumn orderType = ExpenseColumn.DATE;// by date by default
	private TextView totalAmountText;
	WaitingButton waitingSendButton;
	/**
	 * Stays null if creating the formatter throws in onCreate; onBindViewHolder catches the
	 * resulting exception and falls back to plain formatting.
	 */
	private NumberFormat currencyFormat;
	private View filterButton;
	/**
	 * Looked up lazily by updateTotal on its first run and then reused.
	 */
	private CurrencyInfo expenseTotals;
	/**
	 * -1 means the voyage has not been looked up yet; getVoyageId fills and caches it.
	 */
	private int voyageId = -1;
	/**
	 * Kept so that each finished load can remove the previous header decoration before adding a
	 * new one bound to the new adapter.
	 */
	private FloatingHeaderDecoration decoration;
	View coordinatorLayout;
	private View emptyView;

	/**
	 * Redraws every row when a transfer reaches COMPLETED, unless the activity is gone; progress
	 * and errors are ignored.
	 */
	private TransferListener transferListener = new TransferListener()
	{
		@Override
		public void onStateChanged(int i, TransferState transferState)
		{
			if (transferState == TransferState.COMPLETED && !isActivityGone())
			{
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}

		@Override
		public void onProgressChanged(int i, long l, long l1)
		{

		}

		@Override
		public void onError(int i, Exception e)
		{

		}
	};

	//Empty constructor for instantiating the dialog
	public ExpenseListFragment()
	{
	}

	/**
	 * Shows a new full screen instance of this dialog.
	 */
	public static void show(FragmentManager fm)
	{
		// remove any dialog of this kind before showing the new one
		presentFragment(fm, ExpenseListFragment.class.toString());

		// The class name serves as the tag for both presentFragment and show, so the earlier
		// dialog of this kind is matched and replaced.
		ExpenseListFragment f = new ExpenseListFragment();
		// Uses the full-screen dialog theme instead of a floating window.
		f.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

		// empty arguments
		Bundle args = new Bundle();
		f.setArguments(args);

		f.show(fm, ExpenseListFragment.class.toString());
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Paired with the unregister in onPause.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, receiptIntentFilter);
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		AppSettings preferences = AppSettings.getInstance(getContext());
		// The stored value is the textResId that onDateSelected writes; fromResId maps it back to
		// a column, with 0 as the default when nothing is stored.
		int orderPrefId = preferences.getInt("CURRENT_EXPENSE_ORDER", 0);
		orderType = ExpenseColumn.fromResId(orderPrefId);

		// format
		try
		{
			// Formats amounts as currency for the app's locale; minimum digits of 0 mean 12.0
			// prints without a trailing ".00".
			currencyFormat = NumberFormat.getCurrencyInstance(preferences.locale);
			currencyFormat.setMinimumIntegerDigits(0);
			currencyFormat.setMinimumFractionDigits(0);
		}
		catch (Exception ex)
		{
			// Logged without rethrowing, so the dialog still opens with currencyFormat left null.
			ExceptionReporter.logException(ex, false);
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.expense_list_dialog, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// main layout
		coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);

		// back button
		view.findViewById(R.id.backBtn).setOnClickListener(new CancelClickListener(this));

		filterButton = view.findViewById(R.id.filterBtn);
		filterButton.setOnClickListener(new ApplyClickListener(this));

		emptyView = view.findViewById(R.id.emptyViewLL);
		emptyView.setOnClickListener(new ClearClickListener(this));

		// swipe handling
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
		swipeRefresh.setColorSchemeResources(R.color.mainColor, R.color.mainColor_pressed);

		// The user must pull 128 dp, converted to pixels for this screen, before a refresh
		// triggers.
		int progressViewEndOffset = (int) CommonUtils.toPixels(128, getResources().getDisplayMetrics());
		swipeRefresh.setDistanceToTriggerSync(progressViewEndOffset);

		swipeRefresh.setOnRefreshListener(new RefreshListener(this));

		recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);

		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

		final int finalSpaceBetweenOnDeal = (int) CommonUtils.toPixels(65, getResources().getDisplayMetrics());
		// Adds 65 dp of space below the last row only; header rows keep their offsets and every
		// other row gets none. Index -1 appends this decoration after any existing ones.
		recyclerView.addItemDecoration(new RecyclerView.ItemDecoration()
		{
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
			{
				int position = parent.getChildAdapterPosition(view);
				RecyclerView.Adapter adapter = parent.getAdapter();

				// Header positions return without touching outRect, so the header decoration
				// controls their spacing.
				if (adapter instanceof SectionedAdapter && ((SectionedAdapter) adapter).isHeaderPosition(position))
				{
					return;
				}
				else if (position == state.getItemCount() - 1)
				{
					outRect.bottom = finalSpaceBetweenOnDeal;
				}
				else
				{
					outRect.bottom = 0;
				}
			}
		}, -1);

		// swipe callback
		ExpenseSwipeCallback callback = new ExpenseSwipeCallback(this);

		// Attaches the swipe-to-delete behavior that ExpenseSwipeCallback defines.
		ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
		touchHelper.attachToRecyclerView(recyclerView);

		// add new
		View addBtn = view.findViewById(R.id.addBtn);
		// The add button opens the editor for a new expense, the same as tapping the empty view.
		addBtn.setOnClickListener(new ResetClickListener(this));

		// total
		totalAmountText = (TextView) view.findViewById(R.id.totalAmountTV);

		// send button
		waitingSendButton = (WaitingButton) view.findViewById(R.id.waitingSendBtn);
		// The button stays in its waiting state until handleResult, ExpenseSendResultTask or
		// ExpenseUploadListener calls showContent.
		waitingSendButton.setAutoEndLoading(false);
		waitingSendButton.setWaitingTask(new WaitingButton.WaitingTask()
		{
			@Override
			public boolean isReady()
			{
				// Always returns false: it only checks the connection and opens the e-mail dialog.
				// Sending really starts when logError receives the address and calls startWaiting.
				BaseMtripActivity activity = (BaseMtripActivity) getActivity();

				if (!activity.checkInternet(R.string.You_are_not_connected_to_the_Internet)) return false;

				// ask email
				String title = getString(R.string.Send_the_expense_report_to_tow_points_);
				String emailHint = getString(R.string.email_address);
				// Prefills the dialog with the last address entered, which logError stores under
				// the same key.
				String initialValue = AppSettings.getInstance(getContext())
						.getStringPersistent("KY_EX_T_S_DATA", "");
				ItineraryNameDialog.newInstance(title, initialValue, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
						, emailHint).show(getChildFragmentManager(),
						ItineraryNameDialog.class.toString());

				return false;
			}

			@Override
			public Object doInBackground()
			{
				return this.buildReport();
			}

			@Override
			public boolean onResult(Object r)
			{
				return handleResult((HttpResponse<ExpenseReport>) r);
			}

			@Override
			public void onPreExecute()
			{

			}

			// Runs in the background and returns the ExpenseReport in an HttpResponse whose code
			// drives handleResult: 401 on failure, 200 when a zip must be uploaded first, 201 when
			// there are no receipts. If an exception is thrown, the body stays null, which
			// handleResult treats as an error.
			private HttpResponse<ExpenseReport> buildReport()
			{
				HttpResponse<ExpenseReport> result = new HttpResponse<>();
				this.getClass().getName();

				try
				{
					Context context = getContext();
					AppSettings preferences = AppSettings.getInstance(context);
					// Resets the fetch time to -1 first, so if the fetch fails, the next open of
					// the dialog starts a sync again.
					preferences.putLong("LAST_EXPENSE_FETCH", -1);

					int voyageId = getVoyageId();

					HttpResponse fetchResponse = ExpenseApi.listExpenses(voyageId, context);

					// user id
					int userId = preferences.getUserInfo(context).position;

					// report
					ExpenseReport report = new ExpenseReport();

					if (fetchResponse == null || !fetchResponse.isSuccess())
					{
						// No body is set here, so handleResult takes its error branch.
						result.code = 401;
						return result;
					}

					// fetch successful
					SuggestionDao dao = SuggestionDao.getInstance(getContext());
					// The successful response body is expected to be a JSON string, which the
					// repository imports into the local database.
					JSONObject object = new JSONObject((String) fetchResponse.body);

					boolean success = ExpenseRepository.importVoyageExpenses(
							dao, object, voyageId, userId, context);
					success &= startUploadReceiptImages();

					// Recorded only after the import, so onViewCreated skips syncing for the next
					// 600 seconds.
					preferences.putLong("LAST_EXPENSE_FETCH", System.currentTimeMillis());

					// The remote object key and the local zip path both embed the user and voyage
					// ids, so each voyage gets its own archive. For example, user 7 and voyage 42
					// give user_pictures/7/voyages/42/receipts.zip.
					report.fileName = String.format(ImageUrls.locale, "user_pictures/%d/voyages/%d/receipts.zip", userId, voyageId);
					report.filePath = StoragePaths.getInstance(context)
							.receiptPicDir + "/receipts_" + userId + "_" + voyageId + ".zip";

					// Writes the zip to report.filePath and returns whether there were any receipt
					// images to put in it.
					boolean hasReceipts = preCompressImages(voyageId, userId, context, report);

					report.email = preferences.getStringPersistent("KY_EX_T_S_DATA", "");
					report.voyageId = voyageId;
					report.language = preferences.locale.getLanguage();

					result.body = report;
					// 200: zip to upload first, 201: no receipt, report can be sent directly
					result.code = success ? (hasReceipts ? 200 : 201) : 401;
				}
				catch (Exception ex)
				{
					ExceptionReporter.logException(ex, false);
				}

				return result;
			}

			private boolean startUploadReceiptImages() throws IOException
			{
				return true;
			}

			// Deletes any earlier zip, then zips the voyage's receipt directory only when the
			// database reports expense images; the return value selects code 200 or 201.
			private boolean preCompressImages(int voyageId, int userId, Context context, ExpenseReport result) throws IOException
			{
				// precompute zip from images
				StoragePaths storagePaths = StoragePaths.getInstance(context);
				String inputFileName = storagePaths.receiptDirPath(voyageId, userId);
				String zipFileName = result.filePath;

				// delete previous zip file
				File oldFile = new File(zipFileName);
				// The delete result is ignored; a missing file is the normal case.
				oldFile.delete();

				SuggestionDao dao = SuggestionDao.getInstance(getContext());
				boolean hasReceiptToZip = ExpenseRepository.hasExpenseImages(dao, voyageId, userId);

				// check image files exists
				if (hasReceiptToZip)
				{

					FileOutputStream out = new FileOutputStream(zipFileName);
					ZipOutputStream zos = new ZipOutputStream(out);

					try
					{
						FileUtil.addDirectoryToZip(inputFileName, inputFileName, zos);
					}
					finally
					{
						// Closing the zip stream also closes the underlying FileOutputStream and
						// finishes the archive, even if adding the files throws.
						IOUtils.closeQuietly(zos);
					}
				}

				return hasReceiptToZip;
			}

			// Always returns false; the button is released later by showContent in the error paths
			// or by the send and upload callbacks.
			private boolean handleResult(HttpResponse<ExpenseReport> response)
			{
				Context context = getContext();

				if (isActivityGone()) return false;

				try
				{
					// Also catches a null response or body, which buildReport leaves when it
					// throws.
					if (!HttpResponse.isSuccessResponse(response) || response.body == null)
					{
						if(waitingSendButton != null)
						{
							waitingSendButton.showContent();
						}

						Snackbar.make(coordinatorLayout, getString(R
								.string.There_was_an_error_while_sending_your_expense_report),
								Snackbar.LENGTH_SHORT).show();
					}
					else
					{
						// Code 201 from buildReport means there was no zip, so the report is sent
						// directly.
						if (response.isCreated()) // no receipt to upload: send the report directly
						{
							AsyncRunner.runInBackground(new ExpenseSendResultTask(ExpenseListFragment.this, response.body));
						}
						else
						{
							// upload zip
							ObjectMetadata metadata = new ObjectMetadata();
							metadata.setContentType("application/zip");

							AmazonS3 s3Client = CdnUploader.getS3Client(context);

							// TransferUtility runs the upload asynchronously; the observer reports
							// state changes to ExpenseUploadListener.
							TransferUtility transferUtility = TransferUtility.builder().s3Client(s3Client).context
									(context).build();

							TransferObserver transferObserver = transferUtility
									.upload("cdn.storage.example", response.body.fileName,
											new File(response.body.filePath), metadata, null);

							// That listener sends the report once the upload is COMPLETED and
							// releases the button on error.
							transferObserver.setTransferListener(new ExpenseUploadListener(ExpenseListFragment.this, response.body));
						}
					}
				}
				catch (Exception ex)
				{
					ExceptionReporter.logException(ex, false);

					if(waitingSendButton != null)
					{
						waitingSendButton.showContent();
					}

					Snackbar.make(coordinatorLayout, getString(R
							.string.There_was_an_error_while_sending_your_expense_report),
							Snackbar.LENGTH_SHORT).show();
				}

				return false;
			}
		});

		// execute task
		try
		{
			Context context = getContext();
			// The value is written by buildReport from System.currentTimeMillis(); -1 means it was
			// reset or never set.
			long lastRefreshInSeconds = AppSettings.getInstance(context)
					.getLong("LAST_EXPENSE_FETCH", -1);

			// Syncs only when online and either no fetch is recorded (any value below 2, such as
			// -1 or 0) or at least 600 seconds have passed. For example, a value of -1 always
			// syncs when online.
			boolean isConnectedWithTimetolerence = CommonUtils.hasInternet(context) &&
					(lastRefreshInSeconds < 2 ||
							DateUtil.secondsBetween(lastRefreshInSeconds, System.currentTimeMillis()) >= 600);

			// start background stuff
			getLoaderManager().initLoader(LOADER, null, this);

			// show waiting view
			swipeRefresh.setRefreshing(true);

			if (isConnectedWithTimetolerence)
			{
				// The same mode 8 the broadcast receiver uses to reload the list.
				SyncLauncher.startSync(getContext(), 8);
			}
		}
		catch (Exception ex)
		{
			ExceptionReporter.logException(ex, false);
		}

		getContext();
		AnalyticsReporter.logActivityView("Expense");
	}

	@Override
	public void logInfo(int id, String msg, Object o)
	{
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Paired with the register in onResume.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Destroys the loader, then drops all view references; callbacks that arrive later check
		// these fields for null or isActivityGone.
		getLoaderManager().destroyLoader(LOADER);

		if (recyclerView != null)
		{
			recyclerView.reset();
		}
		recyclerView = null;
		swipeRefresh = null;
		decoration = null;
		totalAmountText = null;
		expenseTotals = null;
		waitingSendButton = null;
		emptyView = null;
		currencyFormat = null;
		filterButton = null;
		orderType = null;
		transferListener = null;
		coordinatorLayout = null;
	}

	void showOrderDialog(String localId)
	{
		// A null id opens the editor on a new expense; any other id opens that expense.
		ExpenseEditDialog.showWithData(getChildFragmentManager(), localId);
	}

	/**
	 * The filter button: lets the user pick the column the list is grouped and sorted by.
	 */
	void apply()
	{
		DateSelectionDialogFragment.showDialog(getChildFragmentManager(), orderType);
	}

	/**
	 * The add button and the empty view: opens the editor on a new expense, since no local id is
	 * found for null.
	 */
	void reset()
	{
		showOrderDialog(null);
	}

	/**
	 * Deletes a swiped expense once its undo delay has run out.
	 */
	void deleteExpense(Expense expense)
	{
		// Runs the server and local deletion off the main thread; the task then refreshes the
		// total and starts a sync.
		AsyncRunner.runInBackground(new ExpenseLookupTask(this, expense));
	}

	/**
	 * Cached after the first lookup; while the lookup yields -1, every call queries the database
	 * again.
	 */
	public final int getVoyageId()
	{
		if (voyageId == -1)
		{
			SuggestionDao dao = SuggestionDao.getInstance(getContext());

			MapManager.isOffline();
			voyageId = VoyageQueries.getMainVoyageId(dao);
		}

		return voyageId;
	}

	@Override
	public Loader<ArrayList<Expense>> onCreateLoader(int id, Bundle args)
	{
		// onStartLoading always forces a load, so each start or restart queries the database again
		// instead of reusing a cached result.
		return new AsyncTaskLoader<ArrayList<Expense>>(getContext())
		{
			@Override
			public void onStartLoading()
			{
				super.onStartLoading();
				forceLoad();
			}

			@Override
			public ArrayList<Expense> loadInBackground()
			{
				return this.loadExpenses();
			}

			// Builds the flat list: when a new group key appears, it inserts a header Expense
			// marked deleted, with a status counting down from -101 and the title in receiptPath.
			// Before adding a header, it flags the previous last entry as synced, which marks the
			// end of the previous section. For example, dates A, A, B give [header -101 A, e1,
			// e2(synced), header -102 B, e3].
			private ArrayList<Expense> loadExpenses()
			{
				ArrayList<Expense> rankingList = new ArrayList<>();

				Cursor cursor = null;

				try
				{
					Context context = ExpenseListFragment.this.getContext();
					SuggestionDao dao = SuggestionDao.getInstance(ExpenseListFragment.this.getContext());
					cursor = ExpenseRepository.queryExpensesSorted(dao, orderType, AppSettings.getInstance(context).getUserInfo(context).position);

					int id = -100;
					ArrayList<String> headers = new ArrayList<>();

					// The query is sorted by orderType, so equal keys arrive together; the headers
					// list also keeps a key that comes back later from getting a second header.
					while (cursor != null && cursor.moveToNext())
					{
						Expense expense = ExpenseRepository.readExpense(cursor);

						// TYPE and any other column add no headers, so the list is then plain
						// expenses.
						if (orderType != null) switch (orderType)
						{
							case PAYMENT_METHOD:
							{
								String paymentString = expense.paymentMode.name;
								if (TextUtils2.isBlank(paymentString))
								{
									// Expenses with a blank payment name are grouped under
									// "Other".
									paymentString = getString(R.string.Other);
								}

								if (!headers.contains(paymentString))
								{
									Expense item = new Expense();
									item.status = --id;
									item.deleted = true;
									item.receiptPath = paymentString;

									if (rankingList.size() > 0)
									{
										rankingList.get(rankingList.size() - 1).synced = true;
									}

									rankingList.add(item);
									headers.add(paymentString);
								}
							}
							break;
							case DATE:
								// An expense with no date gets no header and falls under the
								// previous section.
								if (expense.date != null)
								{
									String receiptPath = LocalDateFormats.dateFormat(context).format(expense.date);

									if (!headers.contains(receiptPath))
									{
										Expense item = new Expense();
										item.status = --id;
										item.deleted = true;
										item.receiptPath = receiptPath;

										if (rankingList.size() > 0)
										{
											rankingList.get(rankingList.size() - 1).synced = true;
										}

										rankingList.add(item);
										headers.add(receiptPath);
									}
								}
								break;
							case CURRENCY:
							{
								String receiptPath = expense.currency.name;
								if (!headers.contains(receiptPath))
								{
									Expense item = new Expense();
									item.status = --id;
									item.deleted = true;
									item.receiptPath = receiptPath;

									if (rankingList.size() > 0)
									{
										rankingList.get(rankingList.size() - 1).synced = true;
									}

									rankingList.add(item);
									headers.add(receiptPath);
								}
							}
							break;
						}
						rankingList.add(expense);
					}
				}
				catch (Exception ex)
				{
					// On failure the rows read so far are still returned, so the list may be
					// partial.
					ExceptionReporter.logException(ex, false);
				}
				finally
				{
					CommonUtils.closeCursor(cursor);
				}
				return rankingList;
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Expense>> loader, ArrayList<Expense> data)
	{
		// Each load builds a new adapter, so any pending undo state of the old adapter is
		// discarded from the view.
		if (this.isActivityGone()) return;

		// stop loading sign and init view state
		if (this.recyclerView == null) return;
		if (this.swipeRefresh == null) return;

		this.swipeRefresh.setRefreshing(false);

		// clear and feed array adapter
		ExpenseAdapter adapter = new ExpenseAdapter(data);
		this.recyclerView.setAdapter(adapter);

		if (this.decoration != null)
		{
			this.recyclerView.removeItemDecoration(this.decoration);
			this.decoration = null;
		}

		// Inserted at index 0, ahead of the bottom-spacing decoration added in onViewCreated.
		this.decoration = new FloatingHeaderDecoration(adapter, 0.0F, 456);
		this.recyclerView.addItemDecoration(this.decoration, 0);

		// update total
		this.updateTotal();
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Expense>> loader)
	{
		if (this.isActivityGone()) return;

		// clean up
		if (this.recyclerView != null)
			this.recyclerView.setAdapter(null);
	}

	@Override
	public void onProgress(int id)
	{
	}

	/**
	 * Computes the total text off the main thread and enables the send button only when the text
	 * is non-blank, so a total of zero or no currency disables sending.
	 */
	void updateTotal()
	{
		AsyncRunner.runInBackground(new BackgroundTask()
		{
			@Override
			public Object compute() throws Exception
			{
				return loadTotalText();
			}

			@Override
			public void onResult(Object result)
			{
				String totalText = (String) result;
				super.onResult(totalText);

				if (isActivityGone()) return;

				// totalAmountText is null after onDestroy, so a late result is dropped.
				if (totalText != null && totalAmountText != null)
				{
					totalAmountText.setText(totalText);
					waitingSendButton.setEnabled(!TextUtils2.isBlank(totalText));
				}
			}

			private String loadTotalText()
			{
				try
				{
					// Resolved once per fragment and reused for later updates.
					if (expenseTotals == null)
					{
						expenseTotals = CurrencyInfo.getLocaleCurrency(SuggestionDao.getInstance(getContext()));
					}

					CurrencyInfo currencyInfo = expenseTotals;
					if (currencyInfo == null)
					{
						return "";
					}

					Context context = getContext();
					double totalAmount = ExpenseRepository.totalAmount(SuggestionDao
									.getInstance(getContext()), getVoyageId(), AppSettings
									.getInstance(context).getUserInfo(context).position,
							currencyInfo);

                    // Only a positive total is shown, prefixed with "~"; zero or a negative total
                    // returns "", which disables the send button.
                    if(totalAmount > 0)
                    {
                        String text = getString(R.string.Total) + ": ~" + TripHelper
                                .getDeviceCurrencyFormat(currencyInfo.name, context)
                                .format(totalAmount);
                        return text;
                    }
				}
				catch (Exception ex)
				{
					ExceptionReporter.logException(ex, false);
				}
				return "";
			}
		});
	}

	@Override
	public void onDateSelected(final ExpenseColumn orderType)
    {
		// Persists the choice under the key onCreate reads and reloads the list with the new
		// grouping.
		if (this.isActivityGone()) return;

		if (orderType == null) return;

		BaseMtripActivity activity = (BaseMtripActivity) getActivity();

		// store order type persistently
		activity.getHelper().putInt("CURRENT_EXPENSE_ORDER", orderType.textResId);

		// update query
		this.orderType = orderType;

		// reload
		this.getLoaderManager().restartLoader(LOADER, null, ExpenseListFragment.this);
	}

	@Override
	public void onEditFinished()
	{
		// Starts a sync with the spinner showing; the list itself reloads when a broadcast with
		// fbMode 8 arrives.
		if (swipeRefresh == null) return;
		if (isActivityGone()) return;

		swipeRefresh.setRefreshing(true);

		SyncLauncher.startSync(getContext(), 8);
	}

	@Override
	public void logError(int errCode, String message, Object extras)
	{
		// This code carries the address typed in the e-mail dialog; storing it lets buildReport
		// and the next prefill read it. startWaiting then runs the WaitingTask. Any other code is
		// forwarded to the activity.
		if (errCode == 570139)
		{
			// store the entered e-mail address
			AppSettings preferences = AppSettings.getInstance(getContext());

			preferences.putStringPersistent("KY_EX_T_S_DATA", message);

			waitingSendButton.startWaiting(true);

			return;
		}
		// send feedback
		BaseMtripActivity activity = (BaseMtripActivity) getActivity();
		activity.logError(errCode, message, extras);
	}

	/**
	 * items mixes header entries and expenses. pendingItems holds rows swiped and awaiting undo,
	 * and pendingRemovals maps each to its delayed runnable so undo can cancel it. The Handler is
	 * bound to the thread that creates the adapter, which is the main thread in onLoadFinished.
	 */
	final class ExpenseAdapter extends RecyclerView.Adapter implements SectionedAdapter
	{
		final ArrayList<Expense> items;
		final Handler handler = new Handler();

		List<Expense> pendingItems;
		boolean swipeUndoEnabled = true;
		HashMap<Expense, Runnable> pendingRemovals = new HashMap<>();

		private ExpenseAdapter(ArrayList<Expense> items)
		{
			this.items = items;
			pendingItems = new ArrayList<>();
		}

		ExpenseListFragment getFragment()
		{
			return ExpenseListFragment.this;
		}

		/**
		 * Clears the pending mark and removes the row, notifying the RecyclerView so the removal
		 * animates.
		 */
		public void removeItem(int position)
		{
			final Expense item = items.get(position);
			pendingItems.remove(item);
			if (items.contains(item))
			{
				items.remove(position);
				notifyItemRemoved(position);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)
		{
			// Type 0 is a header; any other type, including -1, gets an expense row holder.
			if (viewType == 0)
			{
				// Create a new view holder
				return new GuideIAMtripActivity.HeaderViewHolder(LayoutInflater.from(parent.
						getContext()).inflate(R.layout.list_header, parent, false));
			}
			else
			{
				ExpenseViewHolder pvh = new ExpenseViewHolder(LayoutInflater.from(parent.getContext
						()).inflate(R.layout.expense_list_fragment_row, parent, false));
				// The undo button of each row holder gets its own listener, built with this
				// adapter and the holder.
				pvh.undoButton.setOnClickListener(new UndoClickListener(this, pvh));

				return pvh;
			}
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
		{
			int itemType = this.getItemViewType(position);
			Expense expense = this.getExpenseAt(position);

			if (itemType == 0)
			{
				// set section header
				((GuideIAMtripActivity.HeaderViewHolder) holder).setTitle(expense != null ? expense.receiptPath : "");
			}
			else if (itemType != -1)
			{
				ExpenseViewHolder vh = (ExpenseViewHolder) holder;
				// A swiped row waiting for removal hides its content and shows the undo button in
				// its place.
				if (pendingItems.contains(expense))
				{
					vh.mainLayout.setVisibility(View.INVISIBLE);
					vh.undoButton.setVisibility(View.VISIBLE);
				}
				else
				{
					vh.mainLayout.setVisibility(View.VISIBLE);
					vh.undoButton.setVisibility(View.INVISIBLE);
				}

				vh.getClass().getName();

				vh.expense = expense;

				if (expense.category != null)
					vh.titleView.setText(expense.category.name);

				// Zero or negative amounts show an empty amount field.
				if (expense.amount > 0)
				{
					try
					{
						// Currency.getInstance throws for an unknown code; the catch then prints
						// the raw number, for example "12.5".
						if (expense.currency != null && expense.currency.isValid())
						{
							// currencyFormat is shared, so its currency is reset for every row
							// before formatting.
							currencyFormat.setCurrency(Currency.getInstance(expense.currency.name));
							vh.amountView.setText(currencyFormat.format(expense.amount));
						}
						else
						{
							vh.amountView.setText(String.format("%s"
									, expense.amount));
						}
					}
					catch (Exception ex)
					{
						vh.amountView.setText(String.format("%s"
							, expense.amount));
					}
				}
				else
				{
					vh.amountView.setText("");
				}

				vh.vendorView.setText(expense.vendor);

				if(expense.paymentMode != null)
				{
					vh.paymentIconView.setText(expense.paymentMode.icon);
				}
				else
				{
					vh.paymentIconView.setText("");
				}

				if (expense.currency != null)
				{
					vh.currencyView.setText(expense.currency.name);
				}
				else
				{
					vh.currencyView.setText("");
				}
	
				// Loads the receipt image from the local receipt folder of the expense's trip and
				// user; otherwise it clears any image left from a recycled row.
				if (!TextUtils2.isBlank(expense.receiptUrl))
				{
					Context context = getContext();

					ImageLoader.loadFromDir(expense.receiptName, expense.receiptUrl
								, vh.photoView, StoragePaths.getInstance(context).receiptDirPath
									(expense.tripId, expense.userId));

				}
				else
				{
					vh.photoView.setImageBitmap(null);
				}
			}
		}

		@Override
		public int getItemViewType(int position)
		{
			Expense expense = this.getExpenseAt(position);

			// -1 marks a position with no item, 0 a header entry (flagged deleted by the loader),
			// and 1001 a normal expense.
			if (expense == null)
			{
				return -1;
			}
			else if (expense.deleted)
			{
				return 0;
			}

			return 1001;
		}

		@Override
		public int getItemCount()
		{
			// Besides counting, this shows the empty view only when the list is empty and not
			// refreshing, and shows the filter button only when there are items.
			if (this.items != null)
			{
				int count = this.items.size();

				if (emptyView != null && swipeRefresh != null)
				{
					emptyView.setVisibility((count > 0 || swipeRefresh.isRefreshing()) ? View.GONE : View.VISIBLE);
					filterButton.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
				}
				return count;
			}

			if (emptyView != null && swipeRefresh != null)
			{
				emptyView.setVisibility(swipeRefresh.isRefreshing() ? View.GONE : View.VISIBLE);
				filterButton.setVisibility(View.GONE);
			}
			return 0;
		}

		private Expense getExpenseAt(int position)
		{
			return TextUtils2.getItem(position, items);
		}

		@Override
		public long getHeaderId(int position)
		{
			Expense e = this.getExpenseAt(position);
			// Header entries carry distinct negative status values from the loader, so each
			// section gets its own id; -200 stands for a missing item.
			return e == null ? -200 : e.status;
		}

		@Override
		public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent)
		{
			// Create a new view holder
			Activity activity = getActivity();
			LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return new GuideIAMtripActivity.HeaderViewHolder(layoutInflater.inflate(R.layout.list_header, parent, false));
		}

		@Override
		public void bindHeaderViewHolder(RecyclerView.ViewHolder viewholder, int position)
		{
			Expense e = this.getExpenseAt(position);
			((GuideIAMtripActivity.HeaderViewHolder) viewholder).setTitle(e != null ? e.receiptPath : "");
		}

		@Override
		public boolean isHeaderPosition(int position)
		{
			return this.getItemViewType(position) == 0;
		}

		@Override
		public boolean isStickyEnabled()
		{
			// Sticky headers are off for TYPE order, which the loader also gives no headers.
			return orderType != ExpenseColumn.TYPE;
		}

		@Override
		public long getItemHeaderType(int position)
		{
			Expense e = this.getExpenseAt(position);
			return e == null ? -200 : e.status;
		}

		@Override
		public int getSpanCount()
		{
			// A single column, with section and index both equal to the position.
			return 1;
		}

		@Override
		public int getSectionForPosition(int position)
		{
			return position;
		}

		@Override
		public int getItemIndexInSection(int position)
		{
			return position;
		}

	}

	/**
	 * Clicking anywhere on the row opens the editor for the expense last bound to this holder.
	 */
	final class ExpenseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		public final PositionImageView photoView;
		public final TextView vendorView;

		public Expense expense;
		public final TextView amountView;

		public final TextView currencyView;

		public ExpenseViewHolder(View v)
		{
			super(v);

			// The holder is stored as the view's tag so that code holding only the view can reach
			// it.
			v.setTag(this);
			v.setOnClickListener(this);

			this.photoView = (PositionImageView) v.findViewById(R.id.photoIV);
			photoView.setTextSize((int) CommonUtils.toPixels(30, getResources().getDisplayMetrics()));
			photoView.setSymbolWithTypeface("g"
					, Typefaces.getExpensesFont(getContext().getApplicationContext()));
			photoView.setImageCallBack(new ImageLoadCallback()
			{
				@Override
				public void onLoadSuccess()
				{

				}

				// On failure the image is cleared but the view stays visible.
				@Override
				public boolean onLoadFailure()
				{
					photoView.setVisibility(View.VISIBLE);
					photoView.setImageBitmap(null);
					return false;
				}
			});

			titleView = (TextView) v.findViewById(R.id.poiTitleTV);
			amountView = (TextView) v.findViewById(R.id.amountTV);
			vendorView = (TextView) v.findViewById(R.id.vendorTV);
			currencyView = (TextView) v.findViewById(R.id.currencyTV);
			paymentIconView = (IconExpenseTextView) v.findViewById(R.id.paymentIconTV);
			undoButton = v.findViewById(R.id.undo_button);
			mainLayout = v.findViewById(R.id.item_main_ll);
		}

		public final TextView titleView;
		final IconExpenseTextView paymentIconView;
		private final View undoButton;
		private final View mainLayout;

		@Override
		public void onClick(View v)
		{
			showOrderDialog(this.expense.localId);
		}
	}

	/**
	 * Carries the zip key and local path, the e-mail address, the language and the voyage id from
	 * buildReport to the upload and send steps.
	 */
	static final class ExpenseReport
	{
		String fileName;
		String filePath;
		String email;
		String language;
		int voyageId;
	}
}
