/*
 * Builds and shows the permission dialogs through MessageDialog. Each method first returns
 * silently when the Context or FragmentManager is null or when ActivityUtils.exceedsShortRange
 * reports true for the request code. Each dialog is tagged with a fixed dialog id, and
 * PermissionResultHandler.dispatchRequestCode and setPermissionFlag switch on that id once the
 * dialog is answered. The two location rationale methods share per-request-code flags in
 * AppSettings: a first-show flag that is cleared on each display, and a don't-ask-again flag
 * written by setPermissionFlag. Whether these dialogs appear, and whether they offer "Don't ask
 * again", therefore depends on earlier calls.
 */
package com.velbevik.helpers.permissions;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velbevik.ActivityNavigator;
import com.velbevik.helpers.ActivityUtils;
import com.velbevik.permission.PermissionUtil;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.tahiti.R;

/**
 * Dialog helpers shown when a permission request is denied or when rationale is required.
 */
public final class PermissionRationaleDialogs {

    /**
     * Dialog shown for {@link android.Manifest.permission#ACCESS_FINE_LOCATION} denial.
     */
    public static void showLocationDeniedDialog(int requestCode, FragmentManager lFragMgr, Context context) {
        if (context == null || lFragMgr == null)
            return;

        if (ActivityUtils.exceedsShortRange(requestCode))
            return;

        // Dialog id 446334 is one of the ids that dispatchRequestCode routes to
        // PermissionUtil.openAppSettings, which is why the last button is Settings. The same id is
        // used for the background-location denial dialog in PermissionResultHandler.
        MessageDialog.presentIndexed(446334, context.getString(R.string.Authorization_denied), context.getString(R.string.Cancel), context.getString(R.string.Don_t_ask_again), context.getString(R.string.Settings), String.format("%s\n\n%s",
                        context.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, context.getString(R.string.app_icone_name)), context.getString(R.string.Your_location_will_be_used_to_display_your_position_on_the_map__provide_offline_directions_and_find_places_around_you__))
                , requestCode, lFragMgr);
    }

    /**
     * Shows the foreground location rationale under dialog id 12445. dispatchRequestCode answers
     * that id by requesting ACCESS_FINE_LOCATION again, and setPermissionFlag answers it by
     * storing the don't-ask-again flag. Passing lShouldAsk as true bypasses that stored flag.
     */
    public static void showLocationRationale(int requestCode, boolean lShouldAsk, FragmentManager lFragMgr, Context context) {
        if (context == null || lFragMgr == null)
            return;

        if (ActivityUtils.exceedsShortRange(requestCode))
            return;

        // Both flags are keyed by request code: 773 gives K_IS_TSH1_773 and K_DA_AG0_773.
        // setPermissionFlag writes the second key under the code carried in the dialog's extras.
        String lKeyTemporaryDenial = "K_IS_TSH1_" + requestCode;
        String lKeyPermanentDenial = "K_DA_AG0_" + requestCode;
        AppSettings settings = AppSettings.getInstance(context);
        // A missing key reads as first-show true and don't-ask-again false, so a first call always
        // passes the gate below, except for code 303 called without lShouldAsk.
        boolean lTemporaryDenial = settings.getBoolean(lKeyTemporaryDenial, true);
        boolean lPermanentDenial = settings.getBoolean(lKeyPermanentDenial, false);

        // Returns only when the first-show flag is already cleared, lShouldAsk is false and the
        // don't-ask-again flag is set; code 303 also needs lShouldAsk. Trace for code 773 with
        // lShouldAsk false: the first call reads true/false and shows the dialog without Don't ask
        // again. The second call reads false/false and shows it with that button. Once
        // K_DA_AG0_773 is stored as true, later calls return here.
        if (lTemporaryDenial || lShouldAsk || !lPermanentDenial) {
            if (requestCode == 303 && !lShouldAsk)
                return;
        } else {
            return;
        }

        // Cleared before presenting, so the next call is treated as a repeat and offers Don't ask
        // again even if this dialog is dismissed.
        settings.putBoolean(lKeyTemporaryDenial, false);

        // The Don't ask again label is null on a first showing or when lShouldAsk is true, so it
        // appears only on a repeat call made without lShouldAsk.
        MessageDialog.presentIndexed(12445, context.getString(R.string.Authorization_denied), context.getString(R.string.Cancel), !lTemporaryDenial && !lShouldAsk ? context.getString(R.string.Don_t_ask_again) : null, context.getString(R.string.OK), String.format("%s\n\n%s",
                        context.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, context.getString(R.string.app_icone_name)), context.getString(R.string.Your_location_will_be_used_to_display_your_position_on_the_map__provide_offline_directions_and_find_places_around_you__))
                , requestCode, lFragMgr);
    }

    /**
     * Uses the same flags and gate as showLocationRationale but always offers Don't ask again,
     * under dialog id 793. setPermissionFlag stores the don't-ask-again flag for that id, and
     * dispatchRequestCode may request ACCESS_BACKGROUND_LOCATION again.
     */
    public static void showBackgroundLocationRationale(int requestCode, boolean lShouldAsk, FragmentManager lFragMgr, Context context) {
        if (context == null || lFragMgr == null)
            return;

        if (ActivityUtils.exceedsShortRange(requestCode))
            return;

        String lKeyTemporaryDenial = "K_IS_TSH1_" + requestCode;
        String lKeyPermanentDenial = "K_DA_AG0_" + requestCode;
        AppSettings settings = AppSettings.getInstance(context);
        boolean lTemporaryDenial = settings.getBoolean(lKeyTemporaryDenial, true);
        boolean lPermanentDenial = settings.getBoolean(lKeyPermanentDenial, false);

        if (lTemporaryDenial || lShouldAsk || !lPermanentDenial) {
            if (requestCode == 303 && !lShouldAsk)
                return;
        } else {
            return;
        }

        settings.putBoolean(lKeyTemporaryDenial, false);

        // The label from PermissionUtil.getBackgroundPermissionLabel fills the second placeholder,
        // after the app name.
        MessageDialog.presentIndexed(793, context.getString(R.string.Authorization_denied), context.getString(R.string.Cancel), context.getString(R.string.Don_t_ask_again), context.getString(R.string.OK), context.getString(R.string.To_activate_location_based_push_notifications__please_go_to_your_location_permissions_for_STRING_and_select__STRING___, context.getString(R.string.app_icone_name), PermissionUtil.getBackgroundPermissionLabel(context))
                , requestCode, lFragMgr);
    }

    /**
     * The calendar, storage and camera rationales keep no state and always show once past the
     * checks. Their dialog ids 790, 792 and 789 make dispatchRequestCode request READ_CALENDAR,
     * WRITE_EXTERNAL_STORAGE or CAMERA again.
     */
    public static void showCalendarRationale(int requestCode, FragmentManager lFragMgr, Context context) {
        if (context == null || lFragMgr == null)
            return;

        if (ActivityUtils.exceedsShortRange(requestCode))
            return;

        // The request code is passed as its decimal string, the form that dispatchRequestCode
        // parses back with TextUtils2.toInt.
        MessageDialog.presentWithTitle(790, context.getString(R.string.Authorization_denied), context.getString(R.string.Cancel), context.getString(R.string.OK), context.getString(R.string.Access_to_your_calendar_will_be_used_to_add_events_to_your_itinerary__),
                String.valueOf(requestCode), lFragMgr);
    }

    public static void showStorageRationale(int requestCode, FragmentManager lFragMgr, Context context) {
        if (context == null || lFragMgr == null)
            return;

        if (ActivityUtils.exceedsShortRange(requestCode))
            return;

        // Dialog id 792 is shared by request codes 81 and 812 in PermissionResultHandler, so both
        // re-request WRITE_EXTERNAL_STORAGE.
        MessageDialog.presentWithTitle(792, context.getString(R.string.Authorization_denied), context.getString(R.string.Cancel), context.getString(R.string.OK), context.getString(R.string.Access_to_your_photo_library_is_used_to_save_pictures_taken_in_the_app_on_your_device_and_to_be_able_to_add_pictures_to_the_app__)
                , String.valueOf(requestCode), lFragMgr);
    }

    public static void showCameraRationale(int requestCode, FragmentManager lFragMgr, Context context) {
        if (context == null || lFragMgr == null)
            return;

        if (ActivityUtils.exceedsShortRange(requestCode))
            return;

        // Dialog id 789 leads dispatchRequestCode to ask for CAMERA under the original code.
        MessageDialog.presentWithTitle(789, context.getString(R.string.Authorization_denied), context.getString(R.string.Cancel), context.getString(R.string.OK), context.getString(R.string.Access_to_the_camera_will_be_used_so_that_you_can_take_pictures_and_for_the_augmented_reality_feature)
                , String.valueOf(requestCode), lFragMgr);
    }

    /**
     * Not gated by any permission flag; it calls getString directly on activity, so activity must
     * be non-null.
     */
    public static void showDestinationPendingMessage(FragmentActivity activity) {
        ActivityNavigator.showCancelMessage(activity.getString(R.string.It_appears_that_you_have_not_arrived_at_your_destination_yet___This_feature_will_be_enabled_once_you_reach_your_destination__), activity);
    }
}
