/*
 * A layout-based dialog offering two ways to start planning: adding places one by one, or the
 * trip-genius option. The second option, with its instruction text, is shown only when the map
 * setting's showBuildings flag is on. Each tap is reported to a StartPlanningListener, either the
 * parent fragment or the hosting activity, and then the dialog closes.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.velbevik.tools.MapManager;
import com.tahiti.R;

public class StartPlanningDialog extends DialogHelper implements View.OnClickListener {
    public static void showStartPlanningDialog(FragmentManager fm) {
        presentFragment(fm, StartPlanningDialog.class.toString());
        StartPlanningDialog dialog = new StartPlanningDialog();
        Bundle args = new Bundle();
        // The bundle is empty, and nothing in this class reads arguments.
        dialog.setArguments(args);
        dialog.show(fm, StartPlanningDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.start_planning_your_visits_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.addPlaceOneByOneLL).setOnClickListener(this);
        // When showBuildings is off, both the option and its instruction are hidden and the option
        // never gets a click listener, so onClick only sees the add-place view.
        if(!MapManager.obtain(getContext()).showBuildings) {
            view.findViewById(R.id.tripGeniusInstructionTV).setVisibility(View.GONE);
            view.findViewById(R.id.tripGeniusLL).setVisibility(View.GONE);
        } else
            view.findViewById(R.id.tripGeniusLL).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.addPlaceOneByOneLL)
        {
            // The parent fragment takes precedence over the activity. If neither implements the
            // listener, the tap only dismisses the dialog.
            if(getParentFragment() instanceof StartPlanningListener)
                ((StartPlanningListener) getParentFragment()).onAddPlaceOneByOne();
            else if(getActivity() instanceof StartPlanningListener)
                ((StartPlanningListener) getActivity()).onAddPlaceOneByOne();
            dismiss();
        }
        else if(v.getId() == R.id.tripGeniusLL)
        {
            if(getParentFragment() instanceof StartPlanningListener)
                ((StartPlanningListener) getParentFragment()).onTripGeniusSelected();
            else if(getActivity() instanceof StartPlanningListener)
                ((StartPlanningListener) getActivity()).onTripGeniusSelected();
            dismiss();
        }
    }

    /**
     * The callbacks that a host, either the parent fragment or the activity, implements to receive
     * the chosen planning mode.
     */
    public interface StartPlanningListener
    {
        void onTripGeniusSelected();
        void onAddPlaceOneByOne();
    }
}
