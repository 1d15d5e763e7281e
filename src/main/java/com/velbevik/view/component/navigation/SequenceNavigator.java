/*
 * Base for arrow-driven navigation over a sequence. It owns the two arrow views, their click
 * listeners, the active and inactive colors, and the position and current value, while subclasses
 * supply moving and arrow styling. bindViews must run before any styling call, because it stores
 * the views and resolves the colors that subclasses read.
 */
package com.velbevik.view.component.navigation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.tahiti.R;

public abstract class SequenceNavigator <T>
{	
	/**
	 * Created once per navigator and shared by every view that bindViews wires.
	 */
	final View.OnClickListener prevClickListener = new PreviousClickListener(this);
	final View.OnClickListener nextClickListener = new NextClickListener(this);
	
	protected View prevView, nextView;
	
	/**
	 * Null-safe, so it may be called before bindViews.
	 */
	public final void setArrowsVisibility(int visibility)
	{
		if(prevView != null)
			prevView.setVisibility(visibility);
		
		if(nextView != null)
			nextView.setVisibility(visibility);
	}

	protected int position;

	/**
	 * Resolved once in bindViews and not refreshed afterwards.
	 */
	protected int activeColor, inactiveColor;
	
	protected T current;

	public final T getCurrent(){
		return current;
	}
	
	public abstract void moveToPrevious();
	
	protected abstract void moveToNext();	
	
	protected abstract void onPreviousSelected();

	protected abstract void stylePrevArrow(View prevArrowView, boolean isEnabled);

	protected abstract void onNextSelected();

	protected abstract void styleNextArrow(View nextArrowView, boolean isEnabled);
	
	protected final void bindViews(View nextArrowView, View prevArrowView)
	{
		// Both colors come from the context of the first argument; subclasses can override the two
		// resolvers to use other colors.
		this.activeColor = resolveActiveColor(nextArrowView.getContext());
		this.inactiveColor = resolveInactiveColor(nextArrowView.getContext());

		this.prevView = prevArrowView;
		this.nextView = nextArrowView;

		// Each child of a group gets the same listener as the group itself, so taps that land on a
		// child still navigate.
		if(prevArrowView instanceof ViewGroup)
		{
			final ViewGroup prevArrowViewGroup = (ViewGroup) prevArrowView;
			for (int i = 0, len = prevArrowViewGroup.getChildCount(); i < len; i++)
				prevArrowViewGroup.getChildAt(i).setOnClickListener(nextClickListener);
		}

		if(nextArrowView instanceof ViewGroup)
		{
			final ViewGroup nextArrowViewGroup = (ViewGroup) nextArrowView;
			for (int i = 0, len = nextArrowViewGroup.getChildCount(); i < len; i++)
				nextArrowViewGroup.getChildAt(i).setOnClickListener(prevClickListener);
		}

		nextArrowView.setOnClickListener(prevClickListener);
		prevArrowView.setOnClickListener(nextClickListener);
	}

	protected int resolveInactiveColor(Context context){
		return ContextCompat.getColor(context, R.color.lightGreyColor);
	}

	protected int resolveActiveColor(Context context) {
		return ContextCompat.getColor(context, R.color.MainTxtWhiteColor);
	}
}
