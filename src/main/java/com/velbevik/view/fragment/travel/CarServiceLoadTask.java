/*
 * Fetches the transport ancillaries off the main thread, then reveals and wires the ride-service
 * and route buttons of a CruiseTransportDialog. compute hands the result of fetchCarServices to
 * onResult, where a null result means the fetch failed. The dialog sets all three buttons to GONE
 * before it starts this task, so this task only ever makes them visible.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.poi.AncillaryInfo;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.Ancillary;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.tahiti.R;

import org.json.JSONObject;

import java.util.HashMap;

final class CarServiceLoadTask extends BackgroundTask {

    final CruiseTransportDialog dialog;
    final View uberButton;
    final JSONObject airportJson;
    final View mapRouteButton;
    final boolean locationValid;
    final View lyftButton;

    CarServiceLoadTask(CruiseTransportDialog dialog, JSONObject airportJson, boolean locationValid, View uberButton, View mapRouteButton, View lyftButton) {
        this.dialog = dialog;
        this.airportJson = airportJson;
        this.locationValid = locationValid;
        this.uberButton = uberButton;
        this.mapRouteButton = mapRouteButton;
        this.lyftButton = lyftButton;
    }

    @Override
    public final Object compute() throws Exception {
        return fetchCarServices();
    }

    @Override
    public final void onResult(Object result) {
        // The result is the map from fetchCarServices or null; casting null succeeds, so the null
        // case is handled by the empty check below.
        HashMap temp = (HashMap) result;

        super.onResult(temp);

        // The result can arrive after the dialog's activity has gone, and then no view is touched.
        if (dialog.isActivityGone()) return;

        if (temp == null || temp.isEmpty()) return;

        // The uberButton branch needs all of these: the ancillary key, the airport JSON used for
        // the pickup label, a valid airport location and the com.ubercab package installed.
        if (temp.containsKey("car_service_uber") && airportJson != null && locationValid &&
                CommonUtils.isPackageInstalled("com.ubercab", dialog.getContext())) {


            // The key is built from three string resources. A blank key keeps uberButton hidden.
            String serviceKey = TripHelper.buildThreePartString(R.string.ua_sk, R.string.ua_em, R.string.ua_ss, dialog.getContext());

            if (!TextUtils2.isBlank(serviceKey)) {
                uberButton.setVisibility(View.VISIBLE);
                uberButton.setOnClickListener(new UberClickListener(this, serviceKey, airportJson));

            }

            // The route button is shown whenever this branch runs, even if the key was blank and
            // uberButton stays hidden.
            mapRouteButton.setVisibility(View.VISIBLE);
        }

        if (!dialog.isActivityGone()) {

            String lyftServiceClass = "me.lyft.android";

            // lyftButton needs only the ancillary key, the installed package and a valid location;
            // the airport JSON is not required here.
            if (temp.containsKey("car_service_lyft")) {
                boolean installed = CommonUtils.isPackageInstalled(lyftServiceClass, dialog.getContext());

                if (installed && locationValid) {
                    lyftButton.setVisibility(View.VISIBLE);
                    lyftButton.setOnClickListener(new LyftClickListener(this));
                }
            }
        }
    }

    private HashMap<String, Ancillary> fetchCarServices() {
        try {
            return AncillaryInfo.getTransportAncillaries("", -1, SuggestionDao.getInstance(dialog.getContext()));
        } catch (Exception thr) {
            // A failure is logged without rethrowing, and the null return makes onResult stop at
            // its empty check.
            ExceptionReporter.logException(thr, false);
            return null;
        }
    }
}
