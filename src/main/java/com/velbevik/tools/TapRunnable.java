/*
 * Runnable that fakes a tap on an EditText by dispatching a down event and then an up event at (0,
 * 0), then puts the cursor after the last character. ViewUtils.focusEditText posts it 200 ms after
 * requesting focus.
 */
package com.velbevik.tools;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

final class TapRunnable implements Runnable
{
    private final EditText editText;

    public TapRunnable(final EditText speCity)
    {
        this.editText = speCity;
    }

    @Override
    public void run()
    {
        if (editText == null)
        {
            return;
        }
        try
        {
            editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
            editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            editText.setSelection(editText.getText().length());
        }
        catch (Exception e)
        {
            // Passing false means ExceptionReporter.logException forwards nothing, so a failure
            // here is swallowed.
            ExceptionReporter.logException(e, false);
        }

    }

}
