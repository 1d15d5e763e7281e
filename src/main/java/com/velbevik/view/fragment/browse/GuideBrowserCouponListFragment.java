/*
 * Shows coupons as a CouponListFragment backed by a FlaggedCursorSource and drawn by the inner
 * CouponListAdapter. Persisted-state keys combine a prefix with mode and, for some keys, the
 * GuideBrowserCouponListActivity class name and the app name. The adapter refreshes its column
 * indexes whenever a cursor is swapped in, then binds rows through CouponViewHolder. Tapping a row
 * calls applyOptions with that row's id and position. Two reserved view types render footers
 * instead of coupons. Back press saves state, clears the selection, and opens GuideActivity.
 */
package com.velbevik.view.fragment.browse;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.ActivityNavigator;
import com.velbevik.cursor.CursorSource;
import com.velbevik.cursor.FlaggedCursorSource;
import com.velbevik.tools.AppSettings2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserCouponListActivity;
import com.velbevik.view.component.items.BorderItemCardView;
import com.velbevik.view.component.sectioned.SectionedCursorAdapter;
import com.velbevik.view.fragment.poi.CameraFragment;
import com.velbevik.view.fragment.preview.PreviewFooterFragment;
import com.velbevik.view.guide.GuideActivity;
import com.tahiti.R;

public class GuideBrowserCouponListFragment extends CouponListFragment {

    @Override
    public String getCurrentSubjectKey() {
        String className = GuideBrowserCouponListActivity.class.getName();
        AppSettings2.getInstance(getContext());
        return "KY_CURRENT_SUBJECT_" + className + "_" + AppSettings2.appName;
    }

    @Override
    public String startDateKey() {
        // When mode is -1 the key is empty; otherwise it has no app name suffix, so mode 3 gives
        // "optComp_new_startdate_3" while optionKey gives "optComp_new_3_" followed by the app
        // name.
        if (mode == -1) {
            return "";
        } else {
            return "optComp_new_startdate_" + mode;
        }
    }

    @Override
    public String endDateKey() {
        if (mode == -1) {
            return "";
        } else {
            return "optComp_new_enddate_" + mode;
        }
    }

    @Override
    public String optionKey() {
        if (mode == -1) {
            return "";
        } else {
            int currentMode = mode;
            AppSettings2.getInstance(getContext());
            return "optComp_new_" + currentMode + "_" + AppSettings2.appName;
        }
    }

    @Override
    public String selectionKey() {
        if (mode == -1) {
            return "";
        } else {
            int currentMode = mode;
            AppSettings2.getInstance(getContext());
            return "current_selection_" + currentMode + "_" + AppSettings2.appName;
        }
    }

    @Override
    public String poiKey() {
        String className = GuideBrowserCouponListActivity.class.getName();
        AppSettings2.getInstance(getContext());
        return "id_poi_key_of_br_" + className + "_" + AppSettings2.appName;
    }

    @Override
    public String getPositionKey() {
        String className = GuideBrowserCouponListActivity.class.getName();
        AppSettings2.getInstance(getContext());
        return "CURRENT_POSITION_POI_" + className + "_" + AppSettings2.appName;
    }

    @Override
    public String getMunicipalityKey() {
        if (mode == -1) {
            return "";
        } else {
            String className = GuideBrowserCouponListActivity.class.getName();
            int currentMode = mode;
            AppSettings2.getInstance(getContext());
            // The class name and mode are both part of this key, so mode 3 yields
            // "current_municipality_key_", the activity class name, "_3_", and then the app name.
            return "current_municipality_key_" + className + "_" + currentMode + "_" + AppSettings2.appName;
        }
    }

    @Override
    public String scopeName() {
        return GuideBrowserCouponListActivity.class.getName();
    }

    @Override
    public boolean isFooterEnabled() {
        return false;
    }

    @Override
    SectionedCursorAdapter createAdapter() {
        return new CouponListAdapter();
    }

    @Override
    public CursorSource createQuery() {
        return new FlaggedCursorSource();
    }

    @Override
    void onOptionChanged(int component, int selectedOption) {
        // Changing an option opens the filtered POI view for the component, current mode, chosen
        // option and current municipality.
        CameraFragment.showFilteredPoi(1520040, component, mode, selectedOption, null, null, municipality, getChildFragmentManager());
    }

    @Override
    public String getCategoryKey() {
        if (mode == -1) {
            return "";
        } else {
            String className = GuideBrowserCouponListActivity.class.getName();
            int currentMode = mode;
            AppSettings2.getInstance(getContext());
            return "current_category_key_" + className + "_" + currentMode + "_" + AppSettings2.appName;
        }
    }

    @Override
    public boolean handleBackPressed() {
        // State is saved once as it stands; then ignoreScrollSave is set and the selection entry
        // is removed before state is saved a second time.
        saveState(false);
        ignoreScrollSave = true;
        session.clear(selectionKey());
        saveState(false);
        // Navigation goes to GuideActivity and true is returned, so the back press is treated as
        // handled here.
        ActivityNavigator.startActivityClass(GuideActivity.class, true, getActivity());
        return true;
    }

    @Override
    public String searchOpenKey() {
        return "is_search_open";
    }

    @Override
    public String messageKey() {
        return "mess";
    }

    /**
     * Maps the current cursor's columns onto coupon rows and the two footer view types, caching
     * column indexes between cursor swaps.
     */
    final class CouponListAdapter extends SectionedCursorAdapter {

        int idColumn;
        int nameColumn;
        int showPictureColumn;
        private int pictureColumn;
        private int idmtripColumn;
        private int featuredColumn;
        private int symbolColumn;
        private int pictureIdmtripColumn;

        CouponListAdapter() {
            // A null cursor binds nothing, so every index stays 0 until the first swapCursor
            // supplies a cursor.
            bindColumnIndexes(null);
        }

        private void bindColumnIndexes(Cursor cursor) {
            // When the activity is gone the previous indexes are kept; a column absent from the
            // cursor gets -1 from getColumnIndex.
            if (cursor != null && !isActivityGone()) {
                idColumn = cursor.getColumnIndex("_id");
                pictureColumn = cursor.getColumnIndex("ZA_ZPICTURE");
                nameColumn = cursor.getColumnIndex("ZA_ZNAME");
                idmtripColumn = cursor.getColumnIndex("ZA_ZIDMTRIP");
                showPictureColumn = cursor.getColumnIndex("ZSHOW_PICTURE");
                featuredColumn = cursor.getColumnIndex("ZA_ZFEATURED");
                symbolColumn = cursor.getColumnIndex("ZSYMBOL");
                pictureIdmtripColumn = cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP");
            }
        }

        @Override
        public void bindCursorToHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
            int viewType = getItemViewType(position);
            // -1003: premium banner footer, -10033: empty top footer
            if (viewType != -1003 && viewType != -10033) {
                // The item comes from getItem at the in-section index, not from the cursor passed
                // in.
                Cursor item = (Cursor) getItem(getItemIndexInSection(position));
                ((CouponViewHolder) holder).bindCursor(item);
            }
        }

        @Override
        public Cursor swapCursor(Cursor cursor) {
            // Indexes are refreshed before the parent stores the new cursor, so any rows bound
            // after the swap read the new cursor's columns.
            bindColumnIndexes(cursor);
            return super.swapCursor(cursor);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == -1003) {
                View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.upgrade_to_premium_banner, parent, false);
                // The premium banner is wired to the host activity when it is created, which
                // requires that host to be a BaseMtripActivity.
                PreviewFooterFragment.bindFooter(inflate, (BaseMtripActivity) getActivity());
                return new FooterViewHolder(inflate);
            } else if (viewType == -10033) {
                View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_top_fragment, parent, false);
                return new FooterViewHolder(inflate);
            } else {
                return new CouponViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_browser_coupon_list_activity_row, parent, false));
            }
        }

        /**
         * No header holder is built.
         */
        @Override
        public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
            return null;
        }

        @Override
        public void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        public long getItemIdForCursor(Cursor cursor) {
            return 0;
        }

        final class CouponViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final GuideBrowserFragment.PictureRowHolder cardHelper;
            private final TextView titleView;
            private final View featuredIcon;
            private int poiId;
            private int position;
            private BorderItemCardView cardView;

            public CouponViewHolder(View view) {
                super(view);
                // The whole row is the click target and forwards to onClick below.
                view.setOnClickListener(this);

                cardView = (BorderItemCardView) view.findViewById(R.id.browserCV);
                featuredIcon = view.findViewById(R.id.featuredIV);
                titleView = (TextView) view.findViewById(R.id.poiTitleTV);
                cardHelper = new GuideBrowserFragment.PictureRowHolder(false, true, view);
            }

            @Override
            public void onClick(View v) {
                // The id and position are those stored at the last bindCursor, so a recycled
                // holder reports the row it currently shows.
                applyOptions(poiId, position);
            }

            public void bindCursor(Cursor cursor) {
                // The cursor position is captured now because the shared cursor moves on as other
                // rows bind.
                position = cursor.getPosition();
                poiId = cursor.getInt(idColumn);
                ItemBinder.bindFeatured(featuredIcon, cardView, cursor, getContext());
                // The photo is shown when the filter is locked or the row's ZSHOW_PICTURE value is
                // 1; for example, a null filter and a value of 0 hide it.
                if ((filter != null && filter.isLocked) || cursor.getInt(showPictureColumn) == 1) {
                    cardHelper.onCursorChanged(cursor);
                } else {
                    cardHelper.setPhotoVisibility(View.GONE);
                }
                titleView.setText(cursor.getString(nameColumn));
            }
        }
    }
}
