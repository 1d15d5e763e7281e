package com.velbevik.view.adapter;

import android.database.Cursor;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Pager with one fragment per cursor row. The cursor stays open until release.
 */
public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter {

    private Cursor cursor;
    private final SparseArray<Fragment> fragments = new SparseArray<>();

    public CursorPagerAdapter(FragmentManager fm, Cursor cursor) {
        super(fm);
        this.cursor = cursor;
    }

    /**
     * Builds the page for the row the cursor is moved to.
     */
    public abstract Fragment createFragment(Cursor cursor);

    @Override
    public Fragment getItem(int position) {
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * The page fragment at this position, or null when that page is not instantiated.
     */
    public Fragment getItemAt(int position) {
        return fragments.get(position);
    }

    /**
     * Closes the cursor and forgets the pages; safe to call more than once.
     */
    public void release() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        fragments.clear();
    }
}
