package com.velbevik.view.fragment.travel;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.entity.Ancillary;

import java.util.HashMap;

/**
 * Background load of the ancillary offers of a PrivateFlightDialogFragment, by ancillary type. The
 * click listeners it attaches reach the dialog through outer.
 */
abstract class ActionHolder extends BackgroundTask<HashMap<String, Ancillary>> {
    final PrivateFlightDialogFragment outer;

    ActionHolder(PrivateFlightDialogFragment outer) {
        this.outer = outer;
    }
}
