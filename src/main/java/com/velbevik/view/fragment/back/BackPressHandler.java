package com.velbevik.view.fragment.back;

/**
 * A fragment that gets the back press before its activity; true when it handled it.
 */
public interface BackPressHandler
{
    boolean handlesBackPress();
}
