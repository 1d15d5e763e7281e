/*
 * Shows the current group's contact options as a centred list dialog. loadItems reads the current
 * GroupInfo, parses its groupContacts JSON and turns each channel into ContactItem rows: a section
 * header followed by one detail row per entry, plus header-style rows for chats.
 * getViewTypeForItem sends header items to ContactHeaderHolder and all other items to
 * ContactDetailHolder. Each holder attaches its own click listener, which acts on the item the
 * holder last bound.
 */
package com.velbevik.view.fragment.contact;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.CurrencyInfo;
import com.velbevik.poi.GroupInfo;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.Typefaces;
import com.velbevik.util.UrlUtil;
import com.velbevik.view.BaseRecyclerAdapterFragment;
import com.velbevik.view.adapter.decorator.HeaderMarker;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

import java.util.ArrayList;

public class ContactMenuDialog extends BaseRecyclerAdapterFragment {

    /**
     * Passes the class name as the tag both to DialogHelper.presentFragment and to show, and the
     * arguments bundle is set empty.
     */
    public static void showContactMenu(FragmentManager manager) {
        DialogHelper.presentFragment(manager, ContactMenuDialog.class.toString());
        ContactMenuDialog dialog = new ContactMenuDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        dialog.show(manager, ContactMenuDialog.class.toString());
    }

    @Override
    public final ArrayList<ContactItem> loadItems() {
        final ArrayList<ContactItem> items = new ArrayList<>();
        final SuggestionDao dao = SuggestionDao.getInstance(getContext());
        final GroupInfo groupInfo = GroupInfo.loadCurrentGroup(dao);
        if (groupInfo == null || TextUtils2.isBlank(groupInfo.groupContacts)) {
            return items;
        }
        // Each row takes the next position number, headers included. For example, two phones give
        // header 1 and rows 2 and 3, and a WhatsApp header then takes 4.
        int sort = 1;
        try {
            org.json.JSONObject contactJson = new org.json.JSONObject(groupInfo.groupContacts);

            //@formatter:off
            // Phones
            org.json.JSONArray jsonArray = contactJson.optJSONArray("phone");
            // A missing array (optJSONArray returns null) or a blank one skips the whole section,
            // header included.
            if (!TextUtils2.isBlank(jsonArray)) {
                // The header's icon is passed as a literal string and is set on a text view by
                // ContactHeaderHolder.
                final ContactItem item = new ContactItem(getString(R.string.Phone), "/", sort++);
                items.add(item);
                for (int j = 0; j < jsonArray.length(); j++) {
                    // If an element is not a JSON object, jsonObject is null and the next call
                    // throws. The catch at the end then stops parsing and returns the rows built
                    // so far.
                    org.json.JSONObject jsonObject = jsonArray.optJSONObject(j);
                    final ContactItem item1 = new ContactItem(
                            jsonObject.optString("contact_label"),
                            "",
                            jsonObject.optString("contact_method"),
                            jsonObject.optString("contact_label"),
                            jsonObject.optString("contact_text"),
                            "phone",
                            "/",
                            sort++,
                            j == 0,
                            false,
                    false);
                    items.add(item1);
                }
            }

            // WhatsApp
            org.json.JSONArray jsonArrayWh = contactJson.optJSONArray("whatsapp");
            if (!TextUtils2.isBlank(jsonArrayWh)) {
                final ContactItem item = new ContactItem(getString(R.string.WhatsApp), "Æ", sort++);
                items.add(item);
                for (int j = 0; j < jsonArrayWh.length(); j++) {
                    org.json.JSONObject jsonObject = jsonArrayWh.optJSONObject(j);
                    final ContactItem item1 = new ContactItem(
                            jsonObject.optString("contact_label"),
                            "",
                            jsonObject.optString("contact_method"),
                            jsonObject.optString("contact_label"),
                            jsonObject.optString("contact_text"),
                            "whatsapp",
                            "Æ",
                            sort++,
                            j == 0,
                            false,
                        false);
                    items.add(item1);
                }
            }


            // SMS
            org.json.JSONArray jsonArraySms = contactJson.optJSONArray("sms");
            if (!TextUtils2.isBlank(jsonArraySms)) {
                final ContactItem item = new ContactItem(getString(R.string.SMS), "C", sort++);
                items.add(item);
                for (int j = 0; j < jsonArraySms.length(); j++) {
                    org.json.JSONObject jsonObject = jsonArraySms.optJSONObject(j);
                    final ContactItem item1 = new ContactItem(
                            j==0 ? getString(R.string.SMS) : "",
                            "",
                            jsonObject.optString("contact_method"),
                            jsonObject.optString("contact_label"),
                            jsonObject.optString("contact_text"),
                            "sms",
                            "C",
                            sort++,
                            j == 0,
                    false,
                    false);
                    items.add(item1);
                }
            }

            // Email
            org.json.JSONArray jsonArrayContact = contactJson.optJSONArray("email");
            if (!TextUtils2.isBlank(jsonArrayContact)) {
                final ContactItem item = new ContactItem(getString(R.string.Email), getString(R.string.emailIcon), sort++);
                items.add(item);
                for (int j = 0; j < jsonArrayContact.length(); j++) {
                    org.json.JSONObject jsonObject = jsonArrayContact.optJSONObject(j);
                    final ContactItem item1 = new ContactItem(
                            j==0 ? getString(R.string.Email) : TextUtils2.emptyIfNull(jsonObject.optString("contact_label")),
                            "",
                            jsonObject.optString("contact_method"),
                            jsonObject.optString("contact_label"),
                            jsonObject.optString("contact_text"),
                            "email",
                            getString(R.string.emailIcon),
                            sort++,
                            j == 0,
                            false,
                    false);
                    items.add(item1);
                }
            }

            // Website
            org.json.JSONArray jsonArrayWebsite = contactJson.optJSONArray("website");
            // Unlike the other sections this checks only for null, so an empty website array still
            // adds the Website header with no rows.
            if (jsonArrayWebsite != null) {
                CurrencyInfo defaultCurrency = CurrencyInfo.getDefaultCurrency(dao);
                String destinationId = VoyageQueries.getMainVoyageIdentifier(dao);
                // With no default currency, an empty currency name is passed to the placeholder
                // replacement.
                String currencyName = (defaultCurrency != null ? defaultCurrency.name : "");

                final ContactItem headerItem = new ContactItem(getString(R.string.Website), getString(R.string.webSiteIcon), sort++);
                items.add(headerItem);
                for (int j = 0; j < jsonArrayWebsite.length(); j++) {
                    org.json.JSONObject jsonObject = jsonArrayWebsite.optJSONObject(j);
                    // Template placeholders in the URL are filled from the currency name and the
                    // main voyage id before the URL is stored as the method.
                    String data = TripHelper.replaceTemplatePlaceholders(jsonObject.optString("contact_method"),
                            currencyName, destinationId, getContext());

                    final ContactItem item1 = new ContactItem(
                            j==0 ? getString(R.string.Website) :  TextUtils2.emptyIfNull(jsonObject.optString("contact_label")),
                            UrlUtil.authorityOf(data),
                            data,
                            jsonObject.optString("contact_label"),
                            jsonObject.optString("contact_text"),
                            "website",
                            getString(R.string.webSiteIcon),
                            sort++,
                            j == 0,
                    false,
                    false);
                    items.add(item1);
                }
            }

            // Zendesk Chat
            org.json.JSONArray jsonZendeskChat = contactJson.optJSONArray("zendesk_chat");
            // Chat entries add no section header. Each one is itself a highlighted header row, so
            // it uses ContactHeaderHolder and ContactHeaderClickListener.
            if (!TextUtils2.isBlank(jsonZendeskChat)) {
                for (int j = 0; j < jsonZendeskChat.length(); j++) {
                    org.json.JSONObject jsonObject = jsonZendeskChat.optJSONObject(j);
                    final ContactItem item1 = new ContactItem(
                            jsonObject.optString("contact_label"),
                            "",
                            jsonObject.optString("contact_method"),
                            jsonObject.optString("contact_label"),
                            jsonObject.optString("contact_text"),
                            "zendesk_chat",
                            "\ue049",
                            sort++,
                            j == 0,
                            true,
                            true);
                    items.add(item1);
                }
            }

            // Messenger Chat
            final org.json.JSONObject messengerContact = contactJson.optJSONObject("messenger");
            // Messenger is read as a single object, not an array, and adds exactly one
            // highlighted header row when present.
            if (messengerContact != null) {
            final ContactItem item1 = new ContactItem(
                    messengerContact.optString("contact_label"),
                    "",
                    messengerContact.optString("contact_method"),
                    messengerContact.optString("contact_label"),
                    messengerContact.optString("contact_text"),
                    "messenger",
                    getString(R.string.smoochIcon),
                    sort++,
                    true,
                    true,
                    true);
            items.add(item1);
            }
        } catch (Exception ex) {
            // Any parse or lookup failure is logged without being rethrown, and the rows built
            // before the failure are still returned.
            ExceptionReporter.logException(ex, false);
        }
        return items;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.recycler_view_dialog_center;
    }

    @Override
    public final ItemViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // View type 0 is produced by getViewTypeForItem for header items. Any other value gets a
        // detail row.
        if (viewType == 0) {
            return new ContactHeaderHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_group_contact_menu_header, parent, false));
        } else {
            return new ContactDetailHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_group_contact_menu, parent, false));
        }
    }

    @Override
    public final boolean isDividerEnabled() {
        return true;
    }

    @Override
    public final boolean hasItemViewTypes() {
        return true;
    }

    @Override
    public final int getViewTypeForItem(ItemData data) {
        ContactItem item = (ContactItem) data;
        // A null item is treated as a detail row, type 1.
        return (item != null && item.isHeader ? 0 : 1);
    }

    /**
     * Renders section headers and highlighted chat rows. It caches fonts and the background colour
     * once per holder and registers its click listener in the constructor.
     */
    public final class ContactHeaderHolder extends ItemViewHolder implements HeaderMarker {

        private final TextView sectionTitleView;
        private final TextView iconView;
        private final TextView chevronView;
        private final Typeface iconTypeface;
        private final Typeface titleTypeface;
        private final int backgroundColor;

        ContactItem item;

        public ContactHeaderHolder(View itemView) {
            super(itemView);
            sectionTitleView = itemView.findViewById(R.id.group_contact_section_title_Tv);
            iconView = itemView.findViewById(R.id.iconITV);
            chevronView = itemView.findViewById(R.id.chevronTV);
            iconTypeface = Typefaces.getAncillariesFont(itemView.getContext());
            titleTypeface = Typefaces.getMtripFont(itemView.getContext());
            backgroundColor = ContextCompat.getColor(itemView.getContext(), R.color.MainBackGroundcolor);
            itemView.setOnClickListener(new ContactHeaderClickListener(ContactMenuDialog.this, this));
        }

        @Override
        public final void bind(Object data) {
            final ContactItem iItem = (ContactItem) data;
            // The item is stored so that ContactHeaderClickListener can read it on the next tap.
            item = iItem;
            sectionTitleView.setText(TextUtils2.emptyIfNull(iItem.title));
            iconView.setText(iItem.icon);
            // Chat types use the ancillaries icon font. All other headers use the app's title font
            // for their icon text.
            if ("messenger".equalsIgnoreCase(iItem.type) || "zendesk_chat".equalsIgnoreCase(iItem.type) || "zendesk_chat_account".equalsIgnoreCase(iItem.type)) {
                iconView.setTypeface(iconTypeface);
            } else {
                iconView.setTypeface(titleTypeface);
            }
            // Highlighting switches between a selectable drawable background and the plain
            // background colour, and also controls whether the chevron is shown.
            if (iItem.isHighlighted) {
                itemView.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection);
            } else {
                itemView.setBackgroundColor(backgroundColor);
            }
            chevronView.setVisibility(iItem.isHighlighted ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SMS and WhatsApp rows show only their label. ContactDetailHolder hides their content line.
     */
    private static boolean isMessagingType(String type) {
        return "sms".equalsIgnoreCase(type) || "whatsapp".equalsIgnoreCase(type);
    }

    /**
     * Renders one contact entry. Its click listener reads the item field that bind sets.
     */
    final class ContactDetailHolder extends ItemViewHolder {

        ContactItem item;
        final TextView contentView;
        final TextView titleView;

        public ContactDetailHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.group_contact_item_content_tv);
            titleView = itemView.findViewById(R.id.group_contact_item_title_tv);
            itemView.setOnClickListener(new ContactDetailClickListener(ContactMenuDialog.this, this));
        }

        @Override
        public final void bind(Object data) {
            ContactItem iItem = (ContactItem) data;
            item = iItem;
            // These five types show the label as the title and the display text as the content.
            // Any other type shows only the title, in the content view.
            boolean hide = "phone".equalsIgnoreCase(iItem.type)
                    || "email".equalsIgnoreCase(iItem.type)
                    || "website".equalsIgnoreCase(iItem.type )
                    || isMessagingType(iItem.type);
            if (hide) {
                if (TextUtils2.isBlank(iItem.label)) {
                    titleView.setVisibility(View.GONE);
                } else {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(iItem.label);
                }
                // Example: an email row with a blank subtitle shows its method, but an SMS row
                // never shows content, even when the method is set.
                if (TextUtils2.isBlank(iItem.getDisplayText()) || isMessagingType(iItem.type)) {
                    contentView.setVisibility(View.GONE);
                } else {
                    contentView.setVisibility(View.VISIBLE);
                    contentView.setText(iItem.getDisplayText());
                }
            } else {
                titleView.setVisibility(View.GONE);
                // The title view is hidden for these other types and the item's title is shown in
                // the content view instead.
                if (TextUtils2.isBlank(iItem.title)) {
                    contentView.setVisibility(View.GONE);
                } else {
                    contentView.setVisibility(View.VISIBLE);
                    contentView.setText(iItem.title);
                }
            }
        }
    }

    /**
     * Holds one list row. The short constructor builds a section header, and the long one builds
     * entries and chat headers. Type decides both rendering and click behaviour.
     */
    public static final class ContactItem extends ItemData {

        final String method;
        final String label;
        final String text;
        final String subtitle;
        final String type;
        final String title;
        final String icon;
        final boolean isFirst;
        final boolean isHeader;
        final boolean isHighlighted;

        ContactItem(String title, String icon, int viewPosition) {
            // Section headers get empty method, label, text, subtitle and type, with isHeader true
            // and no highlight.
            this(title, "", "", "", "", "", icon, viewPosition, false, true, false);
        }

        ContactItem(String title, String subtitle, String method, String label, String text, String type, String icon, int viewPosition, boolean isFirst,
                    boolean isHeader, boolean isHighlighted) {
            super(viewPosition);
            this.method = method;
            this.label = label;
            this.type = type;
            this.title = title;
            this.icon = icon;
            this.isFirst = isFirst;
            this.text = text;
            this.subtitle = subtitle;
            this.isHeader = isHeader;
            this.isHighlighted = isHighlighted;
        }

        final String getDisplayText() {
            // Returns the subtitle unless it is blank, in which case it returns the method.
            // Website rows get the URL authority, other rows their raw method.
            return TextUtils2.defaultIfBlank(subtitle, method);
        }
    }
}
