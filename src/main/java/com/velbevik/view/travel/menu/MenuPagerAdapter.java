/*
 * Supplies pager pages from a sparse array of image arguments, creating a new ImageFragment for
 * each position.
 */
package com.velbevik.view.travel.menu;

import android.util.SparseArray;

import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.ImageFragment;

public final class MenuPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
    public SparseArray<ImageFragment.ImageArgs> fragments = new SparseArray<>();

    public MenuPagerAdapter(final FragmentManager fm, final SparseArray<ImageFragment.ImageArgs> fragments) {
        super(fm, (byte) 0);

        this.fragments = fragments;
    }

    @Override
    public final int getCount() {
        // A null array gives a pager with no pages.
        if (fragments == null) {
            return 0;
        } else {
            return fragments.size();
        }
    }

    @Override
    public final androidx.fragment.app.Fragment getItem(final int position) {
        // The position is used as the SparseArray key, so the keys must run from 0 to size - 1 for
        // every page to get its arguments.
        return ImageFragment.newInstance(fragments.get(position));
    }
}
