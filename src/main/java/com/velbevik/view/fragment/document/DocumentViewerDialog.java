/*
 * Full-screen dialog that shows one document in a child renderer fragment. showDocument packs the
 * document fields into the arguments, and onViewCreated rebuilds a DocumentItem from them. For a
 * plain document it wires the share button and adds the renderer chosen by createDocumentFragment
 * straight away. For an encrypted one it hides sharing, and onActivityCreated, which relies on
 * onViewCreated having set the encrypted flag first, fetches the card data through VccApi in the
 * background, stores it on the document, and only then adds the renderer.
 */
package com.velbevik.view.fragment.document;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.api.VccApi;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.http.HttpResponse;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.attachment.Attachment;
import com.velbevik.view.fragment.pdf.PdfViewPagerFragment;
import com.velbevik.view.item.DocumentItem;
import com.velbevik.view.travel.document.GuideVoyageDocumentsActivity;
import com.tahiti.R;

public class DocumentViewerDialog extends DialogHelper {

    /**
     * Package-private so ShareClickListener can read path, fileName and url; it is rebuilt in
     * onViewCreated and cleared in onDestroy.
     */
    DocumentItem document;
    /**
     * Copy of document.encrypted, set in onViewCreated and read by onActivityCreated to decide
     * whether to fetch the card data.
     */
    private boolean encrypted = false;

    /**
     * Opens a plain document: segment id -1, no segment type, not encrypted and not front.
     */
    public static void open(FragmentManager fragmentManager, String title, String url, String path, String fileName) {
        showDocument(-1, null, title, url, path, fileName, false, false, fragmentManager);
    }

    public static void showDocument(int segmentId, String segmentType, String title, String url, String path,
                                    String fileName, boolean encrypted, boolean isFront, FragmentManager fragmentManager) {
        presentFragment(fragmentManager, DocumentViewerDialog.class.getName());

        DocumentViewerDialog docDialog = new DocumentViewerDialog();
        // The full-screen style is applied before show so the dialog is created with it.
        docDialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putString("url_doc", url);
        args.putString("title_doc", title);
        args.putString("path_doc", path);
        args.putString("file_name_doc", fileName);
        args.putBoolean("isEncrypted", encrypted);
        args.putBoolean("isFront", isFront);
        args.putInt("segmentId", segmentId);
        args.putString("segmentType", segmentType);
        docDialog.setArguments(args);
        docDialog.show(fragmentManager, DocumentViewerDialog.class.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.document_dialog, container);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View backArrow = view.findViewById(R.id.backBtn);
        backArrow.setOnClickListener(new ViewerDialogDismissListener(this));

        Bundle bundle = getArguments();
        document = new DocumentItem();

        String urlDoc = bundle.getString("url_doc");
        document.title = bundle.getString("title_doc");
        // The type is derived from the URL and selects the renderer in createDocumentFragment.
        document.type = Attachment.typeFromMime(urlDoc);
        document.fileName = bundle.getString("file_name_doc");
        document.front = bundle.getBoolean("isFront");
        document.encrypted = bundle.getBoolean("isEncrypted");
        document.url = urlDoc;
        document.path = bundle.getString("path_doc");

        // For encrypted documents no renderer is added here; it is added once the card data has
        // been fetched.
        if (document.encrypted) {
            encrypted = true;
            view.findViewById(R.id.shareBtn).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.titleNumberOfPage)).setText(document.title);
        } else {
            View reachBtn = view.findViewById(R.id.shareBtn);
            reachBtn.setOnClickListener(new ShareClickListener(this));

            // A failure to add the renderer is only logged, which leaves the container empty.
            try {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.add(R.id.fragment_container_document, createDocumentFragment(document));
                ft.commit();
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getContext();

        AnalyticsReporter.logActivityView("Document");

        // The flag is only true when onViewCreated found an encrypted document.
        if (encrypted) {
            AsyncRunner.runInBackground(new BackgroundTask() {

                @Override
                public Object compute() throws Exception {
                    try {
                        Context ctx = getContext();
                        Bundle bundle = getArguments();
                        // get the new virtual credit card number
                        SuggestionDao.getInstance(getContext());
                        MapManager.isOffline();
                        // The segment id and type come from the arguments; any non-success
                        // response, or an exception, results in null.
                        HttpResponse<String> vccResponse = VccApi.getVccList(bundle.getInt("segmentId"),
                                bundle.getString("segmentType"), ctx);
                        if (HttpResponse.isSuccessResponse(vccResponse)) {
                            return vccResponse.body;
                        }
                    } catch (Exception e) {
                        ExceptionReporter.logException(e, false);
                    }
                    return null;
                }

                @Override
                public void onPrepare() {
                    // Before the fetch, message 145 is posted to the host activity; onResult posts
                    // 145 again through postMessageWithArg once the result arrives and the
                    // activity is still present.
                    super.onPrepare();
                    ((BaseMtripActivity) getActivity()).postEmptyMessage(145);
                }

                @Override
                public void onResult(Object result) {
                    final String presignedUrl = (String) result;
                    super.onResult(presignedUrl);
                    // With the activity gone, neither the follow-up message nor any UI update
                    // happens.
                    if (isActivityGone()) {
                        return;
                    }
                    ((BaseMtripActivity) getActivity()).postMessageWithArg(145);

                    // A null or blank answer shows the no-card message and no renderer is added.
                    if (TextUtils2.isBlank(presignedUrl)) {
                        MessageDialog.presentOrReportError(R.string.No_virtual_credit_card_available__,
                                getString(R.string.OK),
                                getString(R.string.No_virtual_credit_card_available__),
                                getActivity().getSupportFragmentManager());
                        return;
                    }

                    // document is null once onDestroy has run, in which case the result is
                    // dropped.
                    if (document != null) {
                        try {
                            // The answer is the card: the PDF viewer reads it as the file's URL,
                            // the two-picture viewer (".emjpg") as the JSON of both sides.
                            document.presignedUrl = presignedUrl;
                            document.blobData = presignedUrl;

                            // The renderer is added only now that the document carries the fetched
                            // data.
                            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                            ft.add(R.id.fragment_container_document, createDocumentFragment(document));
                            ft.commit();
                        } catch (Exception e) {
                            ExceptionReporter.logException(e, false);
                        }
                    }
                }

            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the document, then calls TripHelper.runGarbageCollection.
        document = null;
        TripHelper.runGarbageCollection();
    }

    /**
     * Returns null for a null document; otherwise the type selects the renderer, and any unlisted
     * type, for example 7, falls back to DocumentFragment.
     */
    public static Fragment createDocumentFragment(DocumentItem document) {
        if (document == null) {
            return null;
        }

        // pick the fragment that renders this document type
        switch (document.type) {
            // Types 2 and 4 both use the text renderer.
            case 2:
            case 4:
                return GuideVoyageDocumentsActivity.TextFragment.newInstance(document);

            case 1:
                return GuideVoyageDocumentsActivity.PhotoFragment.newInstance(document);

            // Type 3 uses the PDF pager from Lollipop on and the generic document fragment below
            // it.
            case 3:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return PdfViewPagerFragment.newInstance(document);
                } else {
                    return GuideVoyageDocumentsActivity.DocumentFragment.newInstance(document);
                }

            // Type 11 uses the two-photo renderer.
            case 11:
                return GuideVoyageDocumentsActivity.DoublePhotosFragment.newInstance(document);
        }

        return GuideVoyageDocumentsActivity.DocumentFragment.newInstance(document);
    }
}
