/*
 * Runs guide downloads as a foreground service on one background HandlerThread. onStartCommand
 * posts each start intent to that thread, and ServiceHandler turns actions 2, 5 and 232 into
 * downloadGuide calls. downloadGuide checks what a guide still lacks and queues one DownloadTask
 * per missing step, and runQueuedTasks then runs those steps in order while keeping the shared
 * progress counters and the notification up to date. Each task carries the id of the worker thread
 * that queued it. Action 3 replaces the worker thread, so work tied to the old id stops at its
 * next isWorkerThread check. Results go out as local broadcasts whose "fbMode" extra holds a
 * status code.
 */
package com.velbevik.dao.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velbevik.api.InAppConfigLoader;
import com.velbevik.cdn.FileFetcher;
import com.velbevik.dao.services.ProgressListener;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.GuideValidation;
import com.velbevik.dao.services.sync.ContentSync;
import com.velbevik.dao.services.sync.SyncBroadcasts;
import com.velbevik.dao.services.sync.SyncTasks;
import com.velbevik.helpers.OfflineManager;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.PlanBase;
import com.velbevik.poi.TripDataHelper;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.tahiti.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;

/**
 * Download/Sync service
 */
public class DownloadIntentService extends BaseService
{
  // Handler attached to the worker thread, acquired in onCreate
  private ServiceHandler handler;
  private Looper         looper;
  private HandlerThread  workerThread;

  /**
   * FIFO queue filled by downloadGuide and drained by runQueuedTasks, both on the worker thread.
   * onDestroy sets it to null, and enqueue creates a new one when needed.
   */
  private LinkedList<DownloadTask> taskQueue = new LinkedList<>();

  // [0] = number of queued tasks, [1] = number of finished tasks
  private final double[] progress    = new double[2];
  /**
   * All three broadcast intents share one action and are reused, so an extra put on them stays
   * until it is overwritten. onDestroy nulls them, and every sender returns early when its intent
   * is null.
   */
  private Intent          progressIntent = new Intent("ba1.com.tahiti");
  private Intent        statusIntent   = new Intent("ba1.com.tahiti");
  private NotificationManager notificationManager;
  private String              title;
  private String              contentText;

  /**
   * Reads the persisted flag, which defaults to false. Only downloadGuide sets it to true.
   * onCreate, stopDownload, the finally block of downloadGuide and onDestroy clear it.
   */
  public static boolean isDownloading(Context context)
  {
    return AppSettings.getInstance(context).getBoolean("IS_DOWNLOADING_DATA", false);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    final Context context = getApplicationContext();
    restartWorkerThread();
    // The flag lives in settings, so it may still be true from an earlier instance that ended
    // before its reset. At creation no download is running yet.
    setDownloadingFlag(false);
    notificationManager = NotificationHelper.createChannel(context.getString(R.string.Update),
        "DL_CHANNEL_2", false, context);

    updateNotificationText("", true);
    // Notification id 150 is shared: reportProgress updates it and cancelNotification removes it.
    startForeground(150, buildNotification(title, contentText));
  }

  /**
   * Quits and interrupts any current worker, then starts a fresh one. The new thread has a new id,
   * so isWorkerThread returns false for every task stamped with the old id, and their loops and
   * enqueues stop.
   */
  private void restartWorkerThread()
  {
    if (workerThread != null)
    {
      workerThread.interrupt();
      workerThread.quit();
      workerThread = null;
    }
    workerThread = new HandlerThread("DL_SERVICES",
        android.os.Process.THREAD_PRIORITY_BACKGROUND);
    workerThread.start();
    // get the HandlerThread's Looper and use it
    looper = workerThread.getLooper();
    // The handler is bound to the new looper, so later messages from onStartCommand run on the new
    // thread only.
    handler = new ServiceHandler(looper);

  }

  private void setDownloadingFlag(boolean isDownloading)
  {
    AppSettings.getInstance(getApplicationContext()).
        putBoolean("IS_DOWNLOADING_DATA",
            isDownloading);
  }

  /**
   * Sets the title and contentText fields read by buildNotification and reportProgress. From API
   * 25 the title depends on updateFlag and a blank detail falls back to a default string. On older
   * versions the title is always the app name and the detail is appended after the guide-data
   * label with " - ".
   */
  private void updateNotificationText(String details, boolean updateFlag)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
    {
      if (updateFlag)
      {
        title = getString(R.string.Updating_Content);
      }
      else
      {
        title = getString(R.string.Downloading_your_OFFLINE_travel_guide______);
      }
    }
    else
    {
      title = getString(R.string.app_icone_name);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
    {
      contentText = TextUtils2.isBlank(details) ? getString(R.string.Extracting_data) : details;
    }
    else
    {
      if (TextUtils2.isBlank(details))
      {
        contentText = getString(R.string.Guide_data);
      }
      else
      {
        contentText = getString(R.string.Guide_data) + " - " + details;
      }
    }
  }

  /**
   * Recreates the channel before each build and attaches a PendingIntent (request code 0,
   * FLAG_UPDATE_CURRENT) that opens the splash activity in a new or cleared task. The notification
   * is ongoing, so the user cannot swipe it away.
   */
  private Notification buildNotification(String title, String detail)
  {
    final Context context = getApplicationContext();
    NotificationHelper.createChannel(context.getString(R.string.Update),
        "DL_CHANNEL_2", false, context);
    Intent contentIntent = new Intent(context, GuideContainerSplashScreenActivity.class);
    int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
    contentIntent.setFlags(flags);

    NotificationCompat.Builder mBuilder = NotificationHelper
            .newBuilder("DL_CHANNEL_2", context);


    mBuilder.setContentIntent(android.app.PendingIntent.getActivity(context, 
        0, 
        contentIntent, 
        android.app.PendingIntent.FLAG_UPDATE_CURRENT));

    mBuilder = mBuilder.setContentTitle(title)
            .setContentText(detail)
            .setSmallIcon(android.R.drawable.stat_sys_download);
    mBuilder.setColor(ContextCompat.getColor(context, R.color.mainColor));

    // This overwrites the title set just above with the title field, so the title argument has no
    // effect on the built notification.
    mBuilder = mBuilder.setContentTitle(this.title);
    mBuilder.setOngoing(true);
    return mBuilder.build();
  }

  /**
   * Handles the start requests on the worker thread.
   */
  final class ServiceHandler extends Handler
  {
    public ServiceHandler(Looper looper)
    {
      super(looper);
    }

    /**
     * Runs on the worker thread, one message at a time. Whatever the outcome, it then removes the
     * notification and calls stopSelf with the start id.
     */
    @Override
    public final void handleMessage(Message msg)
    {
      try
      {
        final Intent message = (Intent) msg.obj;
        if (message != null)
        {
          final int action = message.getIntExtra("action", -1);

          // The same extra keys are written back by the broadcasts below: the first holds the
          // guide sku and the "S4" key holds the priority.
          String uid = message.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER");
          boolean useImplicitDefaultPriority = message.getBooleanExtra("BCD_DL_NCP", true);
          int priority = message.getIntExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", -1);
          boolean useAlternative = message.getBooleanExtra("action_import", false);
          boolean forceDownload = message.getBooleanExtra("action_importd2", false);

          final Context context = getApplicationContext();

          // The worker thread id stamped in onStartCommand. Every task and check in downloadGuide
          // compares against it.
          final int threadId = message.getIntExtra("PARENT_THREAD_ID", -1);
          switch (action)
          {
            case 2:
            case 5:
            {

              // Actions 2 and 5 download the single guide named in the intent.
              downloadGuide(uid, useImplicitDefaultPriority, priority,
                      useAlternative, forceDownload, threadId);
              break;
            }
            // Action 232 downloads every distinct guide sku in the local database, each with its
            // stored priority, one after another on this thread. Because
            // useImplicitDefaultPriority and forceDownload are passed as false, the stored values
            // are used.
            case 232:
            {
              SuggestionDao.getInstance(context);
              SyncBroadcasts.sendFullRefresh(context);
              SuggestionDao referenceDataHelper = SuggestionDao.getInstance(context);

              try (Cursor cursor = TripDataHelper.queryDistinctGuideSkus(referenceDataHelper))
              {
                if (cursor != null && cursor.getCount() > 0)
                {
                  while (cursor.moveToNext())
                  {
                    uid = cursor.getString(cursor.getColumnIndex("ZGUIDE_SKU"));
                    priority = (cursor.getInt(cursor.getColumnIndex("ZDS_ZIDM")));
                    downloadGuide(uid, false, priority,
                        useAlternative, false, threadId);

                  }
                }
                else
                {
                  // If no guide rows exist, a fixed default sku is downloaded instead.
                  downloadGuide("tahiti", false, -1,
                      false, false, threadId);
                }
              }
              catch (Exception e)
              {
                ExceptionReporter.logException(e, true);
              }
              finally
              {
                // A full refresh is sent both before and after the loop, even when the query
                // throws.
                SyncBroadcasts.sendFullRefresh(context);
              }
              MapManager.isOffline();
              break;
            }
          }

        }
      }
      catch (Exception e)
      {
        ExceptionReporter.logException(e, false);
      }
      cancelNotification();

      // stopSelf(int) stops the service only when this is the most recent start id. A request that
      // arrived later keeps the service alive.
      stopSelf(msg.arg1);
    }
  }

  /**
   * Stamps a random id from 0 to 30 on the intent before starting the service. Nothing in this
   * class reads it.
   */
  static void launch(Context context, Intent myIntent)
  {
    int mTaskExecuteId = new Random().nextInt(31);
    myIntent.putExtra("TASK_EXECUTE_ID", mTaskExecuteId);
    context.startService(myIntent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Action 3 is the cancel request and is handled right away on the calling thread rather than
    // queued. This is needed because the worker may be busy with a long download.
    if (intent != null && intent.getIntExtra("action", -1) == 3)
    {
      final boolean shouldUpdate = intent.getBooleanExtra("BCD_NCP_SPEED_BIG_HACK_S55_MIC_PHONE",
          true);
      stopDownload(true, shouldUpdate);
      // Replacing the worker invalidates the running download's thread id. Its loop then ends at
      // the next isWorkerThread check, and messages still pending on the old looper are discarded
      // by quit().
      restartWorkerThread();
    }
    else
    {
      // For each start request, send a message to start a job and deliver the
      // start ID so we know which request we're stopping when we finish the
      // job
      Message msg = handler.obtainMessage();
      // Keeping startId lets handleMessage stop the service for exactly this request.
      msg.arg1 = startId;

      if (intent != null)
      {
        // The worker id is written into the intent, so the download knows which thread it belongs
        // to. A later restartWorkerThread makes that id stale.
        intent.putExtra("PARENT_THREAD_ID",
            workerThread.getThreadId());
      }

      msg.obj = intent;
      handler.sendMessage(msg);
    }
    // If we get killed, after returning from here, restart
    return START_STICKY;
  }

  /**
   * Every field that late callbacks may touch is nulled, and the senders and enqueue check for
   * null. Because of this, work finishing after destruction sends nothing.
   */
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    setDownloadingFlag(false);
    taskQueue = null;
    resultIntent = null;
    progressIntent = null;
    statusIntent = null;
    if (notificationManager != null)
    {
      cancelNotification();
      notificationManager = null;
    }
    contentText = null;
    title = null;
    looper = null;
    handler = null;
    if (workerThread != null)
    {
      workerThread.interrupt();
      workerThread.quit();
      workerThread = null;
    }
  }

  /**
   * Removes the notification, resets downloading statuses in the database, clears the flag and
   * cancels fetches in flight. sendBroadcast adds status 125, and forceUpdateUI adds a full
   * refresh and leaves the foreground state.
   */
  private void stopDownload(boolean sendBroadCast, boolean forceUpdateUI)
  {
    cancelNotification();
    final Context context = getApplicationContext();
    DownloadIntentService.refreshData(context);
    setDownloadingFlag(false);
    FileFetcher.cancelQueries();

    if (sendBroadCast)
    {
      sendStatusBroadcast(125, "",
          "", -1);
    }
    if (forceUpdateUI)
    {
      SyncBroadcasts.sendFullRefresh(context);
      stopForeground(true);
    }
  }

  /**
   * One queued download step. Subclasses put the work in run() and set succeeded, and they pass
   * themselves as the progress listener to the sync helpers.
   */
  public abstract class DownloadTask extends PlanBase
  {
    /**
     * Starts as true, so a step whose run() throws before assigning it still counts as succeeded.
     */
    public boolean succeeded = true;
    final String       label;
    private final GuideValidation item;
    protected final int        threadId;

    public DownloadTask(String label, GuideValidation item, int threadId)
    {
      super();
      this.label = label;
      this.item = item;
      this.threadId = threadId;
    }

    /**
     * Returns true only while the worker thread that queued this task is still the current, alive
     * one. Every caller treats true as "still running".
     */
    @Override
    public final boolean isCancelled()
    {
      return isWorkerThread(threadId);
    }

    /**
     * Sends progress only while the task's worker is current, and never for a guide that is
     * already ready. It updates notification 150 with a percentage and broadcasts fbMode 124 with
     * the service totals.
     */
    @Override
    public final void reportProgress(double[] progress, String title,
                                     GuideValidation item)
    {
      if (progressIntent != null && (isCancelled()))
      {
        // no progress for a guide that is already usable
        if (item != null && item.isReady())
        {
          return;
        }
        // The first argument is the queued count. The second is the finished count plus the
        // fraction progress[1]/progress[0] reported by the caller, truncated to a long. With 3
        // queued, progress[1] at 2 and the caller passing the same array, that gives 2 + 2/3, so
        // 2.
        com.google.android.vending.expansion.downloader.DownloadProgressInfo progressInfo = new com.google.android.vending.expansion.downloader.DownloadProgressInfo(
            (long) DownloadIntentService.this.progress[0], (long) (DownloadIntentService.this
            .progress[1] + (progress[1]
            / progress[0])));

        final NotificationManager mNotifyMgr = notificationManager;
        if (mNotifyMgr != null)
        {
          // Update progress bar
          mNotifyMgr.notify(150, buildNotification(DownloadIntentService.this.title,
              contentText + " " + (progressInfo.mOverallTotal == 0 ? ""
                  : (progressInfo.mOverallProgress * 100) / progressInfo.mOverallTotal + "%")));

        }

        progressIntent.putExtra("fbMode",
            124);
        progressIntent.putExtra("BRODCAST_INFO_INTENT",
            new double[]{
              DownloadIntentService.this.progress[0], DownloadIntentService.this.progress[1]
                + (progress[1] / progress[0])
            });
        progressIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE",
            title != null ? title : label);
        // With a null item, the sku and priority extras from an earlier broadcast remain on the
        // reused intent.
        if (item != null)
        {
          progressIntent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER",
              item.guideName);
          progressIntent.putExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE",
              item.priority);
        }

        sendBroadcast(progressIntent);
      }
    }
  }

  /**
   * Returns 0 if nothing could run (empty queue or stale worker), -1 if every step succeeded or
   * counted as succeeded, and -9 on a failure or an exception. Tasks run in the order they were
   * enqueued.
   */
  private int runQueuedTasks(int threadId)
  {
    int status = 0;
    if (taskQueue != null && !taskQueue.isEmpty() && isWorkerThread(threadId))
    {
      try
      {
        ArrayList<String> skipGuides = new ArrayList<>();
        DownloadTask task = null;
        GuideValidation guide;
        boolean updateTitle = true;
        boolean success = true;
        while (isWorkerThread(threadId))
        {
          if (taskQueue == null || taskQueue.isEmpty())
          {
            break;
          }
          task = taskQueue.removeFirst();
          // Tasks left behind by a replaced worker are dropped here.
          if (task.threadId != threadId)
          {
            continue;
          }
          guide = task.item;
          // A forced guide whose step failed is in skipGuides, so its remaining steps are dropped.
          if (skipGuides.contains(guide.guideName))
          {
            continue;
          }
          // Only the first not-ready guide triggers this initial report, which shows the totals
          // before any step finishes.
          if (updateTitle && !guide.isReady())
          {
            task.reportProgress(new double[]{progress[0], 0}, null, guide);
            updateTitle = false;
          }
          task.run();
          // A failed step on a forced guide does not clear success. For example, failing with
          // forceEnabled true leaves success true.
          success &= task.succeeded || guide.forceEnabled;
          // On a forced guide, a failure skips the guide's later steps but keeps the loop going
          // for other work.
          if (task.isCancelled() && guide.forceEnabled && !task.succeeded)
          {
            skipGuides.add(guide.guideName);
            continue;
          }
          else if (task.isCancelled() && !success)
          {
            break;
          }
          else if (task.isCancelled())
          {
            // The finished count goes up only after a successful step. Because resetProgress
            // starts it at 1, three steps move it from 1 to 4.
            progress[1]++;
            task.reportProgress(progress, task.label, guide);
          }
        }
        if (taskQueue != null && isWorkerThread(threadId))
        {
          // Tasks left after a break must not run in the next downloadGuide call.
          taskQueue.clear();
        }

        // The result is -1 even when the worker was replaced mid-run, as long as no step had
        // failed.
        if (success)
        {
          return -1;
        }
        else
        {
          return -9;
        }
      }
      catch (Exception e)
      {

        ExceptionReporter.logException(e, true);
        return -9;
      }
    }
    return status;
  }

  /**
   * Tasks are dropped when their worker is no longer current, so a replaced download queues
   * nothing. Each accepted task adds one to the total in progress[0].
   */
  private void enqueue(final DownloadTask task)
  {
    if (!task.isCancelled())
    {
      return;
    }
    if (taskQueue == null)
    {
      taskQueue = new LinkedList<>();
    }
    taskQueue.addLast(task);
    progress[0]++;
  }

  /**
   * The finished counter restarts at 1, not 0, and the queued total restarts at 0 before enqueue
   * counts the new steps.
   */
  private void resetProgress()
  {
    progress[0] = 0;
    progress[1] = 1;
  }

  /**
   * Cancels notification 150 and also leaves the foreground state started in onCreate.
   */
  private void cancelNotification()
  {
    final NotificationManager mNotifyMgr = notificationManager;
    if (mNotifyMgr != null)
    {
      mNotifyMgr.cancel(150);
    }
    stopForeground(true);
  }

  /**
   * Errors are logged and not thrown, so stopDownload always goes on to clear the flag and cancel
   * fetches.
   */
  private static void refreshData(Context context)
  {
    try
    {
      MapManager.isOffline();

      GuideQueries.resetDownloadingStatus(SuggestionDao.getInstance(context));
    }
    catch (Exception e)
    {
      ExceptionReporter.logException(e, false);
    }
  }

  /**
   * Writes the guide's numeric download status. This class uses 10, 4 and 1.
   */
  private static void updateGuideStatus(String uid, int status,
                                        Context context)
  {

    GuideQueries.setDownloadStatus(status, uid, SuggestionDao.getInstance(context));
  }

  private Intent  resultIntent   = new Intent("ba1.com.tahiti");
  /**
   * The message goes into both the info and title extras. Returns quietly after onDestroy, when
   * resultIntent is null.
   */
  private void sendStatusBroadcast(int status, String message, String sku,
                                   int priority)
  {
    if (resultIntent == null)
    {
      return;
    }
    resultIntent.putExtra("fbMode", status);
    resultIntent.putExtra("BRODCAST_INFO_INTENT",
        message);
    resultIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE",
        message);
    resultIntent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", sku);
    resultIntent.putExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", priority);
    sendBroadcast(resultIntent);
  }

  /**
   * Every broadcast from this service, including progress and status, goes through
   * LocalBroadcastManager. Only receivers in this process get them.
   */
  @Override
  public void sendBroadcast(Intent intent)
  {
    LocalBroadcastManager.getInstance(DownloadIntentService.this).sendBroadcast(intent);
  }

  /**
   * The message is sent as the sku extra with empty text.
   */
  private void sendStatusMessage(int status, String message, int priority)
  {
    sendStatusBroadcast(status, "", message, priority);
  }

  /**
   * Sends fbMode 128 with the guide sku and priority. It is used when a guide becomes usable or a
   * step finishes.
   */
  private void sendTaskBroadcast(String message, int priority)
  {
    if (statusIntent == null)
    {
      return;
    }
    statusIntent.putExtra("fbMode",
        128);
    statusIntent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", message);
    statusIntent.putExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE",
        priority);
    sendBroadcast(statusIntent);
  }

  /**
   * True only when a worker exists, is alive and has this exact id. Every cancellation check in
   * the class rests on this.
   */
  private boolean isWorkerThread(int threadId)
  {
    if (workerThread == null || !workerThread.isAlive() || workerThread
        .getThreadId() != threadId)
    {
      return false;
    }
    return true;
  }

  /**
   * Queues and runs every missing download step of a guide, then broadcasts the result.
   */
  private void downloadGuide(String uid, boolean useImplicitDefaultPriority, int priority,
                             boolean useAlternative, boolean forceDownload, final int threadId)
  {
    getClass().getName();
    GuideValidation item = null;
    try
    {
      // A blank sku does nothing, and the finally and catch blocks below are not reached with any
      // effect.
      if (TextUtils2.isBlank(uid))
      {
        return;
      }
      final Context context = getApplicationContext();
      SuggestionDao.getInstance(context);
      MapManager.isOffline();

      try
      {
        // Crash reports carry the guide sku and locale. A failure to set them is ignored so the
        // download still goes on.
        FirebaseCrashlytics.getInstance().setCustomKey("current", uid);
        FirebaseCrashlytics.getInstance().setCustomKey("language", AppSettings.getLocale(context).getLanguage());
        MapManager.isOffline();
      }
      catch (Exception e2)
      {
        // crash reporting is optional
      }

      // Builds the guide's current state, one flag per step, with the priority and forced flags
      // applied.
      item = OfflineManager.buildDownloadState(context, uid, useImplicitDefaultPriority, priority, forceDownload, useAlternative);
      // A guide that passes every check is marked status 10 and reported with 126 without queuing
      // anything.
      if (item.allChecksPassed())
      {
        updateGuideStatus(item.guideName, 10, context);
        sendStatusMessage(126, item.guideName,
            priority);
        return;
      }

      final GuideValidation guide = item;
      try
      {
        // A non-blank warning about free storage stops the download and is sent with code 130
        // before any task is queued.
        String error = OfflineManager.getStorageWarning(guide, SyncTasks
            .loadDefaultSize(getApplicationContext()), getApplicationContext());

        if (!TextUtils2.isBlank(error))
        {
          stopDownload(false, true);
          sendStatusBroadcast(130,
              error, guide.guideName,
              priority);
          return;
        }

        try
        {
          // The flag and progress are reset in the finally below, unless the worker was replaced.
          setDownloadingFlag(true);
          // Reset before enqueuing, so progress[0] ends equal to the number of steps queued below.
          resetProgress();
          if (guide.downloaded && !TextUtils2.isBlank(guide.notes))
          {
            updateNotificationText(guide.notes, guide.isReady());
          }
          else
          {
            updateNotificationText("", true);
          }
          // A guide whose database is already downloaded is marked 10 and announced with 128.
          // Otherwise it is marked 4 and announced with 126126126.
          if (guide.downloaded)
          {
            updateGuideStatus(guide.guideName, 10, context);
            sendTaskBroadcast(guide.guideName, priority);
          }
          else
          {
            updateGuideStatus(guide.guideName, 4, context);
            sendStatusMessage(126126126, guide.guideName,
                priority);
          }

          String title;

          // Each block below queues one step only when its flag shows it is missing. The order of
          // the blocks is the order the steps run in.
          if (!guide.hasWeather)
          {
            title = getString(R.string.Downloading_map_data);
            enqueue(new DownloadTask(title, guide, threadId)
            {
              @Override
              public void run()
              {
                succeeded = SyncTasks.syncWallpaper(guide, this, getApplicationContext());
              }
            });
          }

          if (!guide.downloaded)
          {
            title = getString(R.string.Downloading_Poi_Database);
            enqueue(new DownloadTask(title, guide, threadId)
            {
              @Override
              public void run()
              {
                final Context ctx = getApplicationContext();
                succeeded = SyncTasks.syncDatabase(guide, this, ctx);
                if (succeeded)
                {
                  if (!guide.isReady())
                  {
                    sendTaskBroadcast(guide.guideName, priority);
                  }
                  try
                  {
                    final SuggestionDao db = SuggestionDao.getInstance(ctx);
                    updateNotificationText(GuideQueries.getGuideNameBySku(db, guide.guideName), false);
                  }
                  catch (Exception e)
                  {
                    ExceptionReporter.logException(e, false);
                  }
                }
              }
            });
          }

          if (!guide.numbersUpdated)
          {
            // Clearing photosSynced here makes the media step near the end always run after a
            // content update.
            guide.photosSynced = false;
            enqueue(new DownloadTask("", guide, threadId)
            {
              @Override
              public void run()
              {
                succeeded = ContentSync.updateContent(guide, getApplicationContext(), this, true, useAlternative);
              }
            });
          }

          // This step deletes the guide's POI database. It is queued only for a guide that is
          // neither downloaded nor forced, and it always sends 128 afterwards.
          if (!guide.downloaded && !guide.forceEnabled)
          {
            title = getString(R.string.Downloading_Poi_Database);
            enqueue(new DownloadTask(title, guide, threadId)
            {
              @Override
              public void run()
              {
                try
                {
                  OfflineManager.deletePoiDatabase(guide.guideName, getApplicationContext());
                  succeeded = true;
                }
                catch (Exception e)
                {
                  succeeded = false;
                  ExceptionReporter.logException(e, true);
                }
                finally
                {
                  sendTaskBroadcast(guide.guideName, priority);
                }
              }
            });
          }

          if (!guide.poiAvailable)
          {
            title = getString(R.string.Downloading_map_data);
            enqueue(new DownloadTask(title, guide, threadId)
            {
              @Override
              public void run()
              {
                try
                {
                  final Context ctx = getApplicationContext();
                  InAppConfigLoader.loadGuideList(true, guide.guideName, ctx);
                  // Success here is judged only by whether the storage directory exists after the
                  // guide list loads.
                  succeeded = new File(StoragePaths.getInstance(ctx).logCamDir).exists();
                }
                catch (Exception e)
                {
                  succeeded = false;
                  ExceptionReporter.logException(e, true);
                }
                finally
                {
                  AnalyticsReporter.logDownloadResult("product_"
                      + guide.guideName, succeeded, isCancelled(), null, getApplicationContext());
                }
              }
            });
          }

          if (!guide.routeMapped)
          {
            title = getString(R.string.Downloading_map_data);
            enqueue(new DownloadTask(title, guide, threadId)
            {
              @Override
              public void run()
              {
                succeeded = SyncTasks.syncMap(guide, this, getApplicationContext(), priority);
                if (succeeded)
                {
                  sendTaskBroadcast(guide.guideName, priority);
                }
              }
            });
          }

          if (!guide.routeSynced)
          {
            title = getString(R.string.Downloading_routing_data);
            enqueue(new DownloadTask(title, guide, threadId)
            {
              @Override
              public void run()
              {
                succeeded = SyncTasks.syncStreet(guide, this, getApplicationContext());
              }
            });
          }

          if (!guide.hasLocalData)
          {
            title = getString(R.string.Downloading_routing_data);
            enqueue(new DownloadTask(title, guide, threadId)
            {
              @Override
              public void run()
              {
                succeeded = SyncTasks.syncMetro(guide, this, getApplicationContext());
              }
            });
          }

          if (!guide.mapsReady)
          {
            title = getString(R.string.Downloading_map_data);
            enqueue(new DownloadTask(title, guide, threadId)
            {
              @Override
              public void run()
              {
                // This step counts as succeeded whatever the weather sync returns.
                succeeded = true;
                SyncTasks.syncWeather(guide, this, getApplicationContext());
              }
            });
          }

          if (!guide.ipChecked)
          {
            title = getString(R.string.Downloading_picture_data);
            enqueue(new DownloadTask(title, guide, threadId)
            {
              @Override
              public void run()
              {
                succeeded = SyncTasks.syncPictures(guide, this, getApplicationContext());
              }
            });
          }

          if (!guide.photosSynced)
          {
            title = getString(R.string.Downloading_picture_data);
            enqueue(new DownloadTask(title, guide, threadId)
            {
              @Override
              public void run()
              {
                succeeded = OfflineManager.syncMedia(guide, this, getApplicationContext());
                AnalyticsReporter.logDownloadResult("picture_sync_"
                    + guide.guideName, succeeded, isCancelled(), null,
                    getApplicationContext());
              }
            });
          }

          // Runs all queued steps here on the worker thread and blocks until they end or the
          // worker is replaced.
          int status = runQueuedTasks(threadId);

          // A forced guide is reported as successful whatever its steps returned.
          if (guide.forceEnabled)
          {
            status = -1;
          }

          // Status 10 requires both a current worker and a -1 result. A replaced worker or a
          // failure writes 1.
          updateGuideStatus(guide.guideName, isWorkerThread(threadId) && status == -1 ?
              10 :
              1, context);

          // Code 0 means nothing ran, for example when the worker was replaced before the loop, so
          // a 125 status broadcast is sent.
          if (status == 0)
          {
            sendStatusBroadcast(125, "",
                guide.guideName, priority);
          }
          else if (status == -1)
          {
            SyncBroadcasts.sendFullRefresh(context);
          }
          else
          {
            if (isWorkerThread(threadId))
            {
              // On failure the state is rebuilt so the 121 message, prefixed "C103-", describes
              // what is still missing.
              GuideValidation state = OfflineManager.buildDownloadState(context, guide.guideName,
                  guide.ipChecked, priority, guide.forceEnabled, useAlternative);
              sendStatusBroadcast(121,
                  "C103-"
                      + state
                      .toString(),
                  state.guideName, priority);
            }
            if (isWorkerThread(threadId))
            {
              stopDownload(false, true);
            }
          }
        }
        catch (Exception e)
        {
          ExceptionReporter.logException(e, true);
        }
        finally
        {
          // Runs after success or failure; a replaced worker leaves this state to the new one.
          if (isWorkerThread(threadId))
          {
            resetProgress();
            setDownloadingFlag(false);
          }
        }
      }
      catch (Exception e)
      {
        // The catch for the storage check and the steps. Without a connection it sends 121121 with
        // the server message and code 450. Otherwise it sends 131 with "C102" and the exception
        // text.
        boolean network = CommonUtils.isNetworkConnected(getApplicationContext());
        ExceptionReporter.logException(e, network);

        try
        {
          stopDownload(false, true);
          if (!network)
          {
            String error = getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,
                "feedback@guide.example") + " (450)";
            sendStatusBroadcast(121121, error
                , guide.guideName,
                priority);
            return;
          }
          sendStatusBroadcast(131,
              "C102 \n"
                  + e.getMessage(),
              guide.guideName,
              priority);
        }
        catch (Exception e1)
        {
          ExceptionReporter.logException(e1, true);
        }
      }
    }
    catch (Exception e)
    {
      ExceptionReporter.logException(e, true);

      // Outermost failure, for example in building the state. It stops the download only if the
      // worker is current, then always sends 121 with code 451.
      if (isWorkerThread(threadId))
      {
        stopDownload(false, true);
      }
      final String error = getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,
          "feedback@guide.example") + " (451)";
      String guideName;
      if (item != null)
      {
        guideName = item.guideName;
      }
      else
      {
        // When the state was never built, a fixed name is sent in place of the sku.
        guideName = "city_error";
      }
      sendStatusBroadcast(121,
          error,
          guideName, priority);
    }
  }
}
