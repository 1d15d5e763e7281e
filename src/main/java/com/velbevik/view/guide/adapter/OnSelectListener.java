/*
 * Row callback that reports an int for selection.
 */
package com.velbevik.view.guide.adapter;

public interface OnSelectListener
{
    void onSelect(int setFor);
}
