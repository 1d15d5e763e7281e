package com.velbevik.dao.services;

/**
 * Calls AppSyncIntentService.broadcastTransferDone for the given service, handed on as a Runnable.
 */
final class TransferDoneTask implements Runnable {

    // ATTRIBUTS
    private final AppSyncIntentService intentService;

    // CONSTRUCTOR
    public TransferDoneTask(AppSyncIntentService sync) {
        this.intentService = sync;
    }

    // Run Method
    @Override
    public final void run() {
        intentService.broadcastTransferDone();
    }
}
