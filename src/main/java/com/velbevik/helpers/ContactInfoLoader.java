/*
 * Looks up a contact's email, phone and website in the background, then either shows a chooser
 * dialog or opens the single available channel. The triple's first, second and third fields hold
 * the email, phone and website, as the type labels in onResult show.
 */
package com.velbevik.helpers;

import android.content.Context;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.ContactLookup;
import com.velbevik.poi.TextTriple;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.dialog.ContactInfoDialog;

public final class ContactInfoLoader extends BackgroundTask {
   final int contactId;
   final MtripBaseFragment fragment;
   final String dialogTag;

   public ContactInfoLoader(final int contactId, final MtripBaseFragment fragment,
                            final String dialogTag) {
      super();
      this.contactId = contactId;
      this.fragment = fragment;
      this.dialogTag = dialogTag;
   }

   @Override
   public Object compute() throws Exception {
      return loadContactInfo();
   }

   @Override
   public void onResult(Object objResult) {
      final TextTriple triple = (TextTriple)objResult;
      super.onResult(triple);
      if (fragment == null || fragment.isActivityGone() || triple == null) {
         return;
      }
      final boolean hasPhone = !TextUtils2.isBlank(triple.second);
      final boolean hasEmail = !TextUtils2.isBlank(triple.first);
      final boolean hasWebsite = !TextUtils2.isBlank(triple.third);
      // True whenever at least two of the three values are non-blank; for example phone and email
      // show the dialog, while a website alone falls through and is opened directly.
      final boolean showDialog = (hasPhone && (hasWebsite || hasEmail))
              || (hasWebsite && (hasPhone || hasEmail))
              || (hasEmail && (hasPhone || hasWebsite));
      if (showDialog) {
         ContactInfoDialog.showDialog(triple, dialogTag, fragment.getChildFragmentManager());
         return;
      }
      // Past the dialog check at most one value is non-blank, so the if-chain picks that one; when
      // all three are blank, type and value stay null and are passed to openContact as such.
      String contactValue = null;
      String contactType = null;
      if (!TextUtils2.isBlank(triple.first)) {
         contactValue = triple.first;
         contactType = "email";
      } else if (!TextUtils2.isBlank(triple.second)) {
         contactValue = triple.second;
         contactType = "phone";
      } else if (!TextUtils2.isBlank(triple.third)) {
         contactValue = triple.third;
         contactType = "webSite";
      }
      CommonUtils.openContact(contactType, contactValue, (BaseMtripActivity) fragment.getActivity());
   }

   /**
    * Returns null if the lookup throws, and onResult then does nothing.
    */
   private TextTriple loadContactInfo() {
      try {
         final Context context = fragment.getContext();
         final SuggestionDao suggestionDao = SuggestionDao.getInstance(context);
         return ContactLookup.findContact(contactId, suggestionDao);
      } catch (Exception exc) {
         ExceptionReporter.logException(exc, false);
         return null;
      }
   }
}
