/*
 * Background task that reads a default city name and, when one is found, starts a city-level
 * multistep search for it. compute calls fetchDefaultCity off the UI thread, and onResult acts on
 * the name. A blank name marks the owner's default lookup as done at once. Otherwise the flag
 * stays unset, so the owner's showSearchResults treats the first incoming city results as the
 * default-city answer.
 */
package com.velbevik.view.fragment.search;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.GuideQueries;
import com.velbevik.tools.TextUtils2;
import com.skobbler.ngx.search.SKMultiStepSearchSettings;
import com.skobbler.ngx.search.SKSearchManager;

final class DefaultCityTask extends BackgroundTask {
    private final SkSearchFragment owner;

    DefaultCityTask(SkSearchFragment owner) {
        this.owner = owner;
    }

    public Object compute() throws Exception {
        return fetchDefaultCity();
    }

    public void onResult(Object result) {
        super.onResult((String) result);
        if (TextUtils2.isBlank((String) result)) {
            this.owner.defaultSearchDone = true;
            return;
        }
        SKMultiStepSearchSettings multiSearchSettings = new SKMultiStepSearchSettings();
        multiSearchSettings.setSearchTerm((String) result);
        // Same parent index and list level as the fragment's own searchCity, so the results arrive
        // through the same onReceivedSearchResults callback.
        multiSearchSettings.setParentIndex(-1);
        multiSearchSettings.setOfflinePackageCode("CA_bbs");
        multiSearchSettings.setListLevel(SKSearchManager.SKListLevel.SK_LIST_LEVEL_CITY);
        this.owner.searchManager.multistepSearch(multiSearchSettings);
    }

    private String fetchDefaultCity() {
        try {
            return GuideQueries.getSelectedGuideName(false, SuggestionDao.getInstance(this.owner.getContext()));
        } catch (Exception e) {
            return null;
        }
    }
}
