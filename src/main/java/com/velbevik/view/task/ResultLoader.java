package com.velbevik.view.task;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.tools.CommonUtils;

/**
 * Custom loader loading any result data or/and cursor. Queries data and update on content changes.
 */
public abstract class ResultLoader<T> extends androidx.g.b.a_2 {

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
    // Once s is set, the incoming result is released at once and is not kept.
    if (s) {
      o.release();
      return;
    }

    CursorResult<T> prev = result;
    result = o;

    if (q_2) {
      super.b(o);
    }

    // Only a different holder is released, so redelivering the same result from f() keeps its
    // cursor open. The comparison is by identity.
    if (prev != null && prev != o) {
      prev.release();
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public final void a(Object o) {
    CursorResult<T> data = (CursorResult<T>) o;
    super.a(data);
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
  public final void b(Object o) {
    setResult((CursorResult<T>) o);
  }

  @Override
  public void f() {
    if (result != null) {
      setResult(result);
    }

    if (m() || result == null) {
      j();
    }
  }

  @Override
  public final void g() {
    i();
  }

  @Override
  public final void h() {
    super.h();
    i();
    if (result != null) {
      result.release();
    }
    // Clearing the field makes the next f() call j() again.
    result = null;
  }
}
