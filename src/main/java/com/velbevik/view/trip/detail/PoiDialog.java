/*
 * Popup for one trip visit. Visit id, subject, position, source key and delete permission are read
 * from arguments in onCreate. The more-info and rate rows get listeners at once. A background task
 * then loads the POI name, the trip's read-only flag, whether the location is in bounds and
 * whether deletion is allowed. From these it binds the name and enables the direction and delete
 * rows. Clicks go through PoiDialogListener to the parent fragment or the activity.
 */
package com.velbevik.view.trip.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class PoiDialog extends DialogHelper {
    /**
     * Package-private so that the click listeners can read it; -1 when the arguments lack the key.
     */
    int subjectId;
    int poiPosition;

    int visitId;

    private String sourceKey;
    private boolean canDeleteVisit;

    public static void show(int pk, int visitSubject, String sourceKey, int position, FragmentManager fm) {
        // This overload always allows deleting the visit.
        show(pk, visitSubject, sourceKey, position, true, fm);
    }

    public static void show(int pk, int visitSubject, String sourceKey, int position, boolean canDeleteVisit, FragmentManager fm) {
        // showLoading runs before the dialog is created and shown.
        showLoading(fm);

        PoiDialog poiDialog = new PoiDialog();
        // Theme 0 makes DialogFragment use its default theme for STYLE_NO_TITLE.
        poiDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        Bundle args = new Bundle();
        args.putInt("KY_CURRENT_SUBJECT", visitSubject);
        args.putInt("KY_ID_VISIT", pk);
        args.putInt("CURRENT_POSITION_POI", position);
        args.putString("KY_KEY_SOURCE", sourceKey);
        args.putBoolean("canDeleteVisit", canDeleteVisit);

        poiDialog.setArguments(args);
        poiDialog.show(fm, PoiDialog.class.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments, every field keeps its Java default, 0, false or null, and not -1.
        if (arguments != null) {
            subjectId = arguments.getInt("KY_CURRENT_SUBJECT", -1);
            poiPosition = arguments.getInt("CURRENT_POSITION_POI", -1);
            visitId = arguments.getInt("KY_ID_VISIT", -1);
            sourceKey = arguments.getString("KY_KEY_SOURCE");
            canDeleteVisit = arguments.getBoolean("canDeleteVisit");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trip_activity_poi_dialog, container);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.moreInfoRow).setOnClickListener(new PoiMoreInfoClickListener(this));
        view.findViewById(R.id.rateItRow).setOnClickListener(new PoiRateClickListener(this));
        // The task starts after the static rows are wired; until its result arrives, the direction
        // and delete rows have no listener.
        AsyncRunner.execute(new PoiLoadCallback(this));
    }

    /**
     * Loads the POI name and the direction/delete availability, then binds them to the dialog rows.
     */
    static final class PoiLoadCallback extends BackgroundTask<Object[]> {
        /**
         * Back-reference that the direction and delete listeners use to reach the dialog.
         */
        final PoiDialog poiDialog;

        PoiLoadCallback(PoiDialog poiDialog) {
            this.poiDialog = poiDialog;
        }

        @Override
        public final Object[] compute() throws Exception {
            return loadPoiData();
        }

        @Override
        public final void onResult(Object[] data) {
            // data is null when loadPoiData failed, and then no row changes.
            if (data != null) {
                try {
                    // Needs all four values and a live activity, so that views are not touched
                    // after the activity is gone.
                    if (data.length == 4 && !poiDialog.isActivityGone()) {
                        View view = poiDialog.getView();
                        ((TextView) view.findViewById(R.id.poiNameTV)).setText(data[0].toString());
                        int disabledColor = ContextCompat.getColor(poiDialog.getContext(), R.color.ultraLightGreyColor);
                        // When the location is not in bounds, the direction icon and its label are
                        // greyed and get no listener, so tapping them does nothing.
                        if (!TextUtils2.toBoolean(data[2])) {
                            ((TextView) view.findViewById(R.id.iconDirection)).setTextColor(disabledColor);
                            ((TextView) view.findViewById(R.id.iconDirectionTV)).setTextColor(disabledColor);
                        } else {
                            view.findViewById(R.id.directionRow).setOnClickListener(new PoiDirectionClickListener(this));
                        }
                        // The delete row is hidden when deletion is not allowed or the trip is
                        // read-only. Example: canDeleteVisit true on a read-only trip gives
                        // data[3] true and data[1] true, and the row is hidden.
                        if (!TextUtils2.toBoolean(data[3])) {
                            view.findViewById(R.id.deleteRow).setVisibility(View.GONE);
                            return;
                        }
                        if (TextUtils2.toBoolean(data[1])) {
                            view.findViewById(R.id.deleteRow).setVisibility(View.GONE);
                            return;
                        }
                        // This is reached only when deletion is allowed and the trip is writable.
                        view.findViewById(R.id.deleteRow).setOnClickListener(new PoiDeleteClickListener(this));
                    }
                } catch (Exception e) {
                    // The error is logged and not rethrown, and rows already updated stay as they
                    // are.
                    ExceptionReporter.logException(e, false);
                }
            }
        }

        private Object[] loadPoiData() {
            try {
                SuggestionDao dao = SuggestionDao.getInstance(poiDialog.getContext());
                // A null Poi makes data[2] false, so the direction row stays disabled.
                Poi poi = Poi.loadPoiLocation(poiDialog.visitId, SuggestionDao.getInstance(poiDialog.getContext()));
                Object[] data = new Object[4];
                data[0] = Poi.getPoiFieldByPk(poiDialog.visitId, dao);
                // Any exception from these loads is caught below, and the method then returns
                // null.
                Boolean readOnly = Trip.getCurrent(dao).isReadOnly;
                boolean deletable = true;
                data[1] = readOnly;
                data[2] = poi != null && poi.isInBounds();
                // deletable mirrors canDeleteVisit alone; MapManager.touch runs only when it is
                // true.
                if (poiDialog.canDeleteVisit) {
                    MapManager.touch();
                } else {
                    deletable = false;
                }
                data[3] = deletable;
                return data;
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
                return null;
            }
        }
    }

    /**
     * Implemented by the parent fragment or the activity; each click listener checks the parent
     * fragment first.
     */
    public interface PoiDialogListener {
        void onMoreInfo(int visitId, int subjectId, int position);

        void onDirectionRequested(int visitId);

        void onRateIt(int visitId);
    }

}
