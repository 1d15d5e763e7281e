package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;
import com.velbevik.poi.CategoryQueries;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.tahiti.R;
import java.util.Date;
import java.util.HashMap;
import org.mapsforge.geo.a_2;

/**
 * Représentation d'un POI
 */
public class Poi extends a_2 {

	// ==============================================================
	// Propriétés
	// ==============================================================

	public int id;

	public String title;

	public static final class DateFlag {
		final boolean flag;

		final Date date;

		public DateFlag(boolean flag, Date date) {
			this.flag = flag;
			this.date = date;
		}

	}

	public final HashMap<Date, Boolean> dateFlags = new HashMap<Date, Boolean>();

	/**
	 * Marks every POI row whose zidshare equals the given id as favorite. An id of 0 or below
	 * returns false without touching the database.
	 */
	public static boolean markFavorite2(final DatabaseAccess db,
			final int poiIdShare) {
		if (poiIdShare <= 0) {
			return false;
		}
		try {
			final ContentValues values = new ContentValues();
			values.put("zfavorite", 1);
			// True only when at least one row was updated. An id that matches no row gives false,
			// and one shared by several rows marks them all.
			return db.update2("ZPOI", "zidshare=" + poiIdShare, values) > 0;
		} catch (Throwable e) {
			// Any failure is logged and swallowed, so callers only ever see false.
			ExceptionReporter.logException(e, false);
		}
		return false;
	}

	/**
	 * Méthode qui requête la liste des POI d'un guide
	 *
	 * @return Le curseur
	 */
	public static Cursor querySubjects(int idSubject, String sortOrder,
			a_2 here, String queryString, boolean useTag,
			boolean isCountMode, DatabaseAccess da) {
		try {
			// Count mode needs no distance column, so the here position is only used when full
			// rows are built.
			final String columns[] = isCountMode ? PoiQueries.COUNT_COLUMNS
					: PoiQueries.concatColumns(PoiQueries.appendDistance(here,
							PoiQueries.POI_COLUMNS), new String[0]);
			final String lang = AppSettings.getLanguageCode(da.context);

			final String joins;
			// Full mode always joins ztrip, because the ZVISIT join needs ztrip.z_pk. Count mode
			// joins ztrip only when useTag is set, since only ZMODELTRAVELTAG refers to it there.
			if (!isCountMode) {
				joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
						" left join zpoi on zpoi.zcity=city.zidmtrip " +
						" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
						+ CategoryQueries.categoryTranslationJoin("ZPOI.ZCATEGORY", lang)
						+ CategoryQueries.zcityareaJoins("ZPOI.ZCITYAREA", lang)
						+ CategoryQueries.poiTranslationJoin("ZPOI.ZIDMTRIP", lang)
						+ " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
						+ " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
						" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " + " LEFT JOIN ztrip ON ztrip.zismain=1"
						+ " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
						+ (!useTag ? ""
								: " LEFT JOIN ZMODELTRAVELTAG ON ZMODELTRAVELTAG.ZDESTINATIONID=ztrip.zidshare AND ( CASE WHEN ZMODELTRAVELTAG.ZMODELIDSHARE>0 THEN ZMODELTRAVELTAG.ZMODELIDSHARE=zpoi.zidshare ELSE ZMODELTRAVELTAG.zmodelid=zpoi.zidmtrip END ) AND ZMODELTRAVELTAG.zmodeltype='poi' ");
			} else {
				joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
						"left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
						"left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
				" left join zpoi on zpoi.zcity=city.zidmtrip "
				+ " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
				+ CategoryQueries.categoryTranslationJoin("ZPOI.ZCATEGORY", lang)
				+ CategoryQueries.zcityareaJoins("ZPOI.ZCITYAREA", lang)
				+ CategoryQueries.poiTranslationJoin("ZPOI.ZIDMTRIP", lang)
				+ (!useTag ? ""
						: " LEFT JOIN ztrip ON ztrip.zismain=1  LEFT JOIN ZMODELTRAVELTAG ON ZMODELTRAVELTAG.ZDESTINATIONID=ztrip.zidshare AND ( CASE WHEN ZMODELTRAVELTAG.ZMODELIDSHARE>0 THEN ZMODELTRAVELTAG.ZMODELIDSHARE=zpoi.zidshare ELSE ZMODELTRAVELTAG.zmodelid=zpoi.zidmtrip END ) AND ZMODELTRAVELTAG.zmodeltype='poi' ");
			}
			String selection = " zguide.zisselected=1 and zcategory.ZISSELECTED=1 "
													+ " AND ZPOI.zsubject=zsubject.zidmtrip "
													+ CategoryQueries.getSelectionClause(idSubject, "zsubject.zidmtrip")
													+ CategoryQueries.getIdEditoFilter(idSubject == 900001)
													+ " AND zsubject.ztype != 'free_text' "
			;
			// A null or blank search string adds no name filter.
			if (!TextUtils2.isBlank(queryString)) {
				selection += " AND " + CategoryQueries.getNameSearchSelection(queryString);
			}
			// A NULL ZHIDDEN counts as visible; only a value of exactly 1 hides the POI.
			selection += " AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1 ";
			selection += PoiFilters.emptyFilter(true);
			String order = PoiQueries.buildOrderByClause(sortOrder, here, true,
					da.context.getString(R.string.Others));
			// The ordering text is appended to the selection, so it must stay last. The argument
			// array is empty because every value is written inline.
			return da.queryWithOrder("zsubject", joins,
					columns, selection + order, new String[] {}, null);
		} catch (Throwable e) {
			ExceptionReporter.logException(e, false);
		}
		// Null is returned on any failure, so callers must check the cursor.
		return null;
	}

	/**
	 * Méthode qui requête la liste des POI d'un guide
	 *
	 * @return Le curseur
	 */
	public static Cursor queryPois(final String query, final int idSubject, final String sortOrder,
			final boolean tagsLinks, final DatabaseAccess da) {
		try {
			String lang = AppSettings.getLanguageCode(da.context);
			// min(zprice) is an aggregate, so these rows must be grouped per POI; see the group by
			// added below.
			final String columns[] = tagsLinks ? PoiQueries.COUNT_COLUMNS : PoiQueries
					.concatColumns(PoiQueries.POI_LIST_COLUMNS,
							"min(zpoipricecategory.zprice) AS ZA_ZPRICECAT",
							"ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID");
			final String groupJoinsPoi = CategoryQueries.poiModelTagMtripJoin("zpoi.zidmtrip") + CategoryQueries.poiModelTagShareJoin("zpoi.zidshare");
			final String groupJoins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
					"left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
					"left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
			" left join zpoi on zpoi.zcity=city.zidmtrip "
			+ groupJoinsPoi

			+ "  LEFT JOIN        ZTAGCONFITEM  TAGCONFITEMSHARE ON TAGCONFITEMSHARE.ztagconf = zguide.ztagconf  AND TAGCONFITEMSHARE.ztag = modeltagpoishare.ztag    LEFT JOIN ZTAGCONFITEM TAGCONFITEMIDMTRIP ON TAGCONFITEMIDMTRIP.ztagconf = zguide.ztagconf  AND TAGCONFITEMIDMTRIP.ztag = modeltagpoimtrip.ztag           LEFT JOIN ztag TAGTOpoimtrip ON modeltagpoimtrip.ztag > 0 AND                       modeltagpoimtrip.ztag = TAGTOpoimtrip.zidmtrip        LEFT JOIN ztag TAGTOshare ON  modeltagpoishare.ztag > 0 AND                       modeltagpoishare.ztag = TAGTOshare.zidmtrip "
			+ " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
				+ CategoryQueries.categoryTranslationJoin("ZPOI.ZCATEGORY", lang)
				+ CategoryQueries.zcityareaJoins("ZPOI.ZCITYAREA", lang)
				+ CategoryQueries.poiTranslationJoin("ZPOI.ZIDMTRIP", lang)

		 + " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip "
		 + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
				+ " LEFT JOIN ztrip ON ztrip.zismain=1"
						+ " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
				;
			// This join set is used when tagsLinks is set. It drops the price, picture, visit and
			// category joins, but keeps the tag joins because the condition below refers to
			// TAGCONFITEM* and TAGTO* aliases.
			final String joins2 = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
					"left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
					"left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
			" left join zpoi on zpoi.zcity=city.zidmtrip "

			+ groupJoinsPoi

			+ "  LEFT JOIN        ZTAGCONFITEM  TAGCONFITEMSHARE ON TAGCONFITEMSHARE.ztagconf = zguide.ztagconf  AND TAGCONFITEMSHARE.ztag = modeltagpoishare.ztag    LEFT JOIN ZTAGCONFITEM TAGCONFITEMIDMTRIP ON TAGCONFITEMIDMTRIP.ztagconf = zguide.ztagconf  AND TAGCONFITEMIDMTRIP.ztag = modeltagpoimtrip.ztag           LEFT JOIN ztag TAGTOpoimtrip ON modeltagpoimtrip.ztag > 0 AND                       modeltagpoimtrip.ztag = TAGTOpoimtrip.zidmtrip        LEFT JOIN ztag TAGTOshare ON  modeltagpoishare.ztag > 0 AND                       modeltagpoishare.ztag = TAGTOshare.zidmtrip "
				+ CategoryQueries.zcityareaJoins("ZPOI.ZCITYAREA", lang)
				+ CategoryQueries.poiTranslationJoin("ZPOI.ZIDMTRIP", lang)
				;
			final String[] args = new String[] {};
			String condition = " zguide.zisselected=1 "
					+ CategoryQueries.getSelectionClause(idSubject, "zsubject.zidmtrip")
					+ " AND ZPOI.zsubject=zsubject.zidmtrip "
					+ " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
					+ PoiFilters.emptyFilter(true)
					+ CategoryQueries.getIdEditoFilter(idSubject == 900001);
			if (!TextUtils2.isBlank(query)) {
				condition += " AND " + CategoryQueries.getNameSearchSelection(query);
			}
			// When the tag query built for this subject yields more than zero, a POI must reach a
			// selected tag through either its mtrip or its share model tag. Otherwise no tag
			// restriction applies.
			condition += " AND case when ("
				+ TourQueries.buildTagQuery(idSubject, false,
						-1, true)
				+ " )>          0 then  (   ( TAGCONFITEMIDMTRIP.ztag > 0 and TAGTOpoimtrip.ZISSELECTED = 1 ) OR ( TAGCONFITEMSHARE.ztag > 0 and TAGTOshare.ZISSELECTED = 1)   )  else  1=1  end "
 			;
			String orderBy = PoiQueries.buildGroupedOrderByClause(sortOrder,
					da.context.getString(R.string.Others));
			// Without a group by, min() would fold the whole result into a single row. The tag and
			// price joins can also repeat a POI, and grouping on _id keeps one row each. The check
			// ignores leading spaces and is case-sensitive.
			if (!orderBy.trim().startsWith("group by")) {
				orderBy = " group by _id " + orderBy;
			}
			return da.queryWithOrder("zsubject",
					tagsLinks ? joins2 : groupJoins, columns,
					condition + orderBy, args, null);
		} catch (Throwable e) {
			ExceptionReporter.logException(e, false);
		}
		return null;
	}

	/**
	 * Méthode qui requête la liste des POI d'un guide
	 *
	 * @return Le curseur
	 */
	public static Cursor queryTours(final String query, final int idSubject,
			final String sortOrder, final int poiIdShare,
			final boolean isCountMode, DatabaseAccess da) {
		try {
			// As in queryPois, the min() column needs the group by added below.
			final String[] columns = isCountMode ? PoiQueries.TOUR_COUNT_COLUMNS
					: PoiQueries.concatColumns(PoiQueries.POI_COLUMNS,
							"min(zpoipricecategory.zprice) AS ZA_ZPRICECAT",
							"ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID");
			final String lang = AppSettings.getLanguageCode(da.context);

			final String groupJoinsPoi = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
			" left join zpoi on zpoi.zcity=city.zidmtrip "
			+ " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip"
			+ " LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN "
				+ "zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'"
			+ " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
				+ CategoryQueries.categoryTranslationJoin("ZPOI.ZCATEGORY", lang)
				+ CategoryQueries.zcityareaJoins("ZPOI.ZCITYAREA", lang)
				+ CategoryQueries.poiTranslationJoin("ZPOI.ZIDMTRIP", lang)
		 + " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip "
		 + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
		 + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
		 + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
				+ " LEFT JOIN ztrip ON ztrip.zismain=1"
						+ " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
				+ CategoryQueries.poiModelTagMtripJoin("zpoi.zidmtrip")
				+ CategoryQueries.poiModelTagShareJoin("zpoi.zidshare")
				+ " LEFT JOIN  ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                         (ZTAGCONFITEM.ztag = modeltagpoimtrip.ztag OR                          ZTAGCONFITEM.ztag = modeltagpoishare.ztag)   LEFT JOIN ztag TAGTO ON  modeltagpoimtrip.ztag>0 and modeltagpoimtrip.ztag=TAGTO.zidmtrip  OR modeltagpoishare.ztag>0 and modeltagpoishare.ztag=TAGTO.zidmtrip "
				;
			// Count mode omits the picture and category translation joins. It keeps every table
			// the condition uses: ZPOIRELATION, zmodeltag, ZTAGCONFITEM and TAGTO.
			final String joins2 = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
			" left join zpoi on zpoi.zcity=city.zidmtrip "
			+ " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip"
 			+ " LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN "
				+ "zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'"
			+ " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
				+ CategoryQueries.zcityareaJoins("ZPOI.ZCITYAREA", lang)
				+ CategoryQueries.poiTranslationJoin("ZPOI.ZIDMTRIP", lang)
		 + " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip "
				+ " LEFT JOIN ztrip ON ztrip.zismain=1"
						+ " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
				+ CategoryQueries.poiModelTagMtripJoin("zpoi.zidmtrip")
				+ CategoryQueries.poiModelTagShareJoin("zpoi.zidshare")
				+ " LEFT JOIN  ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                         (ZTAGCONFITEM.ztag = modeltagpoimtrip.ztag OR                          ZTAGCONFITEM.ztag = modeltagpoishare.ztag)   LEFT JOIN ztag TAGTO ON  modeltagpoimtrip.ztag>0 and modeltagpoimtrip.ztag=TAGTO.zidmtrip  OR modeltagpoishare.ztag>0 and modeltagpoishare.ztag=TAGTO.zidmtrip ";
			final String[] args = new String[] {};
			// Testing ZTAGCONFITEM and TAGTO in the WHERE clause drops rows those left joins could
			// not match, so only POIs with a configured, selected tag remain. Results are further
			// limited to active tour subjects, POIs related to poiIdShare through ZPOIRELATION,
			// and rows carrying tag 202.
			String condition = " zguide.zisselected=1 "
					+ " AND ZTAGCONFITEM.ztag > 0 "
					+ "  and TAGTO.ZISSELECTED=1 "
					+ " AND zsubject.zisactive=1 AND zsubject.ztype='tour' AND ZPOIRELATION.ztopoi ="
					+ poiIdShare
					+ " AND zmodeltag.ztag=202"
					+ " AND ZPOI.zsubject=zsubject.zidmtrip "
					+ " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
					+ PoiFilters.emptyFilter(true)
					+ CategoryQueries.getIdEditoFilter(idSubject == 900001);
			if (!TextUtils2.isBlank(query)) {
				condition += " AND " + CategoryQueries.getNameSearchSelection(query);
			}
			String orderBy = PoiQueries.buildGroupedOrderByClause(sortOrder,
					da.context.getString(R.string.Others));
			// Grouping on _id keeps one row per POI when the relation and tag joins repeat it.
			if (!orderBy.trim().startsWith("group by")) {
				orderBy = "group by _id " + orderBy;
			}
			return da.queryWithOrder("zsubject",
					isCountMode ? joins2 : groupJoinsPoi, columns,
					condition + orderBy, args, null);
		} catch (Throwable e) {
			ExceptionReporter.logException(e, false);
		}
		return null;
	}
}
