/*
 * Runs two database steps in order off the UI thread: first the tag selection update, then the
 * sort-key lookup for the same tag. The key is then handed to CameraFragment on the UI thread.
 */
package com.velbevik.helpers;

import android.content.Context;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Subject;
import com.velbevik.poi.TourQueries;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.fragment.poi.CameraFragment;
import com.velbevik.view.guide.GuideActivityFragment;

/**
 * Background task that updates the tag selection and then shows the camera fragment.
 */
public final class GuideVoyageLoader extends BackgroundTask {
   final GuideActivityFragment fragment;
   final int tagId;
   final int tagPoiId;
   final int tagGroupId;

   public GuideVoyageLoader(final GuideActivityFragment fragment, final int tagId,
                     final int tagPoiId, final int groupId) {
      super();
      this.fragment = fragment;
      this.tagId = tagId;
      this.tagPoiId = tagPoiId;
      this.tagGroupId = groupId;
   }

   @Override
   public Object compute() throws Exception {
      loadVoyage();
      // The pages follow the list of the card: the tours in their subject's sort.
      return Subject.findSortKey(SuggestionDao.getInstance(fragment.getContext()), tagId);
   }

   /**
    * Failures are reported and swallowed so that the sort-key lookup in compute still runs.
    */
   private Void loadVoyage() {
      try {
         final Context context = fragment.getContext();
         final SuggestionDao suggestionDao = SuggestionDao.getInstance(context);
         TourQueries.updateTagSelection(tagId, false, -1, suggestionDao, Boolean.TRUE);
      } catch (Exception ignored) {
         ExceptionReporter.logException(ignored, false);
      }
      return null;
   }

   @Override
   public void onResult(Object objResult) {
      super.onResult(objResult);
      // The result is cast to String and passed as the sort key; 1000 and the stored ids go
      // through unchanged, and nothing is shown once the hosting activity is gone.
      if (!fragment.isActivityGone()) {
         CameraFragment.showFilteredPoi(1000,
                 this.tagPoiId, this.tagId,
                 this.tagGroupId, null, (String) objResult, null, this.fragment.getChildFragmentManager());
      }
   }
}
