/*
 * Map-screen variant of TransportModeFragment that only swaps in the map layouts, using the metro
 * one when offlineMode is on; all button wiring is inherited, so these layouts need the same view
 * IDs.
 */
package com.velbevik.view.fragment.transport2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velbevik.tools.MapManager;
import com.tahiti.R;

public class TransportModeMapFragment extends TransportModeFragment
{
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if(MapManager.obtain(getContext()).offlineMode)
            return inflater.inflate(R.layout.transport_mode_view_fragment_map, container, false);
        else
            return inflater.inflate(R.layout.transport_mode_view_fragment_no_metro_map, container, false);
    }
}
