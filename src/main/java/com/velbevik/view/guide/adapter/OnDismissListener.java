/*
 * A single no-argument dismiss callback, merged into GuideListener.
 */
package com.velbevik.view.guide.adapter;

public interface OnDismissListener
{
    void onDismiss();
}
