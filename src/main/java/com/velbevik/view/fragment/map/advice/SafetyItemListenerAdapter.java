/*
 * Turns each filter-index change into a background SelectScoreFilterTask for the owning
 * SafetyMapFragment, which stores the choice and then reloads the map.
 */
package com.velbevik.view.fragment.map.advice;

import com.velbevik.background.AsyncRunner;
import com.velbevik.view.fragment.map.MapEventListener;

final class SafetyItemListenerAdapter implements MapEventListener
{
    private final SafetyMapFragment owner;

    public SafetyItemListenerAdapter(SafetyMapFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onIndexChanged(int number)
    {
        AsyncRunner.runInBackground(new SelectScoreFilterTask(owner, number));
    }
}
