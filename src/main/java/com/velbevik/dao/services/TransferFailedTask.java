package com.velbevik.dao.services;

/**
 * Calls AppSyncIntentService.broadcastTransferFailed for the given service, handed on as a Runnable.
 */
final class TransferFailedTask implements Runnable {

    // ATTRIBUTS
    private final AppSyncIntentService intentService;

    // CONSTRUCTOR
    public TransferFailedTask(AppSyncIntentService sync) {
        this.intentService = sync;
    }

    // Run Method
    @Override
    public final void run() {
        intentService.broadcastTransferFailed();
    }
}
