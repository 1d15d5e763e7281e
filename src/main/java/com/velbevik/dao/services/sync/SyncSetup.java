package com.velbevik.dao.services.sync;

import android.content.Context;

import com.velbevik.api.ExpenseApi;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.expense.ExpenseRepository;
import com.velbevik.http.HttpResponse;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.MapManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class SyncSetup {

    /**
     * The expense sync of the main voyage: its expenses, categories and payment modes come from the
     * server's list, which is imported as the report's send imports it; nothing is returned.
     */
    public static void prepareSync(Context context) throws JSONException {
        SuggestionDao dao = SuggestionDao.getInstance(context);
        MapManager.isOffline();
        int voyageId = VoyageQueries.getMainVoyageId(dao);
        HttpResponse<String> response = ExpenseApi.listExpenses(voyageId, context);
        if (HttpResponse.isSuccessResponse(response)) {
            ExpenseRepository.importVoyageExpenses(dao, new JSONObject(response.body), voyageId,
                    AppSettings.getInstance(context).getUserInfo(context).position, context);
        }
    }
}
