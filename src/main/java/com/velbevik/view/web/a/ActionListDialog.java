/*
 * Shows a list of account and trip actions as DeepLink rows in a dialog pinned to the top-start
 * corner. loadItems decides which actions appear from the stored login data, the host activity,
 * the parent fragment and whether the current group has contact info. createViewHolder inflates
 * rows that ActionViewHolder binds to a translated title and an icon glyph. A tap hands the chosen
 * DeepLink to the parent fragment or the activity, whichever implements OnActionSelectedListener,
 * and then dismisses the dialog. Rows marked highlighted get their own view type.
 */
package com.velbevik.view.web.a;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.Ancillary;
import com.velbevik.poi.AncillaryInfo;
import com.velbevik.poi.GroupInfo;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.Typefaces;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BaseRecyclerAdapterFragment;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.web.LoginPromptDialog;
import com.tahiti.R;

import java.util.ArrayList;

public class ActionListDialog extends BaseRecyclerAdapterFragment  {

    /**
     * Implemented by the parent fragment or the host activity to receive the tapped action.
     */
    public interface  OnActionSelectedListener {
        void onActionSelected(DeepLink item);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Gravity top|start with zero offsets and margins puts the dialog flush in the corner
        // instead of centred.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.TOP | Gravity.START;
        wmlp.x = 0;   //x position
        wmlp.y = 0;   //y position
        wmlp.horizontalMargin = 0;
        wmlp.verticalMargin = 0;
        dialog.getWindow().setAttributes(wmlp);
        return dialog;
    }

    final class ActionViewHolder extends BaseRecyclerAdapterFragment.ItemViewHolder implements View.OnClickListener {
        public final TextView titleView;
        public final TextView iconView;
        private DeepLink item;

        @Override
        public void bind(Object itemData) {
            // A null item leaves the row's views with whatever text they held before.
            item = (DeepLink) itemData;

            if(item != null) {
                // The host activity must be a BaseMtripActivity. Its locale's language selects the
                // translation of the title.
                String phoneLanguage = ((BaseMtripActivity) getActivity()).getHelper().locale.getLanguage();
                titleView.setText(item.getTranslation(phoneLanguage));
                iconView.setText(item.symbol);
            }
        }

        public ActionViewHolder(View view) {

            super(view);

            titleView = view.findViewById(R.id.itemBtn1);

            Context context = view.getContext();
            titleView.setTextColor(ContextCompat.getColor(context,R.color.darkGreyColor));

            iconView = view.findViewById(R.id.iconITV);
            iconView.setTypeface(Typefaces.getAncillariesFont(context));
            iconView.setTextColor(ContextCompat.getColor(context,R.color.mainColor));

            view.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {

            // The parent fragment takes precedence over the activity. If neither implements the
            // listener, the tap only dismisses the dialog.
            if (getParentFragment() instanceof OnActionSelectedListener) {
                ((OnActionSelectedListener) getParentFragment()).onActionSelected(item);
            } else if (getActivity() instanceof OnActionSelectedListener) {
                ((OnActionSelectedListener) getActivity()).onActionSelected(item);
            }
            dismiss();
        }
    }

    @Override
    public final BaseRecyclerAdapterFragment.ItemViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return new ActionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_dialog_icon_text_row, parent, false));
    }

    @Override
    public final int getViewTypeForItem(BaseRecyclerAdapterFragment.ItemData object) {
        DeepLink link = ((DeepLink) object);
        // Highlighted links use view type 1, and all others, including null, use type 2. This only
        // takes effect because hasItemViewTypes returns true.
        return link != null && link.highlighted ?  1 : 2;
    }


    @Override
    public final int getLayoutId() {
        return R.layout.recycler_view_dialog_center_card;
    }


    @Override
    public final boolean hasItemViewTypes() {
        return true;
    }

    /**
     * Items are added in a fixed order, each only when its condition holds: booking link and
     * logout when login data exists, My Trips for a GuideVoyageActivity host or a
     * LoginPromptDialog parent, and Contact when the group has contact info.
     */
    @Override
    public final ArrayList<DeepLink> loadItems() {

        ArrayList<DeepLink> data = new ArrayList<>();
        DeepLink item = null;
        Context context = getContext();
        boolean hasMyTripsAction = false;

        if(AppSettings.hasLoginData(context))
        {

            SuggestionDao suggestionDao = SuggestionDao.getInstance(getContext());

            // If there is no "booking_page" ancillary, the item has a null name and an empty URL
            // before user placeholders are filled.
            Ancillary group = AncillaryInfo.getGroupAncillary("booking_page", false, suggestionDao);
            item = new DeepLink(R.id.action_my_magic_link);
            item.symbol = "+";

            item.name = group != null ? group.name : null;

            item.url = TripHelper.replaceUserPlaceholders(context, group != null && !TextUtils2.isBlank(group.url)  ? group.url : "");
            data.add(item);
        }



        if(getActivity() instanceof GuideVoyageActivity || getParentFragment() instanceof LoginPromptDialog) {

            // The singular "My trip" label is used only when both conditions hold, and the plural
            // label otherwise. The flag is then set true in any case, so that Contact is not
            // highlighted.
            if(getActivity() instanceof GuideVoyageActivity && getParentFragment() instanceof LoginPromptDialog) {
                hasMyTripsAction =  true;
            }

            item = new DeepLink(R.id.action_my_trips);
            item.symbol = "x";
            item.name = hasMyTripsAction ?  getString(R.string.My_trip) : getString(R.string.My_Trips);
            item.url = "mtrip://my_trips";
            item.highlighted = true;
            hasMyTripsAction = true;
            data.add(item);
        }

        SuggestionDao suggestionDao = SuggestionDao.getInstance(getContext());
        GroupInfo groupInfo = GroupInfo.loadCurrentGroup(suggestionDao);
        if(groupInfo != null && groupInfo.hasContactInfo()) {
            item = new DeepLink(R.id.action_contact);
            item.symbol = "\u00e0";
            item.name =getString(R.string.Contact);
            item.url = "mtrip://contact";
            // Contact is highlighted only when no My Trips item was added before it.
            item.highlighted = !hasMyTripsAction;
            data.add(item);
        }

        if(AppSettings.hasLoginData(context)) {
            item = new DeepLink(R.id.action_logout);
            item.symbol = "\u00a8";
            item.name = getString(R.string.Log_out);
            item.url = "mtrip://logout";
            data.add(item);
        }

        return data;
    }


}
