/*
 * Supplies the help panel's item list by querying articles for the integer and string found in the
 * fragment arguments.
 */
package com.velbevik.view.fragment.guide;

import android.os.Bundle;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Article;
import com.velbevik.view.fragment.setting.MorePanelHelpFragment;

import java.util.ArrayList;

public class AutoReplyFragment extends MorePanelHelpFragment {

    @Override
    public final ArrayList<Article> loadHelpItems() {
        Bundle args = getArguments();
        // With no arguments the panel gets an empty list instead of a query.
        if (args == null) {
            return new ArrayList<Article>();
        }
        int arKey = args.getInt("AR_KEY");
        String name = args.getString("AR_KEY2");
        return Article.listArticles(arKey, name, SuggestionDao.getInstance(getContext()));
    }
}
