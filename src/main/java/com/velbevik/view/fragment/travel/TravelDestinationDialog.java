/*
 * Shows a dialog that lists travel destinations parsed from one delimited string and reports the
 * one that is picked. showDialog puts that string, together with voyage, day, view and travel-type
 * values, into the fragment arguments. loadItems later turns the string into DestinationItem
 * entries without duplicates. onLoadFinished either hands them to the base recycler fragment or,
 * when there is exactly one, selects it at once. Each DestinationViewHolder shows a title, a
 * header image and a progress indicator set from the item's status, and a tap or an automatic pick
 * goes through deliverSelection and then dismisses the dialog.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.loader.content.Loader;

import com.velbevik.poi.GuideQueries;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.api.InAppConfigLoader;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseRecyclerAdapterFragment;
import com.velbevik.view.component.IconImageView;
import com.velbevik.view.component.ImageLoadCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.waiting.CircularDownloadProgressView;
import com.tahiti.R;

import java.util.ArrayList;

public class TravelDestinationDialog extends BaseRecyclerAdapterFragment {

    public interface OnTravelSelectedListener {
        /**
         * Carries the chosen item's code and pk plus the values read from the dialog's arguments;
         * both calls in this dialog pass inSelectionMode as true.
         */
        void onTravelSelected(int viewId, String code, boolean inSelectionMode, int pk, int voyageId, int day, int requestedIndex, String travelType);
    }

    public final static class DestinationItem extends ItemData {
        public String code, title;
        public int pk, status;
        public String imageUrl;

        public DestinationItem(String code, String title, int pk, String imageUrl, int status) {
            super(-1);
            this.code = code;
            this.title = title;
            this.pk = pk;
            this.imageUrl = imageUrl;
            this.status = status;
        }
        @Override
        public final boolean equals(Object obj) {
            if (!(obj instanceof DestinationItem)) return false;
            DestinationItem oth = (DestinationItem) obj;
            boolean isSame = TextUtils2.emptyIfNull(code).equalsIgnoreCase(oth.code);
            if (isSame) {
                if (GuideQueries.isGhostCity(code)) {
                    isSame = pk == oth.pk;
                }
            }
            return isSame;
        }
    }

    public final class DestinationViewHolder extends ItemViewHolder implements View.OnClickListener {
        private final CircularDownloadProgressView progressView;
        private final TextView titleView;
        private final IconImageView imageView;
        /**
         * The item from the last bind; onClick reads it rather than looking the item up by adapter
         * position.
         */
        private DestinationItem selectedItem;

        public DestinationViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            progressView = itemView.findViewById(R.id.circularDownloadProgressview);
            // The indicator starts reset and hidden until bind sets it from the item's status.
            progressView.reset();
            progressView.setVisibility(View.GONE);
            titleView = itemView.findViewById(R.id.itemBtn1);
            imageView = itemView.findViewById(R.id.travelImg);
            imageView.setNoImageIcon("~");
            imageView.setImageCallBack(new ImageLoadCallback() {
                @Override
                public final void onLoadSuccess() {}
                @Override
                public final boolean onLoadFailure() {
                    // On a failed load the default destination background is shown instead, which
                    // is skipped once the activity is gone.
                    if (isActivityGone()) return false;
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(CommonUtils.loadBitmapDrawable(getResources(), R.drawable.default_destination_bkg));
                    return false;
                }
            });
        }

        @Override
        public final void onClick(View v) {
            // Taps are ignored while the activity is gone, the list is detached, the holder has a
            // negative adapter position, the adapter is missing, or nothing has been bound.
            if (isActivityGone() || recyclerView == null){
                return;
            }
            if (getAdapterPosition() < 0)
                return;
            if (recyclerView.getAdapter() == null)
                return;

            DestinationItem item = selectedItem;
            if (item == null)
                return;

            deliverSelection(item);
            dismiss();
        }

        @Override
        public final void bind(Object destination) {
            DestinationItem item = (DestinationItem) destination;
            selectedItem = item;
            if (item != null){
                titleView.setText(item.title);
                String code = item.code;
                int pk = item.pk;
                String goodUrl = item.imageUrl;
                Context ctx = getContext();
                // Ghost-city images are cached under code_pk, so code X with pk 7 gives
                // headerImageFor("X_7"), and they are fetched from the item's own imageUrl. For
                // other codes one path is shared per code, and the URL comes from
                // InAppConfigLoader.resolveUrl for "graphics", so item.imageUrl is ignored.
                if (GuideQueries.isGhostCity(code)) {
                    String pathname = StoragePaths.getInstance(ctx).headerImageFor(code+"_"+pk);
                    ImageLoader.loadWithCacheDir(pathname, goodUrl, imageView, StoragePaths.getInstance(ctx).getGraphicsDir());
                } else {
                    // A blank code gives an empty path, which is still passed to resolveUrl and
                    // the loader.
                    String pathname = TextUtils2.isBlank(code) ? "" : StoragePaths.getInstance(ctx).headerImageFor(code);
                    goodUrl = InAppConfigLoader.resolveUrl(pathname, "graphics", ctx);
                    ImageLoader.loadWithCacheDir(pathname, goodUrl, imageView, StoragePaths.getInstance(ctx).getGraphicsDir());
                }
                int status = item.status;
                // Status 2 or 4 shows an animated indicator, 10 hides it, and any other value
                // shows it reset. loadItems defaults an unparsable status to 10, so such rows have
                // no indicator.
                if (status == 2 || status == 4) {
                    progressView.startAnimation();
                    progressView.setVisibility(View.VISIBLE);
                } else if (status == 10) {
                    progressView.setVisibility(View.GONE);
                } else {
                    progressView.reset();
                    progressView.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    // Entries are separated by "_#_", the five fields of an entry by "---###---".
    @Override
    public final ArrayList<DestinationItem> loadItems() {
        ArrayList<DestinationItem> destinationItemList = new ArrayList<>();
        try {
            String data = getArguments().getString("KY_DATA");
            String[] array = data.split("_#_");
            for (String str : array) {
                // Worked example: "K---###---Town---###---7---###---u---###---2" becomes code K,
                // title Town, pk 7, imageUrl u and status 2. String.split drops trailing empty
                // fields, so an entry with an empty status has fewer than five parts and is
                // skipped.
                String[] vals = str.split("---###---");
                if (vals.length == 5) {
                    // A pk that does not parse becomes -1, and an unparsable status becomes 10.
                    DestinationItem item = new DestinationItem(vals[0], vals[1], TextUtils2.toInt(vals[2], -1), vals[3], TextUtils2.toInt(vals[4], 10));
                    // contains goes through DestinationItem.equals, so of several equal entries
                    // only the first is kept.
                    if (!destinationItemList.contains(item)) {
                        destinationItemList.add(item);
                    }
                }
            }
        } catch (Exception e) {
            // Missing arguments or a missing KY_DATA string end the parse. The error is reported
            // without rethrowing, and the entries parsed so far are returned.
            ExceptionReporter.logException(e, false);
        }
        return destinationItemList;
    }

    public static void showDialog(String data, int voyageId, int dayIndex, int viewId, String defaultTravelType, FragmentManager fragmentManager) {
        // presentFragment gets the same tag that show uses below, and it is called before the new
        // dialog is built.
        presentFragment(fragmentManager, TravelDestinationDialog.class.toString());
        TravelDestinationDialog dialog;
        Bundle bundle;
        dialog = new TravelDestinationDialog();
        bundle = new Bundle();
        // loadItems and deliverSelection read these keys back from the arguments.
        bundle.putString("KY_DATA", data);
        bundle.putInt("voyage_id", voyageId);
        bundle.putInt("day_number", dayIndex);
        bundle.putInt("view_id", viewId);
        bundle.putString("travel_type", defaultTravelType);
        dialog.setArguments(bundle);
        dialog.show(fragmentManager, TravelDestinationDialog.class.toString());
    }

    @Override
    public final int getLayoutId() {
        return R.layout.recycler_view_dialog_center_card;
    }

    // A single destination is selected right away instead of being listed.
    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        // The cast takes the loader result to be the list built by loadItems. A null result, an
        // empty list or several items go to the base class.
        ArrayList<DestinationItem> items = (ArrayList<DestinationItem>) data;
        if (items != null && items.size() == 1) {
            deliverSelection(items.get(0));
            dismiss();
            return;
        }
        super.onLoadFinished(loader, items);
    }

    @Override
    public final ItemViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return new DestinationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_item_rounded_picture, parent, false));
    }

    @Override
    public final int getSpanCount() {
        return 5;
    }

    private void deliverSelection(DestinationItem item) {
        // view_id, voyage_id, day_number and travel_type come from showDialog. destination_pk is
        // not put there, so Bundle.getInt returns 0 for it.
        Bundle bundle = getArguments();
        // The parent fragment comes before the activity. If neither implements the listener, the
        // selection is dropped and the callers still dismiss.
        if (getParentFragment() instanceof OnTravelSelectedListener) {
            ((OnTravelSelectedListener) getParentFragment()).onTravelSelected(bundle.getInt("view_id"), item.code, true, item.pk, bundle.getInt("voyage_id"), bundle.getInt("day_number"), bundle.getInt("destination_pk"), bundle.getString("travel_type"));
        } else if (getActivity() instanceof OnTravelSelectedListener){
            ((OnTravelSelectedListener) getActivity()).onTravelSelected(bundle.getInt("view_id"), item.code, true, item.pk, bundle.getInt("voyage_id"), bundle.getInt("day_number"), bundle.getInt("destination_pk"), bundle.getString("travel_type"));
        }
    }
}
