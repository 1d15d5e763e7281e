// Stand-in for ClusterManager of net.sharewire google-maps-clustering: one plain marker per item, no grouping.
package net.sharewire.googlemapsclustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows cluster items on a Google map. Each item gets its own default marker with the item's
 * title and snippet; items are not grouped.
 */
public class ClusterManager<T extends ClusterItem> {

    private final GoogleMap googleMap;
    private final List<Marker> markers = new ArrayList<>();

    public ClusterManager(Context context, GoogleMap googleMap) {
        this.googleMap = googleMap;
    }

    /**
     * Replaces the items on the map: the markers of the previous items are removed, then one
     * marker is added per item.
     */
    public void setItems(List<T> items) {
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
        for (T item : items) {
            Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(item.getLatitude(), item.getLongitude()))
                    .title(item.getTitle())
                    .snippet(item.getSnippet()));
            if (marker != null) {
                markers.add(marker);
            }
        }
    }

    /**
     * Called when the camera stops. The items are not grouped by screen distance, so their
     * markers stay as they are.
     */
    public void onCameraIdle() {
    }
}
