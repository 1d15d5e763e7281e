/*
 * Row callback carrying an int with a name and value.
 */
package com.velbevik.view.guide.adapter;

public interface OnActionListener
{
    void onAction(int setFor, String name, String value);
}
