/*
 * An image view that sizes itself to keep the aspect ratio of a bitmap set through setImageBitmap.
 * Outside landscape it takes the offered width and derives the height. In landscape it takes the
 * offered height and derives the width. With no stored bitmap the superclass measures as usual.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.velbevik.tools.CommonUtils;

public class ZoomableImageView extends AppCompatImageView{

	int maxWidthValue = -1;
	int maxHeightValue = -1;
	public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxHeightValue(int maxHeightValue) {
		this.maxHeightValue = maxHeightValue;
	}

	public void setMaxWidthValue(int maxWidthValue) {
		this.maxWidthValue = maxWidthValue;
	}

	/**
	 * Kept so onMeasure can read the bitmap's pixel size.
	 */
	private Bitmap bitmap;
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		super.setImageBitmap(bitmap);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// scale the bitmap to the available width, or to the available height in landscape
		int newWidth, newHeight;

		if(CommonUtils.getScreenOrientation(getContext()) != Configuration.ORIENTATION_LANDSCAPE){
			if (bitmap != null){
				int width = View.MeasureSpec.getSize(widthMeasureSpec);
				int bitmapWidth = bitmap.getWidth();
				int bitmapHeight = bitmap.getHeight();
				newWidth = width;
				// Integer math truncates. For example, width 1080 with a 400×300 bitmap gives 1080
				// * 300 / 400 = 810.
				newHeight = ((width * bitmapHeight) / bitmapWidth);
				setMeasuredDimension(newWidth, newHeight);
			}else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}else {
			if (bitmap != null){
				int height = View.MeasureSpec.getSize(heightMeasureSpec);
				newHeight = height;
				int  bitmapWidth = bitmap.getWidth();
				int  bitmapHeight = bitmap.getHeight();
				// For example, height 600 with a 400×300 bitmap gives 400 * 600 / 300 = 800.
				newWidth = ((bitmapWidth * height) / bitmapHeight);

				setMeasuredDimension(newWidth, newHeight);
			}else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}
}
