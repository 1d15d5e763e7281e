/*
 * A single no-argument reload callback, merged into GuideListener.
 */
package com.velbevik.view.guide.adapter;

public interface OnReloadListener
{
    void onReload();
}
