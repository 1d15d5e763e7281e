/*
 * Shows a full-screen dialog that lists plane trips, so the user can add or remove the people who
 * get alerts for each flight and then send the list to the server. A loader builds the flight rows
 * in the background, and the nested adapters render each flight with its own inner list of
 * invitees. Invitee changes arrive through the listener callbacks and the picker activity result.
 * Each change replaces the adapter's item list with an edited list and diffs it against the old
 * one. The send button serialises every row to JSON off the main thread, posts it, and reports the
 * outcome. Edit mode is one shared flag that hides navigation and sending and reveals the
 * per-person delete buttons.
 */
package com.velbevik.view.fragment.travel.flightalert;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.api.Client;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.helpers.VoyageSync;
import com.velbevik.http.HttpResponse;
import com.velbevik.poi.ItemDiffCallback;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.DateUtil;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.travel.flightalert.dialog.ChoiceDialogFragment;
import com.velbevik.view.fragment.travel.flightalert.dialog.InviteeDialogFragment;
import com.velbevik.view.fragment.travel.flightalert.dialog.ItemPickerDialogFragment;
import com.velbevik.view.fragment.travel.flight.FlightItem;
import com.velbevik.view.fragment.travel.flight.Invitee;
import com.velbevik.view.fragment.travel.flight.InviteeDiffCallback;
import com.tahiti.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.LinkedList;

public class InvitationDialogFragment extends DialogHelper implements LoaderManager.LoaderCallbacks<ArrayList<FlightItem>>,
        InviteeDialogFragment.Listener, ChoiceDialogFragment.Listener {
    /**
     * Disabled while a send is running and re-enabled once the result is handled.
     */
    private StickyListHeadersRecyclerGridView recyclerView;
    private WaitingButton waitingButton;
    /**
     * Created in onViewCreated and cleared in onDestroy, so callbacks that arrive outside that
     * window must check it for null.
     */
    private @Nullable InvitationAdapter adapter;
    /**
     * Package-private because the back-press override, the person rows and the toggle helper all
     * read it.
     */
    boolean editing;
    private DateFormat dateFormat;
    private DateFormat timeFormat;
    private TextView editButton;
    private View backButton;
    /**
     * Holds the flight row position chosen for the picker until its result comes back, and is -1
     * when no pick is pending. A -1 passed on to onPersonUpdated fails its position check, so a
     * stray result adds nobody.
     */
    private int pendingRequestCode = -1;

    /**
     * Ignored once the activity is gone. Otherwise the loaded rows are diffed into the adapter,
     * and the edit button is shown only when at least one row came back.
     */
    @Override
    public final void onLoadFinished(Loader<ArrayList<FlightItem>> loader, ArrayList<FlightItem> data) {
        if (!isActivityGone()) {
            final InvitationAdapter adapter = this.adapter;
            if (adapter != null) adapter.updateItems(data);
            final TextView editButton =this.editButton;
            if (editButton != null) editButton.setVisibility(data!=null && data.size()>0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Creates the dialog with empty arguments and the full-screen dialog style, and tags it with
     * the class name.
     */
    public static void show(final FragmentManager fragmentManager) {
        presentFragment(fragmentManager, InvitationDialogFragment.class.toString());
        InvitationDialogFragment fragment = new InvitationDialogFragment();
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        fragment.setArguments(new Bundle());
        fragment.show(fragmentManager, InvitationDialogFragment.class.toString());
    }

    /**
     * Both formats are built once here, because every flight row bind reuses them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateFormat = LocalDateFormats.dayMonthFormat(getContext());
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    }

    @NonNull
    @Override
    public final Loader<ArrayList<FlightItem>> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<ArrayList<FlightItem>>(getActivity()) {
            @Override
            protected final void onStartLoading() {
                super.onStartLoading();
                // Forces a fresh load each time loading starts, so the list is rebuilt from the
                // store rather than reused.
                forceLoad();
            }

            @Override
            public final ArrayList<FlightItem> loadInBackground() {
                final ArrayList<FlightItem> flightAlertItems = new ArrayList<>();
                // top row of the list
                flightAlertItems.add(new FlightItem());

                // The placeholder row goes in before the trips are collected, so it comes first in
                // the returned list.
                return VoyageQueries.collectPlaneDestinations(flightAlertItems
                        , SuggestionDao.getInstance(InvitationDialogFragment.this.getContext()));
            }
        };
    }

    @Override
    public final void onLoaderReset(@NonNull Loader<ArrayList<FlightItem>> loader) {
        if (isActivityGone()) return;
        // Clears the rows through the same diff path, so the list animates to empty instead of
        // keeping stale data.
        if(adapter!=null) adapter.updateItems(new ArrayList<FlightItem>());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 23 with RESULT_OK is handled. The invitee is built from the returned
        // intent and added to the row stored in pendingRequestCode, and then the pending position
        // is cleared.
        if (requestCode == 23) {
            if (resultCode == Activity.RESULT_OK) {
                final Invitee person = new Invitee(data, getActivity());
                onPersonUpdated(pendingRequestCode, person);
                pendingRequestCode = -1;
            }
        }
    }

    @Override
    public final void onPersonUpdated(int adapterItemPosition, @Nullable Invitee person) {
        // Nothing is added unless the adapter exists, the position is not negative, and the person
        // has an address that CommonUtils.isEmail accepts. Any one of these failing drops the
        // update without a message.
        if (adapter != null && adapterItemPosition >= 0 && person != null && CommonUtils.isEmail(person.email))
            adapter.updatePerson(adapterItemPosition, person);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.flight_alert_invitation_dialog, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The view references found here must exist before onActivityCreated, because setEditMode
        // dereferences the edit, back and send buttons without checks.
        super.onViewCreated(view, savedInstanceState);

        backButton = view.findViewById(R.id.backBtn);
        backButton.setOnClickListener(new CloseClickListener(this));

        editButton = view.findViewById(R.id.editBtnTV);
        // Hidden until the loader reports at least one row.
        editButton.setVisibility(View.GONE);
        editButton.setOnClickListener(new EditClickListener(this));

        recyclerView = view.findViewById(R.id.recyclerViewList);
        // Starts with an empty list, so the view is ready before the background load finishes.
        final InvitationAdapter adapter = new InvitationAdapter(new ArrayList<FlightItem>());
        this.adapter = adapter;
        recyclerView.setAdapter(adapter);
        UtilsRecyclerView.applyStyle(recyclerView, false, 34, getContext());

        waitingButton = view.findViewById(R.id.waitingValidationBtn);
        // The task below decides the outcome itself through onResult.
        waitingButton.setAutoEndLoading(false);

        waitingButton.setWaitingTask(new WaitingButton.WaitingTask() {
            @Override
            public boolean onResult(Object data) {
                // Receives whatever doInBackground returned, which may be null after a failure.
                return handleResult((HttpResponse<String>) data);
            }

            @Override
            public Object doInBackground() {
                return shareFlightAlerts();
            }

            @Override
            public boolean isReady() {
                // Sending is refused while editing, and also when the activity's internet check
                // fails. Otherwise it is allowed.
                if(editing || !((BaseMtripActivity)getActivity()).checkInternet(R.string.You_are_not_connected_to_the_Internet))
                    return false;

                return true;
            }

            @Override
            public void onPreExecute() {
                // Freezes the list so invitees cannot change while the request is in flight.
                recyclerView.setEnabled(false);
            }

            @Nullable
            private HttpResponse<String> shareFlightAlerts() {
                getClass().getName();
                try {
                    final InvitationAdapter invitationAdapter = (InvitationAdapter) recyclerView.getAdapter();
                    if (invitationAdapter != null) {
                        SuggestionDao.getInstance(getContext());
                        MapManager.isOffline();
                        // The whole list is posted as one JSON object from toJson. The voyage is
                        // refreshed only after the call returns without throwing.
                        final HttpResponse<String> response = Client.shareFlightAlerts(invitationAdapter.toJson(), getContext());
                        VoyageSync.refreshVoyage(-1, true, (BaseMtripActivity) getActivity());
                        return response;
                    }
                } catch (Exception e) {
                    // Any failure is logged and turns into a null response, which handleResult
                    // treats as an error.
                    ExceptionReporter.logException(e, false);
                }
                return null;
            }

            private boolean handleResult(@Nullable HttpResponse<String> response) {
                // Bails out when the activity has gone away before the background request
                // finished.
                if (isActivityGone()) return false;
                try {
                    // On success an activity that implements Callback is notified first, then a
                    // toast is shown and the dialog closes. A failed response with a non-blank
                    // body shows that body. Anything else shows a generic error, but only when the
                    // internet check passes.
                    if (HttpResponse.isSuccessResponse(response)) {
                        if (getActivity() instanceof Callback) ((Callback) getActivity()).onInvitationSent();
                        TripHelper.showShortToast(getString(R.string.Done), getActivity());
                        dismiss();
                    } else if (response != null && !TextUtils2.isBlank(response.body)) {
                        TripHelper.showLongToast(response.body, getActivity());
                    } else {
                        if (((BaseMtripActivity) getActivity()).checkInternet(R.string.You_are_not_connected_to_the_Internet))
                            TripHelper.showLongToastRes(R.string.An_error_has_occured__please_try_later, getActivity());
                    }
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                finally {
                    // Runs on every path, so the list disabled in onPreExecute is re-enabled
                    // unless the activity is gone.
                    if (recyclerView != null && !isActivityGone()) recyclerView.setEnabled(true);
                }

                // Every path returns false, including the one after a logged exception.
                return false;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getContext();
        AnalyticsReporter.logActivityView("flight invitation");
        // Starts in normal mode and passes true to skip the adapter refresh, since no rows are
        // loaded yet.
        setEditMode(false, true);
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Loader id 1 matches the one initialised in onActivityCreated.
        getLoaderManager().destroyLoader(1);

        // Drops the view, format and adapter references so the fragment holds nothing from the
        // destroyed view.
        waitingButton = null;
        if (recyclerView != null) {
            recyclerView.reset();
            recyclerView = null;
        }
        dateFormat = null;
        timeFormat = null;
        adapter = null;
        editButton = null;
        backButton = null;
    }

    /**
     * Entering edit mode hides the back and send buttons, and leaving it restores them. The flag
     * is stored before the refresh so that rebinding rows reads the new value and shows or hides
     * the delete buttons to match.
     */
    private void setEditMode(boolean editing, boolean preventRefresh) {
        if (editing) {
            editButton.setText("T");
            backButton.setVisibility(View.INVISIBLE);
            waitingButton.setVisibility(View.GONE);
        } else {
            waitingButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
            editButton.setText(getString(R.string.edit_icon));
        }
        this.editing = editing;
        if(!preventRefresh && adapter!= null) adapter.refresh();
    }

    /**
     * Static and package-private so that EditClickListener can flip the mode without a refresh
     * flag, which always triggers a row refresh.
     */
    static void toggleEditMode(InvitationDialogFragment fragment) {
        fragment.setEditMode(!fragment.editing, false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // While editing, the back key leaves edit mode and refreshes the rows instead of closing
        // the dialog.
        final Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (editing) {
                    setEditMode(false, false);
                } else {
                    super.onBackPressed();
                }
            }
        };
        dialog.setCancelable(true);
        // Android requires requestFeature to be called before any content is set on the window, so
        // it happens here, before the dialog fragment attaches its view.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public final void onDialogResult(int adapterItemposition, int action) {
        // Action 10 opens the choice dialog for that row. Action 101 first stores the row position
        // for onActivityResult and then opens the picker. Any other action does nothing.
        if(action == 10) ChoiceDialogFragment.show(getChildFragmentManager(), adapterItemposition);
        else if(action == 101) {
            this.pendingRequestCode = adapterItemposition;
            ItemPickerDialogFragment.show(getChildFragmentManager(), adapterItemposition);
        }
    }

    /**
     * Items are replaced as a whole list through updateItems and never edited in place. This keeps
     * the old list intact for DiffUtil to compare against.
     */
    final class InvitationAdapter extends RecyclerView.Adapter {
        ArrayList<FlightItem> items;

        private InvitationAdapter(ArrayList<FlightItem> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // top/footer row
            if (viewType == -40042523) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.flight_alert_invitation_top_footer_items, parent, false)) {
                };
            } else {
                final InvitationViewHolder holder = new InvitationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.flight_alert_invitation_items, parent, false));
                return holder;
            }
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only flight rows are bound, and the top/footer rows keep their inflated layout
            // unchanged.
            if (getItemViewType(position) == 1001) {
                final InvitationViewHolder invitationViewHolder = (InvitationViewHolder) holder;
                final FlightItem item = getItem(position);
                // The position is stored so that the add-person click knows which flight row to
                // target.
                invitationViewHolder.position = position;
                final Context context = invitationViewHolder.itemView.getContext();
                invitationViewHolder.departureText.setVisibility(View.VISIBLE);
                if (!TextUtils2.isBlank(item.companyLogo)) {
                    // The lowercased file name from the logo URL becomes part of the cache key, so
                    // different flights with the same logo share one cached file.
                    final String fileName = FileUtil.fileNameFromUrl(item.companyLogo).toLowerCase();
                    invitationViewHolder.logoImage.setVisibility(View.VISIBLE);
                    ImageLoader.loadWithCacheDir("picture_company_logo_img_" + fileName, item.companyLogo, invitationViewHolder.logoImage, StoragePaths.getInstance(context).getGraphicsDir());
                } else invitationViewHolder.logoImage.setVisibility(View.GONE);

                if (!TextUtils2.isBlank(item.flightLabel)) {
                    invitationViewHolder.flightNumberText.setText(item.flightLabel);
                    invitationViewHolder.flightNumberText.setVisibility(View.VISIBLE);
                } else {
                    invitationViewHolder.flightNumberText.setVisibility(View.GONE);
                }

                invitationViewHolder.departureText.setText(TextUtils2.emptyIfNull(item.departureCity));
                invitationViewHolder.arrivalText.setText(TextUtils2.emptyIfNull(item.arrivalCity));
                invitationViewHolder.departureCodeText.setText(TextUtils2.emptyIfNull(item.departureIata));
                invitationViewHolder.arrivalCodeText.setText(TextUtils2.emptyIfNull(item.arrivalIata));

                // Optional views are reset to GONE on every bind because holders are recycled, and
                // a value shown for a previous flight must not linger.
                invitationViewHolder.jetLagCountText.setVisibility(View.GONE);
                invitationViewHolder.departureTimeText.setVisibility(View.GONE);
                invitationViewHolder.arrivalTimeText.setVisibility(View.GONE);
                invitationViewHolder.durationText.setVisibility(View.GONE);
                invitationViewHolder.durationTitleText.setVisibility(View.GONE);

                // Times appear only when the departure has a time. Arrival time, duration and the
                // day delta also need an arrival time.
                if (item.departureHasTime) {

                    if (item != null && item.arrivalHasTime) {
                        if (!TextUtils2.isBlank(item.duration)) {
                            invitationViewHolder.durationText.setText(item.duration);
                            invitationViewHolder.durationTitleText.setVisibility(View.VISIBLE);
                            invitationViewHolder.durationText.setVisibility(View.VISIBLE);
                        }
                        // days between departure and arrival
                        final int arrivalJetLagCount = (int) DateUtil.signedDaysBetween(DateUtil.startOfDayMillis(item.departureTime), DateUtil.startOfDayMillis(item.arrivalTime));
                        if (arrivalJetLagCount != 0) {
                            invitationViewHolder.jetLagCountText.setText(ViewUtils.formatDelta(arrivalJetLagCount, context));
                            invitationViewHolder.jetLagCountText.setVisibility(View.VISIBLE);
                        }
                        invitationViewHolder.arrivalTimeText.setVisibility(View.VISIBLE);
                        invitationViewHolder.arrivalTimeText.setText(getFragment().timeFormat.format(item.arrivalTime));
                    }
                    invitationViewHolder.departureTimeText.setVisibility(View.VISIBLE);
                    invitationViewHolder.departureTimeText.setText(getFragment().timeFormat.format(item.departureTime));
                }
                // The date comes from the departure time and is shown for every flight row, with
                // or without a time.
                invitationViewHolder.dateText.setText(getFragment().dateFormat.format(item.departureTime));
                invitationViewHolder.subjectIcon.setText(TripHelper.getTransportIconGlyph("Plane"));

                final PersonAdapter personAdapter = invitationViewHolder.personAdapter;
                final LinkedList<Invitee> newPersons = item.invitees;
                // Tells the inner adapter which flight row it belongs to, so its delete buttons
                // remove invitees from the right flight.
                personAdapter.selectedPosition = position;
                final LinkedList<Invitee> oldPersons = personAdapter.persons;
                final DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new InviteeDiffCallback(oldPersons, newPersons));
                // The new list must be assigned before the updates are dispatched, so the counts
                // the RecyclerView reads after the notifications match the diff.
                personAdapter.persons = newPersons;
                diff.dispatchUpdatesTo(personAdapter);
            }
        }

        private FlightItem getItem(int adapterPosition) {
            return TextUtils2.getItem(adapterPosition, items);
        }

        @Override
        public final int getItemViewType(int position) {
            // The row type comes from the item id rather than the item itself, so a row is the
            // top/footer row exactly when its id is the sentinel.
            return getItemId(position) == -40042523 ? -40042523 : 1001;
        }

        @Override
        public final long getItemId(int position) {
            final FlightItem item = getItem(position);
            // Returns -1 when no item comes back for the position.
            return item != null ? item.id : -1;
        }

        @Override
        public final int getItemCount() {
            return items != null ? items.size() : 0;
        }

        /**
         * Diffs the list against itself with contents always unequal, so every row matched as the
         * same item is reported as changed and rebound. This is how edit mode reaches rows that
         * are already on screen.
         */
        public final void refresh() {
            final ArrayList<FlightItem> oldItems = items;
            DiffUtil.calculateDiff(new ItemDiffCallback<FlightItem>(oldItems, oldItems) {
                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    return false;
                }
            }).dispatchUpdatesTo(this);
        }

        final class InvitationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            int position;
            final TextView departureText, arrivalText, dateText, subjectIcon, flightNumberText, durationText, durationTitleText, departureCodeText, arrivalCodeText, departureTimeText, arrivalTimeText, jetLagCountText;
            final ImageView logoImage;
            /**
             * Each flight row owns its own inner adapter. onBindViewHolder diffs the row's
             * invitees into it.
             */
            PersonAdapter personAdapter;

            InvitationViewHolder(View itemView) {
                super(itemView);

                departureText = itemView.findViewById(R.id.departureTV);
                arrivalText = itemView.findViewById(R.id.arrivalTV);
                final Context context = itemView.getContext();
                dateText = itemView.findViewById(R.id.dateTV);
                subjectIcon = itemView.findViewById(R.id.iconSubject1ITV);
                subjectIcon.setTypeface(Typefaces.getMtripFont(context));
                logoImage = itemView.findViewById(R.id.hearderTransportLogoIV);
                flightNumberText = itemView.findViewById(R.id.transporNumberValueTV);

                final RecyclerView personListRecyclerView = itemView.findViewById(R.id.personListRV);
                // Applies the shared list styling to the inner invitee list, with a different
                // style number from the outer list.
                UtilsRecyclerView.applyStyle(personListRecyclerView, false, 1, getContext());
                this.personAdapter = new PersonAdapter(new LinkedList<Invitee>());
                personListRecyclerView.setAdapter(personAdapter);
                itemView.findViewById(R.id.addPersonLL).setOnClickListener(this);
                durationText = itemView.findViewById(R.id.transportDurationTV);
                durationTitleText = itemView.findViewById(R.id.durationTitleTV);
                departureCodeText = itemView.findViewById(R.id.codeDepartureTitleTV);
                arrivalCodeText = itemView.findViewById(R.id.codeArrivalTitleTV);
                departureTimeText = itemView.findViewById(R.id.timeDepartureTV);
                arrivalTimeText = itemView.findViewById(R.id.timeArrivalTV);
                jetLagCountText = itemView.findViewById(R.id.jetLagCountTV);
            }

            @Override
            public final void onClick(View v) {
                final int id = v.getId();
                if (id == R.id.addPersonLL) {
                    // Opens the invitee dialog for the flight row stored at the last bind. The
                    // person entered there comes back through onPersonUpdated with that same
                    // position.
                    InviteeDialogFragment.show(position, getChildFragmentManager());
                }
            }
        }

        final class PersonAdapter extends RecyclerView.Adapter {
            /**
             * The outer flight row position this inner list is bound to, or -1 before the first
             * bind.
             */
            int selectedPosition = -1;
            LinkedList<Invitee> persons;

            private PersonAdapter(LinkedList<Invitee> persons) {
                this.persons = persons;
            }

            @NonNull
            @Override
            public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                return new PersonViewHolder(inflater.inflate(R.layout.flight_alert_person_items, parent, false));
            }

            @Override
            public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final PersonViewHolder personViewHolder = (PersonViewHolder) holder;
                // Invitees are shown in list order.
                final Invitee alertPerson = persons != null ? persons.get(position) : null;
                personViewHolder.position = position;
                personViewHolder.emailText.setText(TextUtils2.emptyIfNull(alertPerson.email));
                // The status view is enabled only for a status of "accepted", compared ignoring
                // case.
                personViewHolder.statusText.setEnabled("accepted".equalsIgnoreCase(alertPerson.status));
                // When both first and last name are present the full name is shown. Otherwise the
                // first name is shown, falling back to the last name, which can leave the name
                // view empty.
                if (!TextUtils2.isBlank(alertPerson.first_name) && !TextUtils2.isBlank(alertPerson.last_name))
                    personViewHolder.nameText.setText(String.format("%s %s", TextUtils2.emptyIfNull(alertPerson.first_name), TextUtils2.emptyIfNull(alertPerson.last_name)));
                else if (!TextUtils2.isBlank(alertPerson.first_name)) personViewHolder.nameText.setText(TextUtils2.emptyIfNull(alertPerson.first_name));
                else personViewHolder.nameText.setText(TextUtils2.emptyIfNull(alertPerson.last_name));
                // Delete buttons follow the fragment's edit flag at bind time. refresh rebinds the
                // rows when the mode changes.
                personViewHolder.deleteButton.setVisibility(getFragment().editing ? View.VISIBLE : View.GONE);
            }

            @Override
            public final int getItemCount() {
                return persons != null ? persons.size() : 0;
            }

            final class PersonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
                final TextView statusText, nameText, emailText;
                final View deleteButton;
                int position;

                public PersonViewHolder(View itemView) {
                    super(itemView);
                    statusText = itemView.findViewById(R.id.statusTV);
                    emailText = itemView.findViewById(R.id.emailTV);
                    nameText = itemView.findViewById(R.id.nameTV);
                    deleteButton = itemView.findViewById(R.id.deletePersonTV);
                    deleteButton.setOnClickListener(this);
                }

                @Override
                public final void onClick(View v) {
                    if (v.getId() == R.id.deletePersonTV) {
                        final InvitationAdapter invitationAdapter = getFragment().adapter;
                        final int flightAlertItemPosition = selectedPosition;
                        // getAdapterPosition is used instead of the stored position because
                        // earlier removals shift the rows. It gives a negative value when the
                        // holder is no longer bound, and in that case nothing is removed.
                        final int personPosition = getAdapterPosition();
                        // The removal is made on the list returned by FlightItem.copyList, and
                        // that list is passed to updateItems, which diffs it against the current
                        // items.
                        final ArrayList<FlightItem> flightAlertItems = FlightItem.copyList(invitationAdapter.items);
                        final FlightItem flightItem = TextUtils2.getItem(flightAlertItemPosition, flightAlertItems);
                        if (flightItem != null && personPosition >= 0) flightItem.invitees.remove(personPosition);
                        invitationAdapter.updateItems(flightAlertItems);
                    }
                }
            }

            private InvitationDialogFragment getFragment() {
                return InvitationDialogFragment.this;
            }
        }

        @NonNull
        private InvitationDialogFragment getFragment() {
            return InvitationDialogFragment.this;
        }

        final void updateItems(ArrayList<FlightItem> newItems) {
            // The diff is computed against the current list before it is replaced. The new list is
            // assigned before dispatch, for the same count reason as the invitee update.
            final DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ItemDiffCallback<>(items, newItems));
            items = newItems;
            diff.dispatchUpdatesTo(this);
        }

        final void updatePerson(int adapterItemPosition, Invitee person) {
            // Works on the list returned by copyList, then goes through updateItems. If no item is
            // found at the position, the unchanged list is still diffed in and nothing is added.
            final ArrayList<FlightItem> flightAlertItems = FlightItem.copyList(items);
            final FlightItem flightItem = TextUtils2.getItem(adapterItemPosition, flightAlertItems);
            if (flightItem != null) flightItem.addInvitee(person);
            updateItems(flightAlertItems);
        }

        /**
         * Each flight row becomes one key, its id as a string, mapped to that row's invitee JSON,
         * and the sentinel row is skipped. For example, rows with ids 5 and 9 give {"5": ..., "9":
         * ...}. A JSONException on one row is logged and only that row is left out.
         */
        public final JSONObject toJson() {
            final JSONObject result = new JSONObject();
            for (int i = 0; i < getItemCount(); i++) {
                final FlightItem item = getItem(i);
                if (item.id != -40042523) {
                    try {
                        result.put("" + item.id, item.inviteesToJson());
                    } catch (JSONException e) {
                        ExceptionReporter.logException(e, false);
                    }
                }
            }
            return result;
        }
    }

    /**
     * After a successful send, the host activity is notified through this interface only if it
     * implements it.
     */
    public interface Callback {

        void onInvitationSent();

    }
}
