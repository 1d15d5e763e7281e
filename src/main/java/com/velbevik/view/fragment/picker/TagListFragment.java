package com.velbevik.view.fragment.picker;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.CategoryQueries;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.recycler.adapter.BaseListAdapter;
import com.velbevik.view.fragment.recycler.adapter.BaseViewHolder;
import com.velbevik.view.fragment.recycler.adapter.ItemSelectedCallback;
import com.tahiti.R;

import java.util.ArrayList;

/**
 * Toggle list shown as a dialog. This class lists the categories of the subject in
 * "KY_CURRENT_SUBJECT"; subclasses load other items through onCreateLoader. Each toggle is written
 * and the callbacks, the parent fragment first, else the activity, are asked to refresh.
 */
public class TagListFragment extends DialogHelper implements LoaderManager.LoaderCallbacks<ArrayList<TagListFragment.TagItem>>,
        ItemSelectedCallback<TagListFragment.TagItem> {

    int subjectId;

    private RecyclerView listView;

    public static void show(final int subjectId, final String municipality, final boolean isNearMyAcco,
                            final boolean isOnMyWay, final FragmentManager fm) {
        presentFragment(fm, TagListFragment.class.toString());
        final TagListFragment frag = new TagListFragment();
        final Bundle args = new Bundle();
        // Only the subject is read back; the category list is not narrowed by city or route.
        args.putInt("KY_CURRENT_SUBJECT", subjectId);
        frag.setArguments(args);
        frag.show(fm, TagListFragment.class.toString());
    }

    /**
     * A click outside the list closes the dialog.
     */
    static void handleOuterClick(final TagListFragment fragment) {
        fragment.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            subjectId = args.getInt("KY_CURRENT_SUBJECT");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tag_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.outerLayout).setOnClickListener(new OuterClickListener(this));
        // "Display all" selects every category of the subject, or clears them all when all are
        // selected (the callbacks write it); TagFilterFragment puts its tag version in its place.
        view.findViewById(R.id.displayAllBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TagListCallbacks callbacks = getCallbacks();
                if (callbacks != null) {
                    callbacks.toggleCategorySelected(subjectId);
                    getLoaderManager().restartLoader(0, null, TagListFragment.this);
                    callbacks.refresh();
                }
            }
        });
        listView = view.findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView = null;
    }

    /**
     * The parent fragment first, else the activity; null if neither implements TagListCallbacks.
     */
    final TagListCallbacks getCallbacks() {
        if (getParentFragment() instanceof TagListCallbacks) {
            return (TagListCallbacks) getParentFragment();
        }
        if (getActivity() instanceof TagListCallbacks) {
            return (TagListCallbacks) getActivity();
        }
        return null;
    }

    @Override
    public final void onItemSelected(final TagItem item) {
        onTagToggled(item);
        // The list is read again so the toggles show the stored state.
        if (!isActivityGone()) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * Range items are not listed here; only subclasses that load them handle a range change.
     */
    protected void onRangeChanged(final TagItem item, final int minValue, final int maxValue) {
    }

    protected void onTagToggled(final TagItem item) {
        if (item != null) {
            CategoryQueries.changeSelectedStatusForCategory(!item.selected, item.tagId, SuggestionDao.getInstance(getContext()));
        }
        final TagListCallbacks callbacks = getCallbacks();
        if (callbacks != null) {
            callbacks.refresh();
        }
    }

    @Override
    public Loader<ArrayList<TagItem>> onCreateLoader(final int id, final Bundle args) {
        return new CategoryLoader(subjectId, getContext());
    }

    @Override
    public void onLoadFinished(final Loader<ArrayList<TagItem>> loader, final ArrayList<TagItem> data) {
        if (isActivityGone() || listView == null) {
            return;
        }
        listView.setAdapter(new BaseListAdapter<TagItem, TagViewHolder>(data, this) {
            @Override
            public TagViewHolder createViewHolder(ViewGroup parent, int viewType, ItemSelectedCallback<TagItem> callback) {
                return new TagViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_view_v3_item_checked_only, parent, false), callback);
            }
        });
    }

    @Override
    public void onLoaderReset(final Loader<ArrayList<TagItem>> loader) {
        if (listView != null) {
            listView.setAdapter(null);
        }
    }

    /**
     * Loads the categories of the subject with their selection flag.
     */
    static final class CategoryLoader extends AsyncTaskLoader<ArrayList<TagItem>> {

        private final int subjectId;

        CategoryLoader(final int subjectId, final Context context) {
            super(context);
            this.subjectId = subjectId;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            forceLoad();
        }

        @Override
        public ArrayList<TagItem> loadInBackground() {
            final ArrayList<TagItem> out = new ArrayList<>();
            try (Cursor cursor = CategoryQueries.getCategoriesForCatList(subjectId, SuggestionDao.getInstance(getContext()))) {
                // The fallback query has no selection column; its categories show as not selected.
                final int selectedColumn = cursor == null ? -1 : cursor.getColumnIndex("ZCATEGORY_ZISSELECTED");
                while (cursor != null && cursor.moveToNext()) {
                    final TagItem item = new TagItem(cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME")),
                            cursor.getInt(cursor.getColumnIndex("ZCATEGORY_ZIDMTRIP")),
                            selectedColumn >= 0 && cursor.getInt(selectedColumn) == 1);
                    if (!out.contains(item)) {
                        out.add(item);
                    }
                }
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }
            return out;
        }
    }

    static final class TagViewHolder extends BaseViewHolder<TagItem> {

        private final TextView nameView;
        private final ToggleButton toggle;

        TagViewHolder(final View itemView, final ItemSelectedCallback<TagItem> callback) {
            super(itemView, callback);
            nameView = itemView.findViewById(R.id.itemBtn1);
            toggle = itemView.findViewById(R.id.checkVisiteIV);
        }

        @Override
        public void setItem(final TagItem item) {
            super.setItem(item);
            if (item != null) {
                nameView.setText(item.name);
                toggle.setChecked(item.selected);
            }
        }
    }

    /**
     * One row: a tag or category, equal to another with the same id.
     */
    public static final class TagItem {

        public final String name;
        public final int tagId;
        public final boolean selected;

        public TagItem(final String name, final int tagId, final boolean selected) {
            this.name = name;
            this.tagId = tagId;
            this.selected = selected;
        }

        @Override
        public boolean equals(final Object o) {
            return o instanceof TagItem && ((TagItem) o).tagId == tagId;
        }

        @Override
        public int hashCode() {
            return tagId;
        }
    }

    public interface TagListCallbacks {

        void refresh();

        /**
         * Selects all categories of the subject, or clears them all when all are selected.
         */
        void toggleCategorySelected(int subjectId);
    }
}
