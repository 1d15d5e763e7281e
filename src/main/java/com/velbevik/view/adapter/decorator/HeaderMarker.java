package com.velbevik.view.adapter.decorator;

/**
 * Marks view holders of header rows; no divider is drawn for them.
 */
public interface HeaderMarker {}
