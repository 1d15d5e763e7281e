/*
 * Shows a traveler's reservation details as a titled list. loadItems parses the traveler JSON
 * passed to show and emits up to four rows, for reservation number, cabin, e-ticket and frequent
 * flyer number, skipping blank values. Every row carries the same display name, and onLoadFinished
 * puts the first row's name in the title. Cabin rows use a plain holder. All other rows use a
 * holder whose tap copies the row's content text through CopyClickListener.
 */
package com.velbevik.view.fragment.travel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.velbevik.poi.TravelerInfo;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseRecyclerAdapterFragment;
import com.tahiti.R;

import org.json.JSONObject;

import java.util.ArrayList;

public class ReservationInfoDialog
        extends
            BaseRecyclerAdapterFragment {

    /**
     * Set in onViewCreated and cleared in onDestroy; onLoadFinished writes the traveler name into
     * it.
     */
    private TextView titleView;

    @Override
    public final void onLoadFinished(androidx.loader.content.Loader loader, Object data) {

        final ArrayList<InfoItem> items = (ArrayList<InfoItem>) data;

        super.onLoadFinished(loader, items);

        // A null or empty list leaves the title untouched; all rows carry the same userName, so
        // reading the first is enough.
        if (!isActivityGone() && items != null && !items.isEmpty()) {

            titleView.setText(TextUtils2.emptyIfNull(items.get(0).userName));
        }
    }

    /**
     * userId is stored under "userInfos" and parsed as a JSON object in loadItems, so it must hold
     * JSON object text; otherwise loadItems logs the parse error and returns an empty list.
     */
    public static void show(boolean isMainUser, String userId, String reservationReference, androidx.fragment.app.FragmentManager fm) {

        presentFragment(fm, ReservationInfoDialog.class.toString());
        final ReservationInfoDialog dialog = new ReservationInfoDialog();
        final Bundle bundle = new Bundle();
        bundle.putString("userInfos", userId);
        bundle.putString("reservation_reference", reservationReference);
        bundle.putBoolean("isMainUser", isMainUser);
        dialog.setArguments(bundle);
        dialog.show(fm, ReservationInfoDialog.class.toString());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = view.findViewById(R.id.titleTV);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        titleView = null;
    }

    @Override
    public final ArrayList<InfoItem> loadItems() {

        ArrayList<InfoItem> list = new ArrayList<>();

        try {
            final Bundle arg = getArguments();
            final JSONObject userInfos = new JSONObject(arg.getString("userInfos"));
            final TravelerInfo userInfo = AppSettings.getInstance(getContext())
                    .getUserInfo(getContext());

            final String userName;

            // The main user's name joins two values of the stored TravelerInfo with a space.
            // Anyone else's name comes from first_name and last_name, where a missing field gives
            // an empty string, so a first name alone yields "Ann ".
            if (arg.getBoolean("isMainUser")) {
                userName = userInfo.getDateOfBirth(getContext()) + " " + userInfo.getPhoneNumber(getContext());
            } else {
                userName = String.format("%s %s", userInfos.optString("first_name"), userInfos.optString("last_name"));
            }

            final String ref = arg.getString("reservation_reference");

            // Ids 1 to 4 fix both row order and view type, and a blank value drops its row; a
            // traveler with only a reference and an e-ticket yields ids 1 and 3.
            if (!TextUtils2.isBlank(ref)) {
                list.add(new InfoItem(1, "\u0122", getString(R.string.Reservation_number), ref, userName));
            }

            final String cabin = TransportInfoFragment.getTransportClass(userInfos);
            if (!TextUtils2.isBlank(cabin)) {
                list.add(new InfoItem(2, "\u0122", getString(R.string.Cabin), cabin, userName));
            }

            final String ticket = userInfos.optString("e_ticket");
            if (!TextUtils2.isBlank(ticket)) {
                list.add(new InfoItem(3, "\u0122", getString(R.string.E_ticket), ticket, userName));
            }

            final String ff = userInfos.optString("frequent_flyer_number");
            if (!TextUtils2.isBlank(ff)) {
                list.add(new InfoItem(4, "\u0122", getString(R.string.Frequent_Flyer__), ff, userName));
            }

        } catch (Exception e) {
            // A failure after some rows were added still returns those rows; a failure while
            // parsing the arguments returns an empty list.
            ExceptionReporter.logException(e, false);
        }

        return list;
    }

    @Override
    public final ItemViewHolder createViewHolder(ViewGroup parent, int viewType) {

        // View type 1 comes only from id 2, the cabin row, so cabin gets the layout without
        // copying and every other row gets the copyable one.
        if (viewType == 1) {
            return new InfoViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.flight_user_info_cabin_items, parent, false));
        } else {
            return new CopyableInfoViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.flight_user_info_items, parent, false));
        }
    }

    @Override
    public final int getLayoutId() {

        return R.layout.recycler_view_dialog_center_with_title;
    }

    @Override
    public final int getViewTypeForId(long id) {
        // Id 2 gives 1; ids 1, 3 and 4 give 2.
        return id == 2 ? 1 : 2;
    }

    @Override
    public final boolean hasIdViewTypes() {
        return true;
    }

    public static class InfoViewHolder extends ItemViewHolder<InfoItem> {

        public TextView titleView, contentView;

        public InfoViewHolder(View view) {

            super(view);
            titleView = view.findViewById(R.id.titleTV);
            contentView = view.findViewById(R.id.contentTV);
        }

        @Override
        public void bind(InfoItem item) {

            titleView.setText(item.title);
            contentView.setText(item.value);
        }
    }

    /**
     * Not static, so getInfoDialog can return the enclosing dialog instance for the copy task.
     */
    public final class CopyableInfoViewHolder extends InfoViewHolder {

        public TextView valueView;

        public CopyableInfoViewHolder(View view) {

            super(view);

            valueView = view.findViewById(R.id.iconITV);

            final Group copyToClipBoardGroup = view.findViewById(R.id.copyToClipBoardGroup);
            // One listener serves every view the copy group references, each found through the
            // item's root view, so tapping any of them copies this row's content text.
            final CopyClickListener listener = new CopyClickListener(this);

            final int[] ids = copyToClipBoardGroup.getReferencedIds();
            if (ids != null && ids.length > 0) {

                for (int id : ids)
                    copyToClipBoardGroup.getRootView()
                            .findViewById(id)
                            .setOnClickListener(listener);
            }
        }

        // the dialog this holder belongs to
        ReservationInfoDialog getInfoDialog() {

            return ReservationInfoDialog.this;
        }

        @Override
        public final void bind(InfoItem item) {

            super.bind(item);

            // valueView shows the row's glyph; the text that gets copied is the value the super
            // call put in contentView.
            valueView.setText(item.glyph);
        }
    }

    /**
     * Row model built only by loadItems, since its constructor is private; the ItemData id picks
     * the view type.
     */
    public static final class InfoItem extends ItemData {

        public final String glyph;
        public final String title;
        public final String value;
        public final String userName;

        private InfoItem(int id, String glyph, String title, String value, String userName) {
            super(id);

            this.glyph = glyph;
            this.title = title;
            this.value = value;
            this.userName = userName;
        }
    }
}
