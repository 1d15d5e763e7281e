package com.velbevik.view.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Priority;
import com.velbevik.MtripRequestBuilder;
import com.velbevik.MtripRequestManager;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.cdn.ImageUrls;
import com.velbevik.helpers.ActivityUtils;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.ViewUtils;

import java.io.File;
import java.security.MessageDigest;

/**
 * Static helpers that load an image file from a directory into an ImageView, optionally falling
 * back to a URL, and report the outcome to the view's ImageLoadCallback when it is an
 * ImageViewWithCallBack.
 */
public class ImageLoader {

    /**
     * Shared by every request started here. Both overrides return false and only notify when the
     * target is a BitmapImageViewTarget whose getView() is an ImageViewWithCallBack with a non-null
     * callback; other views get no notice.
     */
    static final com.bumptech.glide.request.RequestListener<Bitmap> imageLoadListener
            = new com.bumptech.glide.request.RequestListener() {
        @Override
        public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
            ExceptionReporter.logException(e, false);
            if (target instanceof com.bumptech.glide.request.target.BitmapImageViewTarget) {
                ImageView view = (ImageView) ((com.bumptech.glide.request.target.BitmapImageViewTarget) target).getView();
                if (view instanceof ImageViewWithCallBack) {
                    ImageLoadCallback imageCallBack
                            = ((ImageViewWithCallBack) view).getImageCallBack();
                    if (imageCallBack != null) {
                        imageCallBack.onLoadFailure();
                    }
                }
            }
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, com.bumptech.glide.request.target.Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
            if (target instanceof com.bumptech.glide.request.target.BitmapImageViewTarget) {
                ImageView view = (ImageView) ((com.bumptech.glide.request.target.BitmapImageViewTarget) target).getView();
                if (view instanceof ImageViewWithCallBack) {
                    ImageLoadCallback imageCallBack
                            = ((ImageViewWithCallBack) view).getImageCallBack();
                    if (imageCallBack != null) {
                        imageCallBack.onLoadSuccess();
                    }
                }
            }
            return false;
        }
    };

    /**
     * Loads the image with the given id into the view.
     *
     * @param view    Image View to render the image.
     * @param id      Id of the image.
     * @param version Version of the image.
     */
    public static void load(ImageView view, String id, int version) {
        // A null fallback leaves the choice of source to the version alone.
        load(view, id, version, null);
    }

    /**
     * Loads the image with the given id into the view, downloading it from the fallback url
     * or from the url built from the version when one is available.
     *
     * @param view     Image View to render the image.
     * @param id       Id of the image.
     * @param version  Version of the image.
     * @param fallback Fall back url.
     */
    public static void load(ImageView view, String id, int version, String fallback) {
        // A null view returns before clear, so nothing is cancelled or notified.
        if (view == null) {
            return;
        }
        // Every non-null view is cleared, and its callback notified, before the new source is
        // picked, even when the new load then fails at once.
        clear(view);
        Context context = view.getContext();

        // A non-blank fallback wins even when version is positive. Version above zero builds the
        // URL, e.g. ImageUrls.imageUrl(3, id) for version 3. Version zero or below reads only the
        // local pictures file, with no URL.
        if (!TextUtils2.isBlank(fallback)) {
            loadWithCacheDir(id, fallback, view,
                    StoragePaths.getInstance(context).getPicturesDir()
            );
        } else if (version > 0) {
            loadWithCacheDir(id, ImageUrls.imageUrl(version, id), view,
                    StoragePaths.getInstance(context).getPicturesDir()
            );
        } else {
            loadImage(id, view, false);
        }
    }

    /**
     * Cancels any pending load on the image view and clears it.
     *
     * @param view Image view to be cleared.
     */
    public static void clear(ImageView view) {
        // The callback is notified after the Glide call on every clear, even when no load was
        // pending.
        com.bumptech.glide.Glide.with(view).clear(view);
        if (view instanceof ImageViewWithCallBack) {
            ((ImageViewWithCallBack) view).notifyCallBack();
        }
    }

    /**
     * Loads the image file from the given directory, downloading it from the url when possible.
     *
     * @param fileName     File Name of the Image.
     * @param url          Url of the image
     * @param view         Image View to render the image.
     * @param directoryUri Directory where the image is stored.
     */
    public static void loadWithCacheDir(
            String fileName,
            String url,
            ImageView view,
            String directoryUri) {
        // Always NORMAL priority; loadFile lets the caller choose another.
        startFileLoad(fileName, url, view, directoryUri, Priority.NORMAL);
    }

    /**
     * Loads the image from the local pictures or journal pictures directory.
     *
     * @param imageId Document id of the image to be loaded.
     * @param view    ImageView in which it is to be loaded.
     */
    public static void loadImage(
            String imageId,
            ImageView view,
            boolean isJournalImage) {
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        // Journal images come from journalPicDir, all others from the pictures directory. No URL
        // is passed, so a missing file cannot be fetched from the network here.
        String dirUri = isJournalImage
                ? StoragePaths.getInstance(context).journalPicDir
                : StoragePaths.getInstance(context).getPicturesDir();
        startFileLoad(imageId, null, view, dirUri, Priority.NORMAL);
    }

    /**
     * Loads the image from the journal pictures directory.
     *
     * @param imageId Document id of the image to be loaded.
     * @param view    ImageView in which it is to be loaded
     */
    public static void loadCached(String imageId, String url, ImageView view) {
        if (view == null) {
            return;
        }
        // Unlike loadCachedImage, this reads from the journal directory.
        String dirUri = StoragePaths.getInstance(view.getContext()).journalPicDir;
        startFileLoad(imageId, url, view, dirUri, Priority.NORMAL);
    }

    /**
     * Common path for all loads. The file is directoryUri + "/" + fileName, e.g. "dir" and "a.jpg"
     * give "dir/a.jpg". The URL is only fetched when it is non-blank and the network is connected
     * when the result arrives.
     */
    private static void startFileLoad(
            String fileName,
            String imageUrl,
            ImageView view,
            String directoryUri,
            Priority priority) {
        try {
            if (view == null) {
                return;
            }
            Context context = view.getContext();
            // A blank file name reports failure to an ImageViewWithCallBack and returns; plain
            // ImageViews get no signal.
            if (TextUtils2.isBlank(fileName)) {
                if (view instanceof ImageViewWithCallBack) {
                    ImageLoadCallback imageCallBack
                            = ((ImageViewWithCallBack) view).getImageCallBack();
                    if (imageCallBack != null) {
                        imageCallBack.onLoadFailure();
                    }
                }
                return;
            }
            final File toDisplay = new File(directoryUri + "/" + fileName);
            // No blurred thumbnail file is given for these loads.
            final String blurredFileName = null;
            // The key carries the file's lastModified, so rewriting the file gives a new key. A
            // missing file yields 0, e.g. "dir/a.jpg/0", which changes once the downloaded bitmap
            // is saved there.
            AsyncRunner.runOnPriorityExecutor(new BackgroundTask() {
                @Override
                public Object compute() throws Exception {
                    return
                            new com.bumptech.glide.signature.ObjectKey(directoryUri + "/" + fileName + "/" + toDisplay.lastModified());
                }

                @Override
                public void onResult(Object result) {
                    com.bumptech.glide.signature.ObjectKey key = (com.bumptech.glide.signature.ObjectKey) result;
                    // Skipped when the view's context is a finishing Activity; then no request
                    // starts and no callback fires. Other contexts always proceed.
                    if ((!(view.getContext() instanceof FragmentActivity)
                            || !((FragmentActivity) view.getContext()).isFinishing())
                            && (!(view.getContext() instanceof Activity)
                            || !((Activity) view.getContext()).isFinishing())) {

                        MtripRequestBuilder requestBuilder
                                = ((MtripRequestManager) com.bumptech.glide.Glide.with(view)).asBitmap()
                                .transition(priority)
                                .loadFromUri(Uri.fromFile(toDisplay))
                                .applyTransform(key);
                        // Network state is read when the result arrives, not when the load was
                        // requested.
                        boolean saveOnFailure = !TextUtils2.isBlank(imageUrl) &&
                                CommonUtils.isNetworkConnected(context);

                        if (saveOnFailure) {
                            // With a usable URL the main request still reads the local file and
                            // keeps the shared listener, while the URL request is passed to
                            // thumbnail with its own listener.
                            requestBuilder.addListener(imageLoadListener).thumbnail(
                                    ((MtripRequestManager) com.bumptech.glide.Glide.with(context)).asBitmap()
                                            .overrideSize(Integer.MIN_VALUE, Integer.MIN_VALUE)
                                            .dontAnimate(true)
                                            .loadFromString(imageUrl)
                                            .addListener(new com.bumptech.glide.request.RequestListener() {
                                                @Override
                                                public boolean onResourceReady(
                                                        Object model, Object loadModel,
                                                        com.bumptech.glide.request.target.Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                                    // On a URL success the bitmap is saved to the same
                                                    // path the main request reads,
                                                    // directoryUri/fileName, so later loads find it
                                                    // locally. Saving only happens when the target is a
                                                    // BitmapImageViewTarget.
                                                    Bitmap resource = (Bitmap) model;
                                                    if (target instanceof com.bumptech.glide.request.target.BitmapImageViewTarget) {
                                                        ImageView view = (ImageView) ((com.bumptech.glide.request.target.BitmapImageViewTarget) target).getView();
                                                        if (view instanceof ImageViewWithCallBack) {
                                                            ImageLoadCallback imageCallBack
                                                                    = ((ImageViewWithCallBack) view).getImageCallBack();
                                                            if (imageCallBack != null) {
                                                                imageCallBack.onLoadSuccess();
                                                            }
                                                        }
                                                        ViewUtils.saveBitmapAsync(resource,
                                                                directoryUri + "/" + fileName, fileName, context);
                                                    }
                                                    return false;
                                                }

                                                @Override
                                                public boolean onLoadFailed(
                                                        com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
                                                    // URL failure is logged and reported separately from
                                                    // the shared listener on the main request, so one
                                                    // callback may hear failure from both.
                                                    ExceptionReporter.logException(e, false);
                                                    if (target instanceof com.bumptech.glide.request.target.BitmapImageViewTarget) {
                                                        ImageView view = (ImageView) ((com.bumptech.glide.request.target.BitmapImageViewTarget) target).getView();
                                                        if (view instanceof ImageViewWithCallBack) {
                                                            ImageLoadCallback imageCallBack
                                                                    = ((ImageViewWithCallBack) view).getImageCallBack();
                                                            if (imageCallBack != null) {
                                                                imageCallBack.onLoadFailure();
                                                            }
                                                        }
                                                    }
                                                    return false;
                                                }
                                            })
                            );
                        } else if (!TextUtils2.isBlank(blurredFileName)) {
                            requestBuilder.thumbnail(
                                    ((MtripRequestManager) com.bumptech.glide.Glide.with(context)).asBitmap()
                                            .overrideSize(Integer.MIN_VALUE, Integer.MIN_VALUE)
                                            .dontAnimate(true)
                                            .bitmapTransform(new com.bumptech.glide.load.Transformation<Bitmap>() {
                                                @Override
                                                public com.bumptech.glide.load.engine.Resource<Bitmap> transform(
                                                        Context context, com.bumptech.glide.load.engine.Resource<Bitmap> resource,
                                                        int outWidth, int outHeight) {
                                                    if (!com.bumptech.glide.util.Util.isValidDimensions(outWidth, outHeight)) {
                                                        return resource;
                                                    }
                                                    com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool = com.bumptech.glide.Glide.get(context).getBitmapPool();
                                                    Bitmap original = resource.get();
                                                    Bitmap blurred = ActivityUtils.blurBitmap(original, context);
                                                    if (!original.equals(blurred)) {
                                                        return com.bumptech.glide.load.resource.bitmap.BitmapResource.obtain(blurred, bitmapPool);
                                                    } else {
                                                        return resource;
                                                    }
                                                }

                                                @Override
                                                public int hashCode() {
                                                    return (10000 + (blurredFileName.hashCode()));
                                                }

                                                @Override
                                                public String toString() {
                                                    return "BlurTransformation( " + blurredFileName + " )";
                                                }

                                                @Override
                                                public void updateDiskCacheKey(MessageDigest messageDigest) {
                                                    messageDigest.update(blurredFileName.getBytes(
                                                            com.bumptech.glide.load.Key.CHARSET));
                                                }
                                            })
                                            .loadFromUri(Uri.fromFile(new File(directoryUri + "/" + blurredFileName)))
                                            .addListener(imageLoadListener)
                            );
                        } else {
                            // Offline or without a URL, only the local file is tried, with the
                            // shared listener.
                            requestBuilder.addListener(imageLoadListener);
                        }
                        // The view is made visible before the request starts, even if a caller had
                        // hidden it.
                        view.setVisibility(View.VISIBLE);
                        com.bumptech.glide.util.Util.assertMainThread();

                        com.bumptech.glide.util.Preconditions.checkNotNull(view, "Argument must not be null");
                        com.bumptech.glide.request.BaseRequestOptions options;
                        // Scale type picks options built from clone(): CENTER_CROP uses
                        // optionalCenterCrop(), CENTER_INSIDE and FIT_XY use optionalCenterInside(),
                        // FIT_CENTER, FIT_START and FIT_END use optionalFitCenter(). Any other type,
                        // or a failed guard, keeps the builder as it is.
                        if (!requestBuilder.isTransformationSet() && requestBuilder.isTransformationAllowed() && view.getScaleType() != null) {
                            switch (view.getScaleType()) {
                                case CENTER_CROP:
                                    options = requestBuilder.clone().optionalCenterCrop();
                                    break;
                                case CENTER_INSIDE:
                                    options = requestBuilder.clone().optionalCenterInside();
                                    break;
                                case FIT_CENTER:
                                case FIT_START:
                                case FIT_END:
                                    options = requestBuilder.clone().optionalFitCenter();
                                    break;
                                case FIT_XY:
                                    options = requestBuilder.clone().optionalCenterInside();
                                    break;
                                default:
                                    options = requestBuilder;
                                    break;
                            }
                        } else {
                            options = requestBuilder;
                        }

                        // Only Bitmap or a Drawable subtype has a matching target; any other
                        // resource class throws IllegalArgumentException.
                        Class<?> resourceClass = requestBuilder.getResourceClass();
                        com.bumptech.glide.request.target.ImageViewTarget target;
                        if (Bitmap.class.equals(resourceClass)) {
                            target = new com.bumptech.glide.request.target.BitmapImageViewTarget(view);
                        } else if (Drawable.class.isAssignableFrom(resourceClass)) {
                            target = new com.bumptech.glide.request.target.DrawableImageViewTarget(view);
                        } else {
                            throw new IllegalArgumentException("Unhandled class: " + resourceClass
                                    + ", try .as*(Class).transcode(ResourceTranscoder)");
                        }
                        ((com.bumptech.glide.RequestBuilder) options).into(target);
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions thrown inside this block are only logged; no callback is notified.
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Loads the image file from the given directory.
     *
     * @param photoId File name of the photo
     * @param view Image View in which it is to be loaded
     */
    public static void loadFromDir(
            String photoId, String  url, ImageView view, String  directoryUri) {
        // Same behaviour as loadWithCacheDir under another name.
        startFileLoad(photoId, url, view, directoryUri, Priority.NORMAL);
    }

    public static void loadCachedImage(
            final String photoId,
            String  url,
            ImageView view) {
        if (view == null) {
            return;
        }
        // Reads from the pictures directory; loadCached uses the journal directory instead.
        String dirUri = StoragePaths.getInstance(view.getContext()).getPicturesDir();
        startFileLoad(photoId, url, view, dirUri, Priority.NORMAL);
    }

    /**
     * Loads the image file from the given directory with the given priority.
     *
     * @param fileName File name of the photo
     * @param url URL from which it is to be downloaded
     * @param view Image View in which it is to be loaded
     * @param directoryUri Directory in which it is stored
     * @param priority Image Priority
     */
    public static void loadFile(
            String fileName,
            String url,
            ImageView view,
            String directoryUri,
            Priority priority) {
        // The only entry point that lets the caller choose the priority.
        startFileLoad(fileName, url, view, directoryUri, priority);
    }


}
