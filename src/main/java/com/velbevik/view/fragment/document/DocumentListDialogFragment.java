/*
 * Shows the main voyage's documents in a full-screen dialog, read from the voyage's trip file, and
 * lets the user add, open and delete them. New documents come from the FAB menu, or from the empty
 * view through PhotoSourceDialog, as an album pick, a photo or a document pick. onActivityResult
 * hands the URI to DocumentCreateDialog, and its onDocumentCreated callback reloads the list. The
 * adapter reads isEditing to swap the open and download buttons for delete buttons, so each change
 * of edit mode rebinds the rows. Deleting removes the entry on the server and in the trip file,
 * then reloads.
 */
package com.velbevik.view.fragment.document;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velbevik.ActivityNavigator;
import com.velbevik.api.DocumentApi;
import com.velbevik.background.AsyncRunner;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.http.HttpResponse;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.FabMenu;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;
import com.velbevik.view.fragment.dialog.RecyclerListDialog;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.attachment.Attachment;
import com.tahiti.R;

import java.io.File;
import java.util.ArrayList;

public class DocumentListDialogFragment extends RecyclerListDialog implements DocumentCreateDialog.DocumentCreatedListener, PhotoSourceDialog.PhotoSourceListener {
  /**
   * isEditing decides the row buttons and what the back key does; isLockedTravel comes from the
   * show argument, and the listener classes check it before allowing editing or adding.
   */
  boolean isEditing, isLockedTravel;
  private SwipeRefreshLayout swipeRefresh;
  private FabMenu fabMenu;
  private View emptyView, backButton;
  private TextView editButton;

  /**
   * Passes the locked flag as a fragment argument so that onCreate can read it again after the
   * fragment is recreated; the class name serves as the tag.
   */
  public static void show(final FragmentManager fm, final boolean isLockedTravel) {
    DialogHelper.presentFragment(fm, DocumentListDialogFragment.class.getName()
    );
    final DocumentListDialogFragment df = new DocumentListDialogFragment();
    final Bundle bundle = new Bundle();
    bundle.putBoolean("isLockedTravel", isLockedTravel);
    df.setArguments(bundle);
    df.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
    df.show(fm, DocumentListDialogFragment.class.getName());
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Missing arguments leave the flag false.
    isLockedTravel = getArguments() != null && getArguments().getBoolean("isLockedTravel");
  }

  /**
   * Photo chosen from PhotoSourceDialog.
   */
  @Override
  public final void onPhotoSourceChosen(final int type) {
    // Types 0, 1 and 2 open the album picker, take a photo under request code 84, or open the
    // document picker; any other value does nothing.
    if (type == 0) {
      ActivityNavigator.openImagePicker(false, this);
    } else if (type == 1) {
      ActivityNavigator.takePhoto(84, this);
    } else if (type == 2) {
      ActivityNavigator.requestDocumentPicker(this);
    }
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Cancelled or failed picks are dropped.
    if (resultCode == Activity.RESULT_OK) {
      // Request codes 81 and 812 carry the picked item's URI in the intent data, and a null intent
      // is skipped. Code 84, the one takePhoto uses, reads the URI from CommonUtils instead of the
      // intent. Other codes are ignored.
      switch (requestCode) {
        case 81:
        case 812:
          if (intent != null) {
            onDocumentPicked(intent.getData());
          }
          break;
        case 84:
          onDocumentPicked(CommonUtils.getCameraImageUri(getContext()));
          break;
      }
    }
  }

  private void onDocumentPicked(final Uri uri) {
    // The dialog is opened as a child of this fragment, and onDocumentCreated is its callback.
    DocumentCreateDialog.open(getChildFragmentManager(), uri);
  }

  @Override
  public final RecyclerView.Adapter createAdapter(final Object data) {
    // The data is the list that loadData builds from the trip file.
    return new DocumentAdapter((ArrayList<Attachment>) data);
  }

  @Override
  public final void onDocumentCreated() {
    reloadDocuments();
  }

  /**
   * Turns the spinner on and restarts the loader, and onLoadFinished turns the spinner off again;
   * this needs the views set in onViewCreated.
   */
  final void reloadDocuments() {
    swipeRefresh.setRefreshing(true);
    getLoaderManager().restartLoader(getLoaderId(), null, this);
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    // The back key first leaves edit mode, and it only dismisses the dialog when not editing.
    final Dialog mDialog = new Dialog(getActivity(), getTheme()) {
      @Override
      public final void onBackPressed() {
        if (isEditing) {
          setEditMode(false);
        } else {
          super.onBackPressed();
        }
      }
    };
    // Both the back key and a touch outside the dialog close it.
    mDialog.setCancelable(true);
    mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    mDialog.setCanceledOnTouchOutside(true);
    return mDialog;
  }

  @Override
  public final void onLoadFinished(final androidx.loader.content.Loader loader, final Object data) {
    final ArrayList<Attachment> documents = (ArrayList<Attachment>) data;
    super.onLoadFinished(loader, documents);

    // Views are touched only while the activity is still there.
    if (!isActivityGone()) {
      final boolean empty = documents == null || documents.size() <= 0;
      editButton.setVisibility(empty ? View.GONE : View.VISIBLE);
      emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
      // Edit mode is left on an empty list because the edit button is hidden then, so it could not
      // be used to leave edit mode.
      if (isEditing && empty) {
        setEditMode(false);
      }
      swipeRefresh.setRefreshing(false);
    }
  }

  @Override
  public final int getLayoutId() {
    return R.layout.document_list_layout;
  }

  /**
   * Wires the header buttons, empty view, pull-to-refresh and FAB menu to the listener classes of
   * this package; the cast needs the host activity to be a BaseMtripActivity.
   */
  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    backButton = view.findViewById(R.id.backBtn);
    backButton.setOnClickListener(new DismissClickListener(this));
    editButton = (TextView) view.findViewById(R.id.editBtnTV);
    // Stays hidden until onLoadFinished sees at least one document.
    editButton.setVisibility(View.GONE);
    editButton.setOnClickListener(new EditClickListener(this));
    emptyView = view.findViewById(R.id.noDocumentLL);
    // Tapping the empty view starts an import through PhotoSourceDialog.
    emptyView.setOnClickListener(new ImportClickListener(this));
    swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
    swipeRefresh.setColorSchemeResources(R.color.mainColor, R.color.mainColor_pressed);
    swipeRefresh.setDistanceToTriggerSync(((BaseMtripActivity) getActivity()).getHelper().swipeRefreshDistance);
    swipeRefresh.setOnRefreshListener(new RefreshListener(this));
    fabMenu = new FabMenu(view.findViewById(R.id.shadowView), view, getContext());
    fabMenu.itemListener = new FabClickListener(this);
    fabMenu.setMenuVisibility(View.VISIBLE);
    // Each FAB item registers its title and its layout, and FabClickListener treats both ids of
    // one item alike.
    fabMenu.addSubButtons(view.findViewById(R.id.fabFromAlbumTitleTV), view.findViewById(R.id.fabFromAlbumLL));
    fabMenu.addSubButtons(view.findViewById(R.id.fabTakePhotoTitleTV), view.findViewById(R.id.fabTakePhotoLL));
    fabMenu.addSubButtons(view.findViewById(R.id.fabImportDocTitleTV), view.findViewById(R.id.fabImportDocLL));
  }

  @Override
  public final int getColumnCount() {
    return 33;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    editButton = null;
    backButton = null;
    if (fabMenu != null) {
      fabMenu.clearReferences();
      fabMenu = null;
    }
    emptyView = null;
    swipeRefresh = null;
  }

  @Override
  public final Object loadData() {
    return readDocumentsFromFile();
  }

  /**
   * Builds one Attachment for each trip file entry that has a presigned_url, and skips the rest. A
   * missing file gives an empty list, and an exception is logged and returns whatever was added so
   * far. For example, the entries {id 5, presigned_url, name "A"} and {id 6} give one document
   * with key "doc_5", name "A" and position 0.
   */
  private ArrayList<Attachment> readDocumentsFromFile() {
    final ArrayList<Attachment> docs = new ArrayList<>();
    try {
      final int voyageId = VoyageQueries.getMainVoyageId(SuggestionDao.getInstance(getContext()));
      MapManager.isOffline();
      final File tripFile = new File(StoragePaths.getInstance(getContext()).wikiConfPath(voyageId, false));
      // A voyage without a trip file simply has no documents.
      if (!tripFile.exists()) {
        return docs;
      }
      final org.json.JSONArray jsonguides = TripHelper.loadTripFromFile(tripFile, getContext());
      for (int i = 0; i < jsonguides.length(); i++) {
        final org.json.JSONObject jsonDoc = jsonguides.getJSONObject(i);
        if (jsonDoc.has("presigned_url")) {
          final int typeId = jsonDoc.optInt("id");
          // Deletion finds the trip file entry again by rebuilding this same key from the entry's
          // id.
          final String documentKey = "doc_" + typeId;
          final String presignedURL = jsonDoc.optString("presigned_url");
          final String rootDir = StoragePaths.getInstance(getContext()).getGraphicsDir();
          final Attachment doc = new Attachment(typeId);
          // The file type is derived from the presigned URL string.
          doc.fileType = Attachment.typeFromMime(presignedURL);
          doc.name = jsonDoc.optString("name");
          doc.description = jsonDoc.optString("description");
          doc.key = documentKey;
          doc.rootDir = rootDir;
          doc.presignedUrl = presignedURL;
          // Every loaded entry gets the main voyage's id, the one the trip file path above uses.
          doc.documentId = voyageId;
          // The entry's index in the file at load time.
          doc.position = i;
          // The adapter compares creatorId with the current user to decide whether delete is
          // offered.
          doc.creatorId = jsonDoc.optInt("creator_id");
          docs.add(doc);
        }
      }
    } catch (final Exception e) {
      ExceptionReporter.logException(e, false);
    }
    return docs;
  }

  /**
   * Swaps the edit button text and hides the back button while editing, and hides the FAB menu so
   * nothing can be added during editing; this needs the views from onViewCreated.
   */
  void setEditMode(final boolean editMode) {
    if (editMode) {
      editButton.setText("T");
      backButton.setVisibility(View.INVISIBLE);
    } else {
      backButton.setVisibility(View.VISIBLE);
      editButton.setText(getString(R.string.edit_icon));
    }
    // Set before the rebind below, because onBindViewHolder reads it to choose each row's buttons.
    isEditing = editMode;

    if (recyclerView != null && recyclerView.getAdapter() != null) {
      recyclerView.getAdapter().notifyDataSetChanged();
    }
    fabMenu.setMenuVisibility(editMode ? View.GONE : View.VISIBLE);
  }

  /**
   * Holds one row. document is replaced on each bind and is read when the click, download or
   * delete work runs.
   */
  final class DocumentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final TextView descriptionText, nameText;
    public Attachment document;
    final WaitingButton downloadWaitingButton, deleteWaitingButton;
    final View openButton;
    final int currentUserId;
    private final View deleteButton;

    public DocumentViewHolder(final View itemView) {
      super(itemView);
      final Context context = itemView.getContext();
      // The current user's id is read once per holder, from the position field of the stored user
      // info.
      currentUserId = AppSettings.getInstance(context).getUserInfo(context).position;
      descriptionText = (TextView) itemView.findViewById(R.id.descriptionTV);
      nameText = (TextView) itemView.findViewById(R.id.nameTV);
      itemView.setOnClickListener(this);
      openButton = itemView.findViewById(R.id.openTV);
      this.deleteButton = itemView.findViewById(R.id.deleteBtn);
      downloadWaitingButton = (WaitingButton) itemView.findViewById(R.id.waitingDownloadBtn);
      // Download asks the server for a presigned URL for this document in the background and opens
      // the body of a successful response in the browser; a failed request is logged and returns
      // null, so nothing opens.
      downloadWaitingButton.setWaitingTask(new WaitingButton.WaitingTask() {
        @Override
        public final boolean onResult(final Object result) {
          // The body of a successful response is opened as a URL.
          if (result != null && ((HttpResponse) result).isSuccess()) {
            ActivityNavigator.openUrlInBrowser((String) ((HttpResponse) result).body, (BaseMtripActivity) getActivity());
          }
          return false;
        }

        @Override
        public final void onPreExecute() {
        }

        @Override
        public final Object doInBackground() {
          return fetchDocument();
        }

        @Override
        public final boolean isReady() {
          return true;
        }

        private HttpResponse<String> fetchDocument() {
          HttpResponse<String> res = null;
          try {
            res = DocumentApi.getPresignedUrl(document.typeCode, context);
          } catch (final Exception e) {
            ExceptionReporter.logException(e, false);
          }
          return res;
        }
      });
      deleteWaitingButton = (WaitingButton) itemView.findViewById(R.id.waitingDeleteBtn);
      // Delete disables the delete button while it runs, removes the document on the server and in
      // the trip file, then reloads the list.
      deleteWaitingButton.setWaitingTask(new WaitingButton.WaitingTask() {
        @Override
        public final void onPreExecute() {
          deleteButton.setEnabled(false);
        }

        @Override
        public final Object doInBackground() {
          return deleteDocument();
        }

        @Override
        public final boolean isReady() {
          return true;
        }

        @Override
        public final boolean onResult(final Object result) {
          return handleDeleteResult((HttpResponse<String>) result);
        }

        private HttpResponse<String> deleteDocument() {
          HttpResponse<String> res = null;
          try {
            final Attachment attachment = document;
            final Context context = getContext();
            res = DocumentApi.deleteDocument(attachment.documentId, attachment.typeCode, context);
            // a document already missing on the server counts as deleted
            if (res != null && (res.isSuccess() || res.code == 404)) {
              if (res.code == 404) {
                res.code = 200;
              }
              // documentId is the voyage's id for every loaded entry, so this is the same trip
              // file the list was read from.
              final File file = new File(StoragePaths.getInstance(context).wikiConfPath(attachment.documentId, false));
              final org.json.JSONArray jsonguides = TripHelper.loadTripFromFile(file, context);
              // The entry is matched by its rebuilt "doc_" key; when no entry matches, docIndex
              // stays -1 and the file is written back unchanged.
              int docIndex = -1;
              for (int i = 0; i < jsonguides.length(); i++) {
                final org.json.JSONObject jsonDoc = jsonguides.optJSONObject(i);
                if (jsonDoc != null && jsonDoc.has("presigned_url") && attachment.key.equals("doc_" + jsonDoc.optInt("id"))) {
                  docIndex = i;
                  break;
                }
              }
              if (docIndex >= 0 && docIndex < jsonguides.length()) {
                jsonguides.remove(docIndex);
              }
              FileUtil.writeTextFile(file.getAbsolutePath(), AppSettings.getInstance(context).getStringSimple(jsonguides.toString()));
              // Clears the voyage's user-document setting after the entry has been removed.
              AppSettings.setUserDoc(attachment.documentId, false, context);
            }
          } catch (final Exception e) {
            ExceptionReporter.logException(e, false);
          }
          return res;
        }

        // Runs whatever the outcome: it re-enables the button, reloads the list, logs the action
        // and starts a full sync. The error dialog appears only for a non-null response that did
        // not succeed, so a null result from an exception shows none.
        private boolean handleDeleteResult(final HttpResponse<String> res) {
          deleteButton.setEnabled(true);
          getLoaderManager().restartLoader(getLoaderId(), null, DocumentListDialogFragment.this);
          AnalyticsReporter.logUserAction("delete document");
          if (res != null && !res.isSuccess()) {
            final String errorMessage = getString(R.string.Cannot_delete_your_document___Please_try_again);
            final FragmentActivity activity = getActivity();
            MessageDialog.presentOrReportError(142233, activity.getString(R.string.Cancel), errorMessage, activity.getSupportFragmentManager()
            );
          }
          SyncLauncher.startFullDownload(true, false, false, false, getContext());
          return false;
        }
      });
    }

    @Override
    public final void onClick(final View v) {
      if (!isActivityGone() && recyclerView != null) {
        // Opening runs in the background through DocumentOpenTask with the row's document and
        // adapter position; taps are ignored once the activity is gone or the list is not set up.
        AsyncRunner.runInBackground(new DocumentOpenTask(DocumentListDialogFragment.this, document, getAdapterPosition()));
      }
    }
  }

  /**
   * Binds the loaded list; a null list counts as empty.
   */
  protected final class DocumentAdapter extends RecyclerView.Adapter<DocumentListDialogFragment.DocumentViewHolder> {
    private final ArrayList<Attachment> mDocuments;

    private DocumentAdapter(final ArrayList<Attachment> documents) {
      mDocuments = documents;
    }

    @Override
    public final int getItemViewType(final int i) {
      return 1;
    }

    @Override
    public final DocumentListDialogFragment.DocumentViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
      return new DocumentViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.guide_voyage_documents_description, viewGroup, false));
    }

    @Override
    public final void onBindViewHolder(final DocumentListDialogFragment.DocumentViewHolder documentViewHolder, final int position) {
      final Attachment doc = getDocument(position);
      documentViewHolder.document = doc;
      final String descriptionText = doc.description;
      final String nameText = doc.name;
      // An empty name or description hides its view and clears its text, so a recycled row shows
      // no text from an earlier document.
      if (!TextUtils2.isEmpty(descriptionText)) {
        documentViewHolder.descriptionText.setVisibility(View.VISIBLE);
        documentViewHolder.descriptionText.setText(descriptionText);
      } else {
        documentViewHolder.descriptionText.setVisibility(View.GONE);
        documentViewHolder.descriptionText.setText("");
      }
      if (!TextUtils2.isEmpty(nameText)) {
        documentViewHolder.nameText.setVisibility(View.VISIBLE);
        documentViewHolder.nameText.setText(nameText);
      } else {
        documentViewHolder.nameText.setVisibility(View.GONE);
        documentViewHolder.nameText.setText("");
      }

      // Delete shows only in edit mode, for a current user id above 0 who created the document,
      // and a typeCode above 0. For example, currentUserId 7 with creatorId 7 shows it, while
      // currentUserId 0 never does.
      documentViewHolder.deleteWaitingButton.setVisibility(
        (documentViewHolder.currentUserId > 0 && doc.creatorId == documentViewHolder.currentUserId && doc.typeCode > 0 && isEditing)
        ? View.VISIBLE
        : View.GONE
      );
      // Outside edit mode the open and download buttons show instead.
      documentViewHolder.openButton.setVisibility(isEditing ? View.GONE : View.VISIBLE);
      documentViewHolder.downloadWaitingButton.setVisibility(isEditing ? View.GONE : View.VISIBLE);
    }

    @Override
    public final long getItemId(final int position) {
      final Attachment doc = getDocument(position);
      // Item ids come from typeCode, falling back to RecyclerView's default when no document is at
      // that position.
      return (doc != null ? doc.typeCode : super.getItemId(position));
    }

    @Override
    public final int getItemCount() {
      return (mDocuments != null ? mDocuments.size() : 0);
    }

    private Attachment getDocument(final int position) {
      // A position past the end gives null instead of throwing.
      return (mDocuments != null && position < mDocuments.size()) ? mDocuments.get(position) : null;
    }
  }
}
