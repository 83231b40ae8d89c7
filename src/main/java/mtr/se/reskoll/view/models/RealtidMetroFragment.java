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
import mtr.se.reskoll.adapters.MetroAdapter;
import mtr.se.reskoll.utils.EntryItem;
import mtr.se.reskoll.utils.SectionItem;

/**
 * Shows metro departures grouped per line group and platform. The list and context come through
 * the constructor; a re-created fragment takes them from its arguments and activity.
 */
public class RealtidMetroFragment extends Fragment {

    public Context mContext;
    public ArrayList<Metro> vehicle;

    private MetroAdapter mAdapter;

    // The system re-creates the fragment through this constructor after a rotation or a process
    // restore; the departures then come from its arguments.
    public RealtidMetroFragment(){}

    public RealtidMetroFragment(ArrayList<Metro> v, Context c){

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
            vehicle = (ArrayList<Metro>) getArguments().getSerializable("vehicle");
            mContext = getActivity();
        }

        View view = inflater.inflate(R.layout.realtid_metro_fragment,container,false);

        createListView(view);

        return view;
    }

    /**
     * The view must contain R.id.metroList.
     */
    public void createListView(View v){

        final ListView lv = (ListView) v.findViewById(R.id.metroList);

        // Section headers per line group and platform, followed by their departures
        final ArrayList items = new ArrayList<>();

        for(Metro m : vehicle){

            // A Metro with lineGroup "X" and platform 2 gives the header "X, plattform 2". Each
            // header is added before its own departures, so the adapter sees them in that order.
            items.add(new SectionItem(m.lineGroup + ", plattform " + m.platform));

            for(MetroDepartures md : m.depart){

                items.add(new EntryItem(md));
            }
        }


        MetroAdapter adapter = new MetroAdapter(mContext, items);

        lv.setAdapter(adapter);
    }
}
