/*
 * Row callback that reports an int for deletion.
 */
package com.velbevik.view.guide.adapter;

public interface OnDeleteListener
{
    void onDelete(int setFor);
}
