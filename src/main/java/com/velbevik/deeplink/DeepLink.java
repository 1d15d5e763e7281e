package com.velbevik.deeplink;

import android.os.Parcel;
import android.os.Parcelable;

import com.velbevik.dao.entity.Ancillary;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseRecyclerAdapterFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeepLink extends BaseRecyclerAdapterFragment.ItemData implements android.os.Parcelable {
    public DeepLink(int type) {
        super(type);
        isFunctionality = true;
    }

    public DeepLink(int type, String url) {
        this(type);
        this.url = url;
    }

    /**
     * A null or empty object keeps the defaults, and isFunctionality stays true. Otherwise
     * isFunctionality is set to false when the key is absent. "document" is read as both an array
     * and an object. Whichever type it has, the other read gives null.
     */
    public DeepLink(boolean chatHidden, JSONObject object) {
        super(-1);
        isFunctionality = true;
        if ((object != null) && (object.length() > 0)) {
            this.chatHidden = chatHidden;
            documents = object.optJSONArray("document");
            isFunctionality = object.optBoolean("isFunctionality");
            name = object.optString("name");
            symbol = object.optString("symbol");
            translations = object.optJSONObject("translations");
            url = object.optString("url");

            if (TextUtils2.isBlank(url) && object.has("document")) {
                JSONObject document = object.optJSONObject("document");
                if ((document != null) && document.has("url")) {
                    url = "mtrip://and_doc";
                    presignedUrl = document.optString("presigned_url");
                    documentKey = "doc_" + document.optInt("id");
                }
            }
        }
    }

    private boolean chatHidden;
    private JSONObject translations;
    public JSONArray documents;
    public String name;
    public boolean highlighted;
    public String url, presignedUrl, documentKey, symbol;
    public boolean isFunctionality;

    /**
     * Reads name, symbol, url, documents, translations and the flag in the order writeToParcel
     * wrote them. The "" written for a null JSON value comes back as null. chatHidden,
     * highlighted, presignedUrl and documentKey are not in the parcel, so they keep their
     * defaults.
     */
    public DeepLink(Parcel in) {
        super(-1);
        isFunctionality = true;
        name = in.readString();
        symbol = in.readString();
        url = in.readString();
        try {
            String documentsString = in.readString();
            if (!TextUtils2.isBlank(documentsString))
                documents = new JSONArray(documentsString);
        } catch (Exception err) {
            // Malformed JSON is logged and the field stays null. Reading carries on, so the reads
            // that follow stay aligned.
            ExceptionReporter.logException(err, false);
        }

        try {
            String translateString = in.readString();
            if (!TextUtils2.isBlank(translateString))
                translations = new JSONObject(translateString);
        } catch (Exception err) {
            ExceptionReporter.logException(err, false);
        }
        isFunctionality = in.readInt() == 1;
    }

    public DeepLink(Ancillary ancillary) {
        super(-1);
        isFunctionality = true;
        url = ancillary.url;
        name = ancillary.name;
        symbol = ancillary.symbol;
    }

    public static final Parcelable.Creator<DeepLink> CREATOR =
        new Parcelable.Creator<DeepLink>() {
            @Override
            public DeepLink[] newArray(int p1) {
                return new DeepLink[p1];
            }

            @Override
            public DeepLink createFromParcel(Parcel p1) {
                return new DeepLink(p1);
            }
        };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any change to this order must be matched in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(symbol);
        out.writeString(url);
        out.writeString(documents != null ? documents.toString() : "");
        out.writeString(translations != null ? translations.toString() : "");
        out.writeInt(isFunctionality ? 1 : 0);
    }

    public boolean isExpense() {
        return "mtrip://expense".equalsIgnoreCase(url);
    }

    public boolean isBrowsable() {
        if (isChatSdk()) {
            return !chatHidden;
        } else {
            return url == null || (!isGuideDocuments() && !isContact() && !isBookingOptions() && !url.startsWith("http") &&
                   !isDeeplink() && !isArticle());
        }
    }

    public boolean isChatSdk() {
        return "mtrip://chatsdk".equalsIgnoreCase(url);
    }

    public boolean isGuideDocuments() {
        return "mtrip://guide_documents".equalsIgnoreCase(url);
    }

    public boolean isContact() {
        return "mtrip://contact".equalsIgnoreCase(url);
    }

    public boolean isBookingOptions() {
        return "mtrip://booking_options".equalsIgnoreCase(url);
    }

    public boolean isDeeplink() {
        return url.startsWith("mtrip://deeplink");
    }

    public boolean isArticle() {
        return url.startsWith("mtrip://article");
    }

    public boolean isShare() {
        return "mtrip://share".equalsIgnoreCase(url);
    }

    public boolean isShareWithoutSocial() {
        return "mtrip://share_no_social_network".equalsIgnoreCase(url);
    }

    public boolean isUmbrellaSso() {
        return "mtrip://umbrella_sso".equalsIgnoreCase(url);
    }

    public boolean isCertify() {
        return "mtrip://certify".equalsIgnoreCase(url);
    }

    public boolean isGetThere() {
        return "mtrip://getthere".equalsIgnoreCase(url);
    }

    public boolean isAtriisSso() {
        return "mtrip://atriis_sso".equalsIgnoreCase(url);
    }

    public boolean isClaireChat() {
        return "mtrip://claire_chat".equalsIgnoreCase(url);
    }

    /**
     * Falls back to name when translations is null, lacks the key or holds a blank value.
     */
    public String getTranslation(String key) {
        String translation = null;
        if (translations != null && translations.has(key)) {
            translation = translations.optString(key);
        }

        return !TextUtils2.isBlank(translation) ? translation : name;
    }

    public boolean isTourLeader() {
        return "mtrip://tour_leader".equalsIgnoreCase(url);
    }

    public boolean isOtherTravellersOverview() {
        return "mtrip://other_travellers_overview".equalsIgnoreCase(url);
    }

    public boolean isAddVoyageItems() {
        return "mtrip://add_voyage_items".equalsIgnoreCase(url);
    }

    public boolean isJournal() {
        return "mtrip://journal".equalsIgnoreCase(url);
    }

    /**
     * Case-sensitive prefix test on the scheme; needs a non-null url.
     */
    public boolean isConcurMobile() {
        return url.startsWith("concurmobile://");
    }

    public boolean isMessageAgency() {
        return url.startsWith("mtrip://message_agency");
    }

    /**
     * Called on url itself, so url must be non-null, unlike the literal-first comparisons.
     */
    public boolean isZendeskChat() {
        return url.equalsIgnoreCase("mtrip://zendesk_chat");
    }

    public boolean isZendeskChatAccount() {
        return url.equalsIgnoreCase("mtrip://zendesk_chat_account");
    }

    public boolean isAboutTrip() {
        return "mtrip://about_trip".equalsIgnoreCase(url);
    }

    /**
     * Static check on any string. A blank input is false, and the match is a case-sensitive
     * prefix.
     */
    public static boolean isWhatsAppLink(String urlRow) {
        return !TextUtils2.isBlank(urlRow) && urlRow.startsWith("https://wa.me/");
    }

    public boolean isImportTrip() {
        return "mtrip://import_trip".equalsIgnoreCase(url);
    }

    public boolean isExploreMap() {
        return "mtrip://explore_map".equalsIgnoreCase(url);
    }

    public boolean isVcc() {
        return "mtrip://vcc".equalsIgnoreCase(url);
    }

    public boolean isBookNewTrip() {
        return "mtrip://book_new_trip".equalsIgnoreCase(url);
    }
}
