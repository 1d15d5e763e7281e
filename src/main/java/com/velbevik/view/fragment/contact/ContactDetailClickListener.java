/*
 * Handles a tap on a contact detail row of ContactMenuDialog. It reads the ContactItem that the
 * row's holder last bound and picks an action from the item's type: send an SMS, open a wa.me
 * link, start a chat, hand a website link to a parent LoginPromptDialog, or fall back to
 * CommonUtils.openContact. Every tap on a bound row then logs a view_item analytics event. The
 * holder's item is set only by bind, so a tap on a row that was never bound does nothing.
 */
package com.velbevik.view.fragment.contact;

import android.os.Bundle;
import android.view.View;

import com.velbevik.deeplink.DeepLink;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.CommonUtils;
import com.velbevik.util.PhoneUtil;
import com.velbevik.util.UrlUtil;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.date.DeepLinkHandler;
import com.velbevik.view.web.LoginPromptDialog;

/**
 * One instance is created per ContactDetailHolder, and it keeps that holder, so the item it acts
 * on is whatever the holder shows at click time.
 */
final class ContactDetailClickListener implements View.OnClickListener {

    private final ContactMenuDialog dialog;
    private final ContactMenuDialog.ContactDetailHolder holder;

    public ContactDetailClickListener(ContactMenuDialog dialog, ContactMenuDialog.ContactDetailHolder holder) {
        this.dialog = dialog;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        // The item is read from the holder on each click rather than captured at construction, so
        // a recycled holder acts on its current binding.
        if (holder.item != null) {
            // target starts as the raw contact method and is what analytics records, unless a
            // branch below replaces it.
            String target = holder.item.method;
            String type = holder.item.type;
            boolean requestPermission = false;
            // All type checks ignore case, so "SMS" and "sms" take the same branch.
            if ("sms".equalsIgnoreCase(holder.item.type)) {
                CommonUtils.sendSmsIntent("sms:" + PhoneUtil.formatPhone(holder.item.method), holder.item.text, (BaseMtripActivity) dialog.getActivity());
            } else if ("whatsapp".equalsIgnoreCase(holder.item.type)) {
                target = String.format("https://wa.me/%s", PhoneUtil.formatPhone(holder.item.method));
                CommonUtils.openContact(holder.item.type, target, (BaseMtripActivity) dialog.getActivity());
            } else if ("zendesk_chat".equalsIgnoreCase(holder.item.type)) {
                // The two chat branches and the messenger branch dismiss the dialog at once,
                // before analytics is logged.
                DeepLinkHandler.refreshTripData(false, (BaseMtripActivity) dialog.getActivity());
                dialog.dismiss();
            } else if ("zendesk_chat_account".equalsIgnoreCase(holder.item.type)) {
                DeepLinkHandler.openZendeskChat((BaseMtripActivity) dialog.getActivity());
                dialog.dismiss();
            } else if ("messenger".equalsIgnoreCase(holder.item.type)) {
                dialog.getActivity();
                dialog.dismiss();
            } else if ("website".equalsIgnoreCase(holder.item.type) && dialog.getParentFragment() instanceof LoginPromptDialog) {
                ((LoginPromptDialog)dialog.getParentFragment()).onActionSelected(new DeepLink(2430988, holder.item.method));
                // This flag is set only on this path, and it delays dismissal until after the
                // analytics event below has been logged.
                requestPermission = true;
            } else {
                // Every other type goes here, including phone and email, and website rows whose
                // parent fragment is not a LoginPromptDialog.
                CommonUtils.openContact(holder.item.type, holder.item.method, (BaseMtripActivity) dialog.getActivity());
            }

            // Because case is ignored this also matches "website", so website taps are logged by
            // host instead of full URL.
            if ("webSite".equalsIgnoreCase(type)) {
                target = UrlUtil.extractHost(holder.item.method, true);
            }
            // The item id and item name both carry the same target value, and the category joins a
            // fixed prefix with the raw type, for example customer_service__email.
            final Bundle analyticsArgs = new BundleBuilder()
                    .putString("item_id", target)
                    .putString("item_name", target)
                    .putString("item_category", "customer_service__" + type)
                    .bundle;

            AnalyticsHelper.logEvent2(view.getContext(), "view_item", analyticsArgs);

            // Dismissal happens only after logging, because logging reads the context from the
            // clicked view.
            if (requestPermission) {
                dialog.dismiss();
            }
        }
    }
}
