/*
 * Wraps runtime permission checks for location and calendar access. Each check comes down to
 * ContextCompat.checkSelfPermission compared with PERMISSION_GRANTED.
 */
package com.velbevik.tools;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.velbevik.permission.PermissionUtil;

public final class PermissionUtils {

    public static boolean allGranted(int[] grants){
        // A null or empty result array counts as not granted. An empty array is what an
        // interrupted permission request delivers.
        if(grants==null || grants.length==0) {
            return false;
        }
        for (int grant : grants) {
            if (grant!= PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasLocationPermissions(Context context){
        boolean canAccess = hasPermission(context, permission.ACCESS_FINE_LOCATION);
        // On Android 10 and later, background location is also required; earlier versions need
        // only fine location.
        return PermissionUtil.isAndroid10OrLater()
                ? canAccess
                && hasPermission(context, permission.ACCESS_BACKGROUND_LOCATION)
                : canAccess;
    }

    public static boolean hasPermission(final Context context, final String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static int requestLocationPermission(Fragment fragment) {
        // Returns 1147 when fine location is already granted. Otherwise it starts a request with
        // request code 304, whose result arrives in the fragment's permission-result callback, and
        // returns 1140 at once.
        if (hasPermission(fragment.getContext(), permission.ACCESS_FINE_LOCATION)) {
            return 1147;
        } else {
            // Request location permissions
            fragment.requestPermissions( new String[]{permission.ACCESS_FINE_LOCATION}, 304);
        }
        return 1140;
    }

    public static boolean hasCalendarPermission(Fragment fragment) {
        return hasPermission(fragment.getActivity(), permission.READ_CALENDAR);
    }

    public static boolean hasBackgroundLocation(Context context){
        // Below Android 10, background location is not a separate permission, so the check passes.
        return !PermissionUtil.isAndroid10OrLater() || hasPermission(context,permission.ACCESS_BACKGROUND_LOCATION);
    }

    public static boolean hasAnyLocation(Context context){
        // Either fine or coarse location is enough here, while hasFineAndCoarse requires both.
        return (hasPermission(context,permission.ACCESS_FINE_LOCATION) || hasPermission(context,permission.ACCESS_COARSE_LOCATION));
    }

    public static boolean hasFineAndCoarse(Context context){
        return hasPermission(context,permission.ACCESS_FINE_LOCATION) && hasPermission(context,permission.ACCESS_COARSE_LOCATION);
    }
}
