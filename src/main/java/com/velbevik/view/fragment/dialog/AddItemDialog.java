/*
 * Shows a full-screen list of ways to add an item to the current trip, grouped under header rows
 * for email forwarding, calendar import and manual adding. buildItems reads the main trip, its
 * group and the account, fills the tripEmail, userEmail, startDate and endDate fields and returns
 * the rows. ItemAdapter turns each row into a header, email or action view, chosen by the row's
 * key. A tapped action key goes to an ItemSelectionListener on the parent fragment or the
 * activity, the calendar key opens CalendarEventPicker with the stored dates, and the email row
 * copies the forwarding address on a background task. EmailViewHolder reads the fields that
 * buildItems set, so the rows must be built before the holders are created.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.GroupInfo;
import com.velbevik.poi.Subject;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.deeplink.TripDetails;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.Typefaces;
import com.velbevik.util.DateUtil;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.calendar.CalendarEventPicker;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The list content comes from loadData and the adapter from createAdapter, both overridden from
 * RecyclerListDialog.
 */
public class AddItemDialog extends RecyclerListDialog {

    /**
     * Forwarding address of the current group, and the value shown to the user as the sending
     * address. Both stay null until buildItems finds a trip, and onDestroy clears them again.
     */
    private String tripEmail;
    private String userEmail;
    /**
     * Trip date bounds in epoch milliseconds, passed to CalendarEventPicker. They stay 0 when the
     * trip has no travelDates.
     */
    private long startDate;
    private long endDate;

    @Override
    protected final RecyclerView.Adapter createAdapter(Object object_data) {

        // The cast relies on the object being the ArrayList that loadData returned.
        @SuppressWarnings("unchecked")
        ArrayList<AddItemDialog.ListItem> items = (ArrayList<AddItemDialog.ListItem>) object_data;
        return new ItemAdapter(items);
    }

    @Override
    protected final Object loadData() {
        return buildItems();
    }

    /**
     * Shows the dialog unless a fragment with this class's tag is already attached, so repeated
     * calls do not stack copies. If the lookup itself throws, the error is logged and the dialog
     * is still shown.
     */
    public static void showIfNew(final FragmentManager fragmentManager) {
        try {
            if (fragmentManager.findFragmentByTag(AddItemDialog.class.toString()) != null) {
                return;
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        showDialog(fragmentManager);
    }

    public static void showDialog(final FragmentManager fragmentManager) {

        // The same class-name tag is used here, in show and in showIfNew, which is what lets
        // showIfNew find an existing instance.
        DialogHelper.presentFragment(fragmentManager, AddItemDialog.class.toString());
        AddItemDialog dialog = new AddItemDialog();

        // Uses a full-screen dialog theme; the arguments bundle is left empty.
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        dialog.setArguments(args);
        dialog.show(fragmentManager, AddItemDialog.class.toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The list may not exist yet when the dialog is created, so the opaque white background
        // (ARGB 0xFFFFFFFF) is applied only if it does.
        if (recyclerView != null) {
            recyclerView.setBackgroundColor(0xFFFFFFFF);
        }

        return dialog;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The back button dismisses this dialog through CloseClickListener.
        view.findViewById(R.id.backBtn).setOnClickListener(new CloseClickListener(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        tripEmail = null;
        userEmail = null;
    }

    @Override
    public final void onLoaderReset(androidx.loader.content.Loader event) {

        // Detaches the adapter when the loader data is reset, but leaves the view alone once the
        // activity is gone.
        if (recyclerView != null && !isActivityGone()) {
            recyclerView.setAdapter(null);
        }
    }

    /**
     * Builds the list of the items shown by the RecyclerView.
     */
    private ArrayList<AddItemDialog.ListItem> buildItems() {

        ArrayList<AddItemDialog.ListItem> items = new ArrayList<>();
        // Row ids count up from 1 in insertion order. With every section present they run from 1
        // (email header) to 12 (activity); with no trip the manual section alone gets 1 to 5.
        int index = 1;

        try {

            Context c = this.getContext();

            // The main trip decides which optional sections appear; when it is null only the
            // manual section is built.
            TripDetails tripDetails = VoyageQueries.loadMainVoyageSimple(SuggestionDao
                    .getInstance(((BaseMtripActivity) getActivity()).getApplicationContext()));

            GroupInfo groupInfo = null;

            if (tripDetails != null) {
                groupInfo = GroupInfo.loadCurrentGroup(SuggestionDao.getInstance(getContext()));
                if (tripDetails.travelDates != null) {
                    // travelDates is read as a start at index 0 and an end at index 1. The end is
                    // passed through DateUtil.dayMaximumMillis before it is stored.
                    this.startDate = tripDetails.travelDates[0].getTime();
                    this.endDate = DateUtil.dayMaximumMillis(tripDetails.travelDates[1].getTime());
                }

                // A missing group leaves an empty forwarding address, which keeps the email
                // section below from being added.
                tripEmail = (groupInfo != null) ? groupInfo.forwardEmail : "";

                userEmail = ((BaseMtripActivity) getActivity()).getHelper().getAccount(c).getPassportNumber(c);

                // Both addresses must be non-blank before the forwarding header and the single
                // forward_email row are added; EmailViewHolder later draws that row.
                if (!TextUtils2.isBlank(tripEmail) && !TextUtils2.isBlank(userEmail)) {

                    items.add(new AddItemDialog.ListItem("header_email_forwarding", getString(R.string
                            .Email_forwarding), index++, c));
                    items.add(new AddItemDialog.ListItem("forward_email",
                            getString(R.string.Accommodation), index++, c));
                }
            }

            // The calendar section depends on the trip's expanded flag. Its row passes explicit
            // icon text instead of a glyph looked up by key.
            if (tripDetails != null && tripDetails.expanded) {
                items.add(new AddItemDialog.ListItem("header_calendar_import", getString(R.string
                        .Calendar_import), index++, c));

                items.add(new AddItemDialog.ListItem("add_from_calendar", getString(R.string
                        .Add_from_calendar), index++, "'", c));
            }

            // The manual section and its four transport rows are added whether or not a trip was
            // found.
            items.add(new AddItemDialog.ListItem("header_manual_adding", getString(R.string
                    .Manual_adding), index++, c));

            items.add(new AddItemDialog.ListItem("accommodation", getString(R.string.Accommodation), index++, c));
            items.add(new AddItemDialog.ListItem("Plane", getString(R.string.Flight), index++, c));
            items.add(new AddItemDialog.ListItem("Car", getString(R.string.Car_rental), index++, c));
            items.add(new AddItemDialog.ListItem("Train", getString(R.string.Train), index++, c));

            // The restaurant, meeting and activity rows need a trip whose visible flag is set. The
            // last row uses index without incrementing it, since nothing follows.
            if (tripDetails != null && tripDetails.visible) {
                items.add(new AddItemDialog.ListItem("restaurant", getString(R.string.Restaurant), index++, c));
                items.add(new AddItemDialog.ListItem("meeting", getString(R.string.Meeting), index++, c));
                items.add(new AddItemDialog.ListItem("activity", getString(R.string.Activity), index, c));
            }

        } catch (Exception e) {
            // On any failure the rows added so far are still returned, so the dialog shows a
            // partial list rather than none.
            ExceptionReporter.logException(e, false);
        }

        return items;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.add_item_to_travel_dialog;
    }

    /**
     * An entry in the RecyclerView
     */
    public static final class ListItem extends Subject {
        /**
         * Action key: it selects the view type, the icon glyph and the value reported on click.
         */
        String key;
        String title;

        boolean enabled;

        /**
         * Builds a row whose id is its list position and whose icon glyph is looked up from the
         * key through TripHelper.getTransportIconGlyph. Every row starts enabled with the same two
         * colors.
         */
        public ListItem(String key, String titlePlanItem, int pPosition, Context c) {
            this.id = pPosition;
            this.key = key;
            this.title = titlePlanItem;

            String drawableName = key;
            this.symbol = TripHelper.getTransportIconGlyph(drawableName);

            color = ContextCompat.getColor(c, R.color.darkGreyColor);
            textColor = ContextCompat.getColor(c, R.color.mainColor);
            enabled = true;
        }

        /**
         * @param iconAndText text shown in the icon view
         */
        public ListItem(String key, String titlePlanItem, int pPosition, String iconAndText, Context c) {
            // Reuses the first constructor, then replaces the looked-up glyph with the given text.
            this(key, titlePlanItem, pPosition, c);
            this.symbol = iconAndText;

            color = ContextCompat.getColor(c, R.color.darkGreyColor);
            textColor = ContextCompat.getColor(c, R.color.mainColor);
            enabled = true;
        }
    }

    /**
     * The RecyclerView adapter
     */
    protected final class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Rows produced by buildItems; a null list gives a count of 0.
         */
        private final List<AddItemDialog.ListItem> items;

        final int lightTextColor;
        final int darkTextColor;

        private ItemAdapter(List<AddItemDialog.ListItem> items) {

            this.items = items;

            // Subtitle colors are resolved once from the dialog's context: dark for enabled rows,
            // light for disabled ones.
            this.darkTextColor = ContextCompat.getColor(getContext(), R.color.darkGreyColor);
            this.lightTextColor = ContextCompat.getColor(getContext(), R.color.lightGreyColor);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // View type 3 inflates a header row, type 1 the forwarding-email layout, and any other
            // type the standard action row. These numbers match those returned by getItemViewType.
            if (viewType == 3) {

                return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout
                        .add_item_to_travel_header_row, parent, false));
            } else if (viewType == 1) {
                return new EmailViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout
                        .forward_email_layout, parent, false));
            }
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout
                    .list_view_v3_item_navigation, parent, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder rvh, int position) {

            // Email rows (type 1) are not bound here, because EmailViewHolder fills in its text in
            // its constructor.
            int type = getItemViewType(position);

            AddItemDialog.ListItem item;

            if (type == 3) {

                ((HeaderViewHolder) rvh).setSeparatorText(getItemAt(position).title);

            } else if (type != 1) {

                ItemViewHolder ivh = (ItemViewHolder) rvh;
                item = getItemAt(position);

                if (item != null) {

                    // The key is stored on the holder so onClick knows which action the row stands
                    // for, because holders are reused for different positions.
                    ivh.actionKey = item.key;

                    ivh.titleView.setEnabled(item.enabled);
                    ivh.subtitleView.setEnabled(item.enabled);

                    ivh.titleView.setTextColor(item.textColor);

                    if (item.enabled) {
                        ivh.subtitleView.setTextColor(darkTextColor);
                    } else {
                        ivh.subtitleView.setTextColor(lightTextColor);
                    }
                    // The title view shows the icon text in the font set by ItemViewHolder, and
                    // the subtitle view shows the row's label.
                    ivh.titleView.setText(item.symbol);
                    ivh.subtitleView.setText(item.title);
                }
            }
        }

        /**
         * Maps keys to view types case-insensitively: the three header keys give 3, forward_email
         * gives 1, and any other key or a missing row gives 2.
         */
        @Override
        public final int getItemViewType(int position) {
            AddItemDialog.ListItem item = getItemAt(position);

            if (item != null) {
                if ("header_calendar_import".equalsIgnoreCase(item.key) ||
                        "header_manual_adding".equalsIgnoreCase(item.key) ||
                        "header_email_forwarding".equalsIgnoreCase(item.key)) {
                    return 3;
                } else if ("forward_email".equalsIgnoreCase(item.key)) {
                    return 1;
                }
            }

            return 2;
        }

        @Override
        public final int getItemCount() {
            return (items != null) ? items.size() : 0;
        }

        /**
         * Returns null for a null list or for a position at or past the end; callers check for
         * null before using the result.
         */
        private AddItemDialog.ListItem getItemAt(int position) {
            return (items != null && position < items.size()) ? items.get(position) : null;
        }

        /**
         * A view holder displaying a {@link AddItemDialog.ListItem}
         */
        final class ItemViewHolder extends
                RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView titleView;
            public TextView subtitleView;
            /**
             * Key of the row currently bound to this holder; onClick reads it.
             */
            public String actionKey;

            public ItemViewHolder(View view) {
                super(view);
                // The whole row is the click target.
                view.setOnClickListener(this);

                view.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection);
                titleView = (TextView) view.findViewById(R.id.iconITV);
                // The icon text is drawn with the Mtrip font on a transparent background.
                titleView.setTypeface(Typefaces.getMtripFont(AddItemDialog.this.getContext()));
                titleView.setBackgroundColor(Color.TRANSPARENT);

                subtitleView = (TextView) view.findViewById(R.id.itemBtn1);
            }

            @Override
            public final void onClick(final View view) {
                // The calendar key is handled here and never reported to a listener. The picker
                // receives the start and end bounds stored by buildItems.
                if ("add_from_calendar".equalsIgnoreCase(this.actionKey)) {
                    CalendarEventPicker.show(startDate, endDate, getActivity().getSupportFragmentManager());
                    return;
                }

                // Any other non-blank key goes to the parent fragment if it implements
                // ItemSelectionListener, otherwise to the activity if it does. If neither does,
                // the tap has no effect.
                if (!TextUtils2.isBlank(this.actionKey)) {

                    if (getParentFragment() instanceof ItemSelectionListener) {
                        ((ItemSelectionListener) getParentFragment()).onItemSelected(this.actionKey);

                    } else if (getActivity() instanceof ItemSelectionListener) {
                        ((ItemSelectionListener) getActivity()).onItemSelected(this.actionKey);
                    }
                }
            }
        }

        /**
         * A view holder displaying the forwarding e-mail address
         */
        final class EmailViewHolder extends
                RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView emailView;
            public TextView userEmailView;

            public EmailViewHolder(View view) {
                super(view);

                emailView = (TextView) view.findViewById(R.id.emailTV);
                // tripEmail is read once, at creation, so the row shows the address that
                // buildItems stored.
                emailView.setText(tripEmail);
                emailView.setOnClickListener(this);

                // The copy control is shown and made clickable only when there is an address to
                // copy. It shares this holder's click handler with the address text.
                if (!TextUtils2.isBlank(tripEmail)) {
                    View copyView = view.findViewById(R.id.copyEmailTV);
                    copyView.setVisibility(View.VISIBLE);
                    copyView.setOnClickListener(this);
                }

                TextView tvIns = (TextView) view.findViewById(R.id.forwardInsTv);
                tvIns.setText(getString(R.string.Forward_your_confirmation_email_to_STRING, ""));

                userEmailView = (TextView) view.findViewById(R.id.userEmailTV);
                userEmailView.setText(getString(R.string.Please_make_sure_to_send_it_from_STRING__and_that_the_booking_dates_fall_within_the_trip_dates, userEmail));
            }

            @Override
            public final void onClick(final View view) {
                // Clicks do nothing when there is no address.
                if (TextUtils2.isBlank(tripEmail)) {
                    return;
                }

                // The clipboard service is fetched on the calling thread and captured for the
                // background task.
                final ClipboardManager clipboard = (ClipboardManager) getActivity()
                        .getSystemService(Context.CLIPBOARD_SERVICE);

                // onPrepare disables the tapped view and compute copies the address. onResult then
                // shows a toast and enables the view again, but only when the copy returned true
                // and the activity is still present.
                AsyncRunner.runInBackground(new BackgroundTask() {
                    @Override
                    public final Object compute() throws Exception {
                        return copyToClipboard();
                    }

                    @Override
                    public final void onResult(Object object_result) {
                        Boolean b = (Boolean) object_result;

                        super.onResult(b);

                        if (!AddItemDialog.this.isActivityGone()) {
                            if (b != null && b) {
                                TripHelper.showShortToastRes(R.string.Email_has_been_copied_to_your_clipboard
                                        , getActivity());
                                 view.setEnabled(true);
                            }
                        }
                    }

                    @Override
                    public final void onPrepare() {
                        super.onPrepare();
                         view.setEnabled(false);
                    }

                    // Logs and returns false when setting the primary clip throws, so onResult
                    // shows no toast.
                    private Boolean copyToClipboard() {
                        try {
                            ClipData data = ClipData.newPlainText("text", tripEmail);
                            clipboard.setPrimaryClip(data);
                            return true;
                        } catch (Exception e) {
                            ExceptionReporter.logException(e, false);
                        }
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Receives the action key of a tapped row; the parent fragment or the host activity implements
     * it.
     */
    public interface ItemSelectionListener {
        void onItemSelected(final String action);
    }

    /**
     * A view holder displaying a separator
     */
    public static final class HeaderViewHolder extends RecyclerView.ViewHolder {

        final TextView separatorView;

        public HeaderViewHolder(final View itemView) {
            super(itemView);
            // The header text goes into the view with id separatorLL.
            this.separatorView = (TextView) itemView.findViewById(R.id.separatorLL);
        }

        public final void setSeparatorText(final String iTitle) {
            separatorView.setText(iTitle);
        }
    }
}
