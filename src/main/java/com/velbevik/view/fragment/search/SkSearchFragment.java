/*
 * Three-step address search screen that narrows a city, then a street within that city, then a
 * house number within that street, through the map SDK's multistep search. Each field's text
 * watcher calls searchCity, searchStreet or searchHouseNumber. These hide the other rows and
 * request results scoped under the result stored in the previous field's tag. Results arrive in
 * onReceivedSearchResults and are posted to the UI thread. Picking a row stores the chosen
 * SKSearchResult as that field's tag; this shared state gates the next step and decides what
 * submitSelection hands to the host. On view creation, a background task loads the offline package
 * code and then starts DefaultCityTask, whose first results prefill the city.
 */
package com.velbevik.view.fragment.search;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.helpers.OfflineManager;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.skobbler.ngx.search.SKMultiStepSearchSettings;
import com.skobbler.ngx.search.SKSearchListener;
import com.skobbler.ngx.search.SKSearchManager;
import com.skobbler.ngx.search.SKSearchResult;
import com.tahiti.R;

import java.util.List;

public class SkSearchFragment extends MtripBaseFragment implements SearchFragment.SearchQueryListener, SKSearchListener {
    /**
     * Package-private so the listener classes in this package can read and reset them. Each
     * EditText's tag holds the SKSearchResult chosen for that field, or null when nothing is
     * chosen.
     */
    EditText houseNumberEditText;
    EditText streetEditText;
    ListView resultsList;
    EditText cityEditText;
    View houseLayout;
    View streetLayout;
    View cityLayout;
    View searchButton;
    // Set once the default city lookup has been handled.
    boolean defaultSearchDone = false;
    /**
     * Starts as the "msg" argument and is replaced by onQueryChanged. It is passed to the host
     * together with the selected result.
     */
    String initialQuery;
    /**
     * Created in onCreate with this fragment as listener, so every search answer comes back
     * through onReceivedSearchResults.
     */
    SKSearchManager searchManager;
    private View cleanHouseButton;
    private View cleanStreetButton;
    View cleanCityButton;
    /**
     * Null until the background load finishes, and "" if that load throws. Searches started
     * earlier send null as the package code.
     */
    private String offlinePackageCode;

    public static SkSearchFragment newInstance(String message) {
        SkSearchFragment skSearchFragment = new SkSearchFragment();
        Bundle args = new Bundle();
        // Stored under "msg" and read back as initialQuery in onCreateView.
        args.putString("msg", message);
        skSearchFragment.setArguments(args);
        return skSearchFragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the manager exists before any text watcher can
        // fire a search.
        this.searchManager = new SKSearchManager(this);
    }

    public void onDestroy() {
        super.onDestroy();
        this.initialQuery = null;
        this.resultsList = null;
        this.cityEditText = null;
        this.streetEditText = null;
        this.houseNumberEditText = null;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_street_sk_fragment, container, false);
        this.initialQuery = getArguments().getString("msg");
        this.cityEditText = (EditText) rootView.findViewById(R.id.searchCityEditText);
        this.cleanCityButton = rootView.findViewById(R.id.cleanCityITV);
        this.streetEditText = (EditText) rootView.findViewById(R.id.searchStreetEditText);
        this.cleanStreetButton = rootView.findViewById(R.id.cleanStreetITV);
        this.houseNumberEditText = (EditText) rootView.findViewById(R.id.searchHouseNumberEditText);
        this.cleanHouseButton = rootView.findViewById(R.id.cleanHouseNumberITV);
        this.searchButton = rootView.findViewById(R.id.searchBtn);
        this.cityLayout = rootView.findViewById(R.id.cityLL);
        this.streetLayout = rootView.findViewById(R.id.streetLL);
        this.houseLayout = rootView.findViewById(R.id.houseLL);
        this.cleanCityButton.setOnClickListener(new CleanCityClickListener(this));
        this.cleanStreetButton.setOnClickListener(new CleanStreetClickListener(this));
        this.cleanHouseButton.setOnClickListener(new CleanHouseClickListener(this));
        this.cleanCityButton.setVisibility(View.INVISIBLE);
        this.cleanStreetButton.setVisibility(View.INVISIBLE);
        this.cleanHouseButton.setVisibility(View.INVISIBLE);
        // Fires on programmatic text changes too, such as the category prefill below and the clear
        // button, so each of those runs searchCity.
        this.cityEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                SkSearchFragment.this.searchCity(s);
            }

            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            public void afterTextChanged(Editable editable) {

            }
        });
        this.cityEditText.setOnClickListener(new CitySearchClickListener(this));
        SearchFragment.SearchActionListener searchHost = getSearchHost();
        String poiCategory = searchHost.getPoiCategory();
        // The city watcher is already attached, so this prefill starts a city search at once,
        // before the offline package code has loaded.
        if (!TextUtils2.isBlank(poiCategory)) {
            this.cityEditText.setText(poiCategory);
        }
        // The street and house watchers are attached only after these prefills, so prefilled
        // street and house text starts no search until the field is tapped.
        String poiSubcategory = searchHost.getPoiSubcategory();
        if (!TextUtils2.isBlank(poiSubcategory)) {
            this.streetEditText.setText(poiSubcategory);
        }
        String searchRegion = searchHost.getSearchRegion();
        if (!TextUtils2.isBlank(searchRegion)) {
            this.houseNumberEditText.setText(searchRegion);
        }
        this.streetEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                SkSearchFragment.this.searchStreet(s);
            }

            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            public void afterTextChanged(Editable editable) {

            }
        });
        // The first tap on a filled field re-runs its search once.
        this.streetEditText.setOnTouchListener(new View.OnTouchListener() {
            // Per-listener flag: only the first ACTION_UP (action 1) on non-blank text re-runs the
            // street search. Returning true consumes that up event, so the click listener does not
            // also fire for that tap.
            boolean handled = false;

            public boolean onTouch(View v, MotionEvent event) {
                if (!this.handled && event.getActionMasked() == 1 && !TextUtils2.isBlank(SkSearchFragment.this.streetEditText.getText().toString())) {
                    SkSearchFragment.this.searchStreet(SkSearchFragment.this.streetEditText.getText().toString());
                    this.handled = true;
                    return true;
                }
                return false;
            }
        });
        this.streetEditText.setOnClickListener(new StreetSearchClickListener(this));
        this.houseNumberEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                SkSearchFragment.this.searchHouseNumber(s);
            }

            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            public void afterTextChanged(Editable editable) {

            }
        });
        this.houseNumberEditText.setOnTouchListener(new View.OnTouchListener() {
            boolean handled = false;

            public boolean onTouch(View v, MotionEvent event) {
                // Same one-time rule as the street field: the first ACTION_UP on non-blank text
                // searches and consumes the event; later taps fall through to the click listener.
                if (!this.handled && event.getActionMasked() == 1) {
                    String searchHouse = SkSearchFragment.this.houseNumberEditText.getText().toString();
                    if (!TextUtils2.isBlank(searchHouse)) {
                        SkSearchFragment.this.searchHouseNumber(searchHouse);
                        this.handled = true;
                        return true;
                    }
                }
                return false;
            }
        });
        this.houseNumberEditText.setOnClickListener(new SearchButtonClickListener(this));
        this.searchButton.setOnClickListener(new SearchResultClickListener(this, searchHost));
        this.resultsList = (ListView) rootView.findViewById(R.id.poinOfInterestLV);
        this.resultsList.setOnItemClickListener(new SearchListItemClickListener(this));
        // This chain keeps its order: the package code is loaded first, then DefaultCityTask is
        // started, then the first search results are treated as the default city.
        AsyncRunner.runInBackground(new BackgroundTask() {
            public Object compute() throws Exception {
                return loadPackage();
            }

            public void onResult(Object result) {
                super.onResult((String) result);
                SkSearchFragment.this.offlinePackageCode = (String) result;
                // Skipped when the default lookup was already handled, for example when the view
                // is recreated while this fragment instance survives.
                if (!SkSearchFragment.this.defaultSearchDone) {
                    AsyncRunner.runInBackground(new DefaultCityTask(SkSearchFragment.this));
                }
            }

            private String loadPackage() {
                try {
                    AppSettings2.getInstance(SkSearchFragment.this.getContext());
                    return OfflineManager.loadOsmData(AppSettings2.appName, SkSearchFragment.this.getContext());
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                    // The failure gives an empty code rather than null, and the default lookup
                    // still proceeds.
                    return "";
                }
            }
        });
        // Focus and keyboard only when the fragment is visible to the user.
        if (getUserVisibleHint()) {
            ViewUtils.focusEditText(this.cityEditText);
        }
        return rootView;
    }

    /**
     * The setText("") fires the street watcher, whose blank check hides the clear button without
     * searching. The search button is always hidden here; resetHouseNumberFields, called next by
     * both clear listeners, recomputes it.
     */
    void resetStreetFields() {
        this.streetEditText.setTag(null);
        this.streetEditText.setText("");
        this.streetLayout.setVisibility(View.VISIBLE);
        this.cityLayout.setVisibility(View.VISIBLE);
        this.houseLayout.setVisibility(View.VISIBLE);
        this.cleanStreetButton.setVisibility(View.INVISIBLE);
        this.searchButton.setVisibility(View.GONE);
    }

    void resetHouseNumberFields() {
        this.houseNumberEditText.setTag(null);
        this.houseNumberEditText.setText("");
        this.resultsList.setAdapter(null);
        this.streetLayout.setVisibility(View.VISIBLE);
        this.cityLayout.setVisibility(View.VISIBLE);
        this.houseLayout.setVisibility(View.VISIBLE);
        this.cleanHouseButton.setVisibility(View.INVISIBLE);
        // Visible only when both a city and a street have chosen results. For example, clearing
        // the house after picking a city and a street leaves the button shown.
        this.searchButton.setVisibility(this.cityEditText.getTag() != null && this.streetEditText.getTag() != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Toggles the clear button on every call. Non-blank text searches only when no city is chosen
     * or the text differs from the chosen name ignoring case, so "paris" over a chosen "Paris"
     * sends no request.
     */
    void searchCity(CharSequence s) {
        boolean isBlank = CommonUtils.isBlank(s);
        this.cleanCityButton.setVisibility(isBlank ? View.INVISIBLE : View.VISIBLE);
        if (!isBlank) {
            SKSearchResult result = (SKSearchResult) this.cityEditText.getTag();
            if (result == null || !result.getName().equalsIgnoreCase(s.toString())) {
                ViewUtils.hide(this.streetLayout);
                ViewUtils.hide(this.houseLayout);
                ViewUtils.hide(this.searchButton);
                SKMultiStepSearchSettings multiSearchSettings = new SKMultiStepSearchSettings();
                multiSearchSettings.setSearchTerm(s.toString());
                // -1 leaves city searches unscoped; street and house searches pass their parent
                // result's id instead.
                multiSearchSettings.setParentIndex(-1);
                multiSearchSettings.setOfflinePackageCode(this.offlinePackageCode);
                multiSearchSettings.setListLevel(SKSearchManager.SKListLevel.SK_LIST_LEVEL_CITY);
                this.searchManager.multistepSearch(multiSearchSettings);
            }
        }
    }

    /**
     * Street results are scoped by the chosen city's id. Without a chosen result of type CITY, no
     * request is made, even for non-blank text.
     */
    void searchStreet(CharSequence s) {
        boolean isBlank = CommonUtils.isBlank(s);
        this.cleanStreetButton.setVisibility(isBlank ? View.INVISIBLE : View.VISIBLE);
        if (!isBlank) {
            SKSearchResult cityResult = (SKSearchResult) this.cityEditText.getTag();
            SKSearchResult streetResult = (SKSearchResult) this.streetEditText.getTag();
            if (!(streetResult != null && streetResult.getName().equalsIgnoreCase(s.toString())) && cityResult != null && cityResult.getType() == SKSearchResult.SKSearchResultType.CITY) {
                ViewUtils.hide(this.cityLayout);
                ViewUtils.hide(this.houseLayout);
                ViewUtils.hide(this.searchButton);
                SKMultiStepSearchSettings multiSearchSettings = new SKMultiStepSearchSettings();
                multiSearchSettings.setSearchTerm(s.toString());
                multiSearchSettings.setParentIndex(cityResult.getId());
                multiSearchSettings.setOfflinePackageCode(this.offlinePackageCode);
                multiSearchSettings.setListLevel(SKSearchManager.SKListLevel.SK_LIST_LEVEL_STREET);
                this.searchManager.multistepSearch(multiSearchSettings);
            }
        }
    }

    /**
     * Needs a chosen result of type STREET in the street tag; house numbers are then searched
     * under that street's id. Text equal to the chosen house name sends nothing.
     */
    void searchHouseNumber(CharSequence s) {
        boolean isBlank = CommonUtils.isBlank(s);
        this.cleanHouseButton.setVisibility(isBlank ? View.INVISIBLE : View.VISIBLE);
        if (!isBlank) {
            SKSearchResult houseResult = (SKSearchResult) this.houseNumberEditText.getTag();
            if (houseResult == null || !houseResult.getName().equalsIgnoreCase(s.toString())) {
                SKSearchResult streetResult = (SKSearchResult) this.streetEditText.getTag();
                if (streetResult != null && streetResult.getType() == SKSearchResult.SKSearchResultType.STREET) {
                    ViewUtils.hide(this.cityLayout);
                    ViewUtils.hide(this.streetLayout);
                    ViewUtils.hide(this.searchButton);
                    SKMultiStepSearchSettings multiSearchSettings = new SKMultiStepSearchSettings();
                    multiSearchSettings.setSearchTerm(s.toString());
                    multiSearchSettings.setParentIndex(streetResult.getId());
                    multiSearchSettings.setOfflinePackageCode(this.offlinePackageCode);
                    multiSearchSettings.setListLevel(SKSearchManager.SKListLevel.SK_LIST_LEVEL_HOUSENUMBER);
                    this.searchManager.multistepSearch(multiSearchSettings);
                }
            }
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getContext();
        AnalyticsReporter.logActivityView("Search Street SK");
    }

    /**
     * Focuses the first field that lacks a chosen result. When all three are chosen, focus stays
     * where it is.
     */
    public void onQueryChanged(String newQuery) {
        this.initialQuery = newQuery;
        if (this.cityEditText.getTag() == null) {
            ViewUtils.focusEditText(this.cityEditText);
        } else if (this.streetEditText.getTag() == null) {
            ViewUtils.focusEditText(this.streetEditText);
        } else if (this.houseNumberEditText.getTag() == null) {
            ViewUtils.focusEditText(this.houseNumberEditText);
        }
    }

    /**
     * View updates must run on the UI thread, so the batch is posted there unless the activity is
     * already gone.
     */
    public void onReceivedSearchResults(List<SKSearchResult> searchResults, boolean areCompleteResults) {
        if (!isActivityGone()) {
            getActivity().runOnUiThread(new SearchResultsUpdater(this, searchResults));
        }
    }

    /**
     * Re-runs the house search with the field's current text; blank text does nothing.
     */
    static void searchHouseNumberFromField(SkSearchFragment fragment) {
        if (!TextUtils2.isBlank(fragment.houseNumberEditText.getText().toString())) {
            fragment.searchHouseNumber(fragment.houseNumberEditText.getText().toString());
        }
    }

    // Hands the most specific selection (house number, then street, then city) to the host.
    static void submitSelection(SkSearchFragment fragment, SearchFragment.SearchActionListener searchHost) {
        SKSearchResult houseResult = (SKSearchResult) fragment.houseNumberEditText.getTag();
        if (houseResult != null) {
            searchHost.onResultSelected(houseResult, fragment.initialQuery);
            return;
        }
        SKSearchResult streetResult = (SKSearchResult) fragment.streetEditText.getTag();
        if (streetResult != null) {
            searchHost.onResultSelected(streetResult, fragment.initialQuery);
            return;
        }
        SKSearchResult cityResult = (SKSearchResult) fragment.cityEditText.getTag();
        // When no field has a chosen result, the host is not called.
        if (cityResult != null) {
            searchHost.onResultSelected(cityResult, fragment.initialQuery);
        }
    }

    /**
     * The row's result becomes the tag of the field matching its type. The tag is set before the
     * text, so the watcher fired by setTextSelectEnd sees a matching name and sends no new search.
     * Focus then moves to the next field. A row of any other type leaves the tags and the list
     * unchanged.
     */
    static void selectResult(SkSearchFragment fragment, int position) {
        SKSearchResult item = (SKSearchResult) fragment.resultsList.getAdapter().getItem(position);
        if (item.getType() == SKSearchResult.SKSearchResultType.CITY) {
            fragment.cityEditText.setTag(item);
            ViewUtils.setTextSelectEnd(fragment.cityEditText, item.getName());
            ViewUtils.focusEditText(fragment.streetEditText);
            fragment.resultsList.setAdapter(null);
        } else if (item.getType() == SKSearchResult.SKSearchResultType.STREET) {
            fragment.streetEditText.setTag(item);
            ViewUtils.setTextSelectEnd(fragment.streetEditText, item.getName());
            ViewUtils.focusEditText(fragment.houseNumberEditText);
            fragment.resultsList.setAdapter(null);
        } else if (item.getType() == SKSearchResult.SKSearchResultType.HOUSE_NUMBER) {
            fragment.houseNumberEditText.setTag(item);
            ViewUtils.setTextSelectEnd(fragment.houseNumberEditText, item.getName());
            fragment.resultsList.setAdapter(null);
        }
        fragment.streetLayout.setVisibility(View.VISIBLE);
        fragment.cityLayout.setVisibility(View.VISIBLE);
        fragment.houseLayout.setVisibility(View.VISIBLE);
        // After any pick, all rows are shown, and the search button appears once a city has been
        // chosen.
        fragment.searchButton.setVisibility(fragment.cityEditText.getTag() == null ? View.GONE : View.VISIBLE);
    }

    // The first results answer the default city lookup; later ones fill the list.
    static void showSearchResults(SkSearchFragment fragment, List list) {
        try {
            if (fragment.isActivityGone()) {
                return;
            }
            // While the default lookup is pending, this batch is consumed here. Its first entry
            // becomes the chosen city, and the flag is set even for an empty batch or a blank
            // name, so the default is applied at most once.
            if (!fragment.defaultSearchDone) {
                if (list != null && !list.isEmpty()) {
                    SKSearchResult result = (SKSearchResult) list.get(0);
                    String name = result.getName();
                    if (!TextUtils2.isBlank(name)) {
                        fragment.cityEditText.setTag(result);
                        ViewUtils.setTextSelectEnd(fragment.cityEditText, name);
                        fragment.resultsList.setAdapter(null);
                        // When the street field already has text, for example from the host's
                        // subcategory prefill, all rows are shown and the search button is hidden.
                        if (!TextUtils2.isBlank(fragment.streetEditText.getText().toString())) {
                            fragment.streetLayout.setVisibility(View.VISIBLE);
                            fragment.cityLayout.setVisibility(View.VISIBLE);
                            fragment.houseLayout.setVisibility(View.VISIBLE);
                            fragment.searchButton.setVisibility(View.GONE);
                        }
                    }
                }
                fragment.defaultSearchDone = true;
                return;
            }
            // A non-empty batch replaces the list. An empty batch clears it and restores all rows,
            // showing the search button only if a city is chosen.
            if (!list.isEmpty()) {
                fragment.resultsList.setAdapter(new SkResultAdapter(list, fragment.getContext()));
                return;
            }
            fragment.resultsList.setAdapter(null);
            fragment.streetLayout.setVisibility(View.VISIBLE);
            fragment.cityLayout.setVisibility(View.VISIBLE);
            fragment.houseLayout.setVisibility(View.VISIBLE);
            fragment.searchButton.setVisibility(fragment.cityEditText.getTag() != null ? View.VISIBLE : View.GONE);
        } catch (Exception e) {}
    }

    /**
     * Resource ids are 0 because getView inflates its own row layout; getItemId returns the SDK
     * result's id.
     */
    static final class SkResultAdapter extends ArrayAdapter<SKSearchResult> {
        public SkResultAdapter(List<SKSearchResult> searchResults, Context context) {
            super(context, 0, 0, searchResults);
        }

        @Override

        public long getItemId(int position) {
            return getItem(position).getId();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            SkResultHolder holder;
            // Rows are recycled: a new row gets a holder stored in its tag, and a reused row reads
            // that holder back.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.more_search_street_list_activity_row, parent, false);
                holder = new SkResultHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (SkResultHolder) convertView.getTag();
            }
            holder.nameText.setText(getItem(position).getName());
            return convertView;
        }
    }

    static final class SkResultHolder {
        public final TextView nameText;

        public SkResultHolder(View root) {
            this.nameText = (TextView) root.findViewById(R.id.poiNameTV);
        }
    }
}
