/*
 * Row callback that reports an int for removal.
 */
package com.velbevik.view.guide.adapter;

public interface OnRemoveListener
{
    void onRemove(int setFor);
}
