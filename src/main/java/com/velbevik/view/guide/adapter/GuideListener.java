/*
 * Bundles every row callback and the currency rates source into one listener, and adds item
 * updates and the loader manager used by more-list rows.
 */
package com.velbevik.view.guide.adapter;

import androidx.loader.app.LoaderManager;

import com.velbevik.view.guide.adapter2.CurrencyHolder;

public interface GuideListener extends CurrencyHolder.RatesSource, OnSelectListener, OnRemoveListener, OnActionListener, OnDeleteListener, OnRefreshListener, OnGeofenceChangeListener, OnReloadListener, OnDismissListener
{
    void onUpdate(int position, String message);

    LoaderManager loaderManager();
}
