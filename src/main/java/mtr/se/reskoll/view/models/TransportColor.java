/*
 * Turns a transport name and color into a drawable resource id or a color value. The name is
 * normalised on construction.
 */
package mtr.se.reskoll.view.models;

import android.content.Context;
import android.util.Log;

import mtr.se.reskoll.R;

public class TransportColor {

    String name;
    String color;

    Context mContext;

    public TransportColor(String name, String color, Context c){

        setName(name);
        this.color = color;
        this.mContext = c;
    }

    /**
     * The check is case-sensitive: "wlk" or "shp" anywhere in the name becomes "trm", while "WLK"
     * is kept as it is.
     */
    private void setName(String n){

        if(n.contains("wlk")){

            name = "trm";
        }else if(n.contains("shp")){

            name = "trm";
        }else{

            name = n;
        }
    }

    public int getResource(){

        Log.i("NAME" , name+" color: "+color);
        // Name "bus" with color "red" gives bus_red_circle; getIdentifier returns 0 if no such
        // drawable exists.
        String drawable = name+"_"+color+"_circle";

        return mContext.getResources().getIdentifier(drawable, "drawable", mContext.getPackageName());
    }

    public int getColor(){

        int colorValue;

        // These checks are upper case, so they match only names that setName left as they were.
        if(name.contains("WLK")||name.contains("TRM")||name.contains("SHP")){

            colorValue = mContext.getResources().getColor(R.color.morkgra);

        }else if(name.contains("FERRY")){

            colorValue = mContext.getResources().getColor(R.color.black);

        }else{
            // Name "BUS" with color "Red" looks up the color resource bus_red. If none exists,
            // getIdentifier gives 0 and getColor(0) throws Resources.NotFoundException.
            String lname = name.toLowerCase()+"_"+color.toLowerCase();

            colorValue = mContext.getResources().getColor(mContext.getResources().getIdentifier(lname, "color", mContext.getPackageName()));
        }

        return colorValue;

    }

}
