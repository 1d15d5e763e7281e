package com.velbevik.view.task;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.tools.CommonUtils;

/**
 * Custom loader loading any result data or/and cursor. Queries data and update on content changes.
 */
public abstract class ResultLoader<T> extends androidx.loader.content.AsyncTaskLoader {

  private CursorResult<T> result;

  /**
   * Custom cursor + data class definition
   */
  public static final class CursorResult<T> {
    public T data;
    public Cursor cursor;

    public CursorResult(Cursor c, T t) {
      cursor = c;
      data = t;
    }

    /**
     * Closes the cursor and drops data; the holder keeps no content after this.
     */
    public final void release() {
      CommonUtils.closeCursor(cursor);
      data = null;
    }

    public final int getCount() {
      // A result without a cursor reports 0 rows.
      return cursor == null ? 0 : cursor.getCount();
    }
  }

  /**
   * Instantiates @{@link ResultLoader}.
   */
  public ResultLoader(Context context) {
    super(context);
  }

  /**
   * Setter for cursor with result with loader update implementation
   */
  private void setResult(CursorResult<T> o) {
    // Once the loader is reset, the incoming result is released at once and is not kept.
    if (isReset()) {
      o.release();
      return;
    }

    CursorResult<T> prev = result;
    result = o;

    if (isStarted()) {
      super.deliverResult(o);
    }

    // Only a different holder is released, so redelivering the same result from onStartLoading() keeps its
    // cursor open. The comparison is by identity.
    if (prev != null && prev != o) {
      prev.release();
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public final void onCanceled(Object o) {
    CursorResult<T> data = (CursorResult<T>) o;
    super.onCanceled(data);
    // Only the cursor is closed; data stays set on the holder.
    if (data != null) {
      Cursor c = data.cursor;
      if (c != null && !c.isClosed()) {
        c.close();
      }
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public final void deliverResult(Object o) {
    setResult((CursorResult<T>) o);
  }

  @Override
  public void onStartLoading() {
    if (result != null) {
      setResult(result);
    }

    if (takeContentChanged() || result == null) {
      forceLoad();
    }
  }

  @Override
  public final void onStopLoading() {
    cancelLoad();
  }

  @Override
  public final void onReset() {
    super.onReset();
    cancelLoad();
    if (result != null) {
      result.release();
    }
    // Clearing the field makes the next onStartLoading() call forceLoad() again.
    result = null;
  }
}
