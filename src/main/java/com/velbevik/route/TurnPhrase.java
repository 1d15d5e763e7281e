/*
 * Builds a localized sentence for one turn from a RouteDirection and a street name. It uses the
 * same string templates as Instruction.buildText, but does no id lookups and adds no direction
 * name. The static buildPhrase does not read the turnType and streetName fields, which only
 * toString uses.
 */
package com.velbevik.route;

import android.content.Context;

import com.velbevik.model.RouteDirection;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.tahiti.R;

/** A phrase of a route: contains turn type and street name. */
public final class TurnPhrase
{
    public RouteDirection turnType;
    public String streetName;

    /** Construct a description for this phrase out of {@link RouteDirection} and street name; i.e. "Turn right". */
    public final static String buildPhrase(Context context, RouteDirection direction, String streetName)
    {
        try
        {
            if (direction == RouteDirection.HEAD)
            {
                // HEAD is the only case that tests the name with TextUtils2.isBlank. The other
                // branches call equals on streetName, so a null name there throws and ends in the
                // catch below.
                if (TextUtils2.isBlank(streetName))
                    return context.getString(R.string.Head_STRING, "");
                else
                    return context.getString(R.string.Head_STRING, streetName);
            }
            else if (direction == RouteDirection.CONTINUE)
            {
                if (streetName.equals(""))
                    return context.getString(R.string.Continue);
                else
                    return context.getString(R.string.Continue_onto_STRING, streetName);
            }
            else if (direction == RouteDirection.RIGHT)
            {
                String right = context.getString(R.string.Right);
                if (streetName.equals(""))
                    return context.getString(R.string.Turn_STRING, right);
                else
                    return context.getString(R.string.Turn_STRING_at_STRING, right, streetName);
            }
            else if (direction == RouteDirection.LEFT)
            {
                String left = context.getString(R.string.Left);
                // LEFT is the only case here that also treats a lone newline as an empty name.
                if (streetName.equals("") || streetName.equals("\n"))
                    return context.getString(R.string.Turn_STRING, left);
                else
                    return context.getString(R.string.Turn_STRING_at_STRING, left, streetName);
            }
            else if (direction == RouteDirection.SLIGHT_LEFT)
            {
                String left = context.getString(R.string.Left);
                if (streetName.equals(""))
                    return context.getString(R.string.Slight_STRING, left);
                else
                    return context.getString(R.string.Slight_STRING_at_STRING, left, streetName);
            }
            else if (direction == RouteDirection.SLIGHT_RIGHT)
            {
                String right = context.getString(R.string.Right);
                if (streetName.equals(""))
                    return context.getString(R.string.Slight_STRING, right);
                else
                    return context.getString(R.string.Slight_STRING_at_STRING, right, streetName);
            }
            else if(direction == RouteDirection.ENTER){
                return context.getString(R.string.Enter_Metro_at_Station_STRING, streetName);
            }
            else if(direction == RouteDirection.EXIT){
                return context.getString(R.string.Stop_and_Exit_Metro_at_Station_STRING, streetName);
            }
            else if(direction == RouteDirection.STOP){
                return context.getString(R.string.Stop_at_Station_STRING, streetName);
            }
            else if(direction == RouteDirection.TAKEMETRO){
                // Here TAKEMETRO always uses the template without a direction.
                return context.getString(R.string.Take_line_STRING, streetName);
            }
            else if(direction == RouteDirection.TRANSIT){
                return context.getString(R.string.Transit_to_Station_STRING, streetName);
            }
        }
        catch (Exception ex)
        {
            // The exception is logged, and the method then returns an empty string.
            ExceptionReporter.logException(ex, false);
        }
        // This is also returned for a null direction or a type not handled above.
        return "";
    }

    @Override
    public final String toString()
    {
        // The result is empty only when both fields are null.
        if (turnType == null && streetName == null)
            return "";
        return "Instruction: " + turnType +
                " name1: " + streetName;
    }
}
