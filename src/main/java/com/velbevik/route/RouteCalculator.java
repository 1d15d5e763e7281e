/*
 * Finds a route between two points, reusing a stored one when possible, and saves new results
 * through TripDao. route first looks for a stored trip with the same metro flag whose stop equals
 * startPoint exactly and whose start lies in a box around endPoint. A hit reuses that stored key
 * and travel time. Otherwise routeMulti or routeSingle computes from endPoint to startPoint with
 * an engine held in routingService until it is released. It totals travelTime, and deliverResult
 * stores the path and instructions under a new UUID key. Callers read found, errorCode, travelTime
 * and routeKey afterwards.
 */
package com.velbevik.route;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.TripDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.planner.MultiRouteEngine;
import com.velbevik.planner.RouteEngine;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.tahiti.R;

import org.mapsforge.geo.GeoPoint;

import java.util.ArrayList;
import java.util.UUID;

public final class RouteCalculator
{
    public boolean pending;
    public GeoPoint startPoint;
    public GeoPoint endPoint;
    public volatile String routeKey;
    public boolean found;
    public volatile boolean cancelled;
    public double travelTime;
    private String cacheDir;
    /**
     * Starts at -1, is set from fillRoute, and is replaced with a string resource id for some
     * failures.
     */
    public int errorCode;

    private RouteEngine routingService = null;

    public RouteCalculator(Context context, DatabaseAccess dao)
    {
        // The engines receive this directory with a trailing slash.
        cacheDir = StoragePaths.getInstance(context).routePathFor(dao) + "/";
        this.pending = true;
        this.found = false;
        this.travelTime = 0;
        cancelled = false;
        this.errorCode = -1;
    }

    public final boolean route(Context context, GeoPoint startPoint, GeoPoint endPoint, TripDao tripDao, boolean pUseMetros)
    {
        this.endPoint = endPoint;
        this.startPoint = startPoint;
        pending = true;
        // Cleared first, so the check below sees a key only when this call found a stored route.
        routeKey = null;

        if(tripDao != null)
        {
            // search the db if we already did this routing
            Cursor cursor = null;
            try
            {
                BoundingBox boundingBox = GeoUtils.toBoundingBox(endPoint, 4);
                // route is already calculated in db with start and stop point inverted
                String query = "(ZSTARTLATITUDE BETWEEN " + boundingBox.minLatitude + " and " + boundingBox.maxLatitude + ")" +
                        " and (ZSTARTLONGITUDE BETWEEN " + boundingBox.minLongitude + " and " + boundingBox.maxLongitude +")" +
                        " and ZSTOPLATITUDE=" + startPoint.getLatitude() +
                        " and ZSTOPLONGITUDE=" + startPoint.getLongitude() +
                        " and ZUSEMETRO=" + (pUseMetros ? 1:0);

                cursor = tripDao.queryTable("T_RTRIP",
                        new String[]{"ZUSEMETRO", "ZKEY", "ZTOTALTRAVELINGTIME"}, query);
                // Only the first matching row is checked, and hasRoute must accept its key;
                // otherwise the route is computed.
                if (cursor != null && cursor.moveToFirst())
                {
                    String lRoute = cursor.getString(1);
                    if(tripDao.hasRoute(lRoute)){
                        this.found = true;
                        routeKey = lRoute;
                        // Column 2 is ZTOTALTRAVELINGTIME, following the column order passed to
                        // queryTable.
                        travelTime = cursor.getFloat(2);
                    }
                }

            }
            catch (Throwable e)
            {
                // A failed lookup is logged, and the method falls through to computing the route.
                ExceptionReporter.logException(e, false);
            }
            finally
            {
                CommonUtils.closeCursor(cursor);
            }

            if(routeKey != null)
            {
                // pending becomes false only on this stored-route path.
                pending = false;
                return true;
            }
        }

        if (pUseMetros)
        {
            return routeMulti(context, startPoint, endPoint, tripDao);
        }
        else
        {
            return routeSingle(context, startPoint, endPoint, tripDao);
        }
    }

    private boolean routeMulti(Context context, GeoPoint startPoint, GeoPoint endPoint, TripDao tripDao) {
        ArrayList<GeoPoint> path = new ArrayList<GeoPoint>();
        ArrayList<Instruction> instructions = new ArrayList<Instruction>();

        try {
            // Each computation gets a fresh key, and deliverResult saves under it.
            routeKey = UUID.randomUUID().toString();
            MultiRouteEngine dRS = new MultiRouteEngine(cacheDir);
            this.routingService = dRS;

            ArrayList<GeoPoint> transitPath = new ArrayList<GeoPoint>();
            ArrayList<Instruction> transitInstructions = new ArrayList<Instruction>();

            if (!cancelled) {
                dRS.calculateTransit(endPoint, startPoint);
                dRS.fillTransitRoute(transitPath, transitInstructions);
            }

            // Starts from the transit time, even when no transit path was found.
            travelTime = dRS.transitTime;

            // With no transit path, a single route is computed instead and saved with the metro
            // flag false.
            if (transitPath.isEmpty()) {
                transitPath.clear();
                transitInstructions.clear();

                if (!cancelled) {
                    this.errorCode = dRS.fillRoute(path, instructions);
                }
                // Each leg adds its distance divided by 80; for example, a distance of 1600 adds
                // 20.
                travelTime += (dRS.distance / 80.0);

                if (this.errorCode != 0 && !dRS.hasNearbyStation()) {
                    this.errorCode = R.string.No_public_transport_near_POI;
                }

                deliverResult(tripDao, path, instructions, false, endPoint, startPoint);
            } else {
                // The path is assembled from three appended parts: a leg computed toward
                // dRS.entryStation, the transit path, then a leg from dRS.exitStation to
                // startPoint.
                this.routingService.calculate(endPoint, startPoint);
                dRS.calculateTo(dRS.entryStation);

                if (!cancelled) {
                    this.errorCode = dRS.fillRoute(path, instructions);
                }

                travelTime += (dRS.distance / 80.0);

                path.addAll(transitPath);
                instructions.addAll(transitInstructions);


                dRS.calculate(dRS.exitStation, startPoint);
                if (!cancelled) {
                    // errorCode keeps only this last leg's result, and that is the value
                    // deliverResult checks.
                    this.errorCode = dRS.fillRoute(path, instructions);
                }

                travelTime += (dRS.distance / 80.0);

                deliverResult(tripDao, path, instructions, true, endPoint, startPoint);
            }
            AppSettings.setCurrentDirection(-1, context);
        } catch (Exception ex) {
            // On failure the calculator is marked cancelled and the method returns false, while
            // found and routeKey keep whatever they held.
            cancelled = true;
            ExceptionReporter.logException(ex, false);
            return false;
        } finally {
            // This runs on success and failure alike, emptying the lists and releasing the engine.
            path.clear();
            instructions.clear();
            releaseEngine();
        }
        return true;
    }

    private boolean routeSingle(Context context, GeoPoint startPoint, GeoPoint endPoint, TripDao tripDao)
    {
        ArrayList<GeoPoint> path = new ArrayList<GeoPoint>();
        ArrayList<Instruction> instructions = new ArrayList<Instruction>();

        try
        {
            this.routeKey = UUID.randomUUID().toString();
            // Releases any engine left over from an earlier call before the field is replaced.
            releaseEngine();

            RouteEngine dRS = new RouteEngine(this.cacheDir);
            this.routingService = dRS;

            dRS.calculate(endPoint, startPoint);
            this.errorCode = dRS.fillRoute(path, instructions);
            // This replaces the travel time, as routeMulti does.
            this.travelTime = dRS.distance / 80.0;

            deliverResult(tripDao, path, instructions, false, endPoint, startPoint);

            AppSettings.setCurrentDirection(-1, context);
        }
        catch (Exception ex)
        {
            this.cancelled = true;
            ExceptionReporter.logException(ex, false);
            return false;
        }
        finally
        {
            path.clear();
            instructions.clear();

            releaseEngine();
        }
        return true;
    }

    /**
     * An errorCode of 0 means no route. Any other value, including a resource id, saves the trip,
     * path and instructions under routeKey when a DAO and a key are given, and then empties both lists.
     */
    private void deliverResult(TripDao tripDao, ArrayList<GeoPoint> path, ArrayList<Instruction> instructions, boolean useMetros, GeoPoint endPoint, GeoPoint startPoint)
    {
        if (this.errorCode == 0)
        {
            // not found
            this.errorCode = R.string.We_cannot_calculate_the_routing_between_the_specified_locations;
            this.found = false;
        }
        else
        {
            // routeKey is read once so that all three saves use the same key even if cancel()
            // clears routeKey meanwhile.
            String key = this.routeKey;
            // Without a DAO or a key nothing is saved, yet found is still set to true.
            if (tripDao != null && key != null)
            {
                // Store the trip
                tripDao.saveTrip(this, key, useMetros);

                //Store the route
                tripDao.saveRoute(path, key, startPoint, endPoint);
                path.clear();

                //Store the instructions
                tripDao.saveInstructions(instructions, key);
                instructions.clear();
            }

            this.found = true;
        }
    }

    /**
     * Calling this again after a release does nothing, because the field is then null.
     */
    public final void releaseEngine()
    {
        if (this.routingService != null) {
            this.routingService.release();
            this.routingService = null;
        }
    }

    /**
     * routeMulti checks cancelled before its transit and fillRoute steps, and routeSingle does
     * not. In both, clearing routeKey here before deliverResult reads it prevents the save.
     */
    public final void cancel()
    {
        cancelled = true;
        this.routeKey = null;
        cacheDir = null;
    }
}
