/*
 * Imports subjects and their nested configuration, category and period-type records from JSON.
 * importSubjects clears one config's category items, then passes each "Subject" entry to
 * dao.saveJson as a Subject; importSubjectTree passes the subject and category translations found
 * in such a tree to dao.saveJson. When a Subject is bound, bindValues first copies its id into
 * each non-null nested record and hands that record to dao.updateRecord, then fills the nine
 * ZSUBJECT parameters, so nested records written this way carry the parent's id whatever their own
 * JSON said.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.ConsoleLog;
import com.velbevik.tools.HexCharUtils;
import com.velbevik.tools.Placeholder;
import com.velbevik.tools.TextUtils2;
import org.json.JSONArray;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Subject extends DbRecord {

    @JsonProperty("id")
    public int id;
    @JsonProperty("name")
    public String name;
    @JsonProperty("subject_type")
    public String subjectType;
    @JsonProperty("symbol")
    public String symbol;
    /**
     * Only the first element is stored in ZANCILLARY; a null or empty array stores -1.
     */
    @JsonProperty("Ancillary")
    public int[] ancillary;
    @JsonProperty("sort_key_conf_id")
    public int sortKeyConfId;
    @JsonProperty("color_from")
    public String colorFrom;
    @JsonProperty("Category")
    public Category[] category;
    @JsonProperty("SubjectConfSubjectItem")
    public SubjectConfItem subjectConfSubjectItem;
    @JsonProperty("SubjectPeriodType")
    public PeriodTypeSubject[] subjectPeriodType;

    public Subject() {

    }

    @Override
    public final void bindValues(ParamBinder stmt, int batch, DatabaseDao dao) throws Exception {
        // Binding follows the insert's column list. A blank symbol binds "", and any other symbol
        // goes through Integer.valueOf before HexCharUtils.hexCodeToChar, so a non-numeric symbol
        // throws NumberFormatException. A colorFrom of "ff8800" binds "#ff8800", while ZISACTIVE
        // and ZISSELECTEDBYUSER are both bound to 1.
        int idx = 1;

        //update subect eventual references
        if (subjectConfSubjectItem != null) {
            // The nested item gets this subject's id before dao.updateRecord runs, replacing any
            // subject value from its own JSON.
            subjectConfSubjectItem.subject = id;
            dao.updateRecord(subjectConfSubjectItem, id);
        }
        if (category != null) {
            // Categories and period-type entries are handled the same way, with one
            // dao.updateRecord call per element, all before any ZSUBJECT parameter is bound.
            for (int i = 0; i < category.length; i++) {
                category[i].subject = id;
                dao.updateRecord(category[i], id);
            }
        }
        if (subjectPeriodType != null) {
            for (int i = 0; i < subjectPeriodType.length; i++) {
                subjectPeriodType[i].subject = id;
                dao.updateRecord(subjectPeriodType[i], id);
            }
        }

        //zsymbol
        stmt.bindString(idx++, TextUtils2.isBlank(symbol) ? "" : HexCharUtils.hexCodeToChar(Integer.valueOf(symbol)));

        //zcolor
        stmt.bindString(idx++, TextUtils2.isBlank(colorFrom) ? "" : "#" + colorFrom);

        //zname
        stmt.bindString(idx++, name);

        //zsortkeyconf
        stmt.bindInt(idx++, sortKeyConfId);

        //zidMtrip
        stmt.bindInt(idx++, id);

        //zAncillary
        stmt.bindInt(idx++, (ancillary == null || ancillary.length <= 0) ? -1 : ancillary[0]);

        //zType
        stmt.bindString(idx++, subjectType);

        // zisactive
        stmt.bindInt(idx++, 1);

        // zis_selectedbyuser
        stmt.bindInt(idx++, 1);
    }

    @Override
    public final String insertSql() {
        return "INSERT or REPLACE INTO ZSUBJECT ( ZSYMBOL,ZCOLOR,ZNAME,ZSORTKEYCONF,ZIDMTRIP,ZANCILLARY,ZTYPE,ZISACTIVE,ZISSELECTEDBYUSER) VALUES (?,?,?,?,?,?,?,?,?)";
    }

    /**
     * Blank input does nothing. When the top-level "id" is positive, that config's
     * ZSUBJECTCONFCATEGORYITEM rows are deleted first. Each non-null entry of the "Subject" array
     * is then passed as JSON to dao.saveJson with Subject.class. A missing array imports nothing.
     */
    public static void importSubjects(final String jsonInput, final DatabaseDao dao) throws Exception {
        if (TextUtils2.isBlank(jsonInput)) {
            return;
        }

        final JSONObject jo = new JSONObject(jsonInput);
        final JSONArray subjects = jo.optJSONArray("Subject");
        // optInt gives 0 when "id" is missing or not numeric, and that skips the delete.
        final int subjectConfid = jo.optInt("id");

        //remove old delete if already exists ID
        if (subjectConfid > 0) {
            // Runs before the loop, so the config's category items are already gone even if a
            // later save throws.
            dao.execSql("delete from ZSUBJECTCONFCATEGORYITEM where ZSUBJECTCONF = " + subjectConfid);
        }

        final int total = subjects != null ? subjects.length() : 0;
        final int start = 0;

        final Placeholder pl = new Placeholder((byte) 0);

        // The loop condition tests subjects for null on each pass, which is how a missing array
        // skips the loop without a separate guard.
        for (int idx = start; subjects != null && idx < subjects.length(); idx++) {
            JSONObject row = subjects.optJSONObject(idx);
            if (null == row) {
                continue;
            }
            dao.saveJson(row.toString(), Subject.class);
        }
    }

    /**
     * For each subject, this puts the subject's "id" into its SubjectTranslation under "Subject".
     * It puts each category's "id" into its CategoryTranslation under "Category". Each is then
     * passed to dao.saveJson with the matching class.
     */
    public static void importSubjectTree(final JSONObject input, final DatabaseDao dao) throws Exception {
        // optJSONArray returns null when "Subject" is absent or not an array, and the loop
        // condition then ends at once.
        final JSONArray subjects = input.optJSONArray("Subject");

        final int total = subjects != null ? subjects.length() : 0;
        final int start = 0;

        final Placeholder pl = new Placeholder((byte) 0);

        for (int idx = start; subjects != null && idx < subjects.length(); idx++) {
            JSONObject row = subjects.optJSONObject(idx);

            //attributes
            JSONObject translationSubject = row.optJSONObject("SubjectTranslation");
            if (translationSubject != null) {
                // put replaces any "Subject" value already in the translation; optInt gives 0 when
                // the row has no numeric id.
                translationSubject.put("Subject", row.optInt("id"));
                dao.saveJson(translationSubject.toString(), SubjectTranslation.class);
            }

            //childrens
            JSONArray childrens = row.optJSONArray("Category");
            if (childrens != null) {
                for (int idxSub = 0; idxSub < childrens.length(); idxSub++) {
                    JSONObject subRow = childrens.optJSONObject(idxSub);
                    // optJSONObject gives null for a missing "CategoryTranslation", so those
                    // categories are passed over.
                    JSONObject translation = subRow.optJSONObject("CategoryTranslation");
                    if (translation != null) {
                        // The category is linked the same way as the subject: its id, or 0 when
                        // missing, is written under "Category" before saving.
                        translation.put("Category", subRow.optInt("id"));

                        dao.saveJson(translation.toString(), CategoryTranslation.class);
                    }
                }
            }

            try {
                if (row.has("Ancillary")) {
                    throw new Exception("Please handle Ancillary TODO NO FINISH IMPLEMENTED");
                }
            } catch (Exception e) {
                ConsoleLog.print("ERROR  : " + input);
            }
        }
    }
}
