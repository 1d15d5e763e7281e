package com.velbevik.view.adapter;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Base of the pager adapters whose pages are plain views built in instantiateItem.
 */
public abstract class PagerAdapterBase extends PagerAdapter {
}
