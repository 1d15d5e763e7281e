package com.velbevik.view.task;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.tools.CommonUtils;

/**
 * Cursor loader. Queries data and update on content changes.
 */
public abstract class CursorLoader extends androidx.g.b.a_2 {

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
    // Once s is set, the incoming cursor is closed at once and is not kept.
    if (s) {
      CommonUtils.closeCursor(c);
      return;
    }

    Cursor prev = cursor;
    cursor = c;

    if (q_2) {
      super.b(c);
    }

    // The identity check matters because f() redelivers the held cursor; closing prev there would
    // close the cursor just handed on.
    if (prev != null && prev != c && !prev.isClosed()) {
      prev.close();
    }
  }

  @Override
  public final void a(Object o) {
    Cursor c = (Cursor) o;
    super.a(c);
    // The cursor is closed here after super.a has seen it.
    if (c != null && !c.isClosed()) {
      c.close();
    }
  }

  @Override
  public final void b(Object o) {
    setCursor((Cursor) o);
  }

  @Override
  public void f() {
    if (cursor != null) {
      setCursor(cursor);
    }

    if (m() || cursor == null) {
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
    // Ensure the Cursor is closed
    if (cursor != null && !cursor.isClosed()) {
      cursor.close();
    }
    // Clearing the reference makes the next f() call j() again.
    cursor = null;
  }
}
