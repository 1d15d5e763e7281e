package com.velbevik.view.fragment.travel;

import com.velbevik.background.BackgroundTask;

/**
 * Background lookup of a transport dialog's arrival-airport guide. The click listener it attaches
 * reaches the dialog through outer.
 */
abstract class AirportHolder<Result> extends BackgroundTask<Result> {
    final TransportInfoFragment outer;

    AirportHolder(TransportInfoFragment outer) {
        this.outer = outer;
    }
}
