/*
 * Saves the accommodation form as a WaitingButton task in four steps. isReady validates the form,
 * onPreExecute locks the inputs, doInBackground builds a JSON body from the fragment's fields and
 * creates or updates the accommodation through the API, and onResult notifies the host. The task
 * reads the fragment's package-visible views and tags directly, so it needs the fragment's views
 * to exist. The inputs disabled before the request are re-enabled in the result handler's finally
 * block.
 */
package com.velbevik.view.fragment.transport;

import android.content.Context;
import android.location.Address;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.velbevik.ActivityNavigator;
import com.velbevik.api.AccommodationApi;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.VoyageSync;
import com.velbevik.http.HttpResponse;
import com.velbevik.poi.AccommodationEntity;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.DateUtil;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.flight.FlightSearchCallbacks;
import com.tahiti.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

final class SaveAccommodationTask implements WaitingButton.WaitingTask {
  final AccommodationSearchFragment fragment;

  SaveAccommodationTask(AccommodationSearchFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final boolean onResult(Object o) {
    // doInBackground returns either an HttpResponse or null, and null takes the error branch.
    return handleSaveResponse((HttpResponse<String>) o);
  }

  /**
   * Each check that fails shows its message and returns false. A departure of 2 or less counts as
   * no end date and passes. Example: arrival 10:00 and departure 18:00 on the same day share a
   * start of day, so the form is rejected.
   */
  @Override
  public final boolean isReady() {
    fragment.clearFocusAndHideKeyboard();
    if (TextUtils2.isBlank(fragment.cityField.getText().toString())) {
      fragment.cityField.setError(fragment.getString(R.string.Please_fill_every_fields));
      return false;
    }
    long dateTimeArrival = fragment.datesFragment.getArrivalMillis();
    long dateTimePause = fragment.datesFragment.getDepartureMillis();
    if (dateTimeArrival < 2) {

      ActivityNavigator.showCancelMessage(fragment.getString(R.string.Please_select_your_trip_start_date_and_end_date), (BaseMtripActivity) fragment.getActivity());
      return false;
    }
    if (dateTimePause > 2 && (new Date(dateTimeArrival).after(new Date(dateTimePause)) || DateUtil.startOfDayMillis(dateTimeArrival) == DateUtil.startOfDayMillis(dateTimePause))) {
      ActivityNavigator.showCancelMessage(fragment.getString(R.string.Your_departure_date_must_be_after_your_arrival_date), (BaseMtripActivity) fragment.getActivity());
      return false;
    }

    // The last check is connectivity, which shows its own message when offline.
    boolean internetWasChecked = ((BaseMtripActivity) fragment.getActivity()).checkInternet(R.string.You_are_not_connected_to_the_Internet);
    return internetWasChecked;
  }

  @Override
  public final void onPreExecute() {
    fragment.datesFragment.setArrowsEnabled(false);

    fragment.addressField.setEnabled(false);
    fragment.phoneField.setEnabled(false);
    fragment.reservationField.setEnabled(false);
    fragment.roomTypeField.setEnabled(false);
    fragment.commentField.setEnabled(false);
    fragment.cityField.setEnabled(false);
  }

  @Override
  public final Object doInBackground() {
    return buildSaveRequest();
  }

  /**
   * Builds the body from the current field values and sends it. Editing needs a positive poi id
   * that maps to a positive accommodation id; otherwise the result is null. A new entry calls
   * create. Any Throwable is logged and also gives null.
   */
  private HttpResponse<String> buildSaveRequest() {
    try {
      JSONObject json = new JSONObject();
      json.put("name", fragment.cityField.getText().toString());
      json.put("address", fragment.addressField.getText().toString());
      // Set from a place pick or from the stored period; without it the key is left out.
      Object utcOffset = fragment.addressField.getTag();
      if (utcOffset != null) {
        json.put("utc_offset", utcOffset);
      }
      json.put("active_for_every_traveler", false);
      SimpleDateFormat format = IsoDateFormats.newPlainDateFormat();
      // from_date is always sent, while to_date is sent only when a departure date exists.
      json.put("from_date", format.format(fragment.datesFragment.getArrivalMillis()));
      if (fragment.datesFragment.getDepartureMillis() > 2) {
        json.put("to_date", format.format( fragment.datesFragment.getDepartureMillis()));
      }
      json.put("phone", fragment.phoneField.getText().toString());
      // The location and the geocoded city are sent only when a place has been chosen.
      LatLng latLng = (LatLng) fragment.cityField.getTag();
      if (latLng != null) {
        double latitude = latLng.latitude;
        double longitude = latLng.longitude;
        JSONObject jsonLocation = new JSONObject();
        jsonLocation.put("latitude", latitude);
        jsonLocation.put("longitude", longitude);
        json.put("location", jsonLocation);
        try {
          // Only the first geocoder match is used. The city falls back from locality to admin area
          // to postal code. Example: a blank locality with a non-blank admin area sends the admin
          // area as city. A geocoding failure is logged, and the request still goes out without a
          // city.
          List<Address> addressList = fragment.geocoder.getFromLocation(latitude, longitude, 1);
          if (addressList != null && addressList.size() > 0) {
            Address address = addressList.get(0);
            String cityName = "";
            String stateName = address.getAdminArea();
            String postalCode = address.getPostalCode();
            if (!TextUtils2.isBlank(address.getLocality())) {
              cityName = address.getLocality();
            }
            if (!TextUtils2.isBlank(cityName)) {
              json.put("city", cityName);
            } else {
              if (!TextUtils2.isBlank(stateName)) {
                json.put("city", stateName);
              } else if (!TextUtils2.isBlank(postalCode)) {
                json.put("city", postalCode);
              }
            }
          }
        } catch (Exception ex) {
          ExceptionReporter.logException(ex, true);
        }
      }

      String bookingNumber = fragment.reservationField.getText().toString();
      json.put("booking_number", bookingNumber);
      String typeOfRoom = fragment.roomTypeField.getText().toString();
      json.put("type_of_room", typeOfRoom);
      String info = fragment.commentField.getText().toString();
      json.put("info", info);
      JSONArray availableTypeInfo = new JSONArray();
      // When all three are blank, travelers_details gets a new empty JSONObject instead of the three
      // values.
      if (TextUtils2.isBlank(bookingNumber) && TextUtils2.isBlank(typeOfRoom) && TextUtils2.isBlank(info)) {
        availableTypeInfo.put(new JSONObject());
      }
      else {
        JSONObject sectionDetails = new JSONObject();
        sectionDetails.put("booking_number", bookingNumber);
        sectionDetails.put("type_of_room", typeOfRoom);
        sectionDetails.put("info", info);
        availableTypeInfo.put(sectionDetails);
      }
      json.put("travelers_details", availableTypeInfo);

      SuggestionDao.getInstance(fragment.getContext());
      MapManager.isOffline();

      Bundle args = fragment.getArguments();
      int poiId = args.getInt("ID_POI_KEY");

      Context ctx = fragment.getContext();
      int accommodationId = -1;
      HttpResponse<String> innerJson = null;
      // When the poi id has no matching accommodation, no request is sent and the null result
      // shows the error message.
      if (poiId > 0) {
        accommodationId = AccommodationEntity.findAccommodationIdByPoi(poiId, SuggestionDao.getInstance(fragment.getContext()));
        if (accommodationId > 0) {
          innerJson = AccommodationApi.updateAccommodation(accommodationId, json, ctx);
        }
      } else {
        innerJson = AccommodationApi.createAccommodation(json, ctx);
      }
      // The voyage is refreshed whether or not the request succeeded.
      VoyageSync.refreshVoyage(-1, true, (BaseMtripActivity) fragment.getActivity());
      return innerJson;
    } catch (Throwable ex) {
      ExceptionReporter.logException(ex, true);
      return null;
    }

  }

  /**
   * Success means a non-null response that reports success. An edited entry calls
   * notifyItemSelected(-1), a new one calls notifyUpdated, and the host is then closed in both
   * cases. Failure or an exception shows the connection message.
   */
  private boolean handleSaveResponse(HttpResponse<String> httpResponse) {
    if (fragment.isActivityGone()) return false;
    try {
      if (httpResponse != null && httpResponse.isSuccess()) {
        Bundle args = fragment.getArguments();
        int poiId = args.getInt("ID_POI_KEY");
        if (poiId > 0) {
          if (fragment.getParentFragment() instanceof AddItemCallback) {
            AddItemCallback iface = (AddItemCallback) fragment.getParentFragment();
            iface.notifyItemSelected(-1);
          } else if (fragment.getActivity() instanceof AddItemCallback) {
            AddItemCallback iface = (AddItemCallback) fragment.getActivity();
            iface.notifyItemSelected(-1);
          }
          if (fragment.getParentFragment() instanceof FlightSearchCallbacks) {
            ((FlightSearchCallbacks) fragment.getParentFragment()).close();
          } else if (fragment.getActivity() instanceof FlightSearchCallbacks) {
            ((FlightSearchCallbacks) fragment.getActivity()).close();
          }

        } else {
          if (fragment.getParentFragment() instanceof AddItemCallback) {
            AddItemCallback iface = (AddItemCallback) fragment.getParentFragment();
            iface.notifyUpdated();
          } else if (fragment.getActivity() instanceof AddItemCallback) {
            AddItemCallback iface = (AddItemCallback) fragment.getActivity();
            iface.notifyUpdated();
          }
          if (fragment.getParentFragment() instanceof FlightSearchCallbacks) {
            ((FlightSearchCallbacks) fragment.getParentFragment()).close();
          } else if (fragment.getActivity() instanceof FlightSearchCallbacks) {
            ((FlightSearchCallbacks) fragment.getActivity()).close();
          }
        }
      } else {
        BaseMtripActivity mtripActivity = (BaseMtripActivity) fragment.getActivity();

        String emailContact = "feedback@app.example";
        ActivityNavigator.showCancelMessage(fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, emailContact), mtripActivity);
      }
    } catch (Exception ex) {
      BaseMtripActivity mtripActivity = (BaseMtripActivity) fragment.getActivity();

      String emailContact = "feedback@app.example";
      ActivityNavigator.showCancelMessage(fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, emailContact), mtripActivity);

      ExceptionReporter.logException(ex, false);
    } finally {
      // Each field is null-checked because onDestroy may have cleared it while the request was
      // running.
      if (fragment.datesFragment != null) {
        fragment.datesFragment.setArrowsEnabled(true);
      }

      if (fragment.reservationField != null) {
        fragment.reservationField.setEnabled(true);
      }

      if (fragment.addressField != null) {
        fragment.addressField.setEnabled(true);
      }

      if (fragment.phoneField != null) {
        fragment.phoneField.setEnabled(true);
      }

      if (fragment.reservationField != null) {
        fragment.reservationField.setEnabled(true);
      }

      if (fragment.roomTypeField != null) {
        fragment.roomTypeField.setEnabled(true);
      }

      if (fragment.commentField != null) {
        fragment.commentField.setEnabled(true);

      }

      if (fragment.cityField != null) {
        fragment.cityField.setEnabled(true);
      }
    }


    // Always returns false, whatever the outcome.
    return false;
  }
}
