/*
 * Maps a vehicle name to a drawable id: "Bus" looks up icon_vehicle_bus2x, and a missing drawable
 * yields 0.
 */
package mtr.se.reskoll.view.models;

import android.content.Context;

public class VehicleIcon {
    String vehicle;
    Context mContext;

    public VehicleIcon(String s, Context c){
        vehicle = s.toLowerCase();
        mContext = c;
    }

    public int getIcon(){
        String drawable = "icon_vehicle_"+vehicle+"2x";
        return mContext.getResources().getIdentifier(drawable, "drawable", mContext.getPackageName());
    }
}
