/*
 * Lets the user pick a name for a document given as a URI, then copies the content into local
 * storage, uploads it and appends it to the main voyage's local attachment list. open stores the
 * URI string in the arguments, onCreate reads it into uriString, and onActivityCreated looks up a
 * suggested name in the background and fills the name field. onViewCreated wires the create button
 * so that uploadDocument runs off the UI thread and handleResult reacts to the HttpResponse it
 * returns. Local failures come back as negative codes: -484 when the copy fails, -486 on an
 * exception and -487 when the server gives no response. onDestroy clears the shared fields so late
 * background results are skipped.
 */
package com.velbevik.view.fragment.document;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.velbevik.ActivityNavigator;
import com.velbevik.api.DocumentApi;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.http.HttpResponse;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.LocationAwareDialog;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.attachment.Attachment;
import com.tahiti.R;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog whose create button runs the copy and upload for the URI it received, then reports the
 * outcome and dismisses itself.
 */
public class DocumentCreateDialog extends LocationAwareDialog {

    /**
     * Set from the "uriUrl" argument in onCreate, read by both background tasks, and cleared in
     * onDestroy.
     */
    private String uriString;
    /**
     * Name field; the name-suggestion result checks it for null because onDestroy clears it.
     */
    private EditTextMtrip fileNameInput;

    /**
     * Notified after a successful upload; the parent fragment is tried first, then the activity,
     * so at most one of them is called.
     */
    public interface DocumentCreatedListener {
        void onDocumentCreated();
    }

    /**
     * The Uri is stored as its toString under "uriUrl"; DialogHelper.presentFragment is called
     * with the same tag that show uses, before the new dialog is built.
     */
    public static void open(final FragmentManager fragmentManager, Uri uriString) {
        DialogHelper.presentFragment(fragmentManager, DocumentCreateDialog.class.getName());

        DocumentCreateDialog docDialog = new DocumentCreateDialog();
        Bundle args = new Bundle();
        args.putString("uriUrl", uriString.toString());
        docDialog.setArguments(args);
        docDialog.show(fragmentManager, DocumentCreateDialog.class.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.document_create_dialog, container);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fileNameInput = (EditTextMtrip) view.findViewById(R.id.fileNameTV);
        final WaitingButton waitingButton = (WaitingButton) view.findViewById(R.id.createWaitingBtn);

        // Only afterTextChanged acts: it enables the create button while the field holds text and
        // disables it again when the field is cleared.
        fileNameInput.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // ignore
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // ignore
            }

            @Override
            public void afterTextChanged(final Editable s) {
                waitingButton.setEnabled(!TextUtils2.isEmpty(s));
            }
        });

        View dialogClose = view.findViewById(R.id.cancelBtn);
        // Cancel only dismisses; nothing is copied or uploaded.
        dialogClose.setOnClickListener(new CreateDialogDismissListener(this));

        final View createDocumentTV = view.findViewById(R.id.createDocumentTV);

        // The button starts disabled until the name field holds text.
        waitingButton.setEnabled(false);
        waitingButton.setWaitingTask(new WaitingButton.WaitingTask() {

            @Override
            public boolean isReady() {
                // Always ready, so the button's enabled state is the only gate before the task
                // runs.
                return true;
            }

            @Override
            public void onPreExecute() {
                // Keeps this view disabled while the upload runs; handleResult re-enables it first
                // thing.
                createDocumentTV.setEnabled(false);
            }

            @Override
            public Object doInBackground() {
                // Passes the current name text; uploadDocument falls back to the file's base name
                // through defaultIfBlank when this is blank.
                return uploadDocument(uriString,
                        TextUtils2.toStringOrEmpty(fileNameInput.getText()),
                        getActivity());
            }

            @Override
            public boolean onResult(Object result) {
                // Unchecked cast of the value doInBackground returned from uploadDocument.
                return handleResult((HttpResponse<String>) result);
            }

            private boolean handleResult(HttpResponse<String> res) {
                // Re-enabled before the activity check so the view is restored even when no
                // message is shown; handleResult returns false on every path.
                createDocumentTV.setEnabled(true);
                // With the activity gone nothing is shown and the dialog is not dismissed.
                if (isActivityGone()) {
                    return false;
                }
                try {
                    if (res != null && res.isSuccess()) {
                        if (getParentFragment() instanceof DocumentCreatedListener) {
                            ((DocumentCreatedListener) getParentFragment()).onDocumentCreated();
                        } else if (getActivity() instanceof DocumentCreatedListener) {
                            ((DocumentCreatedListener) getActivity()).onDocumentCreated();
                        }
                        // After the listener runs, a full download is started through
                        // SyncLauncher, then a short "Done" toast is shown.
                        SyncLauncher.startFullDownload(true, false, false, false, getContext());
                        TripHelper.showShortToastRes(R.string.Done, getActivity());
                    } else if (res != null && res.code == -490) {
                        // For code -490 the message is formatted with the response body (empty
                        // when null) and the code.
                        BaseMtripActivity act = ((BaseMtripActivity) getActivity());
                        ActivityNavigator.showCancelMessage(
                                getString(R.string.no_extension_found, TextUtils2.emptyIfNull(res.body), res.code),
                                act);
                    } else {
                        // Any other outcome, including a null response and the local codes from
                        // uploadDocument, shows the retry message with the code in braces; for
                        // example -484 yields "\n {-484} ", and a null response yields "\n {} ".
                        BaseMtripActivity act = ((BaseMtripActivity) getActivity());
                        ActivityNavigator.showCancelMessage(
                                getString(R.string.We_can_t_create_the_document___Please_try_again__) +
                                        "\n {" + (res != null ? res.code : "") + "} ", act);
                    }
                } catch (Exception e) {
                    // Any exception thrown while handling the result, for instance when the
                    // activity is not a BaseMtripActivity, shows the connection message with the
                    // feedback address and is logged.
                    BaseMtripActivity act = (BaseMtripActivity) getActivity();
                    ActivityNavigator.showCancelMessage(
                            getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,
                                    "feedback@tourism.example"),
                            act);
                    ExceptionReporter.logException(e, TripHelper.isAfterMay2020Cutoff());
                }
                // Reached after every handled outcome, successful or not.
                dismiss();
                return false;
            }
        });
    }

    /**
     * Runs on a background thread. It resolves a file name, copies the URI content into pdfDir,
     * uploads the copy under docName, and on success appends a local attachment entry to the
     * voyage's wiki config file. The copy in pdfDir is deleted after the upload, whether the
     * upload succeeds or fails.
     */
    private static HttpResponse<String> uploadDocument(String uriString, String docNewName, final Activity act) {
        // On local outcomes only code is set on this response; the body is left as constructed.
        HttpResponse<String> httpResult = new HttpResponse<>();
        try {
            Uri uri = Uri.parse(uriString);
            Context ctx = act.getApplicationContext();
            String originalFileName = null;
            if (DocumentsContract.isDocumentUri(ctx, uri)) {
                if (uri.toString().startsWith("content://")) {
                    try (Cursor cursor = act.getContentResolver().query(uri, null, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            originalFileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        }
                    } catch (Exception e) {
                        // A failed query is only logged, and the name stays null so the file-path
                        // fallback below runs.
                        ExceptionReporter.logException(e, false);
                    }
                }
            }
            // Fallback: the last segment of the path that CommonUtils.resolveFilePath resolves for
            // the URI.
            if (TextUtils2.isBlank(originalFileName)) {
                String filePath = CommonUtils.resolveFilePath(uri, ctx);
                if (!TextUtils2.isBlank(filePath)) {
                    originalFileName = new File(filePath).getName();
                }
            }
            if (originalFileName != null) {
                // Keeps only the last path segment, so a display name such as "a/b.pdf" becomes
                // "b.pdf" and the copy lands directly in pdfDir; "." and ".." are dropped for the
                // same reason.
                originalFileName = new File(originalFileName).getName();
                if (".".equals(originalFileName) || "..".equals(originalFileName)) {
                    originalFileName = null;
                }
            }
            if (TextUtils2.isBlank(originalFileName)) {
                // When no usable name was found, a generated name with no extension is used.
                originalFileName = "local_doc_u_" + TextUtils2.randomUuid();
            }
            String filePath = StoragePaths.getInstance(ctx).pdfDir + "/" + originalFileName;
            // A failed copy returns -484 before any upload is attempted.
            if (!FileUtil.writeStreamToFile(act.getContentResolver().openInputStream(uri), filePath, false)) {
                httpResult.code = -484;
                return httpResult;
            }
            File docFile = new File(filePath);
            // The main voyage id selects the wiki config file below and is passed to setUserDoc.
            int voyageId = VoyageQueries.getMainVoyageId(SuggestionDao.getInstance(ctx));
            MapManager.isOffline();
            // The last dot splits off the extension: with a blank docNewName, "report.final.pdf"
            // gives "report.final", and a name without a dot is used whole.
            int dotPos = docFile.getName().lastIndexOf(".");
            String docName = TextUtils2.defaultIfBlank(docNewName, dotPos != -1
                    ? docFile.getName().substring(0, dotPos) : docFile.getName());
            HttpResponse<String> sendResult = DocumentApi.uploadDocument(docName, docFile, ctx);

            // On success only the server's code is copied into httpResult, not its body.
            if (HttpResponse.isSuccessResponse(sendResult)) {
                httpResult.code = sendResult.code;

                String path = docFile.getAbsolutePath();
                Attachment att = new Attachment(-MapManager.randomPercent());

                att.name = docName;
                att.fileName = docFile.getName();
                att.filePath = path;
                att.fileType = Attachment.typeFromMime(path);
                att.remoteId = -1;
                att.shareId = AppSettings.getShareId(ctx);

                // A second copy is written to graphics/tmp, named "doc_" plus att.typeCode; the
                // boolean that writeStreamToFile returns is not checked here.
                FileUtil.writeStreamToFile(new FileInputStream(docFile),
                        StoragePaths.getInstance(ctx).getGraphicsDir() + "/tmp/doc_" + att.typeCode, false);

                File wikiConf = new File(StoragePaths.getInstance(ctx).wikiConfPath(voyageId, false));
                // Loads the voyage's attachment array so the new entry can be appended and the
                // whole array written back.
                JSONArray segmentAttachments = TripHelper.loadTripFromFile(wikiConf, ctx);

                // One past the size of segmentAttachments; for example, 3 entries give index 4.
                att.index = segmentAttachments.length() + 1;

                // The entry's presigned_url points at the local file name instead of a remote URL,
                // for example "mtrip:local/ticket.pdf".
                JSONObject attObj = new JSONObject();
                attObj.put("id", att.typeCode);
                attObj.put("name", att.name);
                attObj.put("presigned_url", "mtrip:local/" + att.fileName);

                segmentAttachments.put(attObj);
                // Rewrites the whole file with the array text after it passes through
                // getStringSimple.
                FileUtil.writeTextFile(wikiConf.getAbsolutePath(),
                        AppSettings.getInstance(ctx).getStringSimple(segmentAttachments.toString()));

                // Flags the voyage through AppSettings.setUserDoc after the config file is
                // written.
                AppSettings.setUserDoc(voyageId, false, ctx);

            } else if (sendResult != null) {
                // A non-success server response is returned unchanged, so handleResult sees the
                // server's own code.
                docFile.delete();
                return sendResult;
            } else {
                // A null server response becomes -487.
                httpResult.code = -487;
            }

            // Reached on success and on -487. The early return of a non-success sendResult deletes
            // the file before returning.
            docFile.delete();
        }
        catch (Exception e) {
            // Any exception, for example when the input stream cannot be opened or the JSON
            // handling fails, becomes -486 and is logged.
            httpResult.code = -486;
            ExceptionReporter.logException(e, true);
        }
        return httpResult;
    }

    /**
     * Runs after onCreate has set uriString, so the background lookup has the URI to work from.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // extract a nice default file name
        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public Object compute() throws Exception {
                // getActivity can be null once the fragment is detached; resolveDisplayName then
                // returns "".
                return resolveDisplayName(uriString, getActivity());
            }

            @Override
            public void onResult(Object result) {
                String displayName = (String) result;
                super.onResult(displayName);
                // The name is filled in only if the activity is still present, onDestroy has not
                // cleared the field, and a non-blank name was found.
                if (!isActivityGone() && fileNameInput != null && !TextUtils2.isBlank(displayName)) {
                    fileNameInput.replaceText(displayName);
                }
            }

        });
    }

    /**
     * Clearing the fields makes a later name-suggestion result skip the field update.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        fileNameInput = null;
        uriString = null;
    }

    /**
     * Prefers the resolved file path and returns its base name without the extension, for example
     * "/x/ticket.pdf" gives "ticket". Without a path, content document URIs return the raw display
     * name, extension included. Non-document URIs return "". Any exception is logged and also
     * gives "".
     */
    private static String resolveDisplayName(String uriString, final Activity act) {
        if (act == null) {
            return "";
        }
        // try to extract a local display name to later use as suggestion
        try {
            Uri uri = Uri.parse(uriString);
            Context ctx = act.getApplicationContext();
            String filePath = CommonUtils.resolveFilePath(uri, ctx);
            if (filePath == null) {
                if (!DocumentsContract.isDocumentUri(ctx, uri)) {
                    return "";
                }
                if (uri.toString().startsWith("content://")) {
                    try (Cursor cursor = act.getContentResolver().query(uri, null, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            // The display name is returned as is; the extension is not removed on
                            // this branch.
                            return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        }
                    } catch (Exception e) {
                        ExceptionReporter.logException(e, false);
                    }
                }
            }
            // the default file name can be the local name without extension
            File docFile = new File(filePath);
            int dotPos = docFile.getName().lastIndexOf(".");
            // The extension is cut at the last dot, so "trip.v2.pdf" gives "trip.v2".
            return dotPos == -1
                    ? docFile.getName()
                    : docFile.getName().substring(0, dotPos);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return "";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, uriString stays null.
        final Bundle args = getArguments();
        if (args != null) {
            uriString = args.getString("uriUrl");
        }
    }
}
