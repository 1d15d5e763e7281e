/*
 * Shows a full-screen dialog for one flight: either a search result to add, or a saved transport
 * to edit. open passes the flight JSON as "mess" and the mode as "from_edit". onCreate reads the
 * mode before onViewCreated labels the validate button Save or Add. onActivityCreated hands the
 * dialog to FlightResultLoader, which parses the JSON in the background and fills the view.
 */
package com.velbevik.view.fragment.flight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velbevik.background.AsyncRunner;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class FlightResultDialog extends DialogHelper {
    private boolean fromEdit;
    
    public static void open(FragmentManager supportFragmentManager, String msg, boolean fromEdit) {
        // Runs before the new fragment is built, with the same tag that show uses below.
        presentFragment(supportFragmentManager, FlightResultDialog.class.toString());
        
        FlightResultDialog fragment = new FlightResultDialog();
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

        Bundle args = new Bundle();
        args.putString("mess", msg);
        args.putBoolean("from_edit", fromEdit);
        fragment.setArguments(args);
        
        fragment.show(supportFragmentManager, FlightResultDialog.class.toString());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_flight_result_dialog, container);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        ((TextView) view.findViewById(R.id.validateBtn)).setText(fromEdit ? R.string.Save : R.string.Add);
        view.findViewById(R.id.backBtn).setOnClickListener(new BackButtonListener(this));
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        getContext();
        AnalyticsReporter.logActivityView("Search flight result");
        AsyncRunner.runInBackground(new FlightResultLoader(this));
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments count as add mode. Android calls onCreate before onCreateView and
        // onViewCreated, so fromEdit is already set when the button label is chosen.
        this.fromEdit = getArguments() != null && getArguments().getBoolean("from_edit");
    }
}
