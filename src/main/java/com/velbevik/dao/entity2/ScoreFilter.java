/*
 * Keeps the fixed set of eight score filters in a static table and writes them to ZSCOREFILTER.
 * saveAll stores each entry by its id through the DAO and then commits, while bindValues supplies
 * the four values in insertSql's column order.
 */
package com.velbevik.dao.entity2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class ScoreFilter extends DbRecord {
    public int id;
    public String name;
    public boolean selected;
    public int position;


    public static void saveAll(DatabaseDao dao) {
        // Any exception from a write or from the commit is swallowed, so callers get no signal of
        // failure.
        try {
            for (ScoreFilter sf: FILTERS) {
                dao.updateRecord(sf, sf.id);
            }
            dao.commit();
        } catch (Exception e) {
            // ignore
        }
    }

    public final boolean isComposite() {
        return id == 1;
    }

    @Override
    public final void bindValues(ParamBinder stat, int index, DatabaseDao dao) throws Exception {
        int statIndex = 1;
        stat.bindInt(statIndex++, id);
        stat.bindString(statIndex++, name);
        stat.bindInt(statIndex++, selected ? 1 : 0);
        stat.bindInt(statIndex++, position);
    }

    @Override
    public final String insertSql() {
        return " insert or replace into ZSCOREFILTER ( " +
                "ZIDMTRIP , " +
                "ZNAME , " +
                "ZISSELECTED , " +
                "ZPOSITION " +
                ") VALUES ( ?,?,?,?)";
    }

    /**
     * Ids and positions differ, so Women's Safety keeps id 4 but has position 7. Only Composite,
     * id 1, starts selected, and isComposite tests for that id.
     */
    private static final ScoreFilter[] FILTERS = new ScoreFilter[] {
            create(1, "Composite", 1, true),
            create(2, "Nightime", 2, false),
            create(3, "Physical Harm", 3, false),
            create(5, "Theft", 4, false),
            create(6, "Political Freedoms", 5, false),
            create(7, "Health & Medical", 6, false),
            create(4, "Women's Safety", 7, false),
            create(8, "LGBTQ", 8, false)
    };
    /**
     * Returns a new filter; the result is not added to FILTERS.
     */
    public static ScoreFilter create(int id, String name, int position, boolean selected) {
        ScoreFilter r = new ScoreFilter();
        r.id = id;
        r.name = name;
        r.selected = selected;
        r.position = position;
        return r;
    }
}
