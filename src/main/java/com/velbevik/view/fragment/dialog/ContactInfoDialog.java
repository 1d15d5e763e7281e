/*
 * Lists a place's email, phone and website as tappable rows. showDialog packs the three values
 * into the arguments, and the loader's loadData rebuilds them into an in-memory cursor with one
 * row per non-empty value. ContactInfoAdapter binds each row's type, value, title and icon into a
 * ContactViewHolder. Tapping a row hands its type and value to CommonUtils.openContact through
 * ContactClickListener, and a cursor with exactly one row is opened without waiting for a tap.
 */
package com.velbevik.view.fragment.dialog;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.poi.CursorReader;
import com.velbevik.poi.TextTriple;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.tahiti.R;

public class ContactInfoDialog extends RecyclerListDialog {

	public final class ContactViewHolder extends RecyclerView.ViewHolder {

		/**
		 * type and value are overwritten on each bind and read by ContactClickListener on tap, so
		 * they match the row last bound to this holder.
		 */
		String type;

		String value;

		final TextView titleView;

		final TextView iconView;

		public ContactViewHolder(View itemView) {
			super(itemView);
			titleView = itemView.findViewById(R.id.itemBtn1);
			int color = ContextCompat.getColor(itemView.getContext(), R.color.darkGreyColor);
			titleView.setTextColor(color);
			iconView = itemView.findViewById(R.id.iconITV);
			iconView.setTextColor(color);

			itemView.setOnClickListener(new ContactClickListener(this));
		}

		ContactInfoDialog getDialog() {
			return ContactInfoDialog.this;
		}
	}

	public final class ContactInfoAdapter extends CursorRecyclerAdapter {


		public ContactInfoAdapter(Cursor c) {
			super(c);
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ContactViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_v3_item, parent, false));
		}

		@Override
		public final void bindCursorToHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor, int position) {
			ContactViewHolder components = (ContactViewHolder) viewHolder;
			components.type = CursorReader.readString(cursor, "type");
			components.value = CursorReader.readString(cursor, "value");
			components.titleView.setText(CursorReader.readString(cursor, "title"));
			components.iconView.setText(CursorReader.readString(cursor, "icon"));
		}

	}

	@Override
	protected final RecyclerView.Adapter createAdapter(Object data) {
		Cursor cursor = (Cursor) data;
		return new ContactInfoAdapter(cursor);
	}

	@Override
	public final void onLoadFinished(Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		super.onLoadFinished(loader, cursor);
		// Runs after super has set the adapter. With one row, for example when only a phone number
		// was given, that contact opens at once and the dialog closes; zero or several rows leave
		// the list showing.
		if (cursor != null && cursor.getCount() == 1) {
			if (cursor.moveToFirst()) {
				final String type = CursorReader.readString(cursor, "type");
				final String value = CursorReader.readString(cursor, "value");
				CommonUtils.openContact(type, value, ((BaseMtripActivity) getActivity()));
				dismiss();
			}
		}
	}

	public static void showDialog(TextTriple contact, String shortDescription, FragmentManager fm) {
		DialogHelper.presentFragment(fm, ContactInfoDialog.class.toString());

		ContactInfoDialog f = new ContactInfoDialog();
		f.setStyle(DialogFragment.STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
		Bundle args = new Bundle();
		Bundle contactBundle = new Bundle();
		// The three values are nested in their own bundle under KY_DATA, which loadData reads back
		// to build the rows.
		contactBundle.putString("email", contact.first);
		contactBundle.putString("phone", contact.second);
		contactBundle.putString("webSite", contact.third);
		args.putBundle("KY_DATA", contactBundle);
		args.putString("title_key", shortDescription);
		f.setArguments(args);
		f.show(fm, ContactInfoDialog.class.toString());
	}

	@Override
	protected final Object loadData() {
		// _id is fixed per kind (0 email, 1 phone, 2 website), so rows keep that order and
		// distinct ids whichever values are missing.
		MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "type", "value", "title", "icon"});
		TextTriple contact = new TextTriple();
		Bundle data = getArguments().getBundle("KY_DATA");
		contact.first = data.getString("email");
		contact.second = data.getString("phone");
		contact.third = data.getString("webSite");
		// Rows are added only for non-empty values, so the cursor holds from zero to three rows.
		if (!TextUtils2.isEmpty(contact.first)) {
			cursor.addRow(new Object[]{0, "email", contact.first, getString(R.string.Email), "2"});
		}
		if (!TextUtils2.isEmpty(contact.second)) {
			cursor.addRow(new Object[]{1, "phone", contact.second, getString(R.string.Phone), "/"});
		}
		if (!TextUtils2.isEmpty(contact.third)) {
			cursor.addRow(new Object[]{2, "webSite", contact.third, getString(R.string.Website), "Q"});
		}
		return cursor;
	}


}
