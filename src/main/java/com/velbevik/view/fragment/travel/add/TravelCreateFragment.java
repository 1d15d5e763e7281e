/*
 * Builds the trip form shared by create and edit modes: a name field, a two-date picker, an
 * optional forward-email panel and, in edit mode only, a delete button. onViewCreated sets default
 * dates and binds listeners. onActivityCreated then starts ForwardEmailTask in create mode or
 * LoadVoyageTask in edit mode, and calls onFormReady on its host so the host can attach
 * SaveTravelTask. Those tasks reach into the package-visible fields here, which onDestroy nulls.
 * Outcomes go to a TravelCreateListener and to ProgressCallbacks, looked up first on the parent
 * fragment and then on the activity.
 */
package com.velbevik.view.fragment.travel.add;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.background.AsyncRunner;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.http.HttpResponse;
import com.velbevik.api.Client;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.email.ForwardEmailView;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.ProgressCallbacks;
import com.tahiti.R;

import java.util.Calendar;

public class TravelCreateFragment extends MtripBaseFragment {

    // GUI
    EditTextMtrip travelNameField;
    private WaitingButton deleteButton;
    TowDateFragment dateFragment;
    View coordinatorLayout;
    ForwardEmailView forwardEmailView;

    // DATA
    boolean isCreate;
    /**
     * Zero until LoadVoyageTask stores the main voyage's id; the delete task is not ready while it
     * is zero.
     */
    int voyageId;

    // LISTENERS

    public interface TravelCreateListener {

        /**
         * tripId is -1 when the server returned no body and 0 when the body lacked voyage_id.
         */
        void onTravelCreated(int tripId);

        void onTravelUpdated(int tripId);

        void onTravelDeleted();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            isCreate = args.getBoolean("isCreate");
        }
    }

    @Override
    public void onDestroy() {
        // Views and the child date fragment are dropped here; the tasks check isActivityGone
        // before touching them.
        super.onDestroy();
        travelNameField = null;
        deleteButton = null;
        dateFragment = null;
        coordinatorLayout = null;
        forwardEmailView = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.travel_create_fragment,container,false);
        return root;
    }

    @Override
    public void onViewCreated(View view,Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);

        // date
        dateFragment = (TowDateFragment)getChildFragmentManager().findFragmentById(R.id.dateFragment);
        // init dates: start today to end in one year
        Calendar cal = Calendar.getInstance();
        // Limits run from now to one year ahead, while the default range chosen below runs from
        // now to seven days ahead.
        long millis1 = cal.getTimeInMillis();
        cal.add(Calendar.YEAR,1);
        long millis2 = cal.getTimeInMillis();
        dateFragment.setLimits(millis1,millis2);
        cal = Calendar.getInstance();
        // A fresh Calendar restarts from now, since cal was already moved a year ahead.
        cal.add(Calendar.DAY_OF_MONTH,7);// advise one week
        millis2 = cal.getTimeInMillis();
        // These defaults stay unless LoadVoyageTask later finds both dates of the main voyage.
        dateFragment.setDates(millis1,millis2,true,getContext());

        // travel name
        travelNameField = (EditTextMtrip)view.findViewById(R.id.travelNameET);
        travelNameField.setCleanBtnOnClickListener(new ClearNameClickListener(this));
        travelNameField.setOnClickListener(new NameFieldClickListener(this));

        // the delete button
        deleteButton = (WaitingButton)view.findViewById(R.id.waitingDeleteBtn);
        // Hidden by default; it is shown only in edit mode at the end of this method.
        deleteButton.setVisibility(View.GONE);
        // Delete is ready only once the main voyage has loaded and set the id.
        deleteButton.setWaitingTask(new WaitingButton.WaitingTask() {
            @Override
            public boolean isReady() {
                return voyageId != 0;
            }

            @Override
            public Object doInBackground() {
                return loadVoyage();
            }

            private HttpResponse<String> loadVoyage() {
                HttpResponse<String> result = null;
                try {
                    // The local copy is removed before the server call; if removal throws, the
                    // server is never called and the result stays null.
                    VoyageQueries.removeVoyage(voyageId,true,SuggestionDao.getInstance(getContext()));
                    // delete on server
                    result = Client.deleteGuide(voyageId,getContext());
                } catch (Exception e) {
                    ExceptionReporter.logException(e,false);
                }
                return result;
            }

            @Override
            public void onPreExecute() {

            }

            @Override
            public boolean onResult(Object result) {
                // A null result, whether from a failed call or an exception, returns false and
                // leaves the form open.
                if (!isActivityGone() && result != null) {
                    ((BaseMtripActivity)getActivity()).postMessageWithArg(145);
                    // notify parent
                    if (getParentFragment() instanceof TravelCreateListener) {
                        ((TravelCreateListener)getParentFragment()).onTravelDeleted();
                    } else if (getActivity() instanceof TravelCreateListener) {
                        ((TravelCreateListener)getActivity()).onTravelDeleted();
                    }
                    // Deletion ends like a save: the listener is told, then the host is hidden.
                    if (getParentFragment() instanceof ProgressCallbacks) {
                        ((ProgressCallbacks)getParentFragment()).hide();
                    } else if (getActivity() instanceof ProgressCallbacks) {
                        ((ProgressCallbacks)getActivity()).hide();
                    }
                    return true;
                }
                return false;
            }
        });

        // email
        forwardEmailView = (ForwardEmailView)view.findViewById(R.id.forwardEmailFEV);

        // coordinator
        coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);

        // edit mode more stuff
        if (!isCreate) {
            // add delete btn
            deleteButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getContext();
        AnalyticsReporter.logActivityView("Add travel");

        // hidden until a forward email is available
        getView().findViewById(R.id.createNewLayout).setVisibility(View.GONE);

        // load forward email
        if (isCreate) {
            // The createNewLayout section was hidden just above, so the task only has to reveal it
            // when it finds an address.
            AsyncRunner.runInBackground(new ForwardEmailTask(this));
        }

        // let the parent bind its validate button
        if (getParentFragment() instanceof ProgressCallbacks) {
            ((ProgressCallbacks)getParentFragment()).onFormReady();
        } else if (getActivity() instanceof ProgressCallbacks) {
            ((ProgressCallbacks)getActivity()).onFormReady();
        }

        // load existing info
        if (!isCreate) {
            // Started after onFormReady, so the save task is already bound when the name and dates
            // arrive; SaveTravelTask reads them only when the button runs it.
            AsyncRunner.runInBackground(new LoadVoyageTask(this));
        }
    }
}
