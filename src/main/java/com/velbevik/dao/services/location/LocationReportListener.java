/*
 * Location callback that forwards only a successful result to the worker's requestLocationReport;
 * the start, intermediate location and finish callbacks do nothing.
 */
package com.velbevik.dao.services.location;

import android.location.Location;

/**
 * Sends a freshly fetched location for reporting; the other callbacks do nothing.
 */
final class LocationReportListener implements LocationService.LocationResultListener {
    final LocationWorker worker;

    LocationReportListener(LocationWorker locationWorker) {
        this.worker = locationWorker;
    }


    @Override
    public final void onSuccess(Location location) {
        worker.requestLocationReport(location);
    }


    /**
     * Empty, like onLocation and onFinished, so those events trigger no report.
     */
    @Override
    public final void onStarted() {
    }


    @Override
    public final void onLocation(Location location) {
    }

    @Override
    public final void onFinished() {

    }
}
