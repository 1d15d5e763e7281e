package com.velbevik.view.task;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.tools.CommonUtils;

/**
 * Cursor loader. Queries data and update on content changes.
 */
public abstract class CursorLoader extends androidx.loader.content.AsyncTaskLoader {

  private Cursor cursor;

  /**
   * Instantiates @{@link CursorLoader}.
   */
  public CursorLoader(Context context) {
    super(context);
  }

  /**
   * Setter for cursor with loader update implementation
   */
  private void setCursor(Cursor c) {
    // Once the loader is reset, the incoming cursor is closed at once and is not kept.
    if (isReset()) {
      CommonUtils.closeCursor(c);
      return;
    }

    Cursor prev = cursor;
    cursor = c;

    if (isStarted()) {
      super.deliverResult(c);
    }

    // The identity check matters because onStartLoading() redelivers the held cursor; closing prev there would
    // close the cursor just handed on.
    if (prev != null && prev != c && !prev.isClosed()) {
      prev.close();
    }
  }

  @Override
  public final void onCanceled(Object o) {
    Cursor c = (Cursor) o;
    super.onCanceled(c);
    // The cursor is closed here after super.onCanceled has seen it.
    if (c != null && !c.isClosed()) {
      c.close();
    }
  }

  @Override
  public final void deliverResult(Object o) {
    setCursor((Cursor) o);
  }

  @Override
  public void onStartLoading() {
    if (cursor != null) {
      setCursor(cursor);
    }

    if (takeContentChanged() || cursor == null) {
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
    // Ensure the Cursor is closed
    if (cursor != null && !cursor.isClosed()) {
      cursor.close();
    }
    // Clearing the reference makes the next onStartLoading() call forceLoad() again.
    cursor = null;
  }
}
