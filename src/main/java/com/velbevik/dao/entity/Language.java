/*
 * Imports the languages of a language configuration from JSON into ZLANGUAGE, together with each
 * language's configuration item in ZLANGUAGECONFITEM. importLanguages clears the configuration
 * items for the top-level id and saves each element of the Language array through dao.saveJson.
 * writeRow first writes the nested LanguageConf via dao.updateRecord, then binds the language
 * itself. Any user-language flag already stored for that language is kept.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.TextUtils2;
import org.json.JSONArray;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Language extends DbRecord {

    @JsonProperty("id")
    public int id;
    @JsonProperty("code")
    public String code;
    @JsonProperty("name")
    public String name;
    @JsonProperty("position")
    public int position;

    @JsonProperty("LanguageConfItem")
    public LanguageConf languageConfItem;


    public static void importLanguages(String jsonContent, DatabaseDao dao) throws Exception {
        // Blank or null input does nothing.
        if(TextUtils2.isBlank(jsonContent)){
            return;
        }
        JSONObject object = new JSONObject(jsonContent);
        JSONArray itemsArray = object.optJSONArray("Language");

        int id = object.optInt("id");
        // Only the configuration items are deleted here; ZLANGUAGE rows are not.
        if(id>0){
            dao.execSql("delete from ZLANGUAGECONFITEM where ZLANGUAGECONF=" + String.valueOf(id));
        }
        if(itemsArray!= null) {
            itemsArray.length();
        }
        // A missing Language key yields null, and no languages are saved.
        for (int i = 0; itemsArray!= null && i < itemsArray.length(); i++) {
            dao.saveJson(itemsArray.optString(i, ""), Language.class);
        }
    }

    @Override
    public final void writeRow(ParamBinder stmt, int index, DatabaseDao dao) throws Exception {
        // The nested item gets this language's id before it is written, so the link holds even
        // when the JSON left it out.
        if(languageConfItem != null) {
            languageConfItem.language = this.id;
            dao.updateRecord(languageConfItem, this.id);
        }
        stmt.bindString(1, code);
        stmt.bindString(2, name);
        stmt.bindInt(3, id);
        stmt.bindInt(4, position);
        // The id is bound twice: once as ZIDMTRIP and once into the subquery of getInsertSql.
        stmt.bindInt(5, id);
    }

    @Override
    public final String getInsertSql() {
        // The subquery reads ZUSERLANGUAGE from the row with the same ZIDMTRIP before the replace,
        // so a stored value survives a reimport and a stored NULL becomes 0. With no such row, the
        // subquery yields NULL.
        String createTable = "insert or replace into ZLANGUAGE ( ZCODE,ZNAME,ZIDMTRIP,ZPOSITION,ZUSERLANGUAGE) VALUES (?,?,?,?," +
                "(SELECT ifnull(ZUSERLANGUAGE,0) FROM ZLANGUAGE WHERE ZIDMTRIP = ?))";
        return createTable;
    }
}
