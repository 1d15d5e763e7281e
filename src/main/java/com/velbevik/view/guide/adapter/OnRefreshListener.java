/*
 * A single no-argument refresh callback, merged into GuideListener.
 */
package com.velbevik.view.guide.adapter;

public interface OnRefreshListener
{
    void onRefresh();
}
