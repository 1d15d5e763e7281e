/*
 * Shares the page shown in the activity's pager. It takes the current DocumentItem from the
 * adapter's list, builds the stored file path, the MIME type and a temp copy path, then passes
 * them with the URL and id to ShareDocumentTask.
 */
package com.velbevik.view.travel.document;

import android.view.View;

import androidx.viewpager.widget.PagerAdapter;

import com.velbevik.tools.CommonUtils;
import com.velbevik.view.item.DocumentItem;

import java.util.ArrayList;

final class ShareClickListener implements View.OnClickListener {
	private final GuideVoyageDocumentsActivity activity;
	public ShareClickListener(GuideVoyageDocumentsActivity activity) { this.activity = activity; }
	@Override
	public final void onClick(final View v) {
		PagerAdapter adapter = activity.pager.getAdapter();
		if (adapter != null && adapter.getCount() > 0) {
			ArrayList<DocumentItem> pages = (ArrayList<DocumentItem>) ((GuideVoyageDocumentsActivity.PagesAdapter) adapter).pages;
			if (!pages.isEmpty() && activity.pager.getCurrentItem() < pages.size()) {
				final DocumentItem currentItem = pages.get(activity.pager.getCurrentItem());
				String readPath = currentItem.path + "/" + currentItem.imageFileName;
				String mimeType = CommonUtils.mimeType(currentItem.url);
				String writePath = currentItem.path + "/" + "temp" + currentItem.url.substring(currentItem.url.lastIndexOf("/"));
				new ShareDocumentTask(this.activity).execute(readPath, mimeType, writePath, currentItem.url, currentItem.id);
			}
		}
	}
}
