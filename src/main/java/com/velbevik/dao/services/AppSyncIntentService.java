/*
 * Runs background sync and maintenance jobs chosen by the integer "action" extra of each work
 * intent, and reports status to the app through local broadcasts. Most actions set the shared
 * static running flag, wrap their work in SyncTask objects, append them with enqueueTask and then
 * drain them with runQueuedTasks or processQueue. processQueue runs each task and then its
 * subtasks in order, combines their success and reports progress or failure. A stop request
 * (action 4) arriving through onStartCommand clears running, so enqueueTask drops new tasks,
 * processQueue stops and discards what is left, and every broadcast helper that checks the flag
 * goes quiet. Transfer callbacks post TransferDoneTask or TransferFailedTask through the handler
 * after a short delay, and onDestroy removes both.
 */
package com.velbevik.dao.services;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.velbevik.api.SuggestionUploader;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.IndexImporter;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.GuideValidation;
import com.velbevik.dao.services.sync.ContentSync;
import com.velbevik.dao.services.sync.DownloadSyncRunner;
import com.velbevik.dao.services.sync.JournalSyncTask;
import com.velbevik.dao.services.sync.PoiSyncRunner;
import com.velbevik.dao.services.sync.SyncBroadcasts;
import com.velbevik.dao.services.sync.SyncSetup;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.CityQueries;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.Journal;
import com.velbevik.poi.TripDataHelper;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.Placeholder;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.journal.JournalSyncHelper;
import com.velbevik.view.trip.TripSyncHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

public class AppSyncIntentService extends JobIntentService
		implements ProgressListener {

	/**
	 * Posted 300 ms late by the transfer listeners; each post first removes any pending copy, so a
	 * burst of state changes collapses into one run.
	 */
	final Runnable onCompleteTask = new TransferDoneTask(this);
	final Runnable onErrorTask = new TransferFailedTask(this);
	/**
	 * A Handler built with no Looper argument binds to the looper of the thread that constructs
	 * the service.
	 */
	final Handler handler = new Handler();
	/**
	 * The four intents are reused for every broadcast, so extras from an earlier send stay on them
	 * unless the same key is overwritten.
	 */
	private final Intent mainIntent = new Intent("ba10.com.tahiti");
	final Intent updateIntent = new Intent("ba6.com.tahiti");
	private final Intent expenseIntent = new Intent("ba5.com.tahiti");
	private final Intent infoIntent = new Intent("ba1.com.tahiti");

	/**
	 * Counts finished non-silent tasks and subtasks across processQueue calls; it returns to 0
	 * only when a pass leaves the queue empty.
	 */
	private int taskIndex;

	/**
	 * Static and volatile so a stop set by onStartCommand on the main thread is seen by
	 * onHandleWork on the worker thread, and by every instance.
	 */
	private static volatile boolean running;
	/**
	 * Total of tasks added since the last reset; sent as the first element of each progress array.
	 */
	private int queuedCount = 0;

	/**
	 * Convenience method for enqueuing work in to this service.
	 */
	public static void startSync(Context context, Intent work) {
		// JobIntentService needs the same job id on every enqueue call for this class.
		enqueueWork(context, AppSyncIntentService.class,
				2862674, work);
	}

	/**
	 * Handles only the stop action, here on the main thread, because onHandleWork may be busy with
	 * a running job and would not see a queued stop in time. broadcastStatus comes before running
	 * is cleared since broadcastWithCode sends nothing once running is false. A null intent throws
	 * inside the try and is only logged.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			final int intentAction = intent.getIntExtra("action", -1);
			if (intentAction == 4) {
				broadcastStatus(125, intentAction);
				running = false;
				if (syncHelper != null) {
					syncHelper.running = false;
				}
			}
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Removing the two callbacks keeps a delayed transfer notice from firing after the service is
	 * gone.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (syncHelper != null) {
			syncHelper.running = false;
			syncHelper.database = null;
			syncHelper = null;
		}
		running = false;
		handler.removeCallbacks(onCompleteTask);
		handler.removeCallbacks(onErrorTask);
	}

	/**
	 * Runs on the JobIntentService worker thread, one intent at a time. A missing action returns
	 * at once and an unknown action matches no case and does nothing.
	 */
	@Override
	public final void onHandleWork(Intent intent) {
		try {
			final int intentAction = intent.getIntExtra("action", -1);
			final Context applicationContext = this.getApplicationContext();

			if (-1 == intentAction) {
				return;
			}

			switch (intentAction) {
				// The result of runQueuedTasks maps to a status: -1 (every task succeeded) sends
				// 122, 0 (nothing was queued) sends 125, and -9 (failure or stop) sends 121.
				case 110: {
					if (Journal.hasMainShareId(SuggestionDao.getInstance(getApplicationContext()))) {
						if (AppSettings.hasLoginData(applicationContext)) {
							running = true;

							JournalSyncHelper.syncJournalImages(this);
							JournalSyncHelper.syncPictures(this);

							final int ret = runQueuedTasks();
							if (running) {
								if (ret == -1) {
									broadcastStatus(122, intentAction);
								} else if (ret == 0) {
									broadcastStatus(125, intentAction);
								} else {
									broadcastStatus(121, intentAction);
								}
							}
							break;
						}
					}
					break;
				}

				case 0: {
					if (AppSettings.hasLoginData(applicationContext)) {
						running = true;
						JournalSyncTask.syncJournal(intent.getBooleanExtra("au_sync_j", true),
								intent.getBooleanExtra("dl_pic", false),
								applicationContext);
					}
					break;
				}

				// Offline, running is still set but nothing is queued or broadcast. The task marks
				// itself successful even after a logged exception.
				case 455: {
					running = true;
					if (CommonUtils.isNetworkConnected(getApplicationContext())) {

						enqueueTask(new SyncTask("") {
							@Override
							public void run() {
								try {
									final Context context = AppSyncIntentService.this.getApplicationContext();
									SuggestionDao.getInstance(context);
									MapManager.isOffline();
									final AppSettings appSettings = AppSettings.getInstance(context);
									appSettings.getUserInfo(context);

								} catch (Exception e) {
									ExceptionReporter.logException(e, false);
								}

								succeeded = true;
							}

						});
						runQueuedTasks();
						if (running) {
							expenseIntent.putExtra("fbMode", 455);
							sendBroadcast(expenseIntent);
						}
					}
					return;

				}

				// Deletes every guide whose sku is neither blank nor "-1": its database rows, with
				// the sku passed as a single-quoted SQL literal, and then its folder on disk. The
				// inner catch ends the loop at the first failure, the finally always closes the
				// cursor, and the task reports success regardless.
				case 11342: {
					running = true;
					enqueueTask(new SyncTask("") {
						@Override
						public void run() {
							try {
								final DatabaseAccess db = SuggestionDao.getInstance(AppSyncIntentService.this.getApplicationContext());
								Cursor cursor = null;
								try {
									try {
										final StoragePaths paths = StoragePaths.getInstance(db.context);
										cursor = TripDataHelper.queryGuideSkus(SuggestionDao.getInstance(db.context));
										while (cursor != null && cursor.moveToNext()) {
											final String guideSku = cursor.getString(cursor.getColumnIndex("ZGUIDE_SKU"));
											if (!TextUtils2.isBlank(guideSku) && !"-1".equalsIgnoreCase(guideSku)) {
												GuideQueries.deleteGuideAndRelatedRows(db, "'" + guideSku + "'");
												FileUtil.deleteRecursive(new File(paths.getGuidePath(guideSku)));
											}
										}
									} catch (Exception e) {
										ExceptionReporter.logException(e, true);
									}
								} finally {
									CommonUtils.closeCursor(cursor);
								}
							} catch (Exception e) {
								ExceptionReporter.logException(e, false);
							}

							succeeded = true;
						}
					});
					runQueuedTasks();
					if (running) {
						mainIntent.putExtra("fbMode", 11342);
						sendBroadcast(mainIntent);
					}
					break;
				}


				// With action_import offline, the task succeeds without updating anything.
				// Otherwise an import first removes the guide's 'index' row from ZDATADOWNLOAD
				// before updateContent runs.
				case 3: {
					running = true;
					final GuideValidation guide = new GuideValidation(
							intent.getStringExtra("KITNEWSK2"), intent.getBooleanExtra(
							"GINGERBREAD", false),
							intent.getBooleanExtra("KITNEW",
									false), -1);

					final boolean actionImport =
							intent.getBooleanExtra("action_import", false);

					SyncTask task = new SyncTask("") {
						@Override
						public void run() {
							if (actionImport) {
								if (!CommonUtils.isNetworkConnected(applicationContext)) {
									succeeded = true;
									return;
								}
								final DatabaseDao dao = IndexImporter.getInstance(applicationContext);
								// Quotes in the sku are doubled so the SQL literal stays intact.
								final String guideSku = guide.guideName == null ? null : guide.guideName.replace("'", "''");
								try {
									dao.execSql(
											" delete from ZDATADOWNLOAD  where  zfile='index'  and zsku = '" + guideSku + "'");
								} catch (Exception e) {
								}
							}
							final boolean addPoiCounter =
									intent.getBooleanExtra("COUNTER", true);
							succeeded = ContentSync.updateContent(guide, applicationContext, AppSyncIntentService.this, addPoiCounter, actionImport);
						}
					};
					enqueueTask(task);

					// When every task succeeded and the job is still running, an online device
					// starts the import and sends 122 and an offline one sends 121. Every other
					// result sends 121, or tries 125 if the job was stopped.
					final int ret = runQueuedTasks();
					if (ret == -1 && running) {
						if (CommonUtils.isNetworkConnected(applicationContext)) {
							DownloadLauncher.startImport(applicationContext, guide.guideName,
									AppSettings2.isCategoryPoiTranslated(applicationContext), AppSettings2.getCategoryId(applicationContext),
									actionImport,
									guide.forceEnabled);
							broadcastStatus(122, intentAction);
						} else {
							broadcastStatus(121, intentAction);
						}

					} else {
						if (!running) {
							broadcastStatus(125, intentAction);
							break;
						}
						broadcastStatus(121, intentAction);
					}
					break;
				}

				case 5: {
					running = true;
					ContentSync.syncAll(this);
					break;
				}

				// action2 keeps a KEY_PUB_COUNT counter. For example, at 151 it resets to 0; if ad
				// pictures exist 1321 is broadcast and the case ends, otherwise the count becomes
				// 1. At 150 or below it just increments.
				case 6: {
					running = true;
					DatabaseAccess db = SuggestionDao.getInstance(getApplicationContext());
					if (intent.getBooleanExtra("action2", false)) {
						Context context = db.context;

						boolean showAds = false;
						AppSettings appSettings = AppSettings.getInstance(context);
						if (appSettings.getInt("KEY_PUB_COUNT", 0) > 150) {
							appSettings.putInt("KEY_PUB_COUNT", 0);
							if (GuideQueries.hasAdvertisingPictures(db)) {
								showAds = true;
							} else {
								appSettings.putInt("KEY_PUB_COUNT", appSettings.getInt("KEY_PUB_COUNT", 0) + 1);
							}
						} else {
							appSettings.putInt("KEY_PUB_COUNT", appSettings.getInt("KEY_PUB_COUNT", 0) + 1);
						}
						if (showAds) {
							broadcastStatus(1321, -1);
							break;
						}
					}

					// Rating prompt logic. A new app version clears the prompt keys first. The
					// threshold is 80, or 160 once voted, halved while REMIND_ME_LATER is set: not
					// voted and reminded, a counter of 41 qualifies. The prompt is broadcast
					// (1322) only with action7 and a network. Below the threshold, action6
					// increments the counter.
					if (intent.getBooleanExtra("action3", false)) {
						Context context = db.context;
						final boolean action6 = intent.getBooleanExtra("action6", false);
						final boolean action7 = intent.getBooleanExtra("action7", false);
						boolean openDialog = false;


						if (!AppSettings2.isCategoryPoiTranslated(context)) {
							AppSettings appSettings = AppSettings.getInstance(context);
							String KEY_AND_VERSION = CommonUtils.getVersionName(context);

							if (!KEY_AND_VERSION.equalsIgnoreCase(appSettings.getString("KY_AND_VERSION", "not_set"))) {
								appSettings.removeKeysLocal("REMIND_ME_LATER", "COUNTER", "ALREADY_VOTED", "DONT_ASK_AGAIN");
								appSettings.putString("KY_AND_VERSION", KEY_AND_VERSION);
							}

							if (!appSettings.getBoolean("DONT_ASK_AGAIN", false)) {
								int counter = appSettings.getInt("COUNTER", 0);
								int limit = 80;
								if (appSettings.getBoolean("ALREADY_VOTED", false)) {
									limit = 160;
								}
								if (counter > limit || (appSettings.getBoolean("REMIND_ME_LATER", false) && counter > limit/2)) {
									if (action7) {
										if (CommonUtils.isNetworkConnected(context)) {
											openDialog = true;
										}
									}
								} else if (action6) {
									appSettings.putInt("COUNTER", counter + 1);
								}
							}
							if (openDialog) {
								broadcastStatus(1322, -1);
							}
						}
					}

					break;
				}

				// Uses processQueue with broadcast false, so no progress is reported, though a
				// failure broadcast can still go out.
				case 7: {
					running = true;

					enqueueTask(new SyncTask("") {
						@Override
						public void run() {
							AppSyncIntentService.this.getApplicationContext();
						}
					});

					processQueue(mainIntent, false);
					break;
				}

				// Online only. The task signals completion with fbMode 8 on updateIntent right
				// after prepareSync and always counts as successful.
				case 8: {

					running = true;
					if (CommonUtils.isNetworkConnected(getApplicationContext())) {
						enqueueTask(new SyncTask("") {
							@Override
							public void run() {
								try {
									final Context applicationContext = AppSyncIntentService.this.getApplicationContext();
									final TransferListener listener = new TransferListener() {
										@Override
										public void onStateChanged(int id, TransferState state) {
											if (state == TransferState.COMPLETED) {
												handler.removeCallbacks(onCompleteTask);
												handler.postDelayed(onCompleteTask, 300);
											}
										}

										@Override
										public void onProgressChanged(int id, long bytesCurrent,
																	  long bytesTotal) {
										}

										@Override
										public void onError(int id, Exception ex) {
											handler.removeCallbacks(onErrorTask);
											handler.postDelayed(onErrorTask, 300);
										}
									};
									SyncSetup.prepareSync(applicationContext);

									updateIntent.putExtra("fbMode", 8);
									sendBroadcast(updateIntent);
								} catch (Exception e) {
									ExceptionReporter.logException(e, false);
								}

								succeeded = true;
							}
						});

						runQueuedTasks();
					}


					break;
				}
				// The uploader is created lazily and kept in syncHelper. Picture and POI
				// corrections are sent once; suggestions, ratings and reviews are sent once per
				// city sku. succeeded keeps its default of true, so an exception is logged but
				// never reported as a failure.
				case 10: {

					running = true;
					syncHelper = getSyncHelper();

					SyncTask task = new SyncTask("") {
						@Override
						public void run() {
							try {
								syncHelper.sendPictureCorrections();
								SuggestionDao db = SuggestionDao.getInstance(getApplicationContext());
								AppSettings2.getInstance(getApplicationContext());
								ArrayList<String> appCitySkus = CityQueries.listCitySkus(db, AppSettings2.appName);
								syncHelper.sendPoiCorrections();

								for (String citySku : appCitySkus) {
									syncHelper.sendSuggestions(citySku);
									syncHelper.sendPoiRatings(citySku);
									syncHelper.sendPoiReviews(citySku);
								}

							} catch (Exception e) {
								ExceptionReporter.logException(e, false);
							}

						}
					};
					enqueueTask(task);

					runQueuedTasks();
					break;
				}
				// The itinerary task succeeds only when syncItinerary returns exactly 1. The
				// result mapping is the same as in case 110.
				case 11: {
					running = true;
					final DatabaseAccess db = SuggestionDao.getInstance(getApplicationContext());
					TripSyncHelper.queuePictureUploads(db, this);

					enqueueTask(new SyncTask("") {
						@Override
						public void run() {
							succeeded = TripSyncHelper.syncItinerary(SuggestionDao.getInstance(AppSyncIntentService.this.getApplicationContext())
							) == 1;
						}
					});

					int ret = runQueuedTasks();
					if (running) {
						if (ret == -1) {
							broadcastStatus(122, intentAction);
						} else if (ret == 0) {
							broadcastStatus(125, intentAction);
						} else {
							broadcastStatus(121, intentAction);
						}
					}
					break;
				}
				case 12: {
					running = true;
					PoiSyncRunner.runTripSync(this);
					break;
				}
				case 14: {
					running = true;
					PoiSyncRunner.runPoiSync(this);
					break;
				}
				case 15: {
					running = true;
					DownloadSyncRunner.runDownloadSync(
							intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"), this);
					break;
				}
				// Builds one composite job: the main sync task, then the optional expense, journal
				// and document tasks in that order. All of them run in a single processQueue pass,
				// so progress counts span the whole set.
				case 16: {
					running = true;
					enqueueTask(
							new SyncTask("") {
								@Override
								public void run() {
									final AppSyncIntentService as = AppSyncIntentService.this;
									final Context applicationContext = as.getApplicationContext();
									final boolean voy = intent.getBooleanExtra("voy_id1", false);
									intent.getBooleanExtra("FORCE_DL", false);
									intent.getBooleanExtra("FORCE_DL_ALL_GUIDE", false);
									SyncBroadcasts.runSync(as, as, applicationContext, voy
									);

								}
							}
					);

					if (intent.getBooleanExtra("DL_EXPENSE", false)) {
						//	Download Expense Task
						enqueueTask(new SyncTask("") {
							@Override
							public void run() {
								try {
									final Context context = getApplicationContext();
									final TransferListener listener = new TransferListener() {
										@Override
										public void onStateChanged(int id, TransferState state) {
											if (state == TransferState.COMPLETED) {
												handler.removeCallbacks(onCompleteTask);
												handler.postDelayed(onCompleteTask, 300);
											}
										}

										@Override
										public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
										}

										@Override
										public void onError(int id, Exception ex) {
											handler.removeCallbacks(onErrorTask);
											handler.postDelayed(onErrorTask, 300);
										}
									};
									SyncSetup.prepareSync(context);

									updateIntent.putExtra("fbMode", 8);
									sendBroadcast(updateIntent);
								} catch (Exception e) {
									ExceptionReporter.logException(e, false);
								}

								succeeded = true;
							}
						});

					}
					if (intent.getBooleanExtra("DL_JOURNAL", false)) {
						//	Download Journal Task
						enqueueTask(new SyncTask("") {
							@Override
							public void run() {
								final boolean dlPicture = intent.getBooleanExtra("dl_pic", false);
								JournalSyncTask.syncJournal(true, dlPicture, getApplicationContext());
							}
						});
					}


					if (intent.getBooleanExtra("DL_DOCUMENT", false)) {
						//	Download Document  Task
						enqueueTask(new SyncTask("") {
							@Override
							public void run() {
								SuggestionDao.getInstance(getApplicationContext());
								SuggestionDao.getInstance(getApplicationContext());
							}
						});
					}
					runQueuedTasks();
					break;
				}
			}
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
	}

	/**
	 * Always uses mainIntent; the action is sent back as rq_code so receivers can tell which
	 * request the status belongs to.
	 */
	public final void broadcastStatus(int statusFlag, int brodcastInfoExtra) {
		broadcastWithCode(mainIntent, statusFlag, brodcastInfoExtra);
	}

	/**
	 * Sends only while running, so once a stop is requested no status leaves through here.
	 */
	public final void broadcastWithCode(Intent intent, int flag, int requestCode) {
		if (intent != null && running) {
			intent.putExtra("fbMode", flag);
			intent.putExtra("BRODCAST_INFO_INTENT", "");
			intent.putExtra("rq_code", requestCode);
			sendBroadcast(intent);
		}
	}

	/**
	 * Progress is a two-element array {total queued, completed so far}; the guide argument is not
	 * used.
	 */
	@Override
	public final void reportProgress(double[] progress, String moduleTag,
									 GuideValidation guide) {
		if (infoIntent != null && running) {
			infoIntent.putExtra("fbMode", 124);
			infoIntent.putExtra("BRODCAST_INFO_INTENT", progress);
			infoIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", moduleTag);
			sendBroadcast(infoIntent);
		}
	}

	/**
	 * Returns true while the service is active, the inverse of isStopped.
	 */
	@Override
	public final boolean isCancelled() {
		return running;
	}

	/**
	 * Every broadcast from this class, including the ones helpers send through it, stays inside
	 * the app through LocalBroadcastManager instead of going system-wide.
	 */
	@Override
	public void sendBroadcast(Intent mainIntent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(mainIntent);
	}

	SuggestionUploader syncHelper;

	/**
	 * onDestroy nulls this field, so the next job after a restart builds a fresh uploader.
	 */
	public final SuggestionUploader getSyncHelper() {
		if (syncHelper == null) {
			syncHelper = new SuggestionUploader(
					SuggestionDao.getInstance(getApplicationContext()),
					getApplicationContext());
		}
		return syncHelper;
	}

	public boolean isStopped() {
		return !running;
	}

	private LinkedList<SyncTask> taskQueue = new LinkedList<>();

	/**
	 * A stopped service silently drops the task. Each accepted task raises queuedCount, the
	 * progress total.
	 */
	public final void enqueueTask(SyncTask task) {
		if (isStopped()) {
			return;
		}
		if (taskQueue == null) {
			taskQueue = new LinkedList<>();
		}
		synchronized (taskQueue) {
			taskQueue.addLast(task);
			queuedCount++;
			// Notify that another item is ready.
			taskQueue.notify();
		}
	}

	public final int runQueuedTasks() {
		return processQueue(mainIntent, true);
	}

	/**
	 * Unit of queued work. succeeded defaults to true, so a task that never sets it counts as a
	 * success. Subtasks run after their parent's run() and before the parent is reported, and
	 * silent tasks do not advance the progress index.
	 */
	public abstract static class SyncTask		implements Runnable {
		final LinkedList<SyncTask> subTasks = new LinkedList<>();
		public boolean succeeded = true;
		public boolean silent;
		private final String tag;

		public SyncTask(final String title) {
			this.tag = title;
		}

		public final boolean hasSubTasks() {
			return subTasks != null && !subTasks.isEmpty();
		}
	}

	/**
	 * Returns 0 if the queue is empty on entry, -1 if every task succeeded and the job is still
	 * running, and -9 on failure, exception or stop. The queue monitor is held for the whole pass,
	 * so another thread's enqueueTask waits, while a task enqueuing on this thread re-enters the
	 * monitor and its tasks run in the same pass.
	 */
	public final int processQueue(Intent mainIntent, boolean broadcast) {
		if (taskQueue == null || taskQueue.isEmpty()) {
			return 0;
		}

		final String tag = getClass().getName();
		final Placeholder stopwatch = new Placeholder();
		SyncTask syncTask = null;
		boolean allSuccess = true;
		boolean firstTask = true;
		try {
			synchronized (taskQueue) {
				while (running && taskQueue != null
						&& !taskQueue.isEmpty()) {
					// If we get here, there is at least one task in
					// the queue which we can run.
					syncTask = taskQueue.removeFirst();
					// The first report, sent before any task runs, is {queuedCount, 0}, for
					// example {3, 0} for three queued tasks.
					if (firstTask) {
						if (broadcast) {
							reportProgress(new double[]{queuedCount, 0}, syncTask.tag, null);
						}
						firstTask = false;
					}
					syncTask.run();

					new StringBuilder(": ").append(syncTask.hasSubTasks());

					// Once allSuccess is false, the next subtask still runs, is then reported as
					// the failure and ends the subtask loop.
					allSuccess &= syncTask.succeeded;
					while (running
							&& syncTask.hasSubTasks()) {
						SyncTask subTask = null;
						if (syncTask.hasSubTasks()) {
							subTask = syncTask.subTasks.removeFirst();
						}

						new StringBuilder(".").append(subTask.tag);
						subTask.run();

						allSuccess &= subTask.succeeded;
						if (running && allSuccess) {
							if (!subTask.silent) {
								// With three queued tasks, the first non-silent success reports
								// {3, 1}, the next {3, 2}.
								final int progress = ++taskIndex;
								if (broadcast) {
									reportProgress(new double[]{queuedCount, progress}, subTask.tag,
											null);
								}
							}
						} else if (running) {
							broadcastFailure(mainIntent, subTask.tag);

							break;
						}
					}

					// A failure breaks the outer loop while still running, so the remaining tasks
					// stay queued for the next call and the counters are not reset.
					allSuccess &= syncTask.succeeded;
					if (running && allSuccess) {
						if (!syncTask.silent) {
							final int progress = ++taskIndex;
							if (broadcast) {
								reportProgress(new double[]{queuedCount, progress}, syncTask.tag,
										null);
							}
						}
					} else if (running) {
						broadcastFailure(mainIntent, syncTask.tag);
						break;
					}
				}
				Boolean.valueOf(running);
				// After a stop, pending tasks are discarded without running.
				while (!running
						&& taskQueue != null && !taskQueue.isEmpty()) {
					// In case we got stopped, drain the pending
					// tasks.
					if (taskQueue != null && !taskQueue.isEmpty()) {
						taskQueue.removeFirst();
					}
				}
				if (!running && taskQueue != null) {
					taskQueue.clear();
				}
				// Counters reset only when the pass leaves nothing queued.
				if (taskQueue != null && taskQueue.isEmpty()) {
					queuedCount = 0;
					taskIndex = 0;
				}
			}
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
			return -9;
		}
		// Any failure outranks the running state, so a failed pass returns -9 even if the job was
		// not stopped.
		if (!allSuccess) {
			return -9;
		}
		return running ? -1 : -9;
	}

	/**
	 * Sends status 121 with the failed task's tag as the title; the null Bundle overwrites any
	 * progress array left on the intent.
	 */
	private void broadcastFailure(final Intent mainIntent, final String task) {
		if (mainIntent != null && running) {
			mainIntent.putExtra("fbMode", 121);
			mainIntent.putExtra("BRODCAST_INFO_INTENT", (Bundle) null);
			mainIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", task);
			sendBroadcast(mainIntent);
		}
	}

	/**
	 * Unlike the other helpers this does not check running, so a delayed transfer notice goes out
	 * even after a stop.
	 */
	void broadcastTransferDone() {
		updateIntent.putExtra("fbMode", 8);
		sendBroadcast(updateIntent);
	}

	void broadcastTransferFailed() {
		updateIntent.putExtra("fbMode", 88);
		sendBroadcast(updateIntent);
	}

}
