/*
 * Shows a grid of DeepLink entries, such as bottom navigation targets, in a translucent dialog.
 * showSelection packs the links, a starting index and a lock flag into the arguments. onCreate
 * reads the lock flag, and loadItems drops the links before the starting index. A tap either shows
 * a travelers-only message for browsable links when the dialog is locked, or checks in the
 * background whether the main voyage is pending booking, passes the link to DeepLinkHandler and
 * then dismisses.
 */
package com.velbevik.view.fragment.contact;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.tools.Typefaces;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BaseRecyclerAdapterFragment;
import com.velbevik.view.date.DeepLinkHandler;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.travel.TravelHelper;
import com.tahiti.R;

import java.util.ArrayList;

public class SelectionDialog extends BaseRecyclerAdapterFragment<DeepLink, BaseRecyclerAdapterFragment.ItemViewHolder<DeepLink>> {
    private boolean isLocked;

    /**
     * The style is set before show so that the translucent dialog style applies when the dialog is
     * created.
     */
    public static void showSelection(int idx, ArrayList<DeepLink> data, boolean isLock, FragmentManager manager) {
        DialogHelper.presentFragment(manager, SelectionDialog.class.toString());
        SelectionDialog dialog = new SelectionDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        Bundle args = new Bundle();
        args.putParcelableArrayList("KY_DATA", data);
        args.putInt("SELECTED_TAB_INDEX", idx);
        args.putBoolean("isLock", isLock);
        dialog.setArguments(args);

        dialog.show(manager, SelectionDialog.class.toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing arguments bundle counts as unlocked.
        isLocked = getArguments() != null && getArguments().getBoolean("isLock");
    }

    @Override
    public final ArrayList<DeepLink> loadItems() {
        final Bundle args = getArguments();
        final int selectedTabIndex = args.getInt("SELECTED_TAB_INDEX");
        final ArrayList<DeepLink> bottomNavItems = args.getParcelableArrayList("KY_DATA");
        if (bottomNavItems == null) {
            return new ArrayList<>();
        }
        // An index of zero or less returns the argument list itself, not a copy.
        if (selectedTabIndex <= 0) {
            return bottomNavItems;
        }

        // skip the items before the selected tab
        ArrayList<DeepLink> selectionItems = (ArrayList<DeepLink>) bottomNavItems.clone();
        if (selectionItems == null) {
            return new ArrayList<>();
        }
        final int originalDataSize = bottomNavItems.size();
        // Items are removed only when the list is longer than the index. Example: 5 links with
        // index 2 leave the last 3, while 2 links with index 3 leave both.
        for (int i = 0; originalDataSize > selectedTabIndex && i < selectedTabIndex; i++) {
            selectionItems.remove(0);
        }

        return selectionItems;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.recycler_view_dialog_center;
    }

    @Override
    public final ItemViewHolder createViewHolder(ViewGroup parent, int viewType) {
        final SelectionHolder holder = new SelectionHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_dialog_icon_text_row, parent, false));
        return holder;
    }

    @Override
    public final int getSpanCount() {
        // Returns 5 as the span count, for laying the rows out in columns.
        return 5;
    }

    final class SelectionHolder extends ItemViewHolder implements View.OnClickListener {

        private final TextView titleView;
        private final TextView iconView;
        /**
         * The main-colour tint is used for the icon and for book-new-trip titles, and the
         * dark-grey tint is used for all other titles.
         */
        private final ColorStateList selectedColor;
        private final ColorStateList normalColor;
        private DeepLink item;

        public SelectionHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.itemBtn1);
            final Context context = itemView.getContext();
            titleView.setTextColor(ContextCompat.getColor(context, R.color.darkGreyColor));

            iconView = itemView.findViewById(R.id.iconITV);
            iconView.setTypeface(Typefaces.getAncillariesFont(context));
            itemView.setOnClickListener(this);
            //@formatter:off
            selectedColor = ContextCompat.getColorStateList(context, R.drawable._txt_icon_main_color);
            normalColor = ContextCompat.getColorStateList(context, R.drawable._txt_icon_dark_gray_color);
            iconView.setTextColor(selectedColor);
            //@formatter:on
        }

        @Override
        public final void bind(Object data) {
            final DeepLink item = (DeepLink) data;
            this.item = item;

            // The title is translated using the language of the hosting BaseMtripActivity's
            // locale.
            final String language = ((BaseMtripActivity)getActivity()).getHelper().locale.getLanguage();
            titleView.setText(item.getTranslation(language));
            iconView.setText(item.symbol);
            titleView.setTextColor(item.isBookNewTrip() ? selectedColor: normalColor);
        }

        @Override
        public final void onClick(View v) {
            //@formatter:off
            if (isLocked && item != null && item.isBrowsable()) {
                TravelHelper.showTravelersOnlyMessage(getActivity());
                return;
            }
            AsyncRunner.runInBackground(new BackgroundTask() {
                @Override
                public final Object compute() {
                    // Checks in the background whether the main voyage is pending booking. The
                    // result is passed to DeepLinkHandler as isPendingTrip.
                    return VoyageQueries.isMainVoyagePendingBooking(false, SuggestionDao.getInstance(getContext()));
                }

                @Override
                public final void onResult(Object object) {
                    final Boolean isPendingTrip = (Boolean) object;
                    // If the activity is gone, the link is not handled and the dialog is not
                    // dismissed.
                    if (!isActivityGone()) {
                        if (item != null) {
                            // The holder's item is read again when the result arrives, so a rebind
                            // during the background check changes which link is handled.
                            final DeepLink item = SelectionHolder.this.item;
                            DeepLinkHandler.handleLink(isPendingTrip, item, (BaseMtripActivity) getActivity());
                        }
                        SelectionDialog.this.dismiss();
                    }
                }
            });
            //@formatter:on
        }
    }
}
