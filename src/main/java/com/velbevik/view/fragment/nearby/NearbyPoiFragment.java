/*
 * Shows the subjects found around one poi and opens a map centred on that poi. isReady must run
 * first: it loads the poi into subject, which onSubjectSelected, loadPois and createPoiFragment
 * all read. loadPois turns each cursor row into a Subject with a colour, symbol, count and id.
 * createPoiFragment hands a chosen Subject and the loaded poi to a FixedPoiListFragment that lists
 * the pois of that subject. Search, back handling and location are all switched off for this
 * screen.
 */
package com.velbevik.view.fragment.nearby;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import androidx.core.content.ContextCompat;

import com.velbevik.ActivityNavigator;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.model.AppSection;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Subject;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.Symbols;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.poi.nearby.list.AbstractPoiListFragment;
import com.velbevik.view.fragment.poi.nearby.list.FixedPoiListFragment;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.map.MapViewRoutingActivity;
import com.tahiti.R;

import java.util.ArrayList;

/**
 * utilise pour afficher les pois autour d'un poi.
 */
public class NearbyPoiFragment extends BaseNearbyFragment {
    /**
     * Poi loaded by isReady; null until then, or when poiId matches no poi. loadPois and
     * createPoiFragment use it without a null check, so they rely on isReady having returned true.
     */
    private Poi subject;

    @Override
    protected final boolean isReady() {
        // Stores the basic poi for poiId and returns false when none is found.
        return (subject = Poi.loadPoiBasic(poiId, SuggestionDao.getInstance(getContext()))) != null;
    }

    @Override
    protected final void onSubjectSelected() {
        // Does nothing until a poi has been loaded by isReady.
        if (subject != null) {
            int poiId = subject.id;
            AppSection ap = AppSection.LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_PLACE;
            Activity activity = getActivity();

            //centrage carte sur poi
            AppSettings.setMapMode2(ap.id, activity.getApplicationContext());
            Intent intent = new Intent(activity, ap == AppSection.ROUTAGE ? MapViewRoutingActivity.class : MapViewActivity.class);
            intent.putExtra("ID_POI_KEY_TO_CENTER", poiId);
            ActivityNavigator.startActivityIntent(intent, true, activity);
        }
    }

    @Override
    protected final ArrayList<Subject> loadPois() {
        ArrayList<Subject> subjects = new ArrayList<>();
        // Queries the subjects in the area of the loaded poi; try-with-resources closes the cursor
        // even when rows fail, and a null cursor gives an empty list.
        try (Cursor cursor = Subject.queryPoiSubjectsInArea(subject, subject.id,
                SuggestionDao.getInstance(getContext()))) {
            while (cursor != null && cursor.moveToNext()) {
                // Each row is guarded on its own, so one bad row is reported and skipped while the
                // other rows are still added.
                try {
                    Subject f = new Subject();
                    String rgb = cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR"));
                    String symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
                    // A blank colour falls back to the ultra light grey resource; otherwise the
                    // string goes to CommonUtils.parseColorOr with 0 as its fallback argument.
                    int color = TextUtils2.isBlank(rgb) ?
                            ContextCompat.getColor(getContext(), R.color.ultraLightGreyColor)
                            : CommonUtils.parseColorOr(rgb, 0);
                    // A blank symbol is replaced by the shared default Symbols.symbol.
                    symbol = TextUtils2.isBlank(symbol) ? Symbols.symbol : symbol;
                    f.symbol = symbol;
                    f.color = color;
                    f.unusedCount = cursor.getInt(cursor.getColumnIndex("ZCATEGORY_COUNT"));
                    f.id = cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
                    subjects.add(f);
                } catch (Exception e) {
                    ExceptionReporter.report(e, false);
                }
            }
        } catch (Throwable e) {
            ExceptionReporter.report(e, false);
        }
        return subjects;
    }

    @Override
    final AbstractPoiListFragment createPoiFragment(Subject item) {
        // The list gets the chosen subject's id, symbol and count, with the loaded poi passed as
        // the centre and its id as the poi id.
        return FixedPoiListFragment.newInstance(item.id, subject, subject.id, item.symbol, item.unusedCount);
    }

    @Override
    public final boolean isSearchVisible() {
        return false;
    }

    @Override
    public final boolean handleBackPressed() {
        return false;
    }

    @Override
    public final boolean isLocationRequired() {
        return false;
    }
}
