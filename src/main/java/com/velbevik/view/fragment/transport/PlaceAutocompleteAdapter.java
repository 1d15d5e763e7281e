/*
 * Typed text goes through a Filter that queries Places autocomplete on the filter's worker thread.
 * The predictions are then published into this RecyclerView adapter, and the listener is told
 * whether any exist. A tapped row calls selectPrediction, which fetches the place with a fixed
 * field list, clears the list and starts a new session token. Filtering, binding and selection
 * share the token, the prediction list and the public listener. Nothing is searched or delivered
 * until that listener is set.
 */
package com.velbevik.view.fragment.transport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.velbevik.tools.ExceptionReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Lists the Google Places predictions for the typed text. A tapped prediction is fetched with the
 * fields the forms fill in and handed to the listener.
 */
public class PlaceAutocompleteAdapter extends RecyclerView.Adapter<PlaceAutocompleteAdapter.PredictionHolder> implements Filterable {

    /**
     * Fixed field list sent with every details fetch; a value the listener needs from the Place
     * must be requested here.
     */
    private static final List<Place.Field> PLACE_FIELDS = Arrays.asList(Place.Field.ID, Place.Field.DISPLAY_NAME,
            Place.Field.FORMATTED_ADDRESS, Place.Field.LOCATION, Place.Field.UTC_OFFSET,
            Place.Field.INTERNATIONAL_PHONE_NUMBER, Place.Field.WEBSITE_URI);

    public PlaceSearchListener listener;
    private final PlacesClient placesClient;
    /**
     * All queries share one token until a prediction is chosen, grouping them with the following
     * fetch into one session.
     */
    private AutocompleteSessionToken sessionToken = AutocompleteSessionToken.newInstance();
    /**
     * Starts empty, so getItemCount is 0 before the first search; publishResults and
     * selectPrediction replace it but never modify it in place.
     */
    private List<AutocompletePrediction> predictions = new ArrayList<>();

    public interface PlaceSearchListener {
        void onPlaceSelected(Place place);

        /**
         * Told after each search whether there are predictions to show.
         */
        void onResultsChanged(boolean triggered);

        /**
         * A search runs only while this is true.
         */
        boolean shouldSearch();
    }

    public PlaceAutocompleteAdapter(Context context) {
        placesClient = Places.createClient(context);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Returns results whose values stay null when there is no text, no listener, or
                // the listener declines; publishResults then keeps the current list.
                if (constraint == null || listener == null || !listener.shouldSearch()) {
                    return results;
                }
                try {
                    // performFiltering runs on the filter's worker thread, so the request is awaited here.
                    FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                            .setSessionToken(sessionToken).setQuery(constraint.toString()).build();
                    // Blocks for up to 30 seconds; a timeout or a failed request lands in the
                    // catch, leaving values null.
                    List<AutocompletePrediction> found = Tasks.await(placesClient.findAutocompletePredictions(request), 30,
                            TimeUnit.SECONDS).getAutocompletePredictions();
                    results.values = found;
                    results.count = found.size();
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Null values mean the search was skipped or failed, so the old predictions stay
                // shown and the listener is not told.
                if (results.values == null) {
                    return;
                }
                // The cast matches what performFiltering stores in values.
                predictions = (List<AutocompletePrediction>) results.values;
                notifyDataSetChanged();
                if (listener != null) {
                    // True when at least one prediction is shown, false for a successful search
                    // that found nothing.
                    listener.onResultsChanged(!predictions.isEmpty());
                }
            }
        };
    }

    @Override
    public PredictionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PredictionHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(PredictionHolder holder, int position) {
        // A null style means the full text is set without highlighting the matched part.
        holder.textView.setText(predictions.get(position).getFullText(null));
    }

    @Override
    public int getItemCount() {
        return predictions.size();
    }

    /**
     * Fetches the chosen place. The session ends with the fetch, so the next search starts a new
     * one.
     */
    void selectPrediction(int position) {
        // Rejects -1, which getAdapterPosition returns for a row being removed, and any index
        // beyond a list that was cleared since the tap.
        if (position < 0 || position >= predictions.size()) {
            return;
        }
        FetchPlaceRequest request = FetchPlaceRequest.builder(predictions.get(position).getPlaceId(), PLACE_FIELDS)
                .setSessionToken(sessionToken).build();
        // The request above already carries the old token, so the fetch closes that session and
        // later queries use this one.
        sessionToken = AutocompleteSessionToken.newInstance();
        // Clearing before the fetch returns hides the suggestions at once.
        predictions = new ArrayList<>();
        notifyDataSetChanged();
        // The result arrives asynchronously, so the listener is checked at delivery; a failure is
        // only logged and the listener hears nothing.
        placesClient.fetchPlace(request).addOnSuccessListener(response -> {
            if (listener != null) {
                listener.onPlaceSelected(response.getPlace());
            }
        }).addOnFailureListener(e -> ExceptionReporter.logException(e, false));
    }

    final class PredictionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView textView;

        PredictionHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(android.R.id.text1);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so it matches the current list even after it
            // changed.
            selectPrediction(getAdapterPosition());
        }
    }
}
