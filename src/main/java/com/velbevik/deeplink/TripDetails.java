/*
 * Holds the state of one trip screen on top of Voyage: settings flags, stops, images and the
 * filtered list of deep links to show. loadVisibleItems reads isTourLeader,
 * allowTravellersTracking, reviewed and role, so applySettings and the role should be set before
 * the list is built. setAttachments and setImages derive summary flags and a slide map from JSON
 * arrays. reset clears trip data for reuse.
 */
package com.velbevik.deeplink;

import android.content.Context;
import android.util.SparseArray;

import com.velbevik.dao.entity.Ancillary;
import com.velbevik.dao.entity2.Voyage;
import com.velbevik.poi.GroupInfo;
import com.velbevik.poi.TravelerInfo;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.DateUtil;
import com.velbevik.view.fragment.ImageFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

public final class TripDetails extends Voyage {
    public boolean allowTravellersTracking;
    public Ancillary firstStop;
    public Ancillary lastStop;
    public String tripCode;
    public GroupInfo tripItem;
    public boolean promptTravellersBeforeTracking;
    public String subtitle;
    public String shareUrl;
    public String manageFlightWebsite;
    public String detailText;
    public String publicUrl;
    public long locationFreshUntil;
    public SparseArray<ImageFragment.ImageArgs> slides;
    public final ArrayList<DeepLink> visibleItems = new ArrayList<DeepLink>();
    public boolean locationCached;
    public boolean onlineCheckInAllowed;
    public boolean hasSettingsLink = false;
    public boolean hasBeforeItems;
    public boolean hasAfterItems;
    public boolean needsUpdate = false;
    public boolean loaded = false;
    public boolean reviewed;
    @Deprecated
    public boolean legacyFlag;
    public boolean canEdit;
    public boolean pinned;
    public boolean archived;
    public boolean visible;
    public boolean canSkip;
    public boolean isTourLeader;
    public boolean pendingSync = false;
    public boolean closed = false;
    public boolean sortable = true;
    public boolean notified;
    public org.mapsforge.geo.GeoPoint lastLocation;
    public boolean canRoute;
    public boolean offline;
    public boolean expanded;
    public JSONArray attachments;

    /**
     * Records whether any attachment sits before or after the content; both flags are reset first,
     * and a null array leaves both false.
     */
    public final void setAttachments(JSONArray documents) {
        this.attachments = documents;
        this.hasBeforeItems = false;
        this.hasAfterItems = false;
        if (this.attachments == null) {
            return;
        }
        int i = 0;
        while (i < this.attachments.length()) {
            // Any position other than "before", including a missing one, counts as after. The loop
            // stops once both flags are true, e.g. positions [after, before, after] stop at index
            // 1.
            if ("before".equalsIgnoreCase(this.attachments.optJSONObject(i).optString("position"))) {
                this.hasBeforeItems = true;
            } else {
                this.hasAfterItems = true;
            }
            if (!this.hasBeforeItems || !this.hasAfterItems) {
                i++;
            } else {
                return;
            }
        }
    }

    public final boolean isMapAvailable() {
        if (this.firstStop == null || isEnded()) {
            return false;
        }
        if (TravelerInfo.isNotTravelerRole(this.role)) {
            return false;
        }
        return true;
    }

    public final boolean isEnded() {
        // The second travel date is taken as the end; with fewer than two dates or a null end, the
        // trip never counts as ended.
        return this.travelDates != null && this.travelDates.length >= 2 && this.travelDates[1] != null && this.travelDates[1].before(new Date());
    }

    public final boolean hasImages() {
        return this.slides != null && this.slides.size() > 0;
    }

    public final void setImages(JSONArray imagesArray) {
        this.slides = buildSlides(imagesArray);
    }

    /**
     * Keys are positions in the source array, so inactive images leave gaps: [active, inactive,
     * active] gives keys 0 and 2. A null array gives an empty map.
     */
    private static SparseArray<ImageFragment.ImageArgs> buildSlides(JSONArray images) {
        ImageFragment.ImageArgs args;
        SparseArray<ImageFragment.ImageArgs> result = new SparseArray<>();
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject obj = images.optJSONObject(i);
            if (obj.optBoolean("is_active")) {
                args = new ImageFragment.ImageArgs();
                args.pictureName = obj.optString("image_file_name");
                args.url = obj.optString("image_path");
                result.put(i, args);
            }
        }
        return result;
    }

    /**
     * Rebuilds visibleItems from the scanned link array, first checking validity and then applying
     * each display filter in turn. hasSettingsLink is recomputed on every call, but legacyFlag is
     * only ever set to true here.
     */
    public final void loadVisibleItems(boolean canValidateWebsite, boolean showContactCards, boolean showExplore, boolean showVirtualCard, boolean notCurrentTrip, boolean canAddVoyageItems, JSONArray scannedImages, boolean isScan, Context context) {
        boolean deeplinkValid;
        this.visibleItems.clear();
        this.hasSettingsLink = false;
        for (int index = 0; scannedImages != null && index < scannedImages.length(); index++) {
            DeepLink link = new DeepLink(isScan, scannedImages.optJSONObject(index));
            // Web links are always valid. For other links, the part before the first "?" must be a
            // known scheme in AppSettings. Without a query, article links pass and others must
            // match in full, and a "?" at index 0 falls to those branches.
            if (!link.url.startsWith("http")) {
                int pathIndex = link.url.indexOf("?");
                if (pathIndex > 0) {
                    deeplinkValid = AppSettings.getInstance(context).deeplinkSchemes.contains(link.url.substring(0, pathIndex));
                } else if (link.isArticle()) {
                    deeplinkValid = true;
                } else {
                    deeplinkValid = AppSettings.getInstance(context).deeplinkSchemes.contains(link.url);
                }
            } else {
                deeplinkValid = true;
            }
            if (deeplinkValid) {
                // Set for any valid settings link, even one the filters below drop.
                if ("travelapp://settings".equalsIgnoreCase(link.url) && !this.hasSettingsLink) {
                    this.hasSettingsLink = true;
                }
                // Share links are dropped for non-current trips, explore map links unless
                // showExplore is set, and tour leader links unless the user is tour leader and
                // tracking is allowed.
                if ((!link.isShare() || !notCurrentTrip) && (showExplore || !link.isExploreMap()) && (!link.isTourLeader() || (this.isTourLeader && this.allowTravellersTracking))) {
                    // The travellers overview is only shown to leading roles
                    if (link.isOtherTravellersOverview() && !"principal".equalsIgnoreCase(this.role) && !"lead_traveler".equalsIgnoreCase(this.role) && !"tour_leader".equalsIgnoreCase(this.role)) {
                        continue;
                    }
                    if (!link.isVcc() || showVirtualCard) {
                        // The add-items link is never listed and only sets legacyFlag. Links are
                        // also dropped for these cases: about-trip before review, journal links
                        // always, booking options without canValidateWebsite, one kind without a
                        // specific app package installed, and message-agency without
                        // canAddVoyageItems.
                        if (link.isAddVoyageItems()) {
                            this.legacyFlag = true;
                        } else if ((this.reviewed || !link.isAboutTrip()) && !link.isJournal() && (canValidateWebsite || !link.isBookingOptions()) && (!link.isConcurMobile() || CommonUtils.isPackageInstalled("com.concur.breeze", context)) && (canAddVoyageItems || !link.isMessageAgency())) {
                            if (!link.isContact()) {
                                this.visibleItems.add(link);
                            } else if (showContactCards) {
                                this.visibleItems.add(link);
                            }
                        }
                    }
                }
            }
        }
    }

    public final boolean isCachedFresh() {
        // Same as isLocationFresh plus locationCached. The current time, passed through
        // DateUtil.convertTimeZone, must not be past locationFreshUntil; reaching it exactly still
        // counts as fresh.
        return this.locationCached && this.lastLocation != null && this.lastLocation.isInBounds() && DateUtil.convertTimeZone(System.currentTimeMillis(), false) <= this.locationFreshUntil;
    }

    public final boolean isLocationFresh() {
        return this.lastLocation != null && this.lastLocation.isInBounds() && DateUtil.convertTimeZone(System.currentTimeMillis(), false) <= this.locationFreshUntil;
    }

    /**
     * shareUrl, detailText, attachments and all boolean flags keep their values; the slide map is
     * emptied before the field is dropped, so other holders of it also see it empty.
     */
    public final void reset() {
        this.visibleItems.clear();
        this.tripItem = null;
        this.subtitle = null;
        this.name = null;
        this.travelDates = null;
        this.publicUrl = null;
        this.tripCode = null;
        this.lastLocation = null;
        this.travelType = null;
        this.firstStop = null;
        this.lastStop = null;
        this.role = null;
        if (this.slides != null) {
            this.slides.clear();
        }
        this.slides = null;
    }

    public final void applySettings(JSONObject settingsJson) {
        // Missing keys give false, an empty publicUrl and creatorId 0.
        this.allowTravellersTracking = settingsJson.optBoolean("manage_allow_travellers_tracking");
        this.promptTravellersBeforeTracking = settingsJson.optBoolean("prompt_travellers_before_tracking_gps");
        this.onlineCheckInAllowed = settingsJson.optBoolean("user_can_online_check_in");
        this.isTourLeader = settingsJson.optBoolean("is_tour_leader");
        this.publicUrl = settingsJson.optString("public_url");
        this.creatorId = settingsJson.optInt("creator_id");
    }

    public final String getTripName() {
        // Returns an empty string, never null, when there is no trip item or it has no name.
        return this.tripItem != null ? TextUtils2.emptyIfNull(this.tripItem.name) : "";
    }
}
