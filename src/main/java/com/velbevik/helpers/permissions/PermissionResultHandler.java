/*
 * Turns the results of runtime permission requests and of the permission dialogs into the next
 * step. handlePermissionResult filters request codes first. When the first permission was refused
 * with no rationale due, it shows a dialog that points to settings for that permission; otherwise
 * it switches on the request code to start the granted action, show a PermissionRationaleDialogs
 * rationale or notify a LocationResultCallback owner. When a dialog is answered, setPermissionFlag
 * and dispatchRequestCode switch on its fixed dialog id and parse the original request code from
 * the extras to store a flag, re-request a permission or open settings. The flags share the
 * K_DA_AG0_ prefix that PermissionRationaleDialogs reads.
 */
package com.velbevik.helpers.permissions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;

import com.velbevik.ActivityNavigator;
import com.velbevik.dao.services.location.LocationUtils;
import com.velbevik.helpers.ActivityUtils;
import com.velbevik.helpers.LifecycleHelper;
import com.velbevik.location.LocationRequester;
import com.velbevik.permission.PermissionUtil;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.PermissionUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.tahiti.R;

/**
 * Dispatches permission results to the appropriate user intent handler.
 */
public final class PermissionResultHandler {

    /**
     * Returns true when it consumed the result by showing a dialog or starting the granted action.
     * It returns false when it did nothing or only notified the owner, for example a granted
     * result for code 773.
     */
    public static boolean handlePermissionResult(int requestCode, String[] lPermissions, int[] grantResults, LifecycleOwner lifecycleOwner) {
        // Returns false when TextUtils2.allBlank reports the permissions blank, before
        // lPermissions[0] is read below.
        if (TextUtils2.allBlank(lPermissions))
            return false;

        // Only handle request codes that fit in the lower 16 bits.
        int codeSpaceMask = 0xffff;
        // Example: 781 (0x30D) masks to 0 and continues, while 0x10311 leaves 0x10000 and any
        // negative code keeps the sign bit set, so both of those return false.
        int specificCode = ~codeSpaceMask & requestCode;
        if (specificCode != 0)
            return false;

        boolean lAllGranted = PermissionUtils.allGranted(grantResults);
        boolean lShowRationale = false;

        // Only the first permission is inspected. A refusal for which the owner reports no
        // rationale due is treated as permanent, and the dialogs below send the user to settings
        // instead of asking again.
        if (!lAllGranted && !LifecycleHelper.shouldShowPermissionRationale(lPermissions[0], lifecycleOwner)) {
            String lFirstPermission = lPermissions[0];
            Context lAppContext = LifecycleHelper.getAppContext(lifecycleOwner);

            // Permanently denied: show a dialog pointing to the app settings.
            FragmentManager lFragMgr = lAppContext != null ? LocationUtils.getFragmentManagerFor(lifecycleOwner) : null;

            // If either the context or the fragment manager is missing, no dialog is shown and
            // lShowRationale stays false, so the result falls through to the request-code switch.
            if (lAppContext != null && lFragMgr != null) {
                // Permissions are matched case-insensitively. A first permission outside these six
                // also leaves lShowRationale false and falls through.
                if (lFirstPermission.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (lAppContext != null && lFragMgr != null) {
                        if (!ActivityUtils.exceedsShortRange(requestCode)) {
                            // Dialog ids 446337, 44633, 446334, 446335 and 446336 are the ids that
                            // dispatchRequestCode routes to PermissionUtil.openAppSettings, which
                            // is why the positive label is Settings.
                            MessageDialog.presentWithTitle(446337, lAppContext.getString(R.string.Authorization_denied), lAppContext.getString(R.string.Cancel), lAppContext.getString(R.string.Settings), String.format("%s\n\n%s",
                                    lAppContext.getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, lAppContext.getString(R.string.app_icone_name)), lAppContext.getString(R.string.Access_to_your_photo_library_is_used_to_save_pictures_taken_in_the_app_on_your_device_and_to_be_able_to_add_pictures_to_the_app__)), String.valueOf(requestCode), lFragMgr);
                        }
                        // Set even when exceedsShortRange suppressed the dialog, so the result is
                        // still reported as handled.
                        lShowRationale = true;
                    }
                } else if (lFirstPermission.equalsIgnoreCase(Manifest.permission.CAMERA)) {
                    if (lAppContext != null && lFragMgr != null) {
                        if (!ActivityUtils.exceedsShortRange(requestCode)) {
                            MessageDialog.presentWithTitle(44633, lAppContext.getString(R.string.Authorization_denied), lAppContext.getString(R.string.Cancel), lAppContext.getString(R.string.Settings), String.format("%s\n\n%s",
                                    lAppContext.getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__, lAppContext.getString(R.string.app_icone_name)), lAppContext.getString(R.string.Access_to_the_camera_will_be_used_so_that_you_can_take_pictures_and_for_the_augmented_reality_feature)), String.valueOf(requestCode), lFragMgr);
                        }
                        lShowRationale = true;
                    }
                } else if (lFirstPermission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Delegates to the shared helper, which repeats the null and range checks
                    // itself.
                    PermissionRationaleDialogs.showLocationDeniedDialog(requestCode, lFragMgr, lAppContext);

                    lShowRationale = true;
                } else if (lFirstPermission.equalsIgnoreCase(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    if (lAppContext != null && lFragMgr != null) {
                        if (!ActivityUtils.exceedsShortRange(requestCode)) {
                            MessageDialog.presentWithTitle(446334, lAppContext.getString(R.string.Authorization_denied), lAppContext.getString(R.string.Cancel), lAppContext.getString(R.string.Settings), String.format("%s\n\n%s",
                                    lAppContext.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, lAppContext.getString(R.string.app_icone_name)), lAppContext.getString(R.string.Your_location_will_be_used_to_display_your_position_on_the_map__provide_offline_directions_and_find_places_around_you__)), String.valueOf(requestCode), lFragMgr);
                        }
                        lShowRationale = true;
                    }
                } else if (lFirstPermission.equalsIgnoreCase(Manifest.permission.READ_CALENDAR)) {
                    if (lAppContext != null && lFragMgr != null) {
                        if (!ActivityUtils.exceedsShortRange(requestCode)) {
                            MessageDialog.presentWithTitle(446335, lAppContext.getString(R.string.Action_Required), lAppContext.getString(R.string.Cancel), lAppContext.getString(R.string.Settings), String.format("%s\n\n%s",
                                    lAppContext.getString(R.string.Please_activate__Calendar__for_STRING_in_your_device_permissions__, lAppContext.getString(R.string.app_icone_name)), lAppContext.getString(R.string.The_app_has_not_been_granted_access_to_your_calendar___Please_select_the__Settings__button_to_grant_access___)), String.valueOf(requestCode), lFragMgr);
                        }
                        lShowRationale = true;
                    }
                } else if (lFirstPermission.equalsIgnoreCase(Manifest.permission.READ_CONTACTS)) {
                    if (lAppContext != null && lFragMgr != null) {
                        if (!ActivityUtils.exceedsShortRange(requestCode)) {
                            MessageDialog.presentWithTitle(446336, lAppContext.getString(R.string.Authorization_denied), lAppContext.getString(R.string.Cancel), lAppContext.getString(R.string.Settings), String.format("%s\n\n%s",
                                    lAppContext.getString(R.string.Please_turn_on__Contacts__under_permissions_for_STRING_app__, lAppContext.getString(R.string.app_icone_name)), lAppContext.getString(R.string.Access_to_your_contacts_will_be_used_to_share_your_travel_details_on_your_calendar)), String.valueOf(requestCode), lFragMgr);
                        }
                        lShowRationale = true;
                    }
                }
            }

            if (lShowRationale)
                return true;
        }

        // Reached when every permission was granted, when a rationale is due for the first
        // permission, or when no denial dialog applied.
        switch (requestCode) {
            case 781: {
                // Code 781 only reacts to a refusal with a rationale due. It passes lShouldAsk as
                // true so the stored don't-ask-again flag is ignored; any other outcome returns
                // false and notifies no one.
                if (!lAllGranted && LifecycleHelper.shouldShowPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, lifecycleOwner)) {
                    PermissionRationaleDialogs.showLocationRationale(requestCode, true, LocationUtils.getFragmentManagerFor(lifecycleOwner), LifecycleHelper.getAppContext(lifecycleOwner));

                    return true;
                }
                return false;
            }
            // Granted results start photo capture under the same code, and refusals show the
            // camera rationale. Either way the result counts as consumed.
            case 84: {
                if (lAllGranted)
                    ActivityNavigator.takePhoto(requestCode, lifecycleOwner);
                else
                    PermissionRationaleDialogs.showCameraRationale(requestCode, LocationUtils.getFragmentManagerFor(lifecycleOwner), LifecycleHelper.getAppContext(lifecycleOwner));

                return true;
            }
            // Codes 81 and 812 both fall back to the storage rationale on refusal; they differ
            // only in the picker they open once granted.
            case 81: {
                if (lAllGranted)
                    ActivityNavigator.openImagePicker(false, lifecycleOwner);
                else
                    PermissionRationaleDialogs.showStorageRationale(requestCode, LocationUtils.getFragmentManagerFor(lifecycleOwner), LifecycleHelper.getAppContext(lifecycleOwner));

                return true;
            }
            case 812: {
                if (lAllGranted)
                    ActivityNavigator.requestDocumentPicker(lifecycleOwner);
                else
                    PermissionRationaleDialogs.showStorageRationale(requestCode, LocationUtils.getFragmentManagerFor(lifecycleOwner), LifecycleHelper.getAppContext(lifecycleOwner));

                return true;
            }
            case 793: {
                // Only a refusal with a rationale due shows the background rationale. Other
                // outcomes, including a full grant, return false without notifying the owner.
                if (!lAllGranted && LifecycleHelper.shouldShowPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION, lifecycleOwner)) {
                    PermissionRationaleDialogs.showBackgroundLocationRationale(requestCode, true, LocationUtils.getFragmentManagerFor(lifecycleOwner), LifecycleHelper.getAppContext(lifecycleOwner));

                    return true;
                }
                return false;
            }
            // A refusal with a rationale due shows the location rationale. Any other refusal
            // returns false silently. A grant notifies the owner with true and still returns
            // false.
            case 773:
            case 774:
            case 783:
            case 785: {
                if (!lAllGranted && LifecycleHelper.shouldShowPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, lifecycleOwner)) {
                    PermissionRationaleDialogs.showLocationRationale(requestCode, true, LocationUtils.getFragmentManagerFor(lifecycleOwner), LifecycleHelper.getAppContext(lifecycleOwner));

                    return true;
                } else {
                    if (!lAllGranted) {
                        return false;
                    }

                    lShowRationale = true;

                    notifyListener(requestCode, lifecycleOwner, lShowRationale);
                    return false;
                }
            }
            // The calendar code mirrors the location group in reverse: a grant notifies the owner
            // and returns false, while any refusal, with or without a rationale due, shows the
            // calendar rationale and returns true.
            case 794: {
                if (lAllGranted) {
                    notifyListener(requestCode, lifecycleOwner, true);
                    return false;
                } else {
                    PermissionRationaleDialogs.showCalendarRationale(requestCode, LocationUtils.getFragmentManagerFor(lifecycleOwner), LifecycleHelper.getAppContext(lifecycleOwner));
                    return true;
                }
            }
            // Any other code goes straight to the owner callback with the grant state. For
            // example, a refused result that no dialog above handled ends in onLocationDisabled
            // with that code.
            default:
                notifyListener(requestCode, lifecycleOwner, lAllGranted);
                return false;
        }
    }

    /**
     * Owners that do not implement LocationResultCallback get no callback. True selects
     * onLocationCancelled and false selects onLocationDisabled.
     */
    private static void notifyListener(int requestCode, LifecycleOwner lifecycleOwner, boolean lAllGranted) {
        // Forwards the result when the owner listens for location callbacks.
        if (lifecycleOwner instanceof LocationRequester.LocationResultCallback) {
            if (lAllGranted) {
                ((LocationRequester.LocationResultCallback) lifecycleOwner).onLocationCancelled(requestCode);
            } else {
                ((LocationRequester.LocationResultCallback) lifecycleOwner).onLocationDisabled(requestCode);
            }
        }
    }

    /**
     * Marks the request code carried in extras as not to be asked again.
     */
    public static boolean setPermissionFlag(int requestCode, String extras, LifecycleOwner context) {
        boolean lDone = false;

        // Only the two location rationale dialog ids set a flag. Other ids leave the settings
        // untouched and return false.
        if (requestCode == 793 || requestCode == 12445) {
            // The key comes from the extras, not from requestCode. Extras "773" writes
            // K_DA_AG0_773 as true, after which showLocationRationale(773, false, ...) returns
            // early. Unparsable extras fall back to -1 and write K_DA_AG0_-1.
            AppSettings.getInstance(LifecycleHelper.getAppContext(context)).putBoolean("K_DA_AG0_" + TextUtils2.toInt(extras, -1), true);
            lDone = true;
        }

        return lDone;
    }

    /**
     * Maps a dialog id to its follow-up action. Each case parses the extras back into the original
     * request code, or -1 if unparsable, so the new request or settings screen is tied to that
     * code. Returns true for every listed id, even when the action is skipped, and false for any
     * other id.
     */
    public static boolean dispatchRequestCode(int requestCode, String extras, LifecycleOwner lifecycleOwner) {

        switch (requestCode) {
            case 793: {
                // Asks again only on Android 10 or later, when a rationale is due, and when
                // is_first_bkg_l_rq is stored as false. If that key is absent, its default of true
                // blocks the request.
                if (PermissionUtil.isAndroid10OrLater() && LifecycleHelper.shouldShowPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION, lifecycleOwner) && !AppSettings.getInstance(LifecycleHelper.getAppContext(lifecycleOwner)).getBoolean("is_first_bkg_l_rq", true)) {
                    LifecycleHelper.requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, TextUtils2.toInt(extras, -1), lifecycleOwner);
                }
                return true;
            }
            case 795: {
                // ACCESS_MEDIA_LOCATION exists only from API 29 (Q), so on older devices the id is
                // consumed with no request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    LifecycleHelper.requestPermissions(new String[]{Manifest.permission.ACCESS_MEDIA_LOCATION}, TextUtils2.toInt(extras, -1), lifecycleOwner);
                }

                return true;
            }
            case 12445: {
                // Dialog id 12445 comes from showLocationRationale; the fine-location request is
                // made under the original request code, not under 12445.
                requestFineLocation(TextUtils2.toInt(extras, -1), lifecycleOwner);
                return true;
            }
            case 703: {
                // Opens the system location settings with result code 703 and carries the original
                // request code in the request_parent_code extra.
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.putExtra("request_parent_code", TextUtils2.toInt(extras, -1));
                LifecycleHelper.startActivityForResult(intent, 703, lifecycleOwner);
                return true;
            }
            case 790: {
                // Dialog ids 790, 792, 789 and 791 each re-request one permission under the parsed
                // original code.
                LifecycleHelper.requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, TextUtils2.toInt(extras, -1), lifecycleOwner);
                return true;
            }
            case 792: {
                LifecycleHelper.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, TextUtils2.toInt(extras, -1), lifecycleOwner);
                return true;
            }
            case 789: {
                LifecycleHelper.requestPermissions(new String[]{Manifest.permission.CAMERA}, TextUtils2.toInt(extras, -1), lifecycleOwner);
                return true;
            }
            case 791: {
                LifecycleHelper.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, TextUtils2.toInt(extras, -1), lifecycleOwner);
                return true;
            }
            case 44633:
            case 796:
            case 446334:
            case 446335:
            case 446336:
            case 446337:
                // These ids come from dialogs whose action is Settings, so the app settings screen
                // opens with the original code.
                PermissionUtil.openAppSettings(TextUtils2.toInt(extras, -1), lifecycleOwner);
                return true;
        }

        return false;
    }

    /**
     * Requests ACCESS_FINE_LOCATION alone under the given code; dispatchRequestCode's 12445 case
     * uses it.
     */
    public static void requestFineLocation(int requestCode, LifecycleOwner lifecycleOwner) {
        LifecycleHelper.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode, lifecycleOwner);
    }

    /**
     * Clears stored permission flags.
     */
    public static void clearPermissionFlags(Context context) {
        // After removal, showLocationRationale for code 772 reads both defaults again (first-show
        // true, don't-ask-again false) and behaves as on a first call. For 780 and 793 only the
        // don't-ask-again flag is reset.
        AppSettings.getInstance(context).removeKeysLocal("K_DA_AG0_772", "K_IS_TSH1_772", "UTA", "K_DA_AG0_780", "K_DA_AG0_793");
    }
}
