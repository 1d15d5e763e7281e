// Stand-in for the ClusterItem interface of net.sharewire google-maps-clustering (short name b_2).
package net.sharewire.googlemapsclustering;

/**
 * An item that a cluster manager can place on a Google map.
 */
public interface b_2 {

    /** @return the item's latitude */
    double a();

    /** @return the item's longitude */
    double b();

    /** @return the title shown for the item, or null */
    String c();

    /** @return the snippet shown for the item, or null */
    String d();
}
