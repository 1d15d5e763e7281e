/*
 * Edit action for the transport dialog. On click it opens AddCarDialog in the owner's child
 * fragment manager, passing 1, the transport type and the transport JSON serialized at click time.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.transport.AddCarDialog;
import org.json.JSONObject;

final class TransportInfoDialogClickListener implements View.OnClickListener {
    private final TransportInfoDialog owner;
    private final String transportType;
    private final JSONObject info;

    public TransportInfoDialogClickListener(TransportInfoDialog owner, String transportType, JSONObject info) {
        this.owner = owner;
        this.transportType = transportType;
        this.info = info;
    }

    @Override
    public final void onClick(View view) {
        ViewUtils.noOp();
        AddCarDialog.showDialog(owner.getChildFragmentManager(), 1, transportType, info.toString());
    }
}
