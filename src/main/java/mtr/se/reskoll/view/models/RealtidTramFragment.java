package mtr.se.reskoll.view.models;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import mtr.se.reskoll.R;
import mtr.se.reskoll.adapters.TramAdapter;

/**
 * Shows tram departures in a list. The list and context come through the constructor and must be
 * set before onCreateView runs; a re-created fragment takes them from its arguments and activity.
 */
public class RealtidTramFragment extends Fragment {

    public Context mContext;
    public ArrayList<Tram> vehicle;

    // The system re-creates the fragment through this constructor after a rotation or a process
    // restore; the departures then come from its arguments.
    public RealtidTramFragment(){}

    public RealtidTramFragment(ArrayList<Tram> v, Context c){

        this.mContext = c;
        this.vehicle = v;
        Bundle args = new Bundle();
        args.putSerializable("vehicle", v);
        setArguments(args);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        if (vehicle == null) {
            vehicle = (ArrayList<Tram>) getArguments().getSerializable("vehicle");
            mContext = getActivity();
        }

        View view = inflater.inflate(R.layout.realtid_list_fragment,container,false);

        createListView(view);

        return view;
    }

    /**
     * The view must contain R.id.vehicleList. Rows use R.layout.realtid_list_item.
     */
    public void createListView(View v){

        ListView lv = (ListView) v.findViewById(R.id.vehicleList);

        TramAdapter adapter = new TramAdapter(mContext, R.layout.realtid_list_item, vehicle);

        lv.setAdapter(adapter);
    }
}
