/*
 * Lists amenities in a full-screen dialog built on BaseRecyclerFragment. showAmenityList stores
 * the JSON array as a string in the arguments. loadItems parses that string back into AmenityItem
 * objects, and createAdapter wraps the list in AmenityAdapter. Each row shows a headline and a
 * description and loads a picture from its url into the graphics directory, keeping the image
 * hidden until a load succeeds.
 */
package com.velbevik.view.fragment.travel.amenity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.helpers.StoragePaths;
import com.velbevik.model.calendar.ReceiptListParser;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseRecyclerFragment;
import com.velbevik.view.component.ImageLoadCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.tahiti.R;

import java.util.ArrayList;

import org.json.JSONArray;

public class AmenityFragment extends BaseRecyclerFragment {

    public static void showAmenityList(final JSONArray jsonAmenityItems, final FragmentManager supportFragmentManager) {

        presentFragment(supportFragmentManager, AmenityFragment.class.toString());

        final AmenityFragment dialog = new AmenityFragment();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        final Bundle args = new Bundle();
        // A Bundle cannot hold a JSONArray, so the array travels as text and survives fragment
        // recreation along with the other arguments.
        args.putString("KY_DATA", jsonAmenityItems.toString());
        dialog.setArguments(args);
        dialog.show(supportFragmentManager, AmenityFragment.class.toString());
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.backBtn).setOnClickListener(new AmenityDismissListener(this));
    }

    @Override
    public final ArrayList<AmenityItem> loadItems() {
        // Relies on the arguments set by showAmenityList, and parses the string again on every
        // call.
        return ReceiptListParser.parseReceipts(getArguments().getString("KY_DATA"));
    }

    @Override
    public final int getColumnCount() {
        return 34;
    }

    @Override
    public final RecyclerView.Adapter createAdapter(final Object object) {
        // This unchecked cast holds only when object is the ArrayList of AmenityItem that
        // loadItems returns.
        final ArrayList<AmenityItem> items = (ArrayList<AmenityItem>) object;
        return new AmenityAdapter(items);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.amenity_covid_list_dialog;
    }

    protected final class AmenityAdapter extends RecyclerView.Adapter {
        private final ArrayList<AmenityItem> items;

        private AmenityAdapter(final ArrayList<AmenityItem> items) {
            this.items = items;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.amenity_covid_row, parent, false);
            return new AmenityViewHolder(itemView);
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final AmenityViewHolder viewHolder = (AmenityViewHolder) holder;
            final AmenityItem item = (null != items && position < items.size()) ? items.get(position) : null;
            ViewUtils.setTextOrHide(viewHolder.headlineView, item.headline);
            ViewUtils.setTextOrHide(viewHolder.descriptionView, item.description);
            // pictureName (the url's file name plus _large, built in AmenityItem) and the url are
            // passed along with the graphics directory as the cache location.
            ImageLoader.loadWithCacheDir(item.pictureName, item.url, viewHolder.photoView, StoragePaths.getInstance(viewHolder.photoView.getContext()).getGraphicsDir());
        }

        @Override
        public final int getItemCount() {
            // A null list shows zero rows instead of failing.
            return items != null ? items.size() : 0;
        }
    }

    /**
     * The photo view starts hidden, and only the load callbacks change its visibility;
     * onBindViewHolder does not reset it when a row is reused.
     */
    final class AmenityViewHolder extends RecyclerView.ViewHolder {
        final TextView headlineView;
        final TextView descriptionView;
        final ImageViewWithCallBack photoView;
        public AmenityViewHolder(final View itemView) {
            super(itemView);
            this.headlineView = itemView.findViewById(R.id.headlineTV);
            this.descriptionView = itemView.findViewById(R.id.descriptionTV);
            this.photoView = itemView.findViewById(R.id.photoIV);
            photoView.setVisibility(View.GONE);
            photoView.setImageCallBack(new ImageLoadCallback() {
                @Override
                public final void onLoadSuccess() {
                    photoView.setVisibility(View.VISIBLE);
                }

                @Override
                public final boolean onLoadFailure() {
                    // A failed load hides the view again, so the row collapses to its text.
                    photoView.setVisibility(View.GONE);
                    return false;
                }
            });
        }
    }

}
