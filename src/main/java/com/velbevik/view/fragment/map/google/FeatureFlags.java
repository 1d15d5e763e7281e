/*
 * Listens for safety filter index changes and starts a background ScoreFilterSelectTask, which
 * stores the choice and then reloads the fragment's markers.
 */
package com.velbevik.view.fragment.map.google;

import com.velbevik.background.AsyncRunner;
import com.velbevik.view.fragment.map.MapEventListener;

final class FeatureFlags implements MapEventListener {
    private final DialogHelper fragment;

    public FeatureFlags(DialogHelper fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onIndexChanged(int index) {
        AsyncRunner.runInBackground(new ScoreFilterSelectTask(fragment, index));
    }
}
