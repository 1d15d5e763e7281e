package com.velbevik.view.trip.detail;

/**
 * Run on the UI thread once the ordering has finished; hands over to
 * SwitchOrderDialog.onOrderFinished.
 */
final class CitySubcity implements Runnable {

    private final SwitchOrderDialog dialog;

    public CitySubcity(SwitchOrderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        SwitchOrderDialog.onOrderFinished(dialog);
    }
}
