/*
 * Shows a list of ancillary entries read from a Cursor, each with a title and an icon glyph, and
 * opens the chosen entry's url in a web fragment before dismissing. The data comes from loadData
 * and reaches createAdapter and onLoadFinished through the RecyclerListDialog superclass; when the
 * loaded cursor has exactly one row, the picker skips the choice, opens that row at once and
 * dismisses.
 */
package com.velbevik.view.fragment.dialog;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.ActivityNavigator;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.AncillaryInfo;
import com.velbevik.poi.CursorReader;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.Typefaces;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.tahiti.R;

public class ListPickerDialog extends RecyclerListDialog {

	public final class ListPickerViewHolder extends RecyclerView.ViewHolder {
		/**
		 * The outer dialog is kept so the click listener can reach its activity and dismiss it.
		 */
		final ListPickerDialog	dialog	= ListPickerDialog.this;
		final TextView	titleTV;
		final TextView	iconTV;
		/**
		 * url and title are cached at bind time so the click listener needs no access to the
		 * cursor.
		 */
		String			url;
		String			title;

		public ListPickerViewHolder(final View itemView) {
			super(itemView);

			titleTV = (TextView) itemView.findViewById(R.id.itemBtn1);

			int color = ContextCompat.getColor(itemView.getContext(),
					R.color.darkGreyColor);

			titleTV.setTextColor(color);
			iconTV = (TextView) itemView.findViewById(R.id.iconITV);
			// The icon column holds text drawn in the ancillaries font, so the glyph shows as an
			// icon.
			iconTV.setTypeface(Typefaces.getAncillariesFont(itemView.getContext()));
			iconTV.setTextColor(color);
			itemView.setOnClickListener(new ListPickerItemClickListener(this));
		}
	}

	@Override
	protected final RecyclerView.Adapter createAdapter(final Object list) {
		final Cursor cursor = (Cursor) list;

		return new ListPickerAdapter(cursor);
	}

	public final class ListPickerAdapter extends CursorRecyclerAdapter {
		public ListPickerAdapter(final Cursor cursor) {
			super(cursor);
		}

		@Override
		public final void bindCursorToHolder(RecyclerView.ViewHolder viewHolder, final Cursor cursor, final int position) {
			final ListPickerViewHolder holder = (ListPickerViewHolder) viewHolder;

			holder.url = CursorReader.readText(cursor, "url");
			holder.title = CursorReader.readText(cursor, "title");
			holder.titleTV.setText(holder.title);
			holder.iconTV.setText(CursorReader.readText(cursor, "icon"));
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater li = LayoutInflater.from(parent.getContext());
			View v = li.inflate(R.layout.list_view_v3_item, parent, false);

			return new ListPickerViewHolder(v);
		}
	}

	@Override
	public final void onLoadFinished(androidx.loader.content.Loader loader, final Object data) {
		Cursor cursor = (Cursor) data;
		super.onLoadFinished(loader, cursor);
		// One row means there is nothing to choose: a count of 1 opens that row's page directly,
		// while counts of 0 or of 2 and more keep the list on screen.
		if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
			String url = cursor.getString(cursor.getColumnIndex("url"));
			String title = cursor.getString(cursor.getColumnIndex("title"));
			ActivityNavigator.showWebFragmentPlain(title, url, false, getActivity().getSupportFragmentManager());
			dismiss();
		}
	}

	public static void presentListPicker(FragmentManager fm) {
		// Removes any earlier picker under the same tag, the class's toString, so only one picker
		// is open.
		presentFragment(fm, ListPickerDialog.class.toString());
		final ListPickerDialog fragment = new ListPickerDialog();

		fragment.setStyle(STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);

		// An empty bundle rather than none, so DialogHelper.onDismiss still runs and sends
		// onProgress with request code 0.
		final Bundle args = new Bundle();

		fragment.setArguments(args);
		fragment.show(fm, ListPickerDialog.class.toString());
	}

	@Override
	protected final Object loadData() {
		return CommonUtils.prepareCursor(AncillaryInfo.getGroupAncillaries(SuggestionDao.getInstance(getContext())));
	}
}
