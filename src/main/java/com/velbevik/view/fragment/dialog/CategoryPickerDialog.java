/*
 * Shows a list dialog of categories for one subject and reports the picked category through
 * CategorySelectListener. showPicker stores the subject id in the arguments, and onCreate reads it
 * back. loadData builds a cursor that createAdapter wraps in CategoryAdapter. Each row's
 * CategoryHolder records its category id when bound and passes clicks to CategoryClickHandler,
 * which reaches back to this dialog for subjectId and dismissal.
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
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.CategoryQueries;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.tahiti.R;

public class CategoryPickerDialog extends RecyclerListDialog {

    private static final String KY_CURRENT_SUBJECT = "KY_CURRENT_SUBJECT";

    /**
     * Package-visible so CategoryClickHandler can pass it along with the chosen category; it is
     * set only in onCreate.
     */
    int subjectId;

    //region launch

    public static void showPicker(FragmentManager fragmentManager, int subjectId) {
        DialogHelper.presentFragment(fragmentManager, CategoryPickerDialog.class.toString());

        CategoryPickerDialog dialog = new CategoryPickerDialog();
        dialog.setStyle(RecyclerListDialog.STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        Bundle args = new Bundle();
        // Passing the id through the arguments lets onCreate recover it even when the framework
        // recreates the dialog.
        args.putInt(KY_CURRENT_SUBJECT, subjectId);
        dialog.setArguments(args);
        dialog.show(fragmentManager, CategoryPickerDialog.class.toString());
    }

    public interface CategorySelectListener {
        void onCategorySelected(int selectedId, int subjectId);
    }

    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Requires the arguments that showPicker sets; a missing key reads as 0.
        this.subjectId = args.getInt(KY_CURRENT_SUBJECT);
    }

    @Override
    protected RecyclerView.Adapter createAdapter(Object data) {
        return new CategoryAdapter((Cursor) data);
    }

    @Override
    protected Object loadData() {
        return queryCategories();
    }

    //region adapter

    public final class CategoryAdapter extends CursorRecyclerAdapter {

        private CategoryAdapter(Cursor cursor) {
            super(cursor);
        }

        @Override
        public int getItemViewType(int position) {
            // The added "All" row is recognised by its localised name, compared without regard to
            // case. It gets view type 0 so it is drawn bold, and every other row is type 1.
            String item = DatabaseAccess.getString((Cursor) getItem(position), "ZCATEGORY_ZNAME");
            if (CategoryPickerDialog.this.getString(R.string.All).equalsIgnoreCase(item))
                return 0;
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout = R.layout.list_view_v3_item_navigation_no_icon;
            if (viewType == 0)
                layout = R.layout.list_view_v3_item_navigation_no_icon_bold;
            return new CategoryHolder(LayoutInflater.from(parent.getContext())
                    .inflate(layout, parent, false));
        }

        @Override
        public void bindCursorToHolder(RecyclerView.ViewHolder holder, Cursor cursor, int pos) {
            CategoryHolder myHolder = (CategoryHolder) holder;
            // Stored on the holder so that the click handler reads the id of whichever row the
            // holder is bound to at click time.
            myHolder.categoryId = cursor.getInt(cursor.getColumnIndex("ZCATEGORY_ZIDMTRIP"));
            myHolder.titleView.setText(DatabaseAccess.getString(cursor, "ZCATEGORY_ZNAME"));
        }
    }

    //endregion adapter

    //region data

    private Cursor queryCategories() {
        // Builds an in-memory copy so an extra leading row can be placed in front of the query
        // results. Try-with-resources closes the source cursor once it has been copied.
        String[] columns = new String[]{"_id", "ZCATEGORY_ZIDMTRIP", "ZCATEGORY_ZNAME"};
        MatrixCursor cursor = new MatrixCursor(columns);
        try (Cursor temp = CategoryQueries.getShowCatPoiCursor(subjectId, SuggestionDao.getInstance(getContext()))) {
            // The "All" row (_id 0, category id -1) is added first only when there are at least
            // two categories. For example, three categories give four rows, while one category
            // gives just that one row.
            if (temp != null && temp.getCount() > 1)
                cursor.addRow(new Object[]{0, -1, getString(R.string.All)});

            while (temp != null && temp.moveToNext()) {
                cursor.addRow(new Object[]{temp.getInt(temp.getColumnIndex("_id")),
                        temp.getInt(temp.getColumnIndex("ZCATEGORY_ZIDMTRIP")),
                        temp.getString(temp.getColumnIndex("ZCATEGORY_ZNAME"))
                });
            }
        } catch (Exception e) {
            // Any failure is logged, and null is returned instead of a partly filled cursor.
            ExceptionReporter.logException(e, false);
            return null;
        }
        return cursor;
    }

    //endregion data

    final class CategoryHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        int categoryId;
        // owning dialog, used by CategoryClickHandler
        final CategoryPickerDialog dialog = CategoryPickerDialog.this;

        public CategoryHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.itemBtn1);
            this.titleView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.darkGreyColor));

            itemView.setOnClickListener(new CategoryClickHandler(this));
        }
    }
}
