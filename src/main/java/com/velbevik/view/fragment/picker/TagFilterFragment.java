/*
 * Shows a dialog that lists tags as filters, loaded in the background by TagLoader. show() packs
 * the subject, the pass-tour flag, the preselected tag and a POI into the fragment arguments, and
 * onCreate reads the pass-tour flag and POI back into fields. onCreateLoader builds each TagLoader
 * from those fields, so they must be set before the loader is created. Toggling a tag writes its
 * ZISSELECTED flag to the ztag table, and a range change stores its bounds in AppSettings. Both
 * then ask the callbacks to refresh.
 */
package com.velbevik.view.fragment.picker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.TourQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

import java.util.ArrayList;

public class TagFilterFragment extends TagListFragment {
	
	/**
	 * Id of a POI whose related POIs supply the tags. It is -1 from the shorter show overload and
	 * 0 when the arguments are missing. Only a value above 0 switches TagLoader to the related-POI
	 * query.
	 */
	int poiForSkipTheLine;
	/**
	 * When no POI is given, true makes TagLoader use TourQueries.queryTagList instead of the
	 * subject query.
	 */
	boolean isPassTour;

    public TagFilterFragment() {
    }

    /**
     * Creates this fragment with the given arguments and shows it as a dialog
     */
    public static void show(FragmentManager fm, final int subjectId, final boolean isPassTour, final int preSelectedMtripId) {
        // Passes -1 as the POI, so TagLoader falls back to the pass-tour or subject query.
        show(fm,subjectId, isPassTour, preSelectedMtripId, -1);
    }

    public static void show(FragmentManager fm, final int subjectId, final boolean isPassTour, final int preSelectedMtripId, final int poiForSkipTheLine) {
        // Uses the same tag, the class's toString, as the show call below.
        DialogHelper.presentFragment(fm, TagFilterFragment.class.toString());
        final TagFilterFragment frag = new TagFilterFragment();
        final Bundle args = new Bundle();
        args.putInt("KY_CURRENT_SUBJECT", subjectId);
        args.putBoolean("is_pass_tour", isPassTour);
        // The preselected tag id is stored under this key, but it is not read anywhere in this
        // class.
        args.putInt("tag_id_mtrip", preSelectedMtripId);
        args.putInt("poi_for_skip_the_line", poiForSkipTheLine);

        frag.setArguments(args);
        frag.show(fm, TagFilterFragment.class.toString());
    }

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        // The listener keeps this fragment so it can read the subject, pass-tour flag and POI at
        // click time, and reach the callbacks and loader manager.
        view.findViewById(R.id.displayAllBtn).setOnClickListener(new ShowAllClickListener(this));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		// Without arguments, both fields keep their defaults of false and 0, so TagLoader runs the
		// subject query.
		if (args != null) {
	        isPassTour = args.getBoolean("is_pass_tour");
	        poiForSkipTheLine = args.getInt("poi_for_skip_the_line");
		}
	}

    @Override
    protected final void onRangeChanged(final TagItem pTagItem, final int pMinValue, final int pMaxValue) {
        final AppSettings settings = AppSettings.getInstance(getContext());

        // range tags: -100 number of nights, -101 square meters
        if (pTagItem.tagId == -100) {
            // Each range tag has its own pair of keys, and the ints are widened to long. For
            // example, a 2 to 7 night range stores 2 and 7. Any other tag id stores nothing but
            // still reaches the refresh below.
            settings.putLong("CURR_MIN_NOF", pMinValue);
            settings.putLong("CURR_MAX_NOF", pMaxValue);

        } else if (pTagItem.tagId == -101) {
            settings.putLong("CURR_MIN_SQ", pMinValue);
            settings.putLong("CURR_MAX_SQ", pMaxValue);
        }
        // Settings are saved even when no callbacks are attached; only the refresh is skipped.
        final TagListCallbacks callbacks = getCallbacks();
        if (callbacks == null) {
            return;
        }
        callbacks.refresh();
    }

    @Override
    protected final void onTagToggled(final TagItem pTagItem) {
        final TagListCallbacks callbacks = getCallbacks();
        if (pTagItem != null) {
            // The new state is the inverse of the item's current flag. The TagItem object itself
            // is left unchanged; only the database row is written.
            final boolean selected = !pTagItem.selected;
            final int tagId = pTagItem.tagId;
            final DatabaseAccess db = SuggestionDao.getInstance(getContext());
            try {
                final ContentValues values = new ContentValues();
                values.put("ZISSELECTED", selected ? 1 : 0);
                // Updates the ztag row whose zidmtrip equals the tag id. Because the id is an int,
                // the concatenated where clause holds only a number.
                db.update("ztag", "zidmtrip=" + tagId, values);
            } catch (final Exception e) {
                // A failed update is logged and not rethrown, so the refresh below still runs.
                ExceptionReporter.logException(e, false);
            }
        }

        if (callbacks != null) {
            callbacks.refresh();
        }
    }

    @Override
    public final Loader<ArrayList<TagItem>> onCreateLoader(final int id, final Bundle args) {
        // Ignores id and args. Each loader takes a snapshot of the fields, so later changes need a
        // restartLoader, as ShowAllClickListener does.
        return new TagLoader(isPassTour, subjectId, poiForSkipTheLine, getContext());
    }

    /**
     * Loads Tags from the database
     */
    static final class TagLoader extends AsyncTaskLoader<ArrayList<TagItem>> {

        private final boolean isPassTour;
        private final int subjectId;
        /**
         * Selects the query: a value above 0 means the related-POI query; otherwise isPassTour
         * decides.
         */
        private final int poiId;


        public TagLoader(final boolean pIsPassTour, final int pSubjectId,final int poiId, final Context pContext) {
            super(pContext);
            isPassTour = pIsPassTour;
            subjectId = pSubjectId;
            this.poiId = poiId;
        }

        @Override
        public ArrayList<TagItem> loadInBackground() {
            return loadTags();
        }

        @Override
        public void onStartLoading() {
            super.onStartLoading();

            // Forcing a load on every start makes the loader query again each time it is started.
            forceLoad();
        }

        /**
         * Loads the tags of the POIs related to the given POI, of the pass tour,
         * or of the chosen subject
         */
        private ArrayList<TagItem> loadTags() {
            getClass().getName();
            Cursor cursor = null;
            final ArrayList<TagItem> out = new ArrayList<TagListFragment.TagItem>();
            final Context context = getContext();
            try {
                final DatabaseAccess db = SuggestionDao.getInstance(context);
                // A positive POI id takes precedence over the pass-tour flag.
                if (this.poiId > 0) {
                    final String language = AppSettings.getLanguage(db.context);
                    // Lists tags of active, non-hidden POIs that have a ZPOIRELATION row pointing
                    // to this POI, in selected guides of active subjects. Tags must be in the
                    // guide's tag configuration, and the POI must also carry tag 202. Each name
                    // prefers the share translation, then the plain translation, then the tag's
                    // own name. Rows are grouped per tag pair and sorted by name, ignoring case.
                    cursor = db.rawQuery(" SELECT " + PoiQueries.coalesceTwo("TAGTRANSLATIONIDSHARE.zname",
                            "(" + PoiQueries.coalesceTwo("TAGTRANSLATION.zname", "TAGTO.zname") + ")")
                            + " AS ZCATEGORYTRANSLATION_zname , TAGTO.zidmtrip , TAGTO.ZISSELECTED FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN zmodeltag ON (CASE WHEN zmodeltag.ZMODELIDSHARE > 0 THEN zmodeltag.ZMODELIDSHARE = zpoi.zidshare  ELSE zmodeltag.zmodelid = zpoi.zidmtrip END) AND zmodeltag.zmodeltype = 'poi'   LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip  AND MODELTAGTO.zmodeltype='poi'  LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare  AND MODELTAGTOIDSHARE.zmodeltype='poi'  left join ZTAGCONFITEM on ZTAGCONFITEM.ztagconf=zguide.ztagconf and (ZTAGCONFITEM.ztag= MODELTAGTO.ztag or ZTAGCONFITEM.ztag= MODELTAGTOIDSHARE.ztag)  LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag>0 AND MODELTAGTO.ztag=TAGTO.zidmtrip OR MODELTAGTOIDSHARE.ztag>0 AND MODELTAGTOIDSHARE.ztag=TAGTO.zidmtrip "
                            + SqlFragments.tagTranslationJoin("MODELTAGTO.ztag", language)
                            + SqlFragments.tagTranslationIdShareJoin("MODELTAGTOIDSHARE.ztag", language)
                            + " WHERE  zguide.zisselected=1  AND ZTAGCONFITEM.ztag >0  AND zsubject.zisactive = 1  AND TAGTO.zidmtrip>0  AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOIRELATION.ztopoi ="
                            + this.poiId
                            + " AND zmodeltag.ztag =202 GROUP BY MODELTAGTO.ztag, MODELTAGTOIDSHARE.ztag  order by ZCATEGORYTRANSLATION_zname COLLATE NOCASE asc",
                            (String[]) null);
                }
                else {
                    if (isPassTour) {
                        // The cursor from TourQueries must give name, id and selection flag in
                        // columns 0, 1 and 2, because the read loop below expects that order.
                        cursor = TourQueries.queryTagList(subjectId, db);
                    } else {
                        final String language = AppSettings.getLanguage(db.context);
                        // Lists tags of active, non-hidden POIs of the given subject in selected
                        // guides. A tag is reached either by POI id or by the POI's share id, and
                        // that path must be in the guide's tag configuration. Grouping on
                        // whichever tag id is positive merges both paths into one row per tag.
                        cursor = db.rawQuery(" SELECT " + PoiQueries.coalesceTwo("TAGTRANSLATIONIDSHARE.zname",
                                "(" + PoiQueries.coalesceTwo("TAGTRANSLATION.zname", "TAGTO.zname") + ")")
                                + " AS ZCATEGORYTRANSLATION_zname , TAGTO.zidmtrip , TAGTO.ZISSELECTED FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi'  LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi'  left join ZTAGCONFITEM on ZTAGCONFITEM.ztagconf=zguide.ztagconf and  ZTAGCONFITEM.ztag= MODELTAGTO.ztag   left join ZTAGCONFITEM ZTAGCONFITEMSHARE on ZTAGCONFITEMSHARE.ztagconf=zguide.ztagconf and   ZTAGCONFITEMSHARE.ztag= MODELTAGTOIDSHARE.ztag    LEFT JOIN  ztag TAGTO ON MODELTAGTO.ztag>0 and MODELTAGTO.ztag = TAGTO.zidmtrip OR   MODELTAGTOIDSHARE.ztag >0 and MODELTAGTOIDSHARE.ztag = TAGTO.zidmtrip "
                                + SqlFragments.tagTranslationJoin("MODELTAGTO.ztag", language)
                                + SqlFragments.tagTranslationIdShareJoin("MODELTAGTOIDSHARE.ztag", language)
                                + " WHERE zguide.zisselected=1  and    ( ZTAGCONFITEM.ztag > 0 or  ZTAGCONFITEMSHARE.ztag > 0 )     and TAGTO.zidmtrip>0  AND zsubject.zidmtrip="
                                + subjectId
                                + " AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (MODELTAGTO.ztag>0 OR MODELTAGTOIDSHARE.ztag>0) GROUP BY CASE WHEN MODELTAGTO.ztag>0 THEN MODELTAGTO.ztag ELSE MODELTAGTOIDSHARE.ztag END  order by ZCATEGORYTRANSLATION_zname COLLATE NOCASE asc",
                                (String[]) null);
                    }
                }
                try {
                    // A null cursor simply yields an empty list.
                    while (cursor != null && cursor.moveToNext()) {
                        // Column order follows the SELECT: 0 is the translated name, 1 is the tag
                        // id, 2 is ZISSELECTED.
                        final int tagId = cursor.getInt(1);
                        final String tagName = cursor.getString(0);
                        final boolean selected = cursor.getInt(2) == 1;
                        final TagItem item = new TagItem(tagName, tagId, selected);
                        // contains relies on TagItem.equals, so only the first of any equal items
                        // is kept.
                        if (!out.contains(item)) {
                            out.add(item);
                        }
                    }
                } finally {
                    // Closes the cursor even when reading a row throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (final Exception e) {
                // Any query or read error is logged, and the rows read up to that point are
                // returned.
                ExceptionReporter.logException(e, false);
            }
            return out;
        }

    }

}
