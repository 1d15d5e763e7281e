// Stand-in for the ClusterItem interface of net.sharewire google-maps-clustering.
package net.sharewire.googlemapsclustering;

/**
 * An item that a cluster manager can place on a Google map.
 */
public interface ClusterItem {

    /** @return the item's latitude */
    double getLatitude();

    /** @return the item's longitude */
    double getLongitude();

    /** @return the title shown for the item, or null */
    String getTitle();

    /** @return the snippet shown for the item, or null */
    String getSnippet();
}
