/*
 * A Translation tied to a subject. It binds the shared columns through bindCommonColumns, then
 * always sets the model id to the "Subject" value and the model type to "subject", ignoring the
 * inherited reference fields.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SubjectTranslation extends Translation {

    @JsonProperty("Subject")
    public int subject;

    @Override
    public final void bindValues(final ParamBinder stmt, final int batch, final DatabaseDao dao) throws Exception {

        bindCommonColumns(stmt);
        stmt.bindInt(4, subject);
        stmt.bindString(5, "subject");

    }

}
