/*
 * Frame layout that inflates a layout holding a progress indicator, finds a target child by an id
 * given in its layout attributes, and swaps the target for the indicator while a WaitingTask runs
 * in the background. A click on the target calls startWaiting, which passes the stored task to
 * runWaitingTask. That method checks the loading and ready state, shows the progress, computes in
 * the background, and then restores the content or leaves it hidden depending on the task's result
 * and the flags. The loading, canceled, hideOnSearch and autoEndLoading flags are shared between
 * these steps and the public setters.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velbevik.attrs.ResourceAttributes;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.tools.ExceptionReporter;
import com.tahiti.R;

public class WaitingButton extends FrameLayout
{
	private View targetView, progressView;

	private int targetViewId;
	/**
	 * loading blocks a second run until the current result arrives, and canceled drops the next
	 * result. hideOnSearch controls whether the target is hidden while progress shows.
	 * autoEndLoading controls whether the content returns by itself after a result.
	 */
	private boolean loading = false, canceled = false, hideOnSearch = true, autoEndLoading = true;

	WaitingTask waitingTask;
	//----------------------------------------------------------------------------------------------
	public WaitingButton(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		initView(attrs);
	}
	//----------------------------------------------------------------------------------------------
	public WaitingButton(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		initView(attrs);
	}
	//----------------------------------------------------------------------------------------------
	private void initView(final AttributeSet attrs)
	{
		LayoutInflater.from(getContext()).inflate(R.layout.waiting_button, this, true);

		progressView = findViewById(R.id.buttonPG);
		// The indicator starts hidden, so only the target shows until a task runs.
		progressView.setVisibility(View.INVISIBLE);

		if(attrs == null)
			return;

		TypedArray a = getContext().obtainStyledAttributes(attrs, ResourceAttributes.Styleable.attrIds163, 0, 0);
		// With no such attribute the id is 0, and onFinishInflate then searches for a child with
		// that id.
		targetViewId = a.getResourceId(0, 0);

		a.recycle();
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public void setOnClickListener(OnClickListener l)
	{
		// Before inflation completes, or when no target was found, the listener goes to the frame
		// itself. Once the target exists, this replaces the default listener that calls
		// startWaiting(false), so a caller that sets its own listener must start the task itself.
		if(targetView != null)
			targetView.setOnClickListener(l);
		else
			super.setOnClickListener(l);
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);

		if(targetView != null)
			targetView.setEnabled(enabled);
	}
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// The lookup is skipped if a target is already known. After reset() the field is null
		// again.
		if(targetView != null)
			return;

		targetView = findViewById(targetViewId);

		if(targetView == null)
			return;

		targetView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startWaiting(false);
			}
		});
	}
	//----------------------------------------------------------------------------------------------
	final <T> void runWaitingTask(final WaitingTask<T> task, final boolean forceSearch)
	{
		if(loading)
			return;

		// This flag is cleared on every attempt, so setCanceled(true) only affects a run if it is
		// called after the run starts.
		canceled = false;

		// Unless forced, a task whose isReady() is false is skipped without showing progress.
		// loading stays false, so a later click can try again.
		if(forceSearch == false && task.isReady() == false)
			return;

		loading = true;
		AsyncRunner.runInBackground(new BackgroundTask<T>()
		{
			@Override
			public final void onPrepare()
			{
				if(task != null)
					task.onPreExecute();

				showProgress();
			}
			//----------------------------------------------------------------------------------------------
			@Override
			public final T compute() throws Exception
			{
				if(task != null)
					return task.doInBackground();
				else
					return null;
			}
			//----------------------------------------------------------------------------------------------
			@Override
			public final void onResult(T result)
			{
				// loading is cleared before the cancel check, so a canceled run still frees the
				// button for the next start.
				loading = false;

				if(canceled)
					return;

				try
				{
					// When the task's onResult returns true, the progress is hidden and the target
					// stays hidden if hideOnSearch is set; the button then shows nothing until
					// showContent is called. Otherwise autoEndLoading decides whether showContent
					// restores the normal state at once. Null views, as after reset(), skip both
					// branches.
					if(task != null && task.onResult(result) == true && targetView != null && progressView != null)
					{
						if(hideOnSearch)
							targetView.setVisibility(View.INVISIBLE);

						progressView.setVisibility(View.INVISIBLE);
					}
					else if(autoEndLoading == true && targetView != null && progressView != null)
						showContent();
				}
				catch(Exception e)
				{
					// Exceptions from the task's onResult or from the view updates are logged
					// rather than propagated.
					ExceptionReporter.logException(e, false);
				}
			}
		});
	}
	//----------------------------------------------------------------------------------------------
	public final void showProgress()
	{
		// With hideOnSearch false, the target stays visible alongside the progress.
		if(hideOnSearch && targetView != null)
			targetView.setVisibility(View.INVISIBLE);

		if(progressView != null)
			progressView.setVisibility(View.VISIBLE);
	}
	//----------------------------------------------------------------------------------------------
	public final void showContent()
	{
		if(hideOnSearch && targetView != null)
			targetView.setVisibility(View.VISIBLE);

		if(progressView != null)
			progressView.setVisibility(View.INVISIBLE);
	}
	//----------------------------------------------------------------------------------------------
	public void setText(final int res)
	{
		// This only has an effect when the target is a TextView.
		if(targetView != null && targetView instanceof TextView)
			((TextView)targetView).setText(res);
	}
	//----------------------------------------------------------------------------------------------
	public void setHideOnSearch(final boolean hideOnSearch)
	{
		this.hideOnSearch = hideOnSearch;
	}
	//----------------------------------------------------------------------------------------------
	public void setAutoEndLoading(boolean autoEndLoading)
	{
		this.autoEndLoading = autoEndLoading;
	}

	//----------------------------------------------------------------------------------------------
	public final void startWaiting(final boolean forceSearch)
	{
		if(waitingTask != null)
			runWaitingTask(waitingTask, forceSearch);
	}
	//----------------------------------------------------------------------------------------------
	public void setCanceled(boolean canceled)
	{
		this.canceled = canceled;
	}
	//----------------------------------------------------------------------------------------------
	public void setWaitingTask(WaitingTask waitingTask)
	{
		this.waitingTask = waitingTask;
	}
	//----------------------------------------------------------------------------------------------
	public final void reset()
	{
		// Drops the task and both child references. Afterwards, clicks still wired to the target
		// reach startWaiting, which does nothing without a task, and the show methods and setText
		// no longer touch the children.
		waitingTask = null;
		progressView = targetView = null;
	}
	//----------------------------------------------------------------------------------------------
	//----------------------------------------------------------------------------------------------
	//----------------------------------------------------------------------------------------------
	public interface WaitingTask<T>
	{
		/**
		 * The callbacks run in this order: isReady decides whether to start unless the run is
		 * forced; onPreExecute runs before the progress appears; doInBackground runs inside the
		 * background task's compute; onResult receives its value. Returning true from onResult
		 * keeps the content hidden.
		 */
		public boolean isReady();

		public void onPreExecute();

		public T doInBackground();

		public boolean onResult(T result);
	}
}
