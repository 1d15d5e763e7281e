/*
 * Checks which of the agency's menu items loadVisibleItems keeps in visibleItems, and which flags
 * it sets on TripDetails, for a JSON array and a set of boolean arguments. Each test loads a fresh
 * TripDetails with the Robolectric application as context and compares the kept items by url, in
 * order.
 */
package com.velbevik.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The trip menu: which of the agency's items the traveller sees. */
@RunWith(RobolectricTestRunner.class)
public class TripDetailsTest {

    /**
     * loadVisibleItems takes a context as its last argument; the Robolectric application serves.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Keeps the order of visibleItems, so the assertions check order as well as membership.
     */
    private static List<String> urls(TripDetails details) {
        List<String> urls = new ArrayList<>();
        for (DeepLink link : details.visibleItems) {
            urls.add(link.url);
        }
        return urls;
    }

    /** As the travel menu screen loads it: known in-app links and web links show, the rest do not. */
    @Test
    public void theMenuShowsKnownAndWebLinksOnly() throws JSONException {
        TripDetails details = new TripDetails();
        // Of five items four stay, in their input order: the document item shows under the in-app
        // document url, the unknown in-app link is dropped, and the deep link whose target is a
        // known kind stays.
        details.loadVisibleItems(false, false, true, false, false, true, new JSONArray("["
                + "{\"name\":\"Expenses\",\"url\":\"mtrip://expense\"},"
                + "{\"name\":\"Agency\",\"url\":\"https://agency.example\"},"
                + "{\"name\":\"Voucher\",\"document\":{\"id\":3,\"url\":\"u\"}},"
                + "{\"name\":\"Unknown\",\"url\":\"mtrip://unknown\"},"
                + "{\"name\":\"Target\",\"url\":\"mtrip://deeplink?ap=mtrip://vcc\"}"
                + "]"), false, context);
        assertEquals(List.of("mtrip://expense", "https://agency.example", "mtrip://and_doc", "mtrip://deeplink?ap=mtrip://vcc"), urls(details));
    }

    @Test
    public void itemsHiddenByTheTripsFlagsStayOutAndAddItemsOnlySetsTheFlag() throws JSONException {
        TripDetails details = new TripDetails();
        // With these arguments none of the ten links stays; the add-items link leaves the list
        // empty too but sets legacyFlag.
        details.loadVisibleItems(false, false, false, false, true, true, new JSONArray("["
                + "{\"url\":\"mtrip://vcc\"},"
                + "{\"url\":\"mtrip://share\"},"
                + "{\"url\":\"mtrip://explore_map\"},"
                + "{\"url\":\"mtrip://contact\"},"
                + "{\"url\":\"mtrip://booking_options\"},"
                + "{\"url\":\"mtrip://journal\"},"
                + "{\"url\":\"mtrip://about_trip\"},"
                + "{\"url\":\"mtrip://tour_leader\"},"
                + "{\"url\":\"mtrip://other_travellers_overview\"},"
                + "{\"url\":\"mtrip://add_voyage_items\"}"
                + "]"), false, context);
        assertTrue(urls(details).isEmpty());
        assertTrue(details.legacyFlag);
    }

    @Test
    public void aLeadTravellerSeesTheOverviewAndASettingsLinkIsNoted() throws JSONException {
        TripDetails details = new TripDetails();
        // The role is set before loading; with it the overview link stays, and the settings link
        // both shows and sets hasSettingsLink.
        details.role = "lead_traveler";
        details.loadVisibleItems(false, false, false, false, false, true, new JSONArray("["
                + "{\"url\":\"mtrip://other_travellers_overview\"},"
                + "{\"url\":\"travelapp://settings\"}"
                + "]"), false, context);
        assertEquals(List.of("mtrip://other_travellers_overview", "travelapp://settings"), urls(details));
        assertTrue(details.hasSettingsLink);
    }
}
