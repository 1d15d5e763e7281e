/*
 * Base screen for the browse lists. It logs an analytics view under getBrowseName, inflates the
 * shared layout and places the fragment from the subclass's createFragment in the container. If
 * that fragment implements MtripBaseFragment.Host it becomes browserListener, which subclasses
 * consult in exitFlow and which receives search requests; onDestroy drops the reference.
 */
package com.velbevik.view.browse;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;

import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.tahiti.R;

public abstract class BaseGuideBrowserListActivity extends BaseMtripActivity {


    protected MtripBaseFragment.Host browserListener;

    @Override
    public boolean onSearchRequested() {
        final MtripBaseFragment.Host listener = this.browserListener;
        if (listener != null) {
            listener.isSearchVisible();
        }
        // Returning false tells Android that no search was started, whatever the listener did.
        return false;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        browserListener = null;
    }

    @Override
    public final void initGeneratedState(Bundle savedInstanceState) {
        super.initGeneratedState(savedInstanceState);
        final String browseName = getBrowseName();
        getApplicationContext();
        AnalyticsReporter.logActivityView(browseName);

        setContentView(R.layout.guide_browser_list_activity_new);
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // After recreation the fragment manager already holds the old fragment, so it is reused
        // instead of adding a second copy; the empty transaction is still committed.
        final Fragment existing = getSupportFragmentManager().findFragmentById(R.id.fragment_browser_container);
        final Fragment fragmentById = existing != null ? existing : createFragment();
        if (existing == null) {
            transaction.add(R.id.fragment_browser_container, fragmentById);
        }
        transaction.commit();
        if (fragmentById instanceof MtripBaseFragment.Host) {
            this.browserListener = (MtripBaseFragment.Host) fragmentById;
        }
    }

    protected String getBrowseName() {
        // Used as the analytics name whenever a subclass does not override it.
        return "Brower";
    }

    protected abstract Fragment createFragment();
}
