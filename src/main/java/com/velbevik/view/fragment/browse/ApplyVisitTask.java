/*
 * Records a visit for one point of interest and then moves the user to the next screen. compute
 * calls applyVisit, which passes poiId, visitId and the SuggestionDao to Poi.applyVisit. Any
 * exception there is logged and null is still returned, so onResult navigates even when recording
 * failed. onResult only navigates while the activity is not finishing: to the trip genius screen
 * for ACCOMODATION_GENIUS, otherwise to the journal main screen.
 */
package com.velbevik.view.fragment.browse;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.model.ScreenOrigin;
import com.velbevik.poi.Poi;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.ActivityNavigator;

public final class ApplyVisitTask extends BackgroundTask {

    final int poiId;
    final int visitId;
    final BaseMtripActivity activity;

    final ScreenOrigin origin;

    public ApplyVisitTask(int poiId, int visitId, BaseMtripActivity activity, ScreenOrigin origin) {
        super();
        this.poiId = poiId;
        this.visitId = visitId;
        this.activity = activity;
        this.origin = origin;
    }

    @Override
    public final Object compute() throws Exception {
        return applyVisit();
    }

    @Override
    public final void onResult(Object aResult) {
        // applyVisit only ever returns null, so this cast to Void cannot fail.
        super.onResult((Void) aResult);
        if (this.activity.isFinishing()) {
            return;
        }
        // Compared by identity, so a null origin takes the else branch to the journal.
        if(origin == ScreenOrigin.ACCOMODATION_GENIUS) {
            ActivityNavigator.openTripGenius(-1, true, activity);
        }else{
            ActivityNavigator.openJournalMain(this.activity);
        }

    }

    private Void applyVisit() {
        try {
            // The DAO is looked up from the application context rather than from the activity
            // itself.
            android.content.Context context = this.activity.getApplicationContext();
            SuggestionDao dao = SuggestionDao.getInstance(context);
            Poi.applyVisit(this.poiId, this.visitId, true, dao);
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }

        return null;
    }

}
