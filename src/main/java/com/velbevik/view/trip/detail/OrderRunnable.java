package com.velbevik.view.trip.detail;

/**
 * Worker-thread body of the ordering; hands over to SwitchOrderDialog.orderTrip.
 */
final class OrderRunnable implements Runnable {

    private final SwitchOrderDialog dialog;

    public OrderRunnable(SwitchOrderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        SwitchOrderDialog.orderTrip(dialog);
    }
}
