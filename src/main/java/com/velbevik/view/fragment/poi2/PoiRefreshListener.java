/*
 * Single-method callback through which a component can request a refresh.
 */
package com.velbevik.view.fragment.poi2;

public interface PoiRefreshListener {
	void onRefreshRequested();
}
