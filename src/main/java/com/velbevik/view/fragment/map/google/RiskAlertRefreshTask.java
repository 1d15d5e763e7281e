/*
 * Posted with a delay by RiskAlertFragment; when run, it starts the fragment's asynchronous risk
 * data load.
 */
package com.velbevik.view.fragment.map.google;

final class RiskAlertRefreshTask implements Runnable {
    private final RiskAlertFragment fragment;

    public RiskAlertRefreshTask(final RiskAlertFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.loadDataAsync();
    }
}
