package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Class for implementing callbacks to the AppCompatImageView
 *
 */
public class ImageViewWithCallBack extends AppCompatImageView {

  /**
   * Held strongly for the life of the view.
   */
  private ImageLoadCallback imageCallBack;

  /**
   * Constructor
   * @param context Context
   * @param attrs AttributeSet
   */
  public ImageViewWithCallBack(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Constructor
   * @param context Context
   * @param attrs AttributeSet
   * @param defStyle int
   */
  public ImageViewWithCallBack(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Get the imageLoadCallback
   *
   * @return ImageLoadCallback
   */
  public ImageLoadCallback getImageCallBack() {
    return imageCallBack;
  }

  /**
   * Set the ImageLoadCallback
   *
   * @param imageCallBack ImageLoadCallback
   */
  public void setImageCallBack(ImageLoadCallback imageCallBack) {
    this.imageCallBack = imageCallBack;
  }

  /**
   * Callback told when an image load ends, whether the image loaded or not. onAllImagesLoaded
   * follows a successful load.
   */
  public abstract static class CallBack implements ImageLoadCallback {

    public abstract void onImageLoadingStarted();

    public abstract void onAllImagesLoaded();

    public abstract void onImageLoadingEnded();

    @Override
    public void onLoadSuccess() {
      onImageLoadingEnded();
      onAllImagesLoaded();
    }

    @Override
    public boolean onLoadFailure() {
      onImageLoadingEnded();
      return false;
    }
  }

  /**
   * Notify callback in case of failure
   */
  public final void notifyCallBack() {
    if (imageCallBack != null) {
      imageCallBack.onLoadFailure();
    }
  }
}
