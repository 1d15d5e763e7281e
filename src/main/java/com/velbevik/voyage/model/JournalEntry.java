/*
 * Models a journal item placed at a position and time, extending DatedGeoPoint. Instances are
 * built empty, from a POI, from a picked picture Uri, or as a copy. The Uri path takes position
 * and date from EXIF, falling back to the device location and the file time. Each constructor sets
 * a uuid from FileUtil.localPhotoKey, and equals and hashCode rely on that uuid, ignoring case.
 * setDateFromTimestamp keeps timestamp and dateText in step with the parent date.
 */
package com.velbevik.voyage.model;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.velbevik.helpers.ExifHelper;
import com.velbevik.location2.LocationCache;
import com.velbevik.poi.DatedGeoPoint;
import com.velbevik.poi.Poi;
import com.velbevik.poi.TravelerInfo;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.DateUtil;

import java.util.Date;

public final class JournalEntry extends DatedGeoPoint {
    public String caption;
    public boolean synced;
    public long createdAt;
    public int locationId;
    public String note;
    public int retryCount;
    public int serverId;
    public String photoPath;
    public String videoPath;
    public String remoteId;
    public String placeCode;
    public String dateText;
    public long updatedAt;
    public String uuid;
    public int tripId;
    public int typeId;
    public int placeType;
    public long timestamp;
    public String placeName;
    public int status;
    public int sourceId;
    public int kind;
    public String description;
    public String locationName;
    public String separator;
    public String title;

    /**
     * Ids and status default to -1, and kind defaults to 2.
     */
    public JournalEntry() {
        this.status = -1;
        this.note = "";
        this.photoPath = "";
        this.videoPath = "";
        this.caption = "";
        this.typeId = -1;
        this.tripId = -1;
        this.uuid = FileUtil.localPhotoKey();
        this.remoteId = null;
        this.serverId = -1;
        this.description = "";
        this.separator = "_";
        this.retryCount = 0;
        this.kind = 2;
    }

    /**
     * Same defaults as the no-argument constructor, but with the given kind and remoteId.
     */
    public JournalEntry(int kind, String remoteId) {
        this.status = -1;
        this.note = "";
        this.photoPath = "";
        this.videoPath = "";
        this.caption = "";
        this.typeId = -1;
        this.tripId = -1;
        this.uuid = FileUtil.localPhotoKey();
        this.remoteId = null;
        this.serverId = -1;
        this.description = "";
        this.separator = "_";
        this.retryCount = 0;
        this.kind = kind;
        this.remoteId = remoteId;
    }

    public JournalEntry(Poi poi, int kind, String remoteId) {
        this(kind, remoteId);
        if (poi != null) {
            this.sourceId = poi.subjectId;
            setLatitude(poi.getLatitude());
            setLongitude(poi.getLongitude());
            this.placeName = poi.localId2;
            this.typeId = poi.mtripId;
            this.caption = poi.name;
            this.placeCode = poi.categoryName;
            this.placeType = poi.categoryId;
            this.tripId = poi.shareId;
            // A blank picture or one already starting with "local" is kept as is; any other gets a
            // "local_" prefix, e.g. "abc.jpg" becomes "local_abc.jpg".
            if (TextUtils2.isBlank(poi.picture) || poi.picture.startsWith("local")) {
                this.photoPath = poi.picture;
            } else {
                this.photoPath = "local_" + poi.picture;
            }
            this.separator = poi.yelpFlag;
        }
        // Set even when poi is null, so every entry built here has a creation time.
        this.timestamp = new Date().getTime();
    }

    public JournalEntry(Uri uri, int kind, String remoteId, Activity activity) {
        this(kind, remoteId);
        Context appCtx = activity.getApplicationContext();
        androidx.exifinterface.media.ExifInterface exif = ExifHelper.openExif(uri, appCtx);
        org.mapsforge.geo.GeoPoint exifGeoPoint = exif != null ? new org.mapsforge.geo.GeoPoint(exif) : null;
        // EXIF coordinates are used only when present and in bounds.
        if (exifGeoPoint != null && exifGeoPoint.isInBounds()) {
            setFromLocation(exifGeoPoint.asLocation());
        } else {
            // No usable position in the picture: fall back to the last known device location
            Location userLocation = LocationCache.getInstance().getRecentLocation();
            if (userLocation != null) {
                setFromLocation(userLocation);
            }
        }
        Date date = ExifHelper.readExifDate(exif);
        if (date != null) {
            setDateFromTimestamp(DateUtil.convertTimeZone(date.getTime(), false));
        }
        boolean hasDate = this.date != null;
        // A date still missing after the EXIF step, e.g. a picture with no EXIF date, comes from
        // the file's timestamp instead.
        if (!hasDate) {
            setDateFromTimestamp(DateUtil.convertTimeZone(CommonUtils.getFileTimestamp(uri, activity), false));
        }
        this.photoPath = FileUtil.localPhotoFileName();
        // For kind 7 the video path is the new picture name with .png or .jpg swapped for .mp4,
        // e.g. "x.jpg" becomes "x.mp4".
        if (kind == 7) {
            this.videoPath = TextUtils2.emptyIfNull(this.photoPath).replace(".png", ".mp4").replace(".jpg", ".mp4");
        }
        applyLocation(appCtx);
    }

    /**
     * Copies the current traveller's position id and a label made of date of birth and phone
     * number joined by a space; with no traveller the entry is unchanged. Returns this for
     * chaining.
     */
    public final JournalEntry applyLocation(Context ctx) {
        TravelerInfo traveller = AppSettings.getInstance(ctx).getUserInfo(ctx);
        if (traveller == null) {
            return this;
        }
        this.locationId = traveller.position;
        this.locationName = String.format("%s %s", traveller.getDateOfBirth(ctx), traveller.getPhoneNumber(ctx));
        return this;
    }

    /**
     * The copy has kind 1 and a new uuid, so it never equals the source. sourceId keeps its fixed
     * default unless the source's is positive. Date, timestamp and note are not copied.
     */
    public JournalEntry(JournalEntry journalEntry) {
        this(1, journalEntry.remoteId);
        this.sourceId = 900002;
        setLatitude(journalEntry.getLatitude());
        setLongitude(journalEntry.getLongitude());
        this.placeName = journalEntry.placeName;
        this.typeId = journalEntry.typeId;
        this.caption = journalEntry.caption;
        this.placeCode = journalEntry.placeCode;
        this.placeType = journalEntry.placeType;
        this.photoPath = journalEntry.photoPath;
        this.videoPath = journalEntry.videoPath;
        this.locationId = journalEntry.locationId;
        this.locationName = journalEntry.locationName;
        if (journalEntry.sourceId > 0) {
            this.sourceId = journalEntry.sourceId;
        }
    }

    // -500 marks an unset coordinate
    public final boolean hasCoordinates() {
        return getLongitude() != -500.0d && getLatitude() != -500.0d;
    }

    @Override
    public final boolean equals(Object obj) {
        // Compares uuids ignoring case, which matches hashCode.
        if (obj instanceof JournalEntry) {
            return ((JournalEntry) obj).uuid.equalsIgnoreCase(this.uuid);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        if (this.uuid == null) {
            return 0;
        }
        int h = 0;
        // Each char is lower-cased before hashing, so uuids differing only in case hash alike,
        // e.g. "ab" and "AB" both give 31*97+98 = 3105.
        for (int i = 0; i < this.uuid.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(this.uuid.charAt(i)));
        }
        return h;
    }

    @Override
    public final void setDateFromTimestamp(long millis) {
        this.timestamp = millis;
        this.dateText = IsoDateFormats.newDefaultDateFormat().format(Long.valueOf(millis));
        super.setDateFromTimestamp(millis);
    }

    /**
     * True only for an entry not yet pushed (status 0 or below) and unchanged since creation; e.g.
     * the defaults, status -1 with createdAt and updatedAt both 0, give true.
     */
    public final boolean isUnsynced() {
        boolean isNotPushed = this.status <= 0;
        boolean createdNotUpdatedYet = this.createdAt == this.updatedAt;
        return isNotPushed && createdNotUpdatedYet;
    }
}
