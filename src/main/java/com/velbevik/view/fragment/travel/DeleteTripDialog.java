/*
 * Shows a two-row list dialog that deletes a trip either on the server and locally, or only its
 * local data. Tapping the row with id 12 opens a confirmation dialog with request code 955. A
 * logInfo call with that code runs requestDelete(true), which asks the server first and, on a
 * success response, chains into deleteTripData(true). The row with id 22 calls
 * requestDelete(false), which goes straight to deleteTripData(false) without any confirmation.
 * Both paths read the trip id from the "voyage_id" argument set in show, call
 * postEmptyMessage(145) before the work and postMessageWithArg(145) after it, and dismiss at the
 * end.
 */
package com.velbevik.view.fragment.travel;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import androidx.fragment.app.DialogFragment;
import com.velbevik.ActivityNavigator;
import com.velbevik.api.Client;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.http.HttpResponse;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BaseRecyclerAdapterFragment;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

import java.util.ArrayList;

public class DeleteTripDialog
        extends BaseRecyclerAdapterFragment<DeleteTripDialog.DeleteOption, BaseRecyclerAdapterFragment.ItemViewHolder<DeleteTripDialog.DeleteOption>> {

    /**
     * Text colour for rows other than id 12, resolved once in onCreate and applied in bind.
     */
    private int textColor;

    public interface OnTripDeletedListener {

        void onTripDeleted();
    }

    /**
     * Stores voyageId under "voyage_id", which both background tasks read back, and shows the
     * dialog tagged with the class name; presentFragment is called first with that same tag.
     */
    public static void show(int voyageId, androidx.fragment.app.FragmentManager fm) {

        DialogHelper.presentFragment(fm, DeleteTripDialog.class.toString());
        final DeleteTripDialog frag = new DeleteTripDialog();
        frag.setStyle(DialogFragment.STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        final Bundle bundle = new Bundle();
        bundle.putInt("voyage_id", voyageId);
        frag.setArguments(bundle);
        frag.show(fm, DeleteTripDialog.class.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textColor = ContextCompat.getColor(getContext(), R.color.darkGreyColor);
    }

    @Override
    public final void logInfo(int requestCode, String key, Object value) {

        // 955 is the request code the delete row passes to showDialogFull, so a call with it
        // starts the server delete; every other code goes to the base class unchanged.
        if (requestCode == 955) {

            requestDelete(true);

        } else {

            super.logInfo(requestCode, key, value);
        }
    }

    private void requestDelete(final boolean fromServer) {

        // With fromServer set, the server must answer with success before local data is removed;
        // without it, local removal starts at once.
        if (fromServer) {

            AsyncRunner.runInBackground(new BackgroundTask() {
                @Override
                public final void onResult(Object o) {

                    super.onResult((HttpResponse) o);
                    // Results are applied only while isActivityGone() is false, because every
                    // branch below casts and uses getActivity().
                    if (!isActivityGone()) {

                        if (HttpResponse.isSuccessResponse((HttpResponse) o)) {

                            // Success hands off to deleteTripData(true), which removes the local
                            // data and then notifies the listener.
                            deleteTripData(true);

                        } else {

                            // On a non-success response the listener is notified, the
                            // cannot-delete message is shown and the dialog closes, and
                            // deleteTripData is never called.
                            if (getParentFragment() instanceof OnTripDeletedListener)
                                ((OnTripDeletedListener) getParentFragment()).onTripDeleted();
                            else if (getActivity() instanceof OnTripDeletedListener)
                                ((OnTripDeletedListener) getActivity()).onTripDeleted();

                            ((BaseMtripActivity) getActivity()).postMessageWithArg(145);
                            ((BaseMtripActivity) getActivity()).showMessage(R.string.Cannot_delete_your_trip___Please_try_again);
                            dismiss();
                        }
                    }
                }

                @Override
                public final void onPrepare() {

                    super.onPrepare();

                    ((BaseMtripActivity) getActivity()).postEmptyMessage(145);
                }

                @Override
                public final Object compute() throws Exception {

                    // The trip id comes from the arguments, so show must have run; the
                    // HttpResponse returned here is what onResult casts and checks.
                    return Client.deleteGuide(getArguments().getInt("voyage_id"), getContext());
                }
            });

        } else {

            deleteTripData(false);
        }
    }

    private void deleteTripData(final boolean fromServer) {

        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public final void onResult(Object o) {

                super.onResult((Boolean) o);
                if (!isActivityGone()) {

                    // Only the server path notifies an OnTripDeletedListener, checking the parent
                    // fragment first and the activity second; if neither implements it, nobody is
                    // told.
                    if (fromServer) {

                        if (getParentFragment() instanceof OnTripDeletedListener)
                            ((OnTripDeletedListener) getParentFragment()).onTripDeleted();
                        else if (getActivity() instanceof OnTripDeletedListener)
                            ((OnTripDeletedListener) getActivity()).onTripDeleted();
                    }

                    ((BaseMtripActivity) getActivity()).postMessageWithArg(145);
                    TripHelper.showShortToastRes(R.string.Done, (BaseMtripActivity) getActivity());
                    dismiss();
                }
            }

            @Override
            public final void onPrepare() {

                super.onPrepare();

                ((BaseMtripActivity) getActivity()).postEmptyMessage(145);
            }

            @Override
            public final Object compute() throws Exception {

                // fromServer is passed on to removeVoyage together with the suggestion DAO; the
                // Boolean it returns is what onResult receives.
                return VoyageQueries.removeVoyage(getArguments().getInt("voyage_id"), fromServer, SuggestionDao.getInstance(getContext()));
            }
        });
    }

    @Override
    public final ItemViewHolder createViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_dialog_icon_text_row, parent, false);

        // Only view type 12 gets the destructive background, and getViewTypeForId maps id 12 to 12
        // and every other id to 22.
        if (viewType == 12) {
            view.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection_destructive);
        }

        return new DeleteOptionViewHolder(view);
    }

    @Override
    public final ArrayList<DeleteOption> loadItems() {

        ArrayList<DeleteOption> list = new ArrayList<>();
        // Row ids double as row types: 12 is the full delete and 22 the data-only delete, and this
        // order puts the full delete on top.
        list.add(new DeleteOption(12, getString(R.string.Delete)));
        list.add(new DeleteOption(22, getString(R.string.Delete_guides_and_maps)));
        return list;
    }

    @Override
    public final int getLayoutId() {

        return R.layout.recycler_view_dialog_center_card;
    }

    @Override
    public final int getViewTypeForId(long id) {
        // For example, id 22 returns 22, and so would any id other than 12.
        return id == 12 ? 12 : 22;
    }

    @Override
    public final boolean hasIdViewTypes() {
        return true;
    }

    @Override
    public final int getSpanCount() {
        return 5;
    }

    final class DeleteOptionViewHolder extends ItemViewHolder implements View.OnClickListener {

        /**
         * Copied from the bound item's id. It stays 0 until bind runs with a non-null item, and a
         * click while it is 0 does nothing.
         */
        private int rowType;
        private final TextView button;

        public DeleteOptionViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            // The icon slot of the shared row layout is hidden, so only the text button shows.
            itemView.findViewById(R.id.iconITV)
                    .setVisibility(View.GONE);
            button = itemView.findViewById(R.id.itemBtn1);
        }

        @Override
        public final void bind(Object item) {

            final DeleteOption deleteOption = (DeleteOption) item;

            if (deleteOption != null) {

                rowType = deleteOption.id;
                button.setText(deleteOption.text);

                // White is used on the destructive
                // row.
                if (rowType == 12) button.setTextColor(Color.WHITE);
                else button.setTextColor(textColor);
            }
        }

        @Override
        public final void onClick(View v) {

            // Id 12 only asks for confirmation, through the child fragment manager with code 955,
            // and the delete itself waits for logInfo. Id 22 removes local data at once.
            if (rowType == 12) {

                AnalyticsReporter.logActivityView("Delete-travel");

                ActivityNavigator.showDialogFull(955,
                        DeleteTripDialog.this.getString(R.string.Delete),
                        DeleteTripDialog.this.getString(R.string.Cancel),
                        DeleteTripDialog.this.getString(R.string.Do_you_want_to_remove_this_trip__),
                        null, "loading", true, true,
                        getChildFragmentManager());

            } else if (rowType == 22) {

                AnalyticsReporter.logActivityView("Delete-travel-data");
                requestDelete(false);
            }
        }
    }

    /**
     * Row data: the id inherited from ItemData serves as the row type, and the text is the button
     * label.
     */
    public static final class DeleteOption extends ItemData {

        String text;

        public DeleteOption(int id, String text) {
            super(id);

            this.text = text;
        }
    }
}
