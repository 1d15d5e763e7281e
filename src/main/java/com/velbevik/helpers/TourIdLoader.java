/*
 * Finds the subject id of type tour in the background and, when it is positive, opens the guide
 * list for it with the stored context.
 */
package com.velbevik.helpers;

import android.content.Context;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Subject;

/**
 * Class that loads the tour subject identifier and shows it on the guide.
 */
public final class TourIdLoader extends BackgroundTask {
   final Context context;

   public TourIdLoader(final Context context) {
      super();
      this.context = context;
   }

   @Override
   public Object compute() throws Exception {
      final SuggestionDao suggestionDao = SuggestionDao.getInstance(context);
      return Subject.findSubjectIdByType(suggestionDao, "tour");
   }

   @Override
   public void onResult(Object objResult) {
      Integer tourId = (Integer)objResult;
      // A null, zero or negative id opens nothing.
      if (tourId != null && tourId > 0) {
         DocumentHelper.showGuide(tourId, context);
      }
   }
}
