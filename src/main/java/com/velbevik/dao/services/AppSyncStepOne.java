package com.velbevik.dao.services;

/**
 * Wraps AppSyncIntentService.access$5400 for the given service so the call can be handed on as a
 * Runnable.
 */
final class AppSyncStepOne implements Runnable {

    // ATTRIBUTS
    private final AppSyncIntentService intentService;

    // CONSTRUCTOR
    public AppSyncStepOne(AppSyncIntentService sync) {
        this.intentService = sync;
    }

    // Run Method
    @Override
    public final void run() {
        intentService.broadcastTransferDone();
    }
}
