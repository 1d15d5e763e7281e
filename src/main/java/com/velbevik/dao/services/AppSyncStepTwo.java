package com.velbevik.dao.services;

/**
 * Wraps AppSyncIntentService.access$5500 for the given service so the call can be handed on as a
 * Runnable.
 */
final class AppSyncStepTwo implements Runnable {

    // ATTRIBUTS
    private final AppSyncIntentService intentService;

    // CONSTRUCTOR
    public AppSyncStepTwo(AppSyncIntentService sync) {
        this.intentService = sync;
    }

    // Run Method
    @Override
    public final void run() {
        intentService.broadcastTransferFailed();
    }
}
