/*
 * Builds the settings menu list off the main thread and publishes it as LiveData. The constructor
 * starts the build at once. The background task adds five fixed entries with localized titles,
 * then one entry per legal document read through the suggestion store. The result callback hands
 * the finished list to observers.
 */
package com.velbevik.view.fragment.setting.menu;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Article;
import com.velbevik.poi.LegalDocument;
import com.velbevik.tools.ExceptionReporter;
import com.tahiti.R;

import java.util.ArrayList;

public final class MenuLiveData extends LiveData<ArrayList<Article>> {

    private final Context context;

    public MenuLiveData(Context c) {
        this.context = c;
        buildMenuItems();
    }

    /**
     * Each call starts a new background task, and every task that finishes replaces the current
     * value.
     */
    public final void buildMenuItems() {
        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public final Object compute() throws Exception {
                return buildItems();
            }

            @Override
            public final void onResult(Object o) {
                ArrayList<Article> result = (ArrayList<Article>) o;
                // LiveData.setValue may only be called on the main thread, so onResult has to be
                // delivered there.
                MenuLiveData.this.setValue(result);
            }

            private ArrayList<Article> buildItems() throws Exception {
                ArrayList<Article> items = new ArrayList<>();
                // A failure partway, for example while reading legal documents, keeps the entries
                // added so far, so observers get a shorter list rather than null.
                try {
                    items.add(new Article(-10003, context.getString(R.string.Delete_guides_and_maps), " 3 "));
                    items.add(new Article(-108, context.getString(R.string.Restore_purchased), " N "));
                    items.add(new Article(-100, context.getString(R.string.Settings), " 1 "));
                    items.add(new Article(22, context.getString(R.string.Help), " q "));
                    items.add(new Article(6, context.getString(R.string.About), " t "));

                    for (LegalDocument doc : LegalDocument.getLegalDocuments(SuggestionDao.getInstance(context))) {
                        items.add(new Article(doc.getDocumentType(), doc.getTitle(context.getResources()), doc.getSeparator(), doc.link));
                    }

                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return items;
            }
        });
    }
}
