package com.velbevik.view.task;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Backgroud task implementation of AsyncTask.
 */
public abstract class BackgroundTask<Params, U, Result> {

  /**
   * Capacity 10 bounds how many tasks wait for the single core thread; extra threads start only
   * once all 10 slots are taken.
   */
  private static final BlockingQueue<Runnable> poolQueue = new LinkedBlockingQueue<>(10);
  private static final ThreadFactory threadFactory = new ThreadFactory() {
    private final AtomicInteger threadCounter = new AtomicInteger(1);

    @Override
    public final Thread newThread(Runnable r) {
      return new Thread(r, "CustomAsyncTask #" + threadCounter.getAndIncrement());
    }
  };
  /**
   * One core thread, up to 128 in total; threads beyond the core one end after 10 seconds idle.
   * Once 128 threads are busy and the queue is full, execute() throws RejectedExecutionException.
   */
  private static final ThreadPoolExecutor executor =
      new ThreadPoolExecutor(1, 128, 10, TimeUnit.SECONDS, poolQueue, threadFactory);
  /**
   * A Handler built without a Looper binds to the Looper of the thread that first loads this
   * class, so every callback below runs on that thread.
   */
  private static final ResultHandler handler = new ResultHandler();

  /**
   * Volatile because execute() reads it on the caller's thread while ResultHandler writes FINISHED
   * on the handler's thread.
   */
  private volatile int state = Status.IDLE;
  /**
   * An callable implementation executed in computation thread.
   */
  private final WorkerCallable<Params, Result> worker = new WorkerCallable<Params, Result>() {
    @Override
    public final Result call() throws Exception {
      // Pool threads are reused, so this lowered priority also applies to later tasks run on the
      // same thread.
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
      return doInBackground();
    }
  };
  /**
   * FutureTask implementation executed in BackgroundTask thread.
   */
  public final FutureTask<Result> future = new FutureTask<Result>(worker) {

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    @Override
    protected final void done() {
      Result r = null;
      try {
        // An interrupted get() leaves r null, and null is then delivered to onPostExecute.
        r = get();
      } catch (InterruptedException ignore) {
      } catch (ExecutionException e) {
        throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
      } catch (CancellationException e) {
        // The Object[] cast makes data itself null rather than a one-element array. CANCELED is
        // ignored by the handler, so a cancelled task never reaches onPostExecute and never
        // becomes FINISHED.
        handler.obtainMessage(HandlerWhat.CANCELED, new TaskResult(BackgroundTask.this, (Object[]) null)).sendToTarget();
        return;
      } catch (Throwable t) {
        throw new RuntimeException("An error occured while executing doInBackground()", t);
      }

      // r is wrapped as a one-element array, which ResultHandler reads back as data[0].
      handler.obtainMessage(HandlerWhat.RESULT, new TaskResult(BackgroundTask.this, r)).sendToTarget();
    }
  };

  /**
   * Attempts to cancel task. Has no effect if the task has already been computed
   * or has already been canceled.
   *
   * @return true - if the task has been canceled; <br/>
   * false - otherwise
   */
  public final boolean cancel() {
    // With true, a running doInBackground is interrupted; done() then takes the CANCELED path.
    return future.cancel(true);
  }

  /**
   * Creates, starts the task in background for computing {@link #doInBackground} and processing
   * results in UI thread {@link #onPostExecute}.<br/>
   * Can be only executed once otherwise throws {@link IllegalStateException}.
   *
   * <p>Limitation: tasks share the single core thread of the <code>executor</code> ThreadPool,
   * so later tasks wait in its queue (up to 10) for the previous ones to finish; extra threads
   * are only started once that queue is full.</p>
   *
   * @param params parameters stored with the task
   *
   * @return this task
   */
  public final BackgroundTask<Params, U, Result> execute(Params... params) {
    switch (state) {
      case Status.RUNNING:
        throw new IllegalStateException("Cannot execute task: the task is already running.");
      case Status.FINISHED:
        throw new IllegalStateException(
            "Cannot execute task: the task has already been executed "
                + "(a task can be executed only once)");
    }

    // RUNNING is set before onPreExecute, so a nested execute() from there throws.
    state = Status.RUNNING;
    onPreExecute();
    // params must be stored before submission; handing the task to the executor makes this write
    // visible to the pool thread.
    worker.params = params;
    executor.execute(future);
    return this;
  }

  /**
   * Invoked before the task starts in Main thread.
   */
  protected void onPreExecute() {
  }

  /**
   * Override this method to perform a computation on a background thread.
   * This method can call {@link #publishProgress} to publish updates on the UI thread.
   *
   * @return A result, defined by the subclass of this task.
   */
  protected abstract Result doInBackground();

  /**
   * Runs on the UI thread after {@link #doInBackground}. The {@param result} is the
   * value returned by {@link #doInBackground}.
   */
  protected void onPostExecute(Result result) {
  }

  /**
   * Invoked on the UI thread after a call to {@link #publishProgress}. The timing
   * of the execution is undefined.
   * <p> This method is used to display any form of progress in the user interface.</p>
   * while the background computation is processed. </p>
   */
  @SuppressWarnings("UnusedDeclaration")
  protected void onProgressUpdate(U... values) {
  }

  /**
   * This method can be invoked from {@link #doInBackground} to publish updates on the UI thread
   * while the background computation is still processed. Each call to this method calls
   * {@link #onProgressUpdate} on the UI thread.
   */
  @SuppressWarnings("unchecked")
  protected final void publishProgress(U... values) {
    // The values array is stored by reference, not copied, so it must not be reused before
    // onProgressUpdate runs.
    handler.obtainMessage(HandlerWhat.PROGRESS, new TaskResult(this, values)).sendToTarget();
  }

  /**
   * Indicates the current status of the task. Each status will be set only once
   * during the lifetime of a task.
   */
  public static final class Status {
    public static final int IDLE = 1;

    public static final int RUNNING = 2;

    public static final int FINISHED = 3;
  }

  /**
   * Message types sent to {@link ResultHandler}.
   */
  private static final class HandlerWhat {
    static final int RESULT = 1;

    static final int PROGRESS = 2;

    static final int CANCELED = 3;
  }

  /**
   * Main thread Handler implementation processing different event types:
   * <ul>
   * <li> task completion</li>
   * <li> task progress update</li>
   * </ul>
   */
  static final class ResultHandler extends Handler {

    public final void handleMessage(Message msg) {
      //noinspection unchecked
      TaskResult r = (TaskResult) msg.obj;
      switch (msg.what) {
        case HandlerWhat.RESULT:
          // Guards against a cancellation that lands after the result was posted.
          r.task.onPostExecute(r.task.future.isCancelled() ? null : r.data[0]);
          r.task.state = Status.FINISHED;
          break;
        case HandlerWhat.PROGRESS:
          // Falls through to the CANCELED case, which only breaks.
          r.task.onProgressUpdate(r.data);
        case HandlerWhat.CANCELED:
          break;
      }
    }
  }

  /**
   * A callable implementation holding the parameters passed to <code>execute</code>.
   */
  abstract static class WorkerCallable<Params, Result> implements Callable<Result> {
    Params[] params;

    private WorkerCallable() {
    }
  }

  static final class TaskResult<Data> {
    final BackgroundTask task;
    final Data[] data;

    @SafeVarargs
    TaskResult(BackgroundTask task, Data... d) {
      this.task = task;
      data = d;
    }
  }
}
