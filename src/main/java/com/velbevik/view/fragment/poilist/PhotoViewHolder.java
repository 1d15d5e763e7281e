/*
 * Holds the photo view of a POI list row. The constructor can fix the view's height to a share of
 * the screen height. When photos are shown, it also registers a callback that shows the view on a
 * successful image load and hides it on a failed one. onCursorChanged copies the row's ZSYMBOL
 * into the view, with the symbol field as the fallback.
 */
package com.velbevik.view.fragment.poilist;

import android.database.Cursor;
import android.view.View;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.component.ImageLoadCallback;
import com.velbevik.view.component.PositionImageView;
import com.tahiti.R;

public class PhotoViewHolder {
	
	public String symbol = "";
	public final PositionImageView photoView;
	
	public PhotoViewHolder(
			final View convertView, 
			final boolean useFixedHeight, 
			final boolean isPhotoVisible) {
        this.photoView = (PositionImageView) convertView.findViewById(R.id.photoIV);
        if (useFixedHeight) {
	        // The height is the screen height divided by the row divisor. For example, 1920 / 4
	        // gives 480 pixels.
	        final int viewHeightI = AppSettings.getInstance(convertView.getContext()).screenHeight / AppSettings.getPoiPhotoRowDivisor();
	        photoView.getLayoutParams().height = viewHeightI;
        }
        if (isPhotoVisible) {
        	photoView.setImageCallBack(new ImageLoadCallback() {

				@Override
				public void onLoadSuccess() {
					PhotoViewHolder.this.setPhotoVisibility(View.VISIBLE);
				}

				@Override
				public boolean onLoadFailure() {
					// Hides the whole view so a row whose image fails shows no empty photo area.
					PhotoViewHolder.this.setPhotoVisibility(View.GONE);
					return false;
				}
			});
        }
    }
	
	public final void setPhotoVisibility(int visibility) {
		this.photoView.setVisibility(visibility);
	}

	public void onCursorChanged(final Cursor cursor) {
        photoView.symbol = TextUtils2.defaultIfBlank(DatabaseAccess.getString(cursor, "ZSYMBOL"), symbol);
    }
}
