/*
 * Shows the route-to-ship map and cancels the notification whose id arrived in the intent. Back
 * navigation goes first to the routing fragment, then to ActivityNavigator's handling, and the
 * activity finishes only if neither keeps it.
 */
package com.velbevik.view.map;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.velbevik.ActivityNavigator;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.tahiti.R;

public class CruiseRouteMapActivity extends BaseMtripActivity {

    @Override
    public final void exitFlow() {
        final Fragment routingFragment = getSupportFragmentManager().findFragmentById(R.id.map_ex_routing_fragment);
        // The found fragment is assumed to implement MtripBaseFragment.Host. If it consumes the
        // back press, nothing else happens.
        if (routingFragment == null || !((MtripBaseFragment.Host) routingFragment).handleBackPressed()) {
            // A false result means back was handled without leaving, so the activity stays open.
            if (!ActivityNavigator.handleBackPress(getSupportFragmentManager(), this)) {
                return;
            }
            finish();
        }
    }

    @Override
    public final void initGeneratedState(Bundle bundle) {
        super.initGeneratedState(bundle);
        setContentView(R.layout.map_view_route_to_ship_activity);
        final Intent data = getIntent();
        // -1 marks "no notification", so only a real id triggers the cancel.
        if (data != null && data.getIntExtra("NOTIFICATION_ID", -1) != -1)
            NotificationHelper.cancelById(getApplicationContext(), data.getIntExtra("NOTIFICATION_ID", -1));
    }
}
