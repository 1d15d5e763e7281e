/*
 * Shows a dialog listing trip documents parsed from a JSON string, keeping only those whose
 * before-position flag matches the one passed to show(). show() packs the data and the flag into
 * the fragment arguments. onCreate reads the flag and the row text colour, and loadItems turns the
 * JSON into sorted, filtered list items. Each row's view holder handles taps by document type:
 * text opens a description dialog, link opens an external URL, and file is prepared in a
 * background task behind a waiting dialog and then opened.
 */
package com.velbevik.view.travel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.BaseRepository;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.deeplink.TripDocument;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BaseRecyclerAdapterFragment;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.velbevik.view.date.DeepLinkHandler;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.travel.document.DocumentOpener;
import com.velbevik.view.web.DescriptionDialog;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.Arrays;

public class TripInfoDialog extends BaseRecyclerAdapterFragment<TripInfoDialog.DocumentItem, BaseRecyclerAdapterFragment.ItemViewHolder<TripInfoDialog.DocumentItem>> {
    private int textColor;
    private boolean before;
    private static final int REQUEST_ID = 145;

    public static void show(final boolean before, final String data, final FragmentManager fm) {
        DialogHelper.presentFragment(fm, TripInfoDialog.class.toString());

        // Display
        final TripInfoDialog dialog = new TripInfoDialog();
        final Bundle args = new Bundle();
        // These keys must match the ones read back in onCreate and loadItems.
        args.putString("KY_DATA", data);
        args.putBoolean("isBefore", before);
        dialog.setArguments(args);
        dialog.show(fm, TripInfoDialog.class.toString());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments leave before as false, so only documents that are not before-position
        // are listed.
        before = getArguments() != null && getArguments().getBoolean("isBefore");
        // Resolved here because the DocumentViewHolder constructor reads textColor, so it must be
        // set before any rows are created.
        textColor = ContextCompat.getColor(getContext(), R.color.darkGreyColor);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.titleTV)).setText(R.string.Trip_information);
    }

    @Override
    public final ArrayList<DocumentItem> loadItems() {
        final ArrayList<DocumentItem> items = new ArrayList<>();
        try {
            // A parse failure, a sort failure or missing arguments all land in the catch below,
            // and the method then returns an empty or partly filled list rather than throwing.
            final TripDocument[] docs = BaseRepository.getMapper().readValue(getArguments().getString("KY_DATA"), TripDocument[].class);
            // Arrays.sort uses TripDocument's natural ordering, so the list order comes from its
            // compareTo.
            Arrays.sort(docs);
            // only add docs whose position matches the requested one
            for (final TripDocument doc : docs) {
                // This is the same as doc.isBeforePosition() == before; for example, with before
                // true, only documents reporting true are kept.
                if ((!before && !doc.isBeforePosition()) || (before && doc.isBeforePosition())) {
                    items.add(new DocumentItem(doc));
                }
            }
        } catch (final Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return items;
    }

    @Override
    public final ItemViewHolder createViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return new DocumentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_v3_item_navigation_no_icon, parent, false));
    }

    @Override
    public final int getLayoutId() {
        return R.layout.recycler_view_dialog_center_with_title;
    }

    final class DocumentViewHolder extends ItemViewHolder implements View.OnClickListener {

        /**
         * Holds the current binding; it is null after binding a null item, which makes onClick do
         * nothing.
         */
        public TripDocument document;
        private final TextView nameView;
        private final TextView chevronView;

        @Override
        public final void bind(final Object data) {
            // A null item only clears document, so the name and chevron keep the previous
            // binding's values while taps are ignored.
            final DocumentItem item = (DocumentItem) data;
            if (item == null) {
                document = null;
            } else {
                document = item.document;
                nameView.setText(document.name);

                final String type = TextUtils2.emptyIfNull(document.document_type);
                // The chevron is shown only for the three types onClick acts on; INVISIBLE keeps
                // its space so the names stay aligned.
                final boolean hasAction = "text".equals(type) || "link".equals(type) || "file".equals(type);
                chevronView.setVisibility(hasAction ? View.VISIBLE : View.INVISIBLE);
            }
        }

        public DocumentViewHolder(final View view) {
            super(view);

            // Attach the actions listener
            view.setOnClickListener(this);

            nameView = view.findViewById(R.id.itemBtn1);
            nameView.setTextColor(textColor);

            chevronView = view.findViewById(R.id.chevronTV);
            chevronView.setTextColor(textColor);
        }

        @Override
        public final void onClick(final View view) {
            // Copied to a local so the background task keeps the tapped document even if this
            // holder is rebound meanwhile.
            final TripDocument clicked = document;
            if (clicked == null) {
                return;
            }
            final String type = TextUtils2.emptyIfNull(clicked.document_type);
            switch (type) {
                case "text": {
                    // Show the text description
                    DescriptionDialog.showDescription(clicked.name, clicked.text != null ? clicked.text.replaceAll("\n", "<br/>") : "", getActivity().getSupportFragmentManager());
                    break;
                }
                case "link": {
                    // Open the link
                    DeepLinkHandler.openExternalUrl(clicked.url, (BaseMtripActivity) getActivity());
                    break;
                }
                case "file": {

                    // Run in background
                    final BackgroundTask task = new BackgroundTask() {
                        @Override
                        public Object compute() throws Exception {
                            // The target path is the graphics directory plus "/doc_2_" and the id,
                            // for example ".../doc_2_42" for id 42, and that same "doc_2_" key is
                            // set as link.documentKey in onResult.
                            return DocumentOpener.prepareDocument(clicked.id, clicked.presigned_url, StoragePaths.getInstance(TripInfoDialog.this.getContext()).getGraphicsDir()+"/doc_2_"+clicked.id,TripInfoDialog.this.getContext());
                        }

                        @Override
                        public void onResult(final Object o) {
                            final DocumentOpener.OpenResult result = (DocumentOpener.OpenResult) o;
                            super.onResult(result);
                            // When the activity is gone, the document is not opened and the
                            // waiting dialog is not hidden here.
                            if (! TripInfoDialog.this.isActivityGone()) {
                                // A null result skips opening but still falls through to hide the
                                // waiting dialog.
                                if (result != null) {
                                    final BaseMtripActivity activity=(BaseMtripActivity)TripInfoDialog.this.getActivity();
                                    final DeepLink link = new DeepLink(clicked.id);
                                    link.presignedUrl = clicked.presigned_url;
                                    link.documentKey="doc_2_" + clicked.id;
                                    link.name = clicked.name;

                                    result.open(activity, 0, link);
                                }

                                WaitingDialog.hideWaiting(TripInfoDialog.this.getActivity().getSupportFragmentManager());
                            }
                        }

                        @Override
                        public void onPrepare() {
                            super.onPrepare();
                            // Shown before compute runs and hidden in onResult, so the user waits
                            // while the file is prepared.
                            WaitingDialog.showWaiting(TripInfoDialog.this.getActivity().getSupportFragmentManager(), REQUEST_ID);
                        }
                    };

                    AsyncRunner.runInBackground(task);
                    break;
                }
                default:
                    break;
            }
        }
    }

    // Item data at the core of the adapter
    public static final class DocumentItem extends ItemData {
        final TripDocument document;

        public DocumentItem(final TripDocument document) {
            // The adapter item id is the document id.
            super(document.id);
            this.document = document;
        }
    }
}
