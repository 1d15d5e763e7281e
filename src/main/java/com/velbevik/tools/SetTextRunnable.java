/*
 * Runnable that moves the cursor of an EditText to the position equal to the given text's length;
 * ViewUtils.setTextSelectEnd posts it after setting that text.
 */
package com.velbevik.tools;

import android.widget.EditText;

final class SetTextRunnable implements Runnable
{

    private final EditText editText;
    private final String text;

    public SetTextRunnable(final EditText speCity, final String stText)
    {
        this.editText = speCity;
        this.text = stText;
    }

    @Override
    public void run()
    {
        editText.setSelection(text.length());
    }

}
