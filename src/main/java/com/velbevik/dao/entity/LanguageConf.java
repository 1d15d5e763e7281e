/*
 * Holds one language configuration item, which links a language to a configuration and carries a
 * default-language flag, and writes it to ZLANGUAGECONFITEM. Language.writeRow passes its nested
 * instance here through dao.updateRecord.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class LanguageConf extends DbRecord {
    @JsonProperty("id")
    public int id;
    @JsonProperty("language")
    public int language;
    @JsonProperty("language_conf_id")
    public int languageConfId;
    /**
     * The flag arrives as a number and NumericBooleanDeserializer turns it into a Boolean; it
     * stays null when the key is absent.
     */
    @JsonProperty("default_language")
    @JsonDeserialize(using= NumericBooleanDeserializer.class)
    public Boolean defaultLanguage;

    @Override
    public void writeRow(ParamBinder stmt, int index, DatabaseDao dao) throws Exception {
        // A null flag is stored as 0, like false; only true gives 1.
        stmt.bindInt(1, defaultLanguage != null && defaultLanguage ? 1 : 0);
        stmt.bindInt(2, languageConfId);
        stmt.bindInt(3, language);
        stmt.bindInt(4, id);
    }

    @Override
    public String getInsertSql() {
        String createTable = "insert or replace into ZLANGUAGECONFITEM ( ZDEFAULTLANGUAGE,ZLANGUAGECONF,ZLANGUAGE,ZIDMTRIP) VALUES (?,?,?,?)";
        return createTable;
    }
}
