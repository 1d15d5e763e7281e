/*
 * Shows a journal's entries in a RecyclerView. A JournalViewModel's entry list flows through
 * ListObserver into onEntriesLoaded and then into a JournalAdapter, whose rows call back through
 * rowActions. The lock state is the edit mode of the parent fragment, or else of the activity. It
 * is passed to viewModel.refresh and checked before editing or opening a video. Save and publish
 * notifications from child dialogs are forwarded to the parent fragment first, or else to the
 * activity.
 */
package com.velbevik.view.fragment.journal.list;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.cdn.ImageUrls;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.share.SharePictureTask;
import com.velbevik.poi.JournalEntryQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.StickyHeaderDecoration;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.auth.LoginSelectionDialog;
import com.velbevik.view.fragment.journal.JournalVideoActivity;
import com.velbevik.view.fragment.journal.list.adapter.JournalAdapter;
import com.velbevik.view.fragment.journal.list.adapter.RowActionListener;
import com.velbevik.view.fragment.journal.list.dialog.JournalEntryDialogBase;
import com.velbevik.view.fragment.journal.list.dialog.PublishJournalDialog;
import com.velbevik.view.fragment.journal.list.dialog.entry.JournalEntryEditDialog;
import com.velbevik.view.fragment.journal.list.dialog.entry.JournalNoteEditDialog;
import com.velbevik.view.fragment.journal.list2.JournalViewModel;
import com.velbevik.view.fragment.journal.model.JournalEntry;
import com.velbevik.view.fragment.note.FullScreenPictureFragment;
import com.tahiti.R;

import java.util.ArrayList;

public class JournalEntryListFragment extends MtripBaseFragment
   implements FullScreenPictureFragment.OnDataChangedListener,
              JournalNoteEditDialog.EntrySaveListener,
              PublishJournalDialog.PublishListener {

   public interface JournalHost {
      void onJournalClosed();
   }

   /**
    * The share id from AppSettings, read in onCreate and handed to rows through getUserId.
    */
   private int userId;
   private JournalViewModel viewModel;
   /**
    * Package-visible so HeaderCallback and onEntriesLoaded can reach it. It is set in
    * onViewCreated and nulled in onDestroy.
    */
   RecyclerView recyclerView;
   /**
    * Row callbacks given to the adapter. Dialogs open on the child fragment manager, so this
    * fragment owns them.
    */
   private RowActionListener rowActions = new RowActionListener() {

      @Override
      public final int getUserId() {
         return userId;
      }

      @Override
      public final void showPictureDialog(final int position, final long idCategory) {
         JournalEntryEditDialog.show(position, idCategory, getChildFragmentManager());
      }

      @Override
      public final void showNoteDialog(final String noteId) {
         JournalNoteEditDialog.showEditor(noteId, getChildFragmentManager());
      }

      @Override
      public final void deleteEntry(final String entryIdLocal) {

         // The soft delete runs off the main thread. Any non-null result, false included, triggers
         // a list refresh, but only while the activity is still present.
         AsyncRunner.runInBackground(new BackgroundTask<Boolean>() {
            @Override
            public final Boolean compute() throws Exception {
               return JournalEntryQueries.softDeleteEntryByLocalId(entryIdLocal, SuggestionDao.getInstance(getContext()));
            }

            @Override
            public final void onResult(Boolean result) {
               if (!isActivityGone() && result != null) {
                  pushLockState();
               }
            }
         });
      }

      @Override
      public final void showEditDialog(final String idLocal) {
         // Editing is refused while the host reports edit mode through isLocked.
         if (!isLocked())
            JournalEntryDialogBase.showEditDialog(idLocal, getChildFragmentManager());
      }

      @Override
      public final void openJournal(final String journalLocalId) {
         BaseMtripActivity app = (BaseMtripActivity) getActivity();
         // Blank journal ids start no share task.
         if (!TextUtils2.isBlank(journalLocalId))
            AsyncRunner.runInBackground(new SharePictureTask(app, journalLocalId));
      }

      @Override
      public final void onPublish() {
         // Returns early when checkInternet reports no connection, with the given message
         // resource.
         final boolean settingsOk = ((BaseMtripActivity)(getActivity())).checkInternet(R.string.You_are_not_connected_to_the_Internet);
         if (!settingsOk) {
            return;
         }

         // Without stored login data, the login selection dialog opens instead of the publish
         // dialog.
         if (!AppSettings.hasLoginData(getContext())) {
            LoginSelectionDialog.open(53, 53,
               getFragmentManagerOrNull());
            return;
         }
         PublishJournalDialog.showPublishDialog(getChildFragmentManager());
      }

      @Override
      public final boolean isLocked() {
         // Delegates to the outer private isLocked, which re-reads the host on every call.
         return JournalEntryListFragment.this.isLocked();
      }

      @Override
      public final void openVideo(final String videoFileName,
                                  final String pictureName,
                                  final int journalIdShare,
                                  final int entryIdShare,
                                  final int userId,
                                  final String journalIdLocal) {
         // Videos do not open while locked.
         if (isLocked())
            return;

         final FragmentActivity activity = getActivity();
         final Intent i = new Intent(activity, JournalVideoActivity.class);
         i.putExtra("KY_JEIDLOCAL1", journalIdLocal);
         i.putExtra("videoFileName", videoFileName);
         i.putExtra("pictureName", pictureName);
         i.putExtra("journalIdShare", journalIdShare);
         i.putExtra("entryIdShare", entryIdShare);
         i.putExtra("user_id", userId);
         ActivityNavigator.startActivityIntent(i, false, activity);
      }
   };

   public static JournalEntryListFragment newInstance() {
      return new JournalEntryListFragment();
   }

   /**
    * Returns null when userId is zero or negative; otherwise the path is formatted with
    * ImageUrls.locale. For example, 42 and "a.jpg" give a URL ending in
    * /user_pictures/42/journal/a.jpg.
    */
   public static String buildPictureUrl(int userId, String pictureName) {
      if (userId <= 0)
         return null;

      return String.format(ImageUrls.locale, "https://%s/user_pictures/%d/journal/%s", "cdn.photos.example", userId, pictureName);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Read once per fragment creation, so a change in settings is seen only by a new instance.
      userId = AppSettings.getShareId(getContext());
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // Late list emissions after this are dropped, because onEntriesLoaded returns when
      // recyclerView is null.
      rowActions = null;
      recyclerView = null;
   }

   @Override
   public final void onPublished() {
      // The parent fragment takes precedence over the activity; if neither implements the
      // listener, the notification is dropped.
      if (getParentFragment() instanceof PublishJournalDialog.PublishListener) {
         ((PublishJournalDialog.PublishListener)getParentFragment()).onPublished();
      } else if (getActivity() instanceof PublishJournalDialog.PublishListener) {
         ((PublishJournalDialog.PublishListener)getActivity()).onPublished();
      }
   }

   @Override
   public final void onDataChanged() {
      pushLockState();
   }

   /**
    * viewModel is assigned in onViewCreated, so this relies on the view already having been
    * created.
    */
   final void pushLockState() {
      viewModel.refresh(isLocked());
   }

   /**
    * Checks the parent fragment first, then the activity; returns false when neither is a
    * JournalRefreshListener.
    */
   private boolean isLocked() {
      if (getParentFragment() instanceof JournalRefreshListener) {
         return ((JournalRefreshListener)getParentFragment()).isEditMode();
      }
      if (getActivity() instanceof JournalRefreshListener) {
         return ((JournalRefreshListener)getActivity()).isEditMode();
      }
      return false;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.recycler_view_layout, container, false);
   }

   @Override
   public void onViewCreated(final View view, final Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      // Order matters: the decoration is added before the adapter, so until setAdapter runs,
      // HeaderCallback answers false and "".
      recyclerView = view.findViewById(R.id.recyclerViewList);
      UtilsRecyclerView.setupRecyclerView(recyclerView, getContext());
      // A negative index appends the decoration after any already added.
      recyclerView.addItemDecoration(new StickyHeaderDecoration(getContext(), (int)getResources().getDimension(R.dimen.dip_margin_left_nav),
                     new HeaderCallback(JournalEntryListFragment.this)),-1);
      // A null factory falls back to the default one; the model is scoped to this fragment.
      viewModel = ViewModelProviders.of(this, null).get(JournalViewModel.class);
      final JournalAdapter adapter = new JournalAdapter(rowActions);

      // Observing with the view lifecycle owner stops updates when the view is destroyed; each new
      // view registers a fresh observer.
      viewModel.entries.observe(getViewLifecycleOwner(), new ListObserver(JournalEntryListFragment.this, adapter));
      recyclerView.setAdapter(adapter);
   }

   @Override
   public final void onEntrySaved(String journalIdLocal, boolean selected) {
      if (getParentFragment() instanceof JournalNoteEditDialog.EntrySaveListener) {
         ((JournalNoteEditDialog.EntrySaveListener)getParentFragment()).onEntrySaved(journalIdLocal, selected);
      } else if (getActivity() instanceof JournalNoteEditDialog.EntrySaveListener) {
         ((JournalNoteEditDialog.EntrySaveListener)getActivity()).onEntrySaved(journalIdLocal, selected);
      }
   }

   /**
    * The adapter is passed in rather than read from recyclerView. Null lists and updates after the
    * view or activity is gone are ignored.
    */
   static void onEntriesLoaded(JournalEntryListFragment fragment, JournalAdapter adapter, ArrayList<JournalEntry> entries) {
      if (fragment.recyclerView == null || entries == null || fragment.isActivityGone())
         return;

      adapter.differ.submitList(entries, null);
      // Headers depend on each row's neighbour, so decorations are recomputed whenever a new list
      // is submitted.
      fragment.recyclerView.invalidateItemDecorations();
   }
}
