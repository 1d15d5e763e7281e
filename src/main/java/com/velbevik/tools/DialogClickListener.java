/*
 * Click listener that opens a plain web fragment, using the stored message as the URL and the
 * stored title as its title, through the given activity's support fragment manager.
 */
package com.velbevik.tools;

import android.view.View;

import com.velbevik.ActivityNavigator;
import com.velbevik.view.BaseMainMtripActivity;

final class DialogClickListener implements View.OnClickListener
{
    private final BaseMainMtripActivity activityE;
    private final String message;
    private final String title;

    public DialogClickListener(final String message, final String title, final BaseMainMtripActivity activity)
    {
        this.message = message;
        this.title = title;
        this.activityE = activity;
    }

    @Override
    public void onClick(final View v)
    {
        final String url = message;
        final String titleE = title;

        // A blank message makes the click do nothing.
        if(!TextUtils2.isBlank(url)){
            ActivityNavigator.showWebFragmentPlain(titleE, url, false, activityE.getSupportFragmentManager());
        }
    }

}
