/*
 * Holds one message-centre notification as read from a Firestore document, plus a free-form Data
 * map that the helper methods read for risk-alert flags and levels, advice category, link URL,
 * transport id and voyage id. The type string picks the icon. The Data entries pick the text
 * colour and the additional text. compare orders two messages by creation date. areItemsTheSame
 * and areContentsTheSame compare two messages by snapshot id alone or by all stored fields. For
 * links with the POI prefix, setPoiName must run before getAdditionalText, or that text stays
 * empty.
 */
package com.velbevik.view.fragment.travel.notification.model;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.firebase.firestore.ServerTimestamp;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.poi.Poi;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.comparators.DateComparator;
import com.tahiti.R;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * When a document is turned into this object, Firestore skips any document field that has no
 * matching property here instead of failing.
 */
@IgnoreExtraProperties
public class NotificationMessage {

    public static final String MESSAGE_CENTER_MESSAGE_TYPE_CONTEXTUAL_NOTIFICATION = "contextual_notification";
    public static final String MESSAGE_CENTER_MESSAGE_TYPE_FLIGHT = "flight";
    public static final String MESSAGE_CENTER_MESSAGE_TYPE_TRAIN = "train";
    public static final String MESSAGE_CENTER_MESSAGE_TYPE_VOYAGE = "voyage";

    public static final String MESSAGE_CENTER_MESSAGE_TYPE_RISKALERT = "risk_alert";

    public static final String MESSAGE_CENTER_MESSAGE_TYPE_DEFAULT = "default";

    public String nid; // message ID

    public String Body; // the message body

    public boolean deleted; // marked as deleted message

    /**
     * Firestore fills this with the server's time when the object is written while the field is
     * null.
     */
    @ServerTimestamp
    public Date createdAt; // the message createdAt date

    public String type; // one of the MESSAGE_CENTER_MESSAGE_TYPE_* constants (above)

    /**
     * When null, every reader below returns its fallback: -1, an empty string or null.
     */
    public Map<String, Object> Data = null; // contains additional data - eg. risk_alert, risk_level, advice_category, url

    public boolean read; // marked as read message

    /**
     * A message that is not a risk alert gets level -1, so it falls to the main colour.
     */
    public int getRiskAlertTextColor(Context context) {
        return getRiskAlertTextColor(getRiskAlertLevel(), context);
    }

    /**
     * Kept outside the public fields and set through the setter. areItemsTheSame depends on it
     * being set.
     */
    private String documentSnaphotId;

    /**
     * Returns -1 unless risk_alert is true. Otherwise risk_level is parsed, with -1 when it cannot
     * be read as an int.
     */
    private int getRiskAlertLevel() {
        if (Data == null || !TextUtils2.toBoolean(Data.get("risk_alert"))) return -1;

        return TextUtils2.toInt(Data.get("risk_level"), -1);
    }

    public String getDocumentSnaphotId() {
        return documentSnaphotId;
    }

    public void setDocumentSnaphotId(String documentSnaphotId) {
        this.documentSnaphotId = documentSnaphotId;
    }

    /**
     * Return icon for each notification type
     */
    public String getIcon() {
        // A blank type, or one matching no constant, falls through to the last return.
        if (!TextUtils2.isBlank(type)) {
            switch (type) {
                case MESSAGE_CENTER_MESSAGE_TYPE_VOYAGE:
                case MESSAGE_CENTER_MESSAGE_TYPE_CONTEXTUAL_NOTIFICATION:
                case MESSAGE_CENTER_MESSAGE_TYPE_DEFAULT: // default notification
                    // Voyage, contextual and default messages share one icon.
                    return "‹";

                case MESSAGE_CENTER_MESSAGE_TYPE_FLIGHT:
                    return "Ā";

                case MESSAGE_CENTER_MESSAGE_TYPE_TRAIN:
                    return "Ǎ";

                case MESSAGE_CENTER_MESSAGE_TYPE_RISKALERT:
                    return "Ğ";
            }
        }
        return "r";
    }

    /**
     * A null other message counts as smaller, so this returns 1. A message with a date ranks above
     * one without. The arguments are passed other-first, so the result is the reverse of
     * compareDates(this, other).
     */
    public int compare(NotificationMessage otherNM) {
        if (otherNM == null) return 1;
        if ((this.createdAt == null) && (otherNM.createdAt == null)) {
            return 0;
        } else if (otherNM.createdAt == null) {
            return 1;
        } else if (this.createdAt == null) {
            return -1;
        }

        return DateComparator.compareDates(otherNM.createdAt, this.createdAt);
    }

    /**
     * Strings are compared ignoring case, and null counts as empty, so a null nid equals an empty
     * one. Dates and the Data map use equals, and each side must be null or both non-null.
     */
    public boolean areContentsTheSame(NotificationMessage other) {
        return TextUtils2.emptyIfNull(documentSnaphotId).equalsIgnoreCase(TextUtils2.emptyIfNull(other.documentSnaphotId)) &&
                TextUtils2.emptyIfNull(nid).equalsIgnoreCase(TextUtils2.emptyIfNull(other.nid)) &&
                TextUtils2.emptyIfNull(type).equalsIgnoreCase(TextUtils2.emptyIfNull(other.type)) &&
                TextUtils2.emptyIfNull(Body).equalsIgnoreCase(TextUtils2.emptyIfNull(other.Body)) &&
                deleted == other.deleted &&
                (createdAt == null ? other.createdAt == null : createdAt.equals(other.createdAt)) &&
                read == other.read &&
                (Data == null ? other.Data == null : Data.equals(other.Data));
    }

    /**
     * Only the snapshot id is used, ignoring case. The other fields may differ.
     */
    public boolean areItemsTheSame(NotificationMessage other) {
        return documentSnaphotId.equalsIgnoreCase(other.documentSnaphotId);
    }

    /**
     * extract additional text of the notification
     */
    public String getAdditionalText(Context context) {
        if (Data == null) return "";
        // For a risk alert, the advice category replaces any URL-based text.
        if (TextUtils2.toBoolean(Data.get("risk_alert"))) {
            return getAdviceCategoryTranslation(TextUtils2.toStringOrEmpty(Data.get("advice_category")), context);
        }

        String u = TextUtils2.toStringOrEmpty(Data.get("url"));

        try {

            // POI links return the name cached by setPoiName. Before that call it is null, so the
            // result is empty.
            if (u.startsWith("mtrip://poi/")) {
                return TextUtils2.emptyIfNull(poiName);
            }

            // For any other URL the host is shown. An empty or host-less string gives a null host,
            // so the method ends with an empty result.
            Uri hosting = Uri.parse(u);

            String hostName = hosting.getHost();
            if (!TextUtils2.isBlank(hostName)) {
                return hostName;
            }
        } catch (Exception e) {
            // A parse failure is logged and the method returns empty text.
            ExceptionReporter.logException(e, false);
        }
        return "";
    }

    /**
     * Filled only by setPoiName. It keeps its old value when the URL no longer has the POI prefix.
     */
    private String poiName;

    /**
     * Get the translation for each risk alert category
     */
    public static String getAdviceCategoryTranslation(String category, Context context) {
        // The three known categories become localised strings in upper case. Any other value is
        // returned upper-cased as it is, so "transport" gives "TRANSPORT".
        switch (category) {
            case "security":
                return context.getString(R.string.security).toUpperCase();
            case "health":
                return context.getString(R.string.health).toUpperCase();
            case "environment":
                return context.getString(R.string.environment).toUpperCase();
            default:
                return category.toUpperCase();
        }
    }

    public int getTransportId() {
        // Returns -1 when there is no Data or the value cannot be parsed.
        if (Data == null) return -1;
        return TextUtils2.toInt(Data.get("transport_id"), -1);
    }

    public int getVoyageId() {
        if (Data == null) return -1;
        return TextUtils2.toInt(Data.get("voyage_id"), -1);
    }

    /**
     * A new JSONObject is built from the map on every call. Returns null when there is no Data.
     */
    public JSONObject getJSONData() {
        if (null == Data) return null;

        return new JSONObject(Data);
    }

    public void setPoiName(DatabaseAccess databaseAccess) {
        String dataUrl = getDataUrl();
        if (dataUrl.startsWith("mtrip://poi/")) {
            // substring(12) drops the 12-character prefix checked above, leaving the id: prefix
            // plus "42" gives 42, and non-numeric text gives -1 for the lookup.
            poiName = Poi.getPoiFieldById(TextUtils2.toInt(dataUrl.substring(12), -1), databaseAccess);
        }
    }

    public String getDataUrl() {
        if (Data == null) return "";
        return TextUtils2.toStringOrEmpty(Data.get("url"));
    }

    /**
     * Levels 0 and below, including the -1 fallback, use the main colour. Level 1 is green, 2 and
     * 3 are orange, and 4 and up are red; for example, 3 gives orange.
     */
    public static int getRiskAlertTextColor(int riskLevel, Context context) {
        int color;
        if (riskLevel > 0) {
            if (riskLevel <= 1) {
                color = ContextCompat.getColor(context, R.color.risk_alert_green);
            } else if (riskLevel <= 3) {
                color = ContextCompat.getColor(context, R.color.risk_alert_orange);
            } else {
                color = ContextCompat.getColor(context, R.color.risk_alert_red);
            }
        } else {
            color = ContextCompat.getColor(context, R.color.mainColor);
        }
        return color;
    }
    /**
     * A single comparator instance shared by all callers.
     */
    public static final DateComparator dateComparator = new DateComparator();


}
