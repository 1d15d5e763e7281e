/*
 * Lists the categories of one subject, read from the database, and reports the tapped one through
 * CategoryClickListener. showDialog stores the subject id in the arguments, onCreate copies it
 * into subjectId, and the background loadData queries the categories for that id. CategoryAdapter
 * then binds each cursor row's id and name into a CategoryViewHolder.
 */
package com.velbevik.view.fragment.dialog;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.CategoryQueries;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.tahiti.R;

public class SubjectCategoryDialog extends RecyclerListDialog {

	final class CategoryViewHolder extends RecyclerView.ViewHolder {

		/**
		 * Set from the ZCATEGORY_ZIDMTRIP column on each bind and read by CategoryClickListener
		 * when the row is tapped.
		 */
		int categoryId;

		final TextView nameView;

		public CategoryViewHolder(View view) {
			super(view);
			nameView = ((TextView) view.findViewById(R.id.itemBtn1));
			nameView.setTextColor(ContextCompat.getColor(view.getContext(), R.color.darkGreyColor));

			view.setOnClickListener(new CategoryClickListener(this));
		}

		SubjectCategoryDialog getDialog() {
			return SubjectCategoryDialog.this;
		}
	}

	public final class CategoryAdapter extends CursorRecyclerAdapter {

		/**
		 * Private, so only this dialog's createAdapter builds it.
		 */
		private CategoryAdapter(Cursor c) {
			super(c);
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new CategoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_v3_item_navigation_no_icon, parent, false));
		}

		@Override
		public final void bindCursorToHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor, int position) {
			CategoryViewHolder components = (CategoryViewHolder) viewHolder;
			components.categoryId = DatabaseAccess.getIntColumn(cursor, "ZCATEGORY_ZIDMTRIP");
			components.nameView.setText(DatabaseAccess.getString(cursor, "ZCATEGORY_ZNAME"));
		}
	}

	/**
	 * Shared with CategoryClickListener, which passes it on with the chosen category.
	 */
	int subjectId;

	public interface CategorySelectListener {

		void onCategorySelected(int categoryId, int subjectId, boolean fromSavedItem);

	}

	@Override
	protected final RecyclerView.Adapter createAdapter(Object data) {
		Cursor cursor = (Cursor) data;
		// The loaded data is the category cursor from loadData, wrapped in a CategoryAdapter for
		// the list.
		return new CategoryAdapter(cursor);
	}

	public static void showDialog(int subjectId, FragmentManager fm) {
		DialogHelper.presentFragment(fm, SubjectCategoryDialog.class.toString());

		SubjectCategoryDialog f = new SubjectCategoryDialog();
		f.setStyle(DialogFragment.STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
		Bundle args = new Bundle();
		args.putInt("KY_CURRENT_SUBJECT", subjectId);
		args.putString("KY_DATA", "");
		f.setArguments(args);
		f.show(fm, SubjectCategoryDialog.class.toString());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onViewCreated starts the loader, so subjectId is set before
		// loadData reads it on the background thread.
		subjectId = getArguments().getInt("KY_CURRENT_SUBJECT");
	}

	@Override
	protected final Object loadData() {
		return CommonUtils.prepareCursor(CategoryQueries.getCategoriesForCatList(subjectId, SuggestionDao.getInstance(getContext())));
	}

}
