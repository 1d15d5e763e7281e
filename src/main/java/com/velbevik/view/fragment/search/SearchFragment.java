/*
 * Hosts the search screen: a ViewPager whose first page is a PoiSearchFragment, with a DualToggle
 * acting as its tabs. A second StreetSearchFragment page exists only when checkConnectivity()
 * returns false. Tab touches switch the page and store the choice under KY_IS_POI_SEARCH in
 * session, which onActivityCreated reads to restore the page. Every page selection calls
 * refreshPages, which makes the adapter re-query each page's position and so hands currentQuery to
 * pages implementing SearchQueryListener.
 */
package com.velbevik.view.fragment.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.view.component.DualToggle;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.skobbler.ngx.search.SKSearchResult;
import com.tahiti.R;

/**
 * Root fragment for search screen. Contains a view pager with two subfragments: one for pois,
 * another for addresses.
 */
public class SearchFragment extends MtripBaseFragment {
    
    /**
     * Clients of this fragment will implement this in order to
     * handle search screen events.
     * 
     */
    public static interface SearchActionListener {
        
        /** Called when a poi is selected from search poi list. */
        public void onPoiSelected(int id, int cursorPos, int subject, String query);
        
        /** Called when result is selected. */
        public void onResultSelected(SKSearchResult result, String query);
        
        /** @return search term to be completed into search field */
        public String getSearchTerm();
        
        public String getSearchRegion();
        
        public String getPoiCategory();
        
        public String getPoiSubcategory();
    }
    
    /** 
     * To be implemented by fragments in the viewpager.
     * Root search fragment passes them the current search term when the pager refreshes.
     */
    public static interface SearchQueryListener {
        /**
         * Called from SearchPagerAdapter.getItemPosition(Object) with the root fragment's currentQuery.
         */
        public void onQueryChanged(String query);
    }
    
    ViewPager pager;
    private DualToggle toggleTabs;
    
    /**
     * Taken from the host's getSearchTerm in onViewCreated and given to both pages when the
     * adapter creates them.
     */
    private String currentQuery;
    
    /**
     * Handles view pager events.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        
        // Keeps the tab toggle in step with the page after a swipe or a programmatic change; index
        // 0 checks the first tab.
        @Override
        public final void onPageSelected(final int index) {
            refreshPages();
            toggleTabs.setFirstChecked(index==0);
        }
        
        @Override
        public final void onPageScrolled(final int arg0, final float arg1, final int arg2) {
        }
        
        @Override
        public final void onPageScrollStateChanged(final int arg0) {
        }
    };
    

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_fragment, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // When checkConnectivity() returns true the tab selector is hidden, matching the adapter's
        // single page.
        if(checkConnectivity()){
            final View selectorView = view.findViewById(R.id.selector);
            selectorView.setVisibility(View.GONE);
        }
        
        this.currentQuery = this.getSearchHost().getSearchTerm();
        
        {
            toggleTabs = new DualToggle((ToggleButton) view.findViewById(R.id.firstTB), (ToggleButton) view.findViewById(R.id.secondTB));
            pager = (ViewPager) view.findViewById(R.id.poinOfInterestVP);
        }
        
        {
        
            // Returning true consumes the touch, so the toggle button does not change its own
            // state. The checked tab is set from onPageSelected and onActivityCreated instead.
            toggleTabs.setFirstTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(final View v, final MotionEvent event) {
                    pager.setCurrentItem(0);
                    session.putBoolean("KY_IS_POI_SEARCH", true);
                    return true;
                }
            });
            toggleTabs.setSecondTouchListener(new SearchTouchListener(this));
        }
            
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The adapter uses the child fragment manager, so the pages belong to this fragment.
        this.pager.setAdapter(new SearchPagerAdapter(this.getChildFragmentManager()));
        // Removing before adding keeps a single registration if this runs again for the same
        // pager.
        this.pager.removeOnPageChangeListener(pageChangeListener);
        this.pager.addOnPageChangeListener(pageChangeListener);
            
        // Defaults to the POI page when no choice was stored.
        final boolean poiSearch = session.getBoolean("KY_IS_POI_SEARCH", true);
        
        this.toggleTabs.setFirstChecked(poiSearch);
        this.pager.setCurrentItem(!poiSearch ? 1 : 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        this.currentQuery = null;    
        this.toggleTabs = null;
        this.pager = null;
        this.pageChangeListener = null;
    }
    
    /**
     * notifyDataSetChanged makes the ViewPager call getItemPosition for each page, which is where
     * currentQuery reaches the pages.
     */
    public final void refreshPages() {
        if(isActivityGone() || (pager == null)){
            return;
        }
        PagerAdapter adapter = pager.getAdapter();
        if (adapter != null)
        {adapter.notifyDataSetChanged();
                
        }
    }
    
    /** Switches to the second page and remembers that choice. */
    final boolean showStreetSearch() {
        pager.setCurrentItem(1);
        session.putBoolean("KY_IS_POI_SEARCH", false);
        // Always true, so the touch listener that returns this value consumes the event.
        return true;
    }
    
    /**
     * Viewpager adapter for this fragment. Contains up to two subfragments for search.
     */
    final class SearchPagerAdapter extends FragmentPagerAdapter {

        public SearchPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        /**
         * Called only when the fragment manager has no fragment for that position yet. Position 1
         * is the street search; any other position is the POI search.
         */
        @Override
        public final Fragment getItem(final int pos) {
            
            if (pos == 1) {
                return StreetSearchFragment.newInstance(SearchFragment.this.currentQuery);    
            }

            return PoiSearchFragment.newInstance(SearchFragment.this.currentQuery);
        }

        /**
         * One page when checkConnectivity() returns true, so the street search page is never
         * created then; otherwise two.
         */
        @Override
        public final int getCount() {
            if (checkConnectivity())
            {return 1;}
            
            return 2;
        }   

        /**
         * Delivers currentQuery to each page implementing SearchQueryListener as a side effect.
         * The inherited result keeps every existing page in place instead of recreating it.
         */
        @Override
        public final int getItemPosition(final Object object) {
            if (object instanceof SearchQueryListener) {
                SearchQueryListener l = (SearchQueryListener) object;
                l.onQueryChanged(SearchFragment.this.currentQuery);
            }
            return super.getItemPosition(object);
        }
    }
}
