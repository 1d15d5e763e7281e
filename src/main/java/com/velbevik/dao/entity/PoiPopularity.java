/*
 * Applies vote count, rating and popularity rank updates to existing ZPOI rows, matched by feed
 * id. importPopularities reads the poi_popularities array and hands each parsed entry to
 * dao.updateRecord. Each instance builds an UPDATE that sets only the fields it treats as present,
 * and getCacheKey names that combination.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.BaseRepository;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.TextUtils2;
import org.json.JSONArray;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown=true)
public class PoiPopularity extends DbRecord
{
    @JsonProperty("id")
    public int id;

    @JsonProperty("number_of_votes")
    public int numberOfVotes;

    @JsonProperty("rating")
    public double rating;

    @JsonProperty("popularity")
    public int popularity;

    /**
     * A blank string or a missing poi_popularities array returns without updates, and blank or
     * null elements are skipped. A field absent from an element keeps the Java default 0 and is
     * therefore written.
     */
    public static void importPopularities( String data, DatabaseDao dao ) throws Exception
    {
        if ( TextUtils2.isBlank( data ) )
        {
            return;
        }

        dao.commit();

        JSONObject dat = new JSONObject( data );

        JSONArray childLocations = dat.optJSONArray( "poi_popularities" );

        if ( childLocations == null )
        {
            return;
        }

        new StringBuilder( "ZPOI.update poi_popularities count= " ).append( childLocations.length() );


        for ( int pidx = 0; pidx < childLocations.length(); pidx++ )
        {
            String pval = childLocations.optString( pidx, "" );

            if ( TextUtils2.isBlank(pval) )
            {
                continue;
            }

            PoiPopularity pv = BaseRepository.getMapper().readValue( pval, PoiPopularity.class );

            dao.updateRecord( pv, -1 );
        }
    }

    @Override
    public final String getInsertSql()
    {
        // Example: numberOfVotes -1, rating 4.5 and popularity 3 give "update ZPOI set  ZRATING =
        // ? , ZPOPULARITYRANK = ?  where ZIDMTRIP = ?". A comma is added only when an earlier
        // clause exists.
        String _sql = ( numberOfVotes >= 0 ) ? ( "update ZPOI set " +
                " ZNUMBEROFVOTES = ? ") : "update ZPOI set ";

        if ( rating > -1 )
        {
            if ( numberOfVotes >= 0 ) _sql = _sql + ",";
            _sql = _sql + " ZRATING = ? ";
        }

        if ( popularity > -2 )
        {
            if ( numberOfVotes >= 0 || rating > -1 ) _sql = _sql + ",";
            _sql = _sql + " ZPOPULARITYRANK = ? ";
        }

        _sql = _sql + " where ZIDMTRIP = ?";

        return _sql;
    }

    @Override
    public final void bindValues ( ParamBinder binder, int picture_id, DatabaseDao dao ) throws Exception
    {
        if ( numberOfVotes < 0 && rating < 0 && popularity < -1 )
        {
            return;
        }

        // Values are bound in the same order as the SET clauses, with the id always last. In the
        // example above, rating is at 1, popularity at 2 and id at 3.
        int idx = 0;

        if ( numberOfVotes >= 0 )
        {
            binder.bindInt(++idx, numberOfVotes); // ZNUMBEROFVOTES
        }

        if ( rating > -1 )
        {
            binder.bindDouble(++idx, rating); // ZRATING
        }

        if ( popularity >= 0 )
        {
            binder.bindInt(++idx, popularity); // ZPOPULARITYRANK
        }

        binder.bindInt(++idx, id); // ZIDMTRIP
    }

    /**
     * The suffix lists which clauses getInsertSql includes, for example "0123" when all three are
     * present, so each SQL shape has its own key.
     */
    @Override
    public final String getCacheKey()
    {
        String _key = this.getClass().getName() + "0";

        if ( numberOfVotes >= 0 ) _key = _key + "1";

        if ( rating > -1 ) _key = _key + "2";

        if ( popularity > -2 ) _key = _key + "3";

        return _key;
    }
}
