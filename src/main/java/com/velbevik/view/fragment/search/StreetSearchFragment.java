/*
 * Single-field street search backed by a local query. The text watcher stores the latest text and
 * reposts searchRunnable with a 750 ms delay, so only the last pause in typing restarts loader 0.
 * onCreateLoader reads the query from the bundle under getArgKey() and runs
 * StreetQueries.searchStreets in the background. The resulting cursor is swapped into
 * StreetCursorAdapter and shown in the list. Tapping a row builds an SKSearchResult carrying only
 * the row's id and hands it, with the query, to the search host.
 */
package com.velbevik.view.fragment.search;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velbevik.poi.StreetQueries;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.task.CursorLoader;
import com.skobbler.ngx.search.SKSearchResult;
import com.tahiti.R;

public class StreetSearchFragment extends MtripBaseFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks {
    View progressBar;
    LayoutInflater layoutInflater;
    /**
     * Starts as the "msg" argument, then tracks the latest non-blank text. searchRunnable reads it
     * when it runs, so the loader gets the text from the last edit.
     */
    String searchQuery;
    private StreetCursorAdapter adapter;
    private ListView resultsList;
    private View cleanButton;
    EditText searchEditText;
    // Restarts the street query once typing has paused.
    Runnable searchRunnable = new Runnable() {
        public void run() {
            // onDestroy nulls progressBar, so this check also stops a runnable that was posted
            // before destruction.
            if (StreetSearchFragment.this.isActivityGone() || StreetSearchFragment.this.progressBar == null) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString(StreetSearchFragment.getArgKey(), StreetSearchFragment.this.searchQuery);
            // restartLoader replaces any earlier load for id 0, so results from an older query are
            // not delivered.
            StreetSearchFragment.this.getLoaderManager().restartLoader(0, bundle, StreetSearchFragment.this);
            // The spinner is hidden when the load is requested, not when its results arrive.
            StreetSearchFragment.this.progressBar.setVisibility(View.INVISIBLE);
        }
    };
    private Handler handler = new Handler();

    public static StreetSearchFragment newInstance(String message) {
        StreetSearchFragment streetSearchFragment = new StreetSearchFragment();
        Bundle args = new Bundle();
        args.putString("msg", message);
        streetSearchFragment.setArguments(args);
        return streetSearchFragment;
    }

    public void onDestroy() {
        super.onDestroy();
        // Destroys loader 0 before the references it uses are nulled.
        getLoaderManager().destroyLoader(0);
        this.layoutInflater = null;
        this.adapter = null;
        this.searchQuery = null;
        this.resultsList = null;
        this.cleanButton = null;
        this.progressBar = null;
        this.handler = null;
        this.searchRunnable = null;
        this.searchEditText = null;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_street_fragment, container, false);
        this.progressBar = rootView.findViewById(R.id.waitingPB);
        this.searchQuery = getArguments().getString("msg");
        this.searchEditText = (EditText) rootView.findViewById(R.id.searchEditText);
        this.resultsList = (ListView) rootView.findViewById(R.id.poinOfInterestLV);
        this.resultsList.setOnItemClickListener(new StreetItemClickListener(this));
        this.adapter = new StreetCursorAdapter();
        this.cleanButton = rootView.findViewById(R.id.cleanITV);
        this.cleanButton.setOnClickListener(new CleanButtonClickListener(this));
        this.searchEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (StreetSearchFragment.this.isActivityGone()) {
                    return;
                }
                // Null, empty text, or text equal to the Search_Poi_or_street_by_name string posts
                // no search; the handler only hides the spinner and the clear button.
                if (s == null || s.toString().equalsIgnoreCase(StreetSearchFragment.this.getString(R.string.Search_Poi_or_street_by_name)) || s.length() <= 0) {
                    if (StreetSearchFragment.this.progressBar != null) {
                        StreetSearchFragment.this.progressBar.setVisibility(View.INVISIBLE);
                    }
                    if (StreetSearchFragment.this.cleanButton != null) {
                        StreetSearchFragment.this.cleanButton.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (StreetSearchFragment.this.cleanButton != null) {
                    StreetSearchFragment.this.cleanButton.setVisibility(View.VISIBLE);
                }
                StreetSearchFragment.this.searchQuery = s.toString();
                if (StreetSearchFragment.this.handler != null && StreetSearchFragment.this.searchRunnable != null) {
                    // Remove-then-post debounces typing. For example, typing "Rue" quickly posts
                    // three times, but only the last post runs, 750 ms after the "e".
                    StreetSearchFragment.this.handler.removeCallbacks(StreetSearchFragment.this.searchRunnable);
                    StreetSearchFragment.this.handler.postDelayed(StreetSearchFragment.this.searchRunnable, 750);
                }
            }

            // Shows the spinner before every edit, including the programmatic prefill and
            // clearSearch.
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (StreetSearchFragment.this.progressBar != null) {
                    StreetSearchFragment.this.progressBar.setVisibility(View.VISIBLE);
                }
            }

            public void afterTextChanged(Editable s) {

            }
        });
        // The watcher is already attached, so a non-blank initial query starts a debounced search
        // at once.
        if (!TextUtils2.isBlank(this.searchQuery)) {
            this.searchEditText.setText(this.searchQuery);
        }
        // Focus and keyboard only when the fragment is visible to the user.
        if (getUserVisibleHint()) {
            this.searchEditText.requestFocus();
            this.searchEditText.requestFocusFromTouch();
            ViewUtils.focusEditText(this.searchEditText);
        }
        return rootView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getContext();
        AnalyticsReporter.logActivityView("Search street");
    }

    /**
     * The loader ignores id and captures args, so each restart queries the text that
     * searchRunnable put in the bundle.
     */
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, final Bundle args) {
        return new CursorLoader(getActivity()) {
            public void onStartLoading() {
                super.onStartLoading();
            }

            public Object loadInBackground() {
                return CommonUtils.prepareCursor(StreetQueries.searchStreets(args.getString(StreetSearchFragment.getArgKey()),
                        SuggestionDao.getInstance(StreetSearchFragment.this.getContext())));
            }
        };
    }

    public void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
        // swapCursor refreshes the cached column indices before the cursor is installed.
        this.adapter.swapCursor((Cursor) data);
        this.resultsList.setAdapter(this.adapter);
    }

    public void onLoaderReset(androidx.loader.content.Loader loader) {
        this.adapter.swapCursor(null);
    }

    // Passes the tapped street to the search host.
    static void onResultClicked(StreetSearchFragment fragment, View view) {
        // The tag is the ViewHolder set in newView. The result carries only the row's id, not its
        // name.
        Object tag = view.getTag();
        if (tag != null) {
            SKSearchResult result = new SKSearchResult();
            result.setId(((ViewHolder) tag).resultId.intValue());
            fragment.getSearchHost().onResultSelected(result, fragment.searchQuery);
            CommonUtils.hideKeyboardFromFocus(fragment.getActivity());
        }
    }

    static void clearSearch(StreetSearchFragment fragment) {
        // The blank text runs the watcher's early branch, which hides the clear button. The
        // spinner shown by beforeTextChanged is hidden explicitly here.
        fragment.searchEditText.setText("");
        fragment.progressBar.setVisibility(View.INVISIBLE);
    }

    public static String getArgKey() {
        // The key matches the literal "msg" used by newInstance, so one key serves both the
        // arguments and the loader bundle.
        return "msg";
    }

    /**
     * Column indices are cached per cursor and refreshed whenever a cursor is installed through
     * changeCursor(Cursor) or swapCursor(Cursor).
     */
    final class StreetCursorAdapter extends androidx.cursoradapter.widget.ResourceCursorAdapter {
        /**
         * Positions of the "_id" and "ZA_ZNAME" columns in the current cursor; getColumnIndex
         * returns -1 for a missing column.
         */
        private int idColumnIndex;
        private int nameColumnIndex;

        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The inflater is created once from the activity's system service and cached on the
            // fragment until onDestroy clears it.
            if (StreetSearchFragment.this.layoutInflater == null) {
                StreetSearchFragment.this.layoutInflater = (LayoutInflater) StreetSearchFragment.this.getActivity().getSystemService("layout_inflater");
            }
            View row = StreetSearchFragment.this.layoutInflater.inflate(R.layout.more_search_street_list_activity_row, parent, false);
            row.setTag(new ViewHolder(row));
            return row;
        }

        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            // CursorAdapter has already moved the cursor to this row's position before calling
            // bindView.
            holder.resultId = cursor.getInt(this.idColumnIndex);
            holder.nameText.setText(cursor.getString(this.nameColumnIndex));
        }

        private StreetCursorAdapter() {
            // Starts with no cursor, so the list stays empty until the first load finishes.
            super(StreetSearchFragment.this.getContext(), R.layout.more_search_street_list_activity_row, null);
        }

        public void changeCursor(Cursor cursor) {
            updateColumnIndices(cursor);
            super.changeCursor(cursor);
        }

        private void updateColumnIndices(Cursor cursor) {
            // A null cursor, as passed by onLoaderReset, keeps the old indices; they are refreshed
            // when the next cursor is installed.
            if (cursor == null) {
                return;
            }
            this.idColumnIndex = cursor.getColumnIndex("_id");
            this.nameColumnIndex = cursor.getColumnIndex("ZA_ZNAME");
        }

        public Cursor swapCursor(Cursor cursor) {
            updateColumnIndices(cursor);
            return super.swapCursor(cursor);
        }
    }

    static final class ViewHolder {
        /**
         * Boxed id that stays null until bindView fills it; onResultClicked reads it.
         */
        protected Integer resultId;
        public final TextView nameText;

        public ViewHolder(View root) {
            this.nameText = (TextView) root.findViewById(R.id.poiNameTV);
        }
    }
}
