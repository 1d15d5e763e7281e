package com.velbevik.dao.entity.language;

/**
 * Select-list columns for GuideQueries.isGuideComplete: each one is 1 when a guide's files for one
 * language column are on record in ZDATADOWNLOAD. The query around it joins zguide and zcity.
 */
public final class LanguageColumns {

    private LanguageColumns() {
    }

    /**
     * The guide's city file in that language is on record (a guide without city has none to
     * check); with isLocalized its "languages" file must be on record too. With fallback an
     * English file counts as well, as the legal checks beside it do. The column is named
     * HAS_LANGUAGE_ followed by index.
     */
    public static String column(String languageColumn, boolean isLocalized, int index, boolean fallback) {
        String language = "(ZDATADOWNLOAD.ZLANGUAGE = " + languageColumn
                + (fallback ? " or ZDATADOWNLOAD.ZLANGUAGE = 'en'" : "") + ")";
        String column = " ( zcity.zidmtrip is null or (select count(zfile) from ZDATADOWNLOAD where "
                + "ZDATADOWNLOAD.ZFILE='cities' and ZDATADOWNLOAD.ZCITYID=zcity.zidmtrip and " + language + ") > 0 ) ";
        if (isLocalized) {
            column += " and (select count(zfile) from ZDATADOWNLOAD where "
                    + "ZDATADOWNLOAD.ZFILE='languages' and ZDATADOWNLOAD.ZSKU=zguide.zsku and " + language + ") > 0 ";
        }
        return "(" + column + ") as HAS_LANGUAGE_" + index;
    }
}
