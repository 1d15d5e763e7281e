/*
 * Binds image journal entries by loading each image from the entry's presigned URL through
 * ImageLoader, with loadCallback attached. When a load fails, loadCallback fetches a fresh
 * presigned URL in the background at most once per bind, guarded by the image view's tag. It then
 * reloads with resetCallback, whose failure calls the onImageReset hook that subclasses override.
 * Row clicks open the edit dialog, and the delete and share buttons call back with the holder's
 * bound fields.
 */
package com.velbevik.view.fragment.journal.adapter.viewholder;

import android.content.Context;
import android.view.View;

import com.velbevik.api.JournalApi;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.http.HttpResponse;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.component.ImageLoadCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.fragment.journal.list.adapter.RowActionListener;
import com.velbevik.view.fragment.journal.model.JournalEntry;
import com.tahiti.R;

public class ImageHolder extends ShareHolder {
    private final View deleteButton;
    public String imageFileName;
    private final ImageLoadCallback loadCallback = new ImageLoadCallback() {
        @Override
        public final boolean onLoadFailure() {
            // Request a fresh presigned URL once per entry when the cached one fails
            final String requestId = "loaded_" + ImageHolder.this.journalShareId + "_" + ImageHolder.this.itemShareId;
            // The tag marks an entry whose refresh is already requested; e.g. ids 12 and 34 give
            // "loaded_12_34", so a second failure for that entry starts no new request until bind
            // clears the tag.
            if (!requestId.equalsIgnoreCase(TextUtils2.toStringOrEmpty(ImageHolder.this.imageView.getTag()))) {
                ImageHolder.this.imageView.setTag(requestId);
                AsyncRunner.runTask(new BackgroundTask() {
                    @Override
                    public final Object compute() throws Exception {
                        return JournalApi.getPresignedUrl(ImageHolder.this.journalShareId, ImageHolder.this.itemShareId, ImageHolder.this.imageView.getContext());
                    }

                    @Override
                    public final void onPrepare() {
                    }

                    @Override
                    public final void onResult(Object obj) {
                        HttpResponse presignedUrl = (HttpResponse) obj;
                        // The result is used only if the tag still holds this request's id; a
                        // rebind in the meantime sets the tag to null or to another id, so a late
                        // response cannot load into another entry's row.
                        if (requestId.equals(ImageHolder.this.imageView.getTag()) && HttpResponse.isSuccessResponse(presignedUrl)) {
                            // Switching to resetCallback before the reload means a second failure
                            // does not request yet another URL and goes to onImageReset instead.
                            ImageHolder.this.imageView.setImageCallBack(ImageHolder.this.resetCallback);
                            ImageLoader.loadCached(ImageHolder.this.imageFileName, (String) presignedUrl.body, ImageHolder.this.imageView);
                        }
                    }
                });
            }
            return false;
        }

        @Override
        public final void onLoadSuccess() {
        }
    };
    protected final ImageViewWithCallBack imageView;
    protected int itemShareId;
    protected int journalShareId;
    final ImageLoadCallback resetCallback = new ImageLoadCallback() {
        @Override
        public final boolean onLoadFailure() {
            ImageHolder.this.onImageReset();
            return false;
        }

        @Override
        public final void onLoadSuccess() {
        }
    };

    public ImageHolder(View view, RowActionListener rowActionListener) {
        super(view);
        view.setOnClickListener(new ImageOpenListener(this, rowActionListener));
        this.imageView = view.findViewById(R.id.photoIV);
        Context context = view.getContext();
        // The image is capped at a third of the screen height, e.g. 640 for a height of 1920, and
        // at the full screen width.
        this.imageView.setMaxHeight(AppSettings.getInstance(context).screenHeight / 3);
        this.imageView.setMaxWidth(AppSettings.getInstance(context).screenWidth);
        this.imageView.setImageCallBack(this.loadCallback);
        this.deleteButton = view.findViewById(R.id.deleteBtn);
        this.deleteButton.setOnClickListener(new ImageDeleteListener(this, rowActionListener));
        this.shareButton.setOnClickListener(new ImageShareListener(this, rowActionListener));
    }

    @Override // com.velbevik.view.fragment.journal.adapter.viewholder.ShareHolder
    protected boolean canShare() {
        return true;
    }

    /**
     * Hook run when the reload after a URL refresh fails; it does nothing here.
     */
    protected void onImageReset() {
    }

    @Override // com.velbevik.view.fragment.journal.adapter.viewholder.ShareHolder, com.velbevik.view.fragment.journal.adapter.viewholder.DateHolder, com.velbevik.view.fragment.journal.adapter.viewholder.CreatorHolder, com.velbevik.view.fragment.journal.adapter.viewholder.BaseHolder
    public void bind(JournalEntry journalEntry, boolean editMode) {
        super.bind(journalEntry, editMode);
        this.journalShareId = journalEntry.journalIdShare;
        this.itemShareId = journalEntry.idShare;
        this.imageFileName = journalEntry.imageFileName;
        // Clearing the tag lets the newly bound entry retry the URL refresh once, and it
        // invalidates any refresh still pending for the entry this holder showed before.
        this.imageView.setTag(null);
        this.imageView.setImageCallBack(this.loadCallback);
        ImageLoader.loadCached(this.imageFileName, journalEntry.presigned_url, this.imageView);
        // 0 and 8 are View.VISIBLE and View.GONE, so the delete button shows only in edit mode and
        // only when canEdit allows.
        this.deleteButton.setVisibility(editMode && canEdit() ? 0 : 8);
    }
}
