/*
 * Holds one step of a route and turns it into a localized sentence. Callers fill the public fields
 * first. The first buildText call that completes resolves nameResId, directionId and exitId into
 * stationName, lineDirection and exitName, and caches them. It resolves each id through compass
 * string resources, a metro number-to-line map, or station and street queries, chosen by turn type
 * and travel mode. Later calls only pick a string template by turn type and fill it with the
 * cached names, while turnIcon separately maps a turn type to a short icon string.
 */
package com.velbevik.route;

import android.content.Context;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.model.RouteDirection;
import com.velbevik.model.TransportMode;
import com.velbevik.poi.StationQueries;
import com.velbevik.poi.StreetQueries;
import com.velbevik.tools.ExceptionReporter;
import com.tahiti.R;

import org.mapsforge.geo.GeoPoint;

import java.util.HashMap;

/** An instruction for a route: contains turn type, direction descriptor and name of the turn. */
public final class Instruction
{
    public GeoPoint location;
    public RouteDirection turnType;
    public TransportMode travelMode;
    public double distance;
    /**
     * Set once the three names are filled in, so ids changed afterwards are not looked up again.
     */
    private boolean resolved;
    /**
     * Holds either one of eight compass string resource ids, shown as that word, or a station or
     * street id to look up; -1 means no name.
     */
    public int nameResId;
    public String stationName;
    /**
     * A station or street id for the direction text, looked up the same way as nameResId; -1 means
     * none.
     */
    public int directionId;
    public String lineDirection;
    public int exitId;
    public String exitName;

    {
            // Every id starts at -1, and buildText turns any negative id into an empty name.
            resolved=false;
            nameResId=-1;
            distance=0;
            directionId=-1;
            exitId=-1;
    }

    /**
     * Returns an empty string for null and for any turn type not listed. TAKEMETRO is the only
     * case that reads a resource, so context is used only there.
     */
    public static String turnIcon(RouteDirection turn, Context context) {
        String icon = "";
        if (turn == null) return icon;
        switch (turn) {
            case HEAD:
            case CONTINUE:
                icon = "n";
                break;
            case LEFT:
                icon = "l";
                break;
            case RIGHT:
                icon = "m";
                break;
            case SLIGHT_LEFT:
                icon = "o";
                break;
            case SLIGHT_RIGHT:
                icon = "p";
                break;
            case TAKEMETRO:
                icon = context.getString(R.string.transport_icon);
                break;
            case ENTER:
            case EXIT:
            case STOP:
            case TRANSIT:
                icon = "5";
                break;
        }
        return icon;
    }
    
    /**
     * Construct the text corresponding to this turn.
     * @param context activity context
     * @param dba database used to look up station and street names
     * @return text corresponding to the turn
     */
    public final String buildText(Context context, DatabaseAccess dba)
    {
        try
        {
            if (!resolved)
            {
                // In both branches below, compass ids are shown as their localized word instead of
                // being looked up.
                boolean isDirection = nameResId == R.string.NORTH ||
                        nameResId == R.string.SOUTH ||
                        nameResId == R.string.NORTH_EAST ||
                        nameResId == R.string.NORTH_WEST ||
                        nameResId == R.string.EAST ||
                        nameResId == R.string.WEST ||
                        nameResId == R.string.SOUTH_WEST ||
                        nameResId == R.string.SOUTH_EAST;

                if(turnType == RouteDirection.TAKEMETRO){
                    //load metro data
                    HashMap<String, String> lMetrodata = StationQueries.loadMetroNumToLine(dba);

                    if (isDirection){
                        stationName = context.getString(nameResId);
                    }else {
                        //from id to string or nothing
                        if(nameResId >= 0){
                            // The metro map is keyed by decimal strings, so an id of 12 is looked
                            // up as "12". A key that is absent leaves stationName null.
                            stationName = lMetrodata.get(Integer.valueOf(nameResId).toString());
                        }
                        else{
                            stationName = "";
                        }
                    }

                    if(directionId >=0){
                        // For metro steps, walking mode reads the direction from the metro map and
                        // other modes query a station name. Without dba that query is skipped, and
                        // lineDirection keeps its earlier value.
                        if( travelMode == TransportMode.WALK){
                            //get name of the id
                            lineDirection = lMetrodata.get(Integer.valueOf(directionId).toString());
                        }else {
                            if (dba != null) {
                                //get name of the id
                                lineDirection = StationQueries.getStationName(directionId, dba);
                            }
                        }
                    }else{
                        lineDirection = "";
                    }

                    if(exitId >=0){
                        if( travelMode == TransportMode.WALK){
                            //get name of the id
                            exitName = lMetrodata.get(Integer.valueOf(exitId).toString());
                        }else {
                            if (dba != null) {
                                //get name of the id
                                exitName = StationQueries.getStationName(exitId, dba);
                            }
                        }
                    }else{
                        exitName = "";
                    }

                }else{
                    // Other turn types use street names for walking and station names otherwise. A
                    // negative id or a missing dba gives an empty name.
                    if (isDirection){
                        stationName = context.getString(nameResId);
                    }else {
                        //from id to string or nothing
                        if(nameResId >= 0 && dba!=null){
                            if( travelMode == TransportMode.WALK){
                                stationName = StreetQueries.getStreetName(nameResId, dba);
                            }
                            else{
                                stationName = StationQueries.getStationName(nameResId, dba);
                            }
                        }
                        else{
                            stationName = "";
                        }
                    }

                    if(directionId >=0 && dba!=null){
                        if( travelMode == TransportMode.WALK){
                            //get name of the id
                            lineDirection = StreetQueries.getStreetName(directionId, dba);
                        }else {
                            //get name of the id
                            lineDirection = StationQueries.getStationName(directionId, dba);
                        }
                    }else{
                        lineDirection = "";
                    }

                    if(exitId >=0 && dba!=null){
                        if( travelMode == TransportMode.WALK){
                            //get name of the id
                            exitName = StreetQueries.getStreetName(exitId, dba);
                        }else {
                            //get name of the id
                            exitName = StationQueries.getStationName(exitId, dba);
                        }
                    }else{
                        exitName = "";
                    }
                }
                // This is set only after all three names are assigned, so an exception above
                // leaves it false and the next call resolves again.
                resolved = true;
            }

            // From here on, only the cached names are used, and HEAD and TAKEMETRO are the only
            // turn types that show lineDirection.
            if (turnType == RouteDirection.HEAD)
            {
                // HEAD picks the shorter template when there is no direction name.
                if (lineDirection.equals(""))
                    return context.getString(R.string.Head_STRING, stationName);
                else
                    return context.getString(R.string.Head_STRING_on_STRING, stationName, lineDirection);
            }
            else if (turnType == RouteDirection.CONTINUE)
            {
                if (stationName.equals(""))
                    return context.getString(R.string.Continue);
                else
                    return context.getString(R.string.Continue_onto_STRING, stationName);
            }
            else if (turnType == RouteDirection.RIGHT)
            {
                String right = context.getString(R.string.Right);
                if (stationName.equals(""))
                    return context.getString(R.string.Turn_STRING, right);
                else
                    return context.getString(R.string.Turn_STRING_at_STRING, right, stationName);
            }
            else if (turnType == RouteDirection.LEFT)
            {
                String left = context.getString(R.string.Left);
                // LEFT is the only case here that also treats a lone newline as an empty name.
                if (stationName.equals("") || stationName.equals("\n"))
                    return context.getString(R.string.Turn_STRING, left);
                else
                    return context.getString(R.string.Turn_STRING_at_STRING, left, stationName);
            }
            else if (turnType == RouteDirection.SLIGHT_LEFT)
            {
                String left = context.getString(R.string.Left);
                if (stationName.equals(""))
                    return context.getString(R.string.Slight_STRING, left);
                else
                    return context.getString(R.string.Slight_STRING_at_STRING, left, stationName);
            }
            else if (turnType == RouteDirection.SLIGHT_RIGHT)
            {
                String right = context.getString(R.string.Right);
                if (stationName.equals(""))
                    return context.getString(R.string.Slight_STRING, right);
                else
                    return context.getString(R.string.Slight_STRING_at_STRING, right, stationName);
            }
            else if(turnType == RouteDirection.ENTER){
                // ENTER, EXIT, STOP and TRANSIT each have one template, which prints stationName
                // even when it is empty.
                return context.getString(R.string.Enter_Metro_at_Station_STRING, stationName);
            }
            else if(turnType == RouteDirection.EXIT){
                return context.getString(R.string.Stop_and_Exit_Metro_at_Station_STRING, stationName);
            }
            else if(turnType == RouteDirection.STOP){
                return context.getString(R.string.Stop_at_Station_STRING, stationName);
            }
            else if(turnType == RouteDirection.TAKEMETRO){
                // lineDirection is tested for null because a non-walking metro step without dba
                // never assigns it.
                if(lineDirection != null && lineDirection.length() > 0){
                    return context.getString(R.string.Take_line_STRING_direction_STRING, stationName, lineDirection);
                }else{
                    return context.getString(R.string.Take_line_STRING, stationName);
                }
            }
            else if(turnType == RouteDirection.TRANSIT){
                return context.getString(R.string.Transit_to_Station_STRING, stationName);
            }
        }
        catch (Exception ex)
        {
            // Any exception during lookup or formatting is logged, and the method then returns an
            // empty string.
            ExceptionReporter.logException(ex, false);
        }
        // This is also reached when turnType is null or is not one of the types handled above.
        return "";
    }

    @Override
    public final String toString()
    {
        // The result is empty only when all four name and type fields are null; distance is not
        // checked.
        if (turnType == null && stationName == null && lineDirection == null && exitName == null)
            return "";
        return "Instruction: " + turnType +
                " distance :" + distance +
                " name1: " + stationName +
                " name2: " + lineDirection +
                " name3: " + exitName;
    }
}
