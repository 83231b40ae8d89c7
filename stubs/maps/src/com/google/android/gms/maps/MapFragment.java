// Plain stand-in for the map library, written for this project from its callers (not the maker's code).
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

// A framework fragment whose view is a MapView.
public class MapFragment extends Fragment {
    private MapView view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new MapView(inflater.getContext());
        return view;
    }

    // Null until the fragment's view exists.
    public GoogleMap getMap() {
        return view == null ? null : view.map;
    }
}
