package com.velbevik.dao.services.sync;

import android.content.Context;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.MapManager;

import org.json.JSONException;

public final class SyncSetup {

    /**
     * Calls the three accessors and discards their results; nothing is returned.
     */
    public static void prepareSync(Context context) throws JSONException {
        SuggestionDao.getInstance(context);
        MapManager.isOffline();
        AppSettings.getInstance(context);
    }
}
