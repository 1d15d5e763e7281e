/*
 * Parses the arguments' "KY_DATA" JSON on a worker thread and fills the add-item form with it on
 * the main thread. A null result means a new item, and then only the title watcher and the venue
 * listener are attached. Otherwise every field, the coordinate tag and the UTC-offset tag are set,
 * and the delete button is shown.
 */
package com.velbevik.view.fragment.travel.additem;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.WorkerThread;

import com.google.android.gms.maps.model.LatLng;
import com.velbevik.background.BackgroundTask;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;

import org.json.JSONObject;

final class LoadActivityTask extends BackgroundTask{
    final AddTravelItemFragment fragment;
    LoadActivityTask(AddTravelItemFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Object compute() throws Exception {
        return this.readActivityJson();
    }

    @Override
    public void onResult(Object resultO) {
        JSONObject result = (JSONObject) resultO;
        super.onResult(result);
        // Nothing is touched once the activity is gone, because the views may already have been
        // released.
        if (!fragment.isActivityGone()) {
            if (result == null) {
                // It is a new element!
                fragment.titleInput.addTextWatcher(new TextChangeWatcher(fragment));
                fragment.venueInput.setOnTextChange(new EditableChangeListener(fragment));
                return;
            }
            final JSONObject jsonActivity = result.optJSONObject("activities");
            fragment.titleInput.setText(TextUtils2.emptyIfNull(jsonActivity.optString("name")));
            fragment.addressInput.setText(TextUtils2.emptyIfNull(jsonActivity.optString("address")));
            // Both keys are needed; with only one of them the address tag is left unchanged and no
            // coordinates are saved.
            if (jsonActivity.has("latitude") && jsonActivity.has("longitude")) {
                fragment.addressInput.setTag(new LatLng(jsonActivity.optDouble("latitude"), jsonActivity.optDouble("longitude")));
            }
            fragment.venueInput.setText(TextUtils2.emptyIfNull(jsonActivity.optString("venue")));
            // A JSON null value is skipped here, like a missing key.
            if (jsonActivity.has("utc_offset") && !jsonActivity.isNull("utc_offset")) {
                fragment.venueInput.setTag(jsonActivity.optDouble("utc_offset", 0.0));
            }
            fragment.websiteInput.setText(TextUtils2.emptyIfNull(jsonActivity.optString("website")));
            fragment.noteInput.setText(TextUtils2.emptyIfNull(jsonActivity.optString("comment")));
            fragment.emailInput.setText(TextUtils2.emptyIfNull(jsonActivity.optString("email")));
            fragment.phoneInput.setText(TextUtils2.emptyIfNull(jsonActivity.optString("phone")));

            // Display delete button!
            fragment.deleteButton.setVisibility(View.VISIBLE);
            fragment.updateButtonState();

            // These are attached after the fields are filled, so the setText calls above do not
            // reach them; updateButtonState is called directly instead.
            fragment.titleInput.addTextWatcher(new TextChangeWatcher(fragment));
            fragment.venueInput.setOnTextChange(new EditableChangeListener(fragment));
        }
    }

    @WorkerThread
    private JSONObject readActivityJson() {
        final Bundle args = fragment.getArguments();
        // No arguments, blank data or malformed JSON all give null, so the form behaves as a new
        // item with no delete button.
        if (args == null) {
            return null;
        }
        final String jsonString = args.getString("KY_DATA");
        JSONObject jsonObject;
        if (!TextUtils2.isBlank(jsonString)) {
            try {
                jsonObject = new JSONObject(jsonString);
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
                return null;
            }
        } else {
            return null;
        }
        return jsonObject;
    }

}
