/*
 * Builds pieces of SQL text that callers join into larger queries. Most pieces are LEFT JOIN
 * clauses against translation, picture, description, city and tag tables; the rest are column
 * expressions and extra WHERE conditions. Most language-dependent pieces go through
 * languageCodeExpr, which either quotes a given code or falls back to the LANGUAGE.ZCODE column,
 * so a query built without a language must join LANGUAGE. Each piece names table aliases that must
 * already be in the query, so order matters: pictureJoins before defaultPictureJoins, cityJoin
 * before cityTranslationJoin, visitPoiJoins before poiTranslationLanguageJoin. All methods are
 * static and keep no state.
 */
package com.velbevik.dao;

import com.velbevik.tools.TextUtils2;

public class SqlFragments {

    /**
     * Matches translation rows of model type 'guide' to zguide.zidmtrip, so the outer query must
     * already contain ZGUIDE.
     */
    public static String guideTranslationJoin(String language) {
        String languageCode = languageCodeExpr(language);
        return " left join ZTRANSLATION GUIDETRANSLATION on GUIDETRANSLATION.ZMODELTYPE='guide'  and GUIDETRANSLATION.zlanguage= " + languageCode + " and zguide.zidmtrip=GUIDETRANSLATION.ZMODELID ";
    }

    // Without a language the code column of the joined LANGUAGE table is used
    public static String languageCodeExpr(String language) {
        if (TextUtils2.isBlank(language)) {
            return "LANGUAGE.ZCODE";
        }
        // A given code is wrapped in single quotes as it is, so en gives 'en' and the code must
        // not hold a quote character.
        return "'" + language + "'";
    }

    /**
     * Needs ZSORTKEY in the outer query; the translation is matched on its zidmtrip.
     */
    public static String sortKeyTranslationJoin(String language) {
        String languageCode = languageCodeExpr(language);
        return " left join ZTRANSLATION SORTKEYTRANSLATION on SORTKEYTRANSLATION.ZMODELTYPE='sort_key'  and ZSORTKEY.zidmtrip=SORTKEYTRANSLATION.ZMODELID  and SORTKEYTRANSLATION.zlanguage=" + languageCode;
    }

    /**
     * Adds three joins under separate aliases: the destination itself by zidmtrip, its POI by
     * zpoi_id, and a user POI whose share id is in zuser_poi. Because the aliases differ, all
     * three names can be read side by side.
     */
    public static String destinationTranslationJoins(String language) {
        String languageCode = languageCodeExpr(language);
        return " LEFT JOIN ZTRANSLATION DESTINATIONTRANSLATION ON DESTINATIONTRANSLATION.ZMODELTYPE='Destination'  AND DESTINATIONTRANSLATION.zlanguage=" + languageCode + " AND DESTINATIONTRANSLATION.zmodelid=ZDESTINATIONS.zidmtrip  " +
                "LEFT JOIN ZTRANSLATION DESTINATIONPOITRANSLATION ON DESTINATIONPOITRANSLATION.ZMODELTYPE='poi'  AND DESTINATIONPOITRANSLATION.zlanguage=" + languageCode + " AND DESTINATIONPOITRANSLATION.zmodelid=ZDESTINATIONS.zpoi_id  " +
                "LEFT JOIN ZTRANSLATION DESTINATIONPOIUSERTRANSLATION ON DESTINATIONPOIUSERTRANSLATION.ZMODELTYPE='poi'  AND DESTINATIONPOIUSERTRANSLATION.zlanguage=" + languageCode + " AND DESTINATIONPOIUSERTRANSLATION.zmodelidshare=ZDESTINATIONS.zuser_poi ";
    }

    /**
     * Needs ZDESTINATIONS in the query and adds the airline company rows of that destination in
     * the chosen language.
     */
    public static String airlineCompanyJoin(String language) {
        String languageCode = languageCodeExpr(language);
        return "LEFT JOIN ZAIRLINECOMPANY ON ZAIRLINECOMPANY.ZDESTINATIONS=ZDESTINATIONS.z_PK  AND ZAIRLINECOMPANY.zlanguage=" + languageCode;
    }

    /**
     * The caller supplies the expression holding the category id, so the same join serves any
     * table that references a category.
     */
    public static String categoryTranslationJoin(String modelIdExpr, String language) {
        String languageCode = languageCodeExpr(language);
        return " left join ZTRANSLATION CATEGORYTRANSLATION on  CATEGORYTRANSLATION.ZMODELTYPE='category'  and " + modelIdExpr + "=CATEGORYTRANSLATION.ZMODELID  and CATEGORYTRANSLATION.zlanguage=" + languageCode;
    }

    public static String periodTypeTranslationJoin(String language) {
        String languageCode = languageCodeExpr(language);
        return " left join ZTRANSLATION PERIODTYPETRANSLATION on PERIODTYPETRANSLATION.ZMODELTYPE='period_type' and zperiodtype.zidmtrip=PERIODTYPETRANSLATION.ZMODELID and PERIODTYPETRANSLATION.zlanguage=" + languageCode;
    }

    /**
     * Candidates are the PICTUREMTRIP filename from pictureJoins and three correlated subqueries
     * over zpicture by the POI's local, share and mtrip ids. Each subquery returns at most one
     * row; the mtrip one takes the lowest zposition, then the earliest zdate. Needs ZPOI and
     * PICTUREMTRIP in the outer query.
     */
    public static String pictureImageColumn() {
        return PoiQueries.coalesceList(
                "PICTUREMTRIP.zimagefilename",
                "  ( select PICTURELOCAL.zimagefilename from zpicture PICTURELOCAL   " +
                        "where ZPOI.ZIDLOCAL = PICTURELOCAL.ZPOIIDLOCAL " +
                        "limit 1) ",
                "( select PICTURESHARE.zimagefilename from zpicture PICTURESHARE   " +
                        "where ZPOI.ZIDSHARE = PICTURESHARE.ZPOIIDSHARE " +
                        "limit 1) ",
                " (select PICTURESUGGESTED.zimagefilename from zpicture PICTURESUGGESTED  " +
                        "where ZPOI.ZIDMTRIP=PICTURESUGGESTED.ZPOI  " +
                        "order by PICTURESUGGESTED.zposition asc, PICTURESUGGESTED.zdate asc limit 1  ) ");
    }

    /**
     * Lists the aliases of pictureJoins and defaultPictureJoins, so both must be in the query
     * before this column is used.
     */
    public static String pictureImageColumns() {
        return PoiQueries.coalesceList(
                "PICTUREMTRIP.zimagefilename", "PICTURELOCAL.zimagefilename", "PICTURESHARE.zimagefilename",
                "DEFAULT_PICTUREMTRIP.zimagefilename", "DEFAULT_PICTURELOCAL.zimagefilename",
                "DEFAULT_PICTURESHARE.zimagefilename", "DEFAULTNOLANGUAGEPICTUREMTRIP.zimagefilename");
    }

    /**
     * Uses only the mtrip-side aliases, the two DEFAULT ones and the one without language, since
     * only those rows carry a zidmtrip picture id here.
     */
    public static String pictureIdColumns() {
        return PoiQueries.coalesceList("PICTUREMTRIP.zidmtrip",
                "DEFAULT_PICTUREMTRIP.zidmtrip", "DEFAULTNOLANGUAGEPICTUREMTRIP.zidmtrip");
    }

    /**
     * Adds three zpicture joins in the chosen language, matching the POI by its mtrip, local and
     * share id. Later fallback joins test these aliases.
     */
    public static String pictureJoins(String language) {
        String languageCode = languageCodeExpr(language);
        return " left join zpicture PICTUREMTRIP on PICTUREMTRIP.ZLANGUAGE = " + languageCode + " AND ZPOI. zidmtrip=PICTUREMTRIP.zpoi " +
                " left join zpicture PICTURELOCAL on PICTURELOCAL.ZLANGUAGE = " + languageCode + " AND ZPOI.ZIDLOCAL=PICTURELOCAL.ZPOIIDLOCAL " +
                " left join zpicture PICTURESHARE on PICTURESHARE.ZLANGUAGE = " + languageCode + " AND ZPOI.ZIDSHARE=PICTURESHARE.ZPOIIDSHARE ";
    }

    /**
     * Fallback picture joins, used when the language specific pictures are missing.
     * Without a language the code of the joined LANGUAGEDEFAULT table is used.
     */
    public static String defaultPictureJoins(String language) {
        // Unlike languageCodeExpr, a blank language falls back to LANGUAGEDEFAULT.ZCODE, so such
        // queries must join that alias.
        String languageCode;
        if (TextUtils2.isBlank(language)) {
            languageCode = "LANGUAGEDEFAULT.ZCODE";
        } else {
            languageCode = "'" + language + "'";
        }
        // Each fallback join matches only when its language-specific counterpart found no row
        // (z_pk null or below 1). DEFAULT_PICTUREMTRIP also accepts pictures with no language. The
        // last join picks ZPOI.zpicture by id, with no language test, only when
        // DEFAULT_PICTURESHARE missed. The ON clauses refer to earlier aliases, so this text must
        // follow pictureJoins.
        return " LEFT JOIN zpicture DEFAULT_PICTUREMTRIP ON " +
                "( PICTUREMTRIP.z_pk is null or PICTUREMTRIP.z_pk <1) " +
                " and (DEFAULT_PICTUREMTRIP.ZLANGUAGE is null or DEFAULT_PICTUREMTRIP.ZLANGUAGE = " + languageCode + ") " +
                "and ZPOI.zidmtrip = DEFAULT_PICTUREMTRIP.zpoi  " +
                "LEFT JOIN zpicture DEFAULT_PICTURELOCAL ON " +
                "( PICTURELOCAL.z_pk is null or PICTURELOCAL.z_pk <1) " +
                " and DEFAULT_PICTURELOCAL.ZLANGUAGE = " + languageCode +
                "  and ZPOI.ZIDLOCAL = DEFAULT_PICTURELOCAL.ZPOIIDLOCAL " +
                " " +
                "LEFT JOIN zpicture DEFAULT_PICTURESHARE ON " +
                "( PICTURESHARE.z_pk is null or PICTURESHARE .z_pk <1) " +
                " and DEFAULT_PICTURESHARE.ZLANGUAGE = " + languageCode +
                "  and ZPOI.ZIDSHARE = DEFAULT_PICTURESHARE.ZPOIIDSHARE  " +
                "LEFT JOIN zpicture DEFAULTNOLANGUAGEPICTUREMTRIP ON " +
                "( DEFAULT_PICTURESHARE.z_pk is null or DEFAULT_PICTURESHARE.z_pk <1) " +
                " and ZPOI.zpicture = DEFAULTNOLANGUAGEPICTUREMTRIP.zidmtrip ";
    }

    /**
     * Joins ZDESCRIPTION without an alias by article id. poiDescriptionJoin uses the same bare
     * name, so a query can hold only one of the two.
     */
    public static String articleDescriptionJoin(String language) {
        String conditionLanguage = "zdescription.zlanguage= " + languageCodeExpr(language);
        return " left join ZDESCRIPTION on zdescription.zarticle=zarticle.zidmtrip and " + conditionLanguage;
    }

    /**
     * Needs ZOPERATIONHOURS in the outer query; its zidmtrip is matched to the translation model
     * id.
     */
    public static String operationHourTranslationJoin(String language) {
        String languageCode = languageCodeExpr(language);
        return " left join ZTRANSLATION OperationHourTRANSLATION on OperationHourTRANSLATION.ZMODELTYPE='operation_hour' and OperationHourTRANSLATION.zlanguage= " + languageCode + " and ZOPERATIONHOURS.zidmtrip=OperationHourTRANSLATION.ZMODELID ";
    }

    /**
     * Model type 'tag' is matched on ZMODELID. tagTravelTranslationJoin uses the same
     * TAGTRANSLATION alias, so a query holds at most one of the two.
     */
    public static String tagTranslationJoin(String modelIdExpr, String language) {
        String languageCode = languageCodeExpr(language);
        return " left join ZTRANSLATION TAGTRANSLATION on TAGTRANSLATION.ZMODELTYPE='tag' and TAGTRANSLATION.zlanguage= " + languageCode + " and " + modelIdExpr + " = TAGTRANSLATION.ZMODELID ";
    }


    /**
     * Model type 'tag_travel' is matched on ZMODELIDSHARE rather than ZMODELID.
     */
    public static String tagTravelTranslationJoin(String modelIdExpr, String language) {
        String languageCode = languageCodeExpr(language);
        return " left join ZTRANSLATION TAGTRANSLATION on TAGTRANSLATION.ZMODELTYPE='tag_travel' and TAGTRANSLATION.zlanguage= " + languageCode + " and " + modelIdExpr + " = TAGTRANSLATION.ZMODELIDSHARE ";
    }

    /**
     * Also matches 'tag_travel' rows, but on ZMODELID and under its own alias, so it can stand
     * beside tagTravelTranslationJoin in one query.
     */
    public static String tagTranslationIdShareJoin(String modelIdExpr, String language) {
        String languageCode = languageCodeExpr(language);
        return " left join ZTRANSLATION TAGTRANSLATIONIDSHARE on TAGTRANSLATIONIDSHARE.ZMODELTYPE='tag_travel' and TAGTRANSLATIONIDSHARE.zlanguage= " + languageCode + " and " + modelIdExpr + " = TAGTRANSLATIONIDSHARE.ZMODELID ";
    }

    /**
     * Matches descriptions by the POI's local id only, under the bare ZDESCRIPTION name.
     */
    public static String poiDescriptionJoin(String language) {
        String language0 = languageCodeExpr(language);
        return " left join ZDESCRIPTION on ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL and zdescription.zlanguage= " + language0;
    }

    /**
     * Adds three aliased description joins, by mtrip, share and local id, in the same language, so
     * the caller can pick whichever matched.
     */
    public static String poiDescriptionJoins(String language) {
        String language0 = languageCodeExpr(language);
        return "" +
                " left join ZDESCRIPTION ZDESCRIPTION_POI " +
                "on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI  " +
                "and zdescription_POI.zlanguage=" + language0 + " " +
                " left join ZDESCRIPTION ZDESCRIPTION_POISHARE " +
                "on ZDESCRIPTION_POISHARE.ZPOIIDSHARE=zpoi.zidshare " +
                " and zdescription_POISHARE.zlanguage=" + language0 + " " +
                " left join ZDESCRIPTION ZDESCRIPTION_POILOCAL " +
                "on ZDESCRIPTION_POILOCAL.ZPOIIDLOCAL=zpoi.zidlocal " +
                " and ZDESCRIPTION_POILOCAL.zlanguage=" + language0 + " ";
    }

    /**
     * Has no language or tag condition, so a POI with several tags yields one row per tag.
     */
    public static String poiModelTagMtripJoin(String modelIdExpr) {
        return " left join zmodeltag modeltagpoimtrip on modeltagpoimtrip.zmodelid=" + modelIdExpr + " and modeltagpoimtrip.zmodeltype='poi' ";
    }

    /**
     * Same as the mtrip variant, but matched on the share id column.
     */
    public static String poiModelTagShareJoin(String modelIdExpr) {
        return " left join zmodeltag modeltagpoishare on modeltagpoishare.ZMODELIDSHARE=" + modelIdExpr + " and modeltagpoishare.zmodeltype='poi' ";
    }

    // A few special filter ids map to fixed conditions, any other id is compared with the given column
    public static String filterClause(int filter, String sortKeyColumn) {
        // Each special case starts with AND, so the result is appended after an existing WHERE
        // condition. The first three need zsubject, and some ZPOI, in the query. Any other value,
        // e.g. filter 42 with column ZSORTKEY.zidmtrip, gives " AND ZSORTKEY.zidmtrip = 42".
        if (filter == 900001) {
            //fav
            return " " +
                    "AND ZPOI.zfavorite=1 " +
                    " AND zsubject.ZISSELECTEDBYUSER=1 " +
                    " ";
        }
        if (filter == 900000) {
            return "" +
                    " AND zsubject.ztype='accommodation' ";
        }
        if (filter == 900011) {
            return " " +
                    "AND zsubject.ZISSELECTEDBYUSER=1 " +
                    " AND ZPOI.ZGEOFENCE_POSITION>0 ";
        }
        return " AND " + sortKeyColumn + " = " + filter;
    }

    // Case and accent insensitive name match, quotes are escaped for the SQL literal
    public static String poiNameSearchClause(String sortKeyValue) {
        // Quotes are doubled first, then the text is lowered and stripped of accents, so D'Or
        // becomes d''or before stripping. A null argument throws a NullPointerException here. The
        // result has no leading AND and needs POITRANSLATION in the query.
        String searchText = sortKeyValue.replaceAll("'", "''");
        searchText = searchText.toLowerCase();
        searchText = TextUtils2.stripAccents(searchText);
        String clause = "( ZPOI.ZNAME_NFD like '%" + searchText + "%' OR POITRANSLATION.ZNAME_NFD like '%" + searchText + "%') ";
        return clause;
    }

    /**
     * Needs the CITY alias, which cityJoin provides.
     */
    public static String cityTranslationJoin(String language) {
        String languageCode = languageCodeExpr(language);
        return " left join ZTRANSLATION CITYTRANSLATION on CITYTRANSLATION.ZMODELTYPE='city' and CITYTRANSLATION.zlanguage=" + languageCode + " and CITY.zidmtrip=CITYTRANSLATION.ZMODELID ";
    }

    /**
     * cityJoin comes first because the translation join refers to its CITY alias.
     */
    public static String cityJoins(String cityIdExpression, String language) {
        String join = cityJoin(cityIdExpression)
                + cityTranslationJoin(language);
        return join;
    }

    /**
     * The region type row with sku 'city' is joined without a link to other tables. A CITY row
     * must then match both the given id and that region type, so a region of another type with the
     * same id is left out.
     */
    public static String cityJoin(String cityIdExpression) {
        String join = " left join zregiontype CITYREGIONTYPE on CITYREGIONTYPE.zsku='city' "
                + " left join ZCITY CITY on " + cityIdExpression + "=CITY.zidmtrip and CITY.ZREGIONTYPE = CITYREGIONTYPE.ZIDMTRIP ";
        return join;
    }

    /**
     * Puts the region join first so its alias exists, then adds the city_area translation in the
     * chosen language.
     */
    public static String cityAreaJoins(String cityAreaIdExpression, String language) {
        return cityAreaRegionJoin(cityAreaIdExpression)
                + " left join ZTRANSLATION CITYAREATRANSLATION on CITYAREATRANSLATION.ZMODELTYPE='city_area'  and CITYAREATRANSLATION.zlanguage= " + languageCodeExpr(language) + " and " + cityAreaIdExpression + "=CITYAREATRANSLATION.ZMODELID ";
    }

    public static String cityAreaRegionJoin(String cityAreaIdExpression) {
        // Uses == for equality, which SQLite accepts like =.
        return " left join zregiontype CITYAREAregiontype on CITYAREAregiontype.zsku=='city_area' "
                + " left join ZCITY CITYAREA on CITYAREA.zidmtrip=" + cityAreaIdExpression + " and CITYAREA.ZREGIONTYPE = CITYAREAregiontype.ZIDMTRIP ";
    }

    /**
     * Has no language condition, so one row is returned per translation of the city area. It uses
     * the same alias as cityAreaJoins, so only one of the two fits in a query.
     */
    public static String cityAreaTranslationJoin(String cityAreaIdExpression) {
        return " left join ZTRANSLATION CITYAREATRANSLATION on CITYAREATRANSLATION.ZMODELTYPE='city_area' and " + cityAreaIdExpression + "=CITYAREATRANSLATION.ZMODELID ";
    }

    /**
     * Repeats the languageCodeExpr choice inline; a given code gets a trailing space inside the
     * fragment, which the SQL ignores.
     */
    public static String poiTranslationJoin(String modelIdExpr, String language) {
        String sb = " left join ZTRANSLATION POITRANSLATION on POITRANSLATION.ZMODELTYPE='poi' and POITRANSLATION.zlanguage="
                + (TextUtils2.isBlank(language) ? "LANGUAGE.ZCODE" : "'" + language + "' ")
                + " and " + modelIdExpr + " = POITRANSLATION.ZMODELID ";
        return sb;
    }

    public static String poiTranslationIdJoin(String modelIdExpr) {
        // Has no language condition, so a POI with several translations yields several rows.
        return " left join ZTRANSLATION POITRANSLATION on POITRANSLATION.ZMODELTYPE='poi' and " + modelIdExpr + " = POITRANSLATION.ZMODELID ";
    }

    /**
     * The caller passes the subject id expression; each config item of that subject adds a row.
     */
    public static String subjectConfItemJoin(String subjectIdExpr) {
        return " left join ZSUBJECTCONFITEM on " + subjectIdExpr + "=ZSUBJECTCONFITEM.zsubject ";
    }

    /**
     * Matches model type 'article_category' to the caller's id expression in the chosen language.
     */
    public static String articleCategoryTranslationJoin(String modelIdExpr, String language) {
        String languageCode = languageCodeExpr(language);
        return " left join ZTRANSLATION ARTICLECATEGORYTRANSLATION on  ARTICLECATEGORYTRANSLATION.ZMODELTYPE='article_category'  and " + modelIdExpr + "=ARTICLECATEGORYTRANSLATION.ZMODELID  and ARTICLECATEGORYTRANSLATION.zlanguage= " + languageCode;
    }

    /**
     * Matches model type 'subject' to the caller's id expression in the chosen language.
     */
    public static String subjectTranslationJoin(String modelIdExpr, String language) {
        String languageCode = languageCodeExpr(language);
        return " left join ZTRANSLATION SUBJECTTRANSLATION on SUBJECTTRANSLATION.ZMODELTYPE='subject' and SUBJECTTRANSLATION.zlanguage= " + languageCode + " and " + modelIdExpr + "=SUBJECTTRANSLATION.ZMODELID ";
    }

    /**
     * Column with the house number and street of the POI.
     */
    public static String poiAddressExpr(String language) {
        String language0 = languageCodeExpr(language);
        // Each part counts only when non-empty and not the text 'null' after trimming, and the two
        // parts are joined by a space. For example, house number 12 and street Main St give '12
        // Main St', while a missing number gives ' Main St'. GROUP_CONCAT with an empty separator
        // merges the values of all grouped rows, so without GROUP BY the query returns a single
        // row.
        return " GROUP_CONCAT( " +
                "case " +
                "when ifnull(ZPOI.ZHOUSENO,'')!='' and trim(ZPOI.ZHOUSENO) != 'null' then ZPOI.ZHOUSENO else '' " +
                "end " +
                " ||' '|| " +
                "case " +
                "when ifnull(ZPOI.ZSTREET,'')!='' and trim(ZPOI.ZSTREET) != 'null' then ZPOI.ZSTREET else '' " +
                "end" +
                ",''" +
                " )  AS ZA_ZADDRESS_PATERN";
    }

    public static String hotelDescriptionJoin(String language) {
        // Needs ZPOI in the query; the hotel description is matched on ZPOI.ZIDMTRIP in the chosen
        // language.
        return " LEFT JOIN zhoteldescription ON zhoteldescription.ZPOI=ZPOI.ZIDMTRIP AND zhoteldescription.zlanguage= " + languageCodeExpr(language);
    }

    public static String poiTranslationLanguageJoin(String language) {
        // The language is quoted directly, with no fallback for a blank code, so null becomes the
        // text 'null'. The OR branches take the translation of whichever POI variant from
        // visitPoiJoins exists (z_pk above 0). AND binds tighter than OR, so each test pairs with
        // its own id match.
        String join = " " +
                "left join ZTRANSLATION POITRANSLATION on POITRANSLATION.ZMODELTYPE='poi' and POITRANSLATION.zlanguage= '" + language + "'  and  " +
                "(    " +
                "ZPOI.z_pk>0 and   " +
                "ZPOI.ZIDMTRIP = POITRANSLATION.ZMODELID  " +
                "or      " +
                "ZPOIshare.z_pk>0 and     " +
                "ZPOIshare.ZIDMTRIP = POITRANSLATION.ZMODELID " +
                "or      " +
                "ZPOIidlocal.z_pk>0 and     " +
                "ZPOIidlocal.ZIDMTRIP = POITRANSLATION.ZMODELID " +
                ") ";
        return join;
    }


    // Joins the visits of the given day with their POI (by mtrip, share or local id) and its city, guide, subject and category
    public static String visitPoiJoins(String dayIndexExpr) {
        // ZVISIT is joined to ztrip by its pk, so ztrip must be in the FROM clause. dayIndexExpr
        // is inserted as SQL text, not as a value.
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append(" LEFT ");
        queryBuilder.append("JOIN ");
        queryBuilder.append("ZVISIT ");
        queryBuilder.append("ON ztrip.z_pk=zvisit.ztrip ");
        queryBuilder.append("AND zVISIT.ZDAYNUMBER");
        queryBuilder.append("=");
        queryBuilder.append(dayIndexExpr);

        queryBuilder.append(" LEFT ");
        queryBuilder.append("JOIN ");
        queryBuilder.append("ZPERIODTYPE ");
        queryBuilder.append("ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE ");

        queryBuilder.append(" LEFT ");
        queryBuilder.append("JOIN ");
        queryBuilder.append("ZPERIODTYPECONFITEM ");
        queryBuilder.append("ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip ");

        queryBuilder.append("   ");
        queryBuilder.append(" LEFT ");
        queryBuilder.append("JOIN ");
        queryBuilder.append("      ");
        queryBuilder.append("ZPOI ");
        queryBuilder.append("ON ");

        // The mtrip POI is joined only for a positive ZVISIT.ZPOI. It must also be active, and
        // ifnull counts a null ZHIDDEN as not hidden.
        queryBuilder.append(" ZVISIT.ZPOI > 0 and ");
        queryBuilder.append("ZPOI.zidmtrip = ZVISIT.ZPOI");
        queryBuilder.append("  ");
        queryBuilder.append(" AND ");
        queryBuilder.append("        ");
        queryBuilder.append("ZPOI.ZISACTIVE");
        queryBuilder.append(" = 1");
        queryBuilder.append(" ");
        queryBuilder.append("AND");
        queryBuilder.append("         ");
        queryBuilder.append("ifnull(zpoi.ZHIDDEN, 0)");
        queryBuilder.append(" != 1 ");
        queryBuilder.append(" ");

        queryBuilder.append(" LEFT JOIN ");
        queryBuilder.append("ZPOI ");
        queryBuilder.append("       ");
        queryBuilder.append("ZPOIshare");
        queryBuilder.append(" ");
        queryBuilder.append("ON ");
        queryBuilder.append(" ");

        // Same rules for the POI found by share id.
        queryBuilder.append(" ZVISIT.zpoiidshare > 0 and ");
        queryBuilder.append("ZPOIshare.zidshare = ZVISIT.zpoiidshare");
        queryBuilder.append("    ");
        queryBuilder.append(" AND ");
        queryBuilder.append("        ");
        queryBuilder.append("ZPOIshare.ZISACTIVE");
        queryBuilder.append(" = 1");
        queryBuilder.append(" ");
        queryBuilder.append("AND");
        queryBuilder.append("         ");
        queryBuilder.append("ifnull(ZPOIshare.ZHIDDEN, 0)");
        queryBuilder.append(" != 1 ");

        queryBuilder.append(" ");
        queryBuilder.append(" LEFT ");
        queryBuilder.append("JOIN ");
        queryBuilder.append("     ");
        queryBuilder.append("ZPOI ");
        queryBuilder.append(" ");
        queryBuilder.append("ZPOIidlocal");
        queryBuilder.append(" ");
        queryBuilder.append("ON ");
        queryBuilder.append(" ");

        // The local id is text, so presence is tested by a non-empty value instead of a positive
        // number.
        queryBuilder.append(" ifnull(ZVISIT.zpoiidlocal,'')!='' and ");
        queryBuilder.append("ZPOIidlocal.zidlocal = ZVISIT.zpoiidlocal");
        queryBuilder.append("   ");
        queryBuilder.append(" AND ");
        queryBuilder.append("        ");
        queryBuilder.append("ZPOIidlocal.ZISACTIVE");
        queryBuilder.append(" = 1");
        queryBuilder.append(" ");
        queryBuilder.append("AND");
        queryBuilder.append("         ");
        queryBuilder.append("ifnull(ZPOIidlocal.ZHIDDEN, 0)");
        queryBuilder.append(" != 1 ");

        queryBuilder.append("  ");
        queryBuilder.append(" LEFT ");
        queryBuilder.append("JOIN ");
        queryBuilder.append("zcity ");
        queryBuilder.append("city ON ");
        // The city comes from whichever POI variant has a positive zcity. This join refers to all
        // three POI aliases, so it must follow them.
        queryBuilder.append(" zpoi.zcity>0 and ");
        queryBuilder.append("city.zidmtrip");
        queryBuilder.append(" = zpoi.zcity");
        queryBuilder.append(" or ");
        queryBuilder.append("ZPOIshare.zcity>0 and ");
        queryBuilder.append("city.zidmtrip");
        queryBuilder.append(" = ZPOIshare.zcity");
        queryBuilder.append(" or ");
        queryBuilder.append("ZPOIidlocal.zcity>0 and ");
        queryBuilder.append("city.zidmtrip");
        queryBuilder.append(" = ZPOIidlocal.zcity");

        queryBuilder.append("  left join zguide on ");
        // A guide must share the period type config of the visit. It is the city's own guide when
        // that is positive; otherwise any guide of type 'app' matches.
        queryBuilder.append(" zguide.ZPERIODTYPECONF = ZPERIODTYPECONFITEM.ZPERIODTYPECONF and ");
        queryBuilder.append(" (city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app'))");
        queryBuilder.append("  ");

        queryBuilder.append(" LEFT ");
        queryBuilder.append("JOIN ");
        queryBuilder.append("zsubject ");
        queryBuilder.append("ON ");
        // The subject is found through whichever POI variant has a positive zsubject, in the same
        // way as the city.
        queryBuilder.append("ZPOI.zsubject>0 and ");
        queryBuilder.append("ZPOI.zsubject");
        queryBuilder.append(" = zsubject.zidmtrip");
        queryBuilder.append(" or ");
        queryBuilder.append("ZPOIshare.zsubject>0 and ");
        queryBuilder.append("ZPOIshare.zsubject");
        queryBuilder.append(" = zsubject.zidmtrip");
        queryBuilder.append(" or ");
        queryBuilder.append("ZPOIidlocal.zsubject>0 and ");
        queryBuilder.append("ZPOIidlocal.zsubject");
        queryBuilder.append(" = zsubject.zidmtrip");

        queryBuilder.append("  LEFT JOIN ");
        queryBuilder.append("ZCATEGORY ");
        queryBuilder.append("ON ");
        // Here the POI's z_pk above 0 serves as the test that the variant was joined.
        queryBuilder.append("ZPOI.z_pk>0 and ");
        queryBuilder.append(" ");
        queryBuilder.append("ZPOI.ZCATEGORY ");
        queryBuilder.append(" = ");
        queryBuilder.append("  ZCATEGORY.ZIDMTRIP");
        queryBuilder.append(" ");
        queryBuilder.append("or");
        queryBuilder.append("      ");
        queryBuilder.append("ZPOIshare.z_pk>0 and ");
        queryBuilder.append("    ");
        queryBuilder.append("ZPOIshare. ZCATEGORY ");
        queryBuilder.append(" = ");
        queryBuilder.append("  ");
        queryBuilder.append("ZCATEGORY.ZIDMTRIP ");
        queryBuilder.append(" or");
        queryBuilder.append("      ");
        queryBuilder.append("ZPOIidlocal.z_pk>0 and ");
        queryBuilder.append("    ");
        queryBuilder.append("ZPOIidlocal. ZCATEGORY ");
        queryBuilder.append(" = ");
        queryBuilder.append("  ");
        queryBuilder.append("ZCATEGORY.ZIDMTRIP  ");

        return queryBuilder.toString();
    }

    public static String cityFilterCondition(boolean ignoreFilter) {
        // Returns a single space instead of an empty string, so the result can be joined without
        // changing the spacing.
        if (ignoreFilter) {
            return " ";
        }
        // With ZHASCITYAREAFILTER set, only rows whose cityarea is main or absent pass. For
        // example, cityarea.zismain 0 with zidmtrip 5 drops the row. Otherwise ZHASCITYFILTER
        // applies the same test to city, and with neither flag 1==1 keeps every row. Needs ZGUIDE,
        // city and cityarea in the query.
        return " AND ( " +
                "CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN " +
                "(cityarea.zismain=1 OR ifnull( cityarea.zidmtrip , '') = '' OR cityarea.zidmtrip <1) " +
                " ELSE " +
                " CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN " +
                "(city.zismain=1 OR ifnull( city.zidmtrip , '') = '' OR city.zidmtrip <1) " +
                " ELSE " +
                "1==1 " +
                " END " +
                " END) ";
    }
}
