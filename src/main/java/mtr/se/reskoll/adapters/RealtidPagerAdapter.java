/*
 * Pages real-time departures by transport type, where vehicle is a list of lists and each inner
 * list becomes one page. Each page's kind is read from the simple class name of the inner list's
 * first element. A name containing "Metro", "Bus", "Train" or "Tram" chooses both the tab title,
 * computed once in the constructor, and the fragment that getItem builds. Every inner list needs
 * at least one element, since both paths read element 0.
 */
package mtr.se.reskoll.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import java.util.ArrayList;

import mtr.se.reskoll.R;
import mtr.se.reskoll.view.models.RealtidBusFragment;
import mtr.se.reskoll.view.models.RealtidMetroFragment;
import mtr.se.reskoll.view.models.RealtidTrainFragment;
import mtr.se.reskoll.view.models.RealtidTramFragment;

public class RealtidPagerAdapter extends FragmentPagerAdapter{
    int PAGE_COUNT;
    Context mContext;
    private String tabtitles[];
    ArrayList vehicle;

    Context context;
    
    public RealtidPagerAdapter(FragmentManager fm, ArrayList vehicle, Context c) {
        super(fm);
        // The page count and the title array are fixed here, so a later change to the size of
        // vehicle does not show in the pager.
        this.PAGE_COUNT = vehicle.size();
        this.tabtitles = new String[vehicle.size()];
        this.vehicle = vehicle;
        mContext = c;
        // Must run after tabtitles, vehicle and mContext are set, because it reads all three.
        setTitles();

    }

    private void setTitles(){

        for (int i = 0; i < PAGE_COUNT; i++){
            ArrayList temp = (ArrayList)vehicle.get(i);
            // The checks run in the order Metro, Bus, Train, Tram as independent ifs, and each
            // match overwrites the title set by an earlier one.
            if(temp.get(0).getClass().getSimpleName().contains("Metro")) {
                tabtitles[i] = mContext.getString(R.string.metro);
            }
            if(temp.get(0).getClass().getSimpleName().contains("Bus")) {
                tabtitles[i] = mContext.getString(R.string.bus);
                Log.i("ENTER", "BUS");
            }
            if(temp.get(0).getClass().getSimpleName().contains("Train")) {
                tabtitles[i] = mContext.getString(R.string.train);
                Log.i("ENTER", "TRAIN");
            }
            if(temp.get(0).getClass().getSimpleName().contains("Tram")) {
                tabtitles[i] = mContext.getString(R.string.tram);
                Log.i("ENTER", "TRAM");
            }
        }
    }
    
    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {

        ArrayList temp = (ArrayList)vehicle.get(position);

        Fragment fragment = null;

        // Here the checks form an else-if chain, so the first matching word picks the fragment;
        // the inner list itself is passed to the fragment along with the context.
        if(temp.get(0).getClass().getSimpleName().contains("Metro")){

            fragment = new RealtidMetroFragment(temp, mContext);
        }
        else if(temp.get(0).getClass().getSimpleName().contains("Bus")){

            fragment = new RealtidBusFragment(temp, mContext);
        }
        else if(temp.get(0).getClass().getSimpleName().contains("Train")){

            fragment = new RealtidTrainFragment(temp, mContext);
        }
        else if(temp.get(0).getClass().getSimpleName().contains("Tram")){

            fragment = new RealtidTramFragment(temp, mContext);
        }


        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title comes from setTitles; a class name that contains none of the four words leaves
        // it null.
        return tabtitles[position];
    }
}
