/*
 * Shows a dialog that lists the available guides as pictures with titles and reports the chosen
 * guide's URL to a listener. loadItems reads the guide items. onLoadFinished either hands them to
 * the base adapter or, for a single item, selects it at once. Each GuideItemHolder binds one item
 * and handles its clicks. A choice goes through selectItem, which notifies the parent fragment if
 * it implements OnGuideSelectedListener and otherwise the activity, passing the view_id argument;
 * the dialog is then dismissed.
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.api.InAppConfigLoader;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.GuideQueries;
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

public class GuideChoiceDialog extends BaseRecyclerAdapterFragment<GuideChoiceDialog.GuideItem, BaseRecyclerAdapterFragment.ItemViewHolder<GuideChoiceDialog.GuideItem>> {
    @Override
    public final void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
        ArrayList<GuideItem> items = (ArrayList<GuideItem>) data;
        // Exactly one item skips the list: it is selected and the dialog dismissed at once. Null,
        // empty and longer lists go to the base class.
        if (items != null && items.size() == 1) {
            selectItem(items.get(0));
            dismiss();
        } else super.onLoadFinished(loader, items);
    }

    private void selectItem(GuideItem item){
        Bundle arguments = getArguments();
        // Without arguments there is no view_id, so no listener is called. If neither the parent
        // fragment nor the activity implements the listener, the choice is also dropped.
        if (arguments == null) return;
        if (getParentFragment() instanceof OnGuideSelectedListener) {
            ((OnGuideSelectedListener) getParentFragment()).onGuideSelected(arguments.getInt("view_id"), item.url);
        } else if (getActivity() instanceof OnGuideSelectedListener) {
            ((OnGuideSelectedListener) getActivity()).onGuideSelected(arguments.getInt("view_id"), item.url);
        }
    }

    @Override
    public final ArrayList<GuideItem> loadItems() {
        try {
            return GuideQueries.getGuideItems(SuggestionDao.getInstance(getContext()));
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            // On failure an empty list is returned, which onLoadFinished passes to the base class
            // instead of selecting anything.
            return new ArrayList<>();
        }
    }

    @Override
    public final int getLayoutId() {
        return R.layout.recycler_view_dialog_center_card;
    }

    @Override
    public final int getSpanCount() {
        return 5;
    }

    @Override
    public final ItemViewHolder createViewHolder(ViewGroup parent, final int position) {
        return new GuideItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_item_rounded_picture, parent, false));
    }

    public interface OnGuideSelectedListener {
        void onGuideSelected(int viewId, String guide);
    }

    public static final class GuideItem extends ItemData {
        public String url;
        public String title;
        public int type;

        public GuideItem(String url, String title, int type) {
            super(-1);
            this.url = url;
            this.title = title;
            this.type = type;
        }

        /**
         * Items match by URL, ignoring case. A null URL on this side counts as "", while a null
         * URL on the other item never matches.
         */
        @Override
        public final boolean equals(Object obj) {
            if (!(obj instanceof GuideItem))
                return false;
            return TextUtils2.emptyIfNull(this.url).equalsIgnoreCase(((GuideItem) obj).url);
        }
    }

    public final class GuideItemHolder extends ItemViewHolder implements View.OnClickListener {
        private final IconImageView imageView;
        private final TextView titleView;
        private final CircularDownloadProgressView progressView;
        private GuideChoiceDialog.GuideItem currentItem;

        @Override
        public final void bind(Object item) {
            currentItem = (GuideItem) item;
            if (currentItem != null) {
                titleView.setText(currentItem.title);
                String url = currentItem.url;
                Context context = getContext();
                // The header image path comes from the item URL. resolveUrl gives the remote
                // location, and the graphics directory serves as the cache.
                String uri = TextUtils2.isBlank(url) ? "" : StoragePaths.getInstance(context).headerImageFor(url);
                ImageLoader.loadWithCacheDir(uri, InAppConfigLoader.resolveUrl(uri, "graphics", context), imageView, StoragePaths.getInstance(context).getGraphicsDir());
                // Types 2 and 4 animate the progress view, 10 hides it, and any other value resets
                // it and leaves it visible.
                switch (currentItem.type) {
                    case 2:
                    case 4:
                        progressView.startAnimation();
                        progressView.setVisibility(View.VISIBLE);
                        break;
                    case 10:
                        progressView.setVisibility(View.GONE);
                        break;
                    default:
                        progressView.reset();
                        progressView.setVisibility(View.VISIBLE);
                }
            }
        }

        public GuideItemHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            progressView = (CircularDownloadProgressView) itemView.findViewById(R.id.circularDownloadProgressview);
            // The progress view starts reset and hidden until bind sets its state.
            progressView.reset();
            progressView.setVisibility(View.GONE);
            titleView = (TextView) itemView.findViewById(R.id.itemBtn1);
            imageView = (IconImageView) itemView.findViewById(R.id.travelImg);
            imageView.setNoImageIcon("~");
            imageView.setImageCallBack(new ImageLoadCallback() {
                @Override
                public final void onLoadSuccess() {
                }

                @Override
                public final boolean onLoadFailure() {
                    // Both branches return false. Once the activity is gone the image view is left
                    // untouched.
                    if (isActivityGone()) return false;
                    // show the default destination picture instead
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(CommonUtils.loadBitmapDrawable(getResources(), R.drawable.default_destination_bkg));
                    return false;
                }
            });
        }

        @Override
        public final void onClick(View v) {
            // Each guard drops the click: no activity, a holder with a negative adapter position,
            // no adapter, or no item bound yet.
            if (isActivityGone() || recyclerView == null) return;
            if (getAdapterPosition() < 0) return;
            if (recyclerView.getAdapter() == null) return;
            if (currentItem == null) return;
            selectItem(currentItem);
            dismiss();
        }
    }
}
