/*
 * Runnable posted by BaseWebViewActivity for show_best_app screens. If the activity is not
 * finishing, it finishes when KY_AUTO_CLOSE is set and otherwise starts GuideActivity.
 */
package com.velbevik.view.web;

import com.velbevik.ActivityNavigator;
import com.velbevik.view.guide.GuideActivity;

final class DelayedFinishTask implements Runnable
{
	private final BaseWebViewActivity host ;
	
	public DelayedFinishTask(final BaseWebViewActivity host)
	{
		super();
		this.host = host;
	}
	@Override
	public final void run()
	{
		if(!host.isFinishing())
		{
			if(host.getIntent().getBooleanExtra("KY_AUTO_CLOSE", false))
			{
				host.finish();
			}
			else
			{
				ActivityNavigator.startActivityClass(GuideActivity.class, true, host);
			}
		}
	}
	
}
