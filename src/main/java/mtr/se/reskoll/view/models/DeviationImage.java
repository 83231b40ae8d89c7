/*
 * Maps a numeric status type and a layout name to a drawable resource id, building the resource
 * name from both.
 */
package mtr.se.reskoll.view.models;

import android.content.Context;
import android.util.Log;

public class DeviationImage {

    int type;
    boolean hasEvent;
    String layout;
    String name;
    Context mContext;

    public DeviationImage(int type, String layout, boolean hasEvent, Context c){
        this.type = type;
        this.layout = layout;
        this.mContext = c;
        this.hasEvent = hasEvent;
        setImage();
    }

    private void setImage(){

        // Even types 0, 2 and 4 name the plain icon; each odd type names the triangle variant of
        // the icon before it. Any other type leaves name null.
        switch(type){

            case 0:
                name = "checkmark";
                break;
            case 1:
                name = "triangle_checkmark";
                break;
            case 2:
                name = "clock";
                break;
            case 3:
                name = "triangle_clock";
                break;
            case 4:
                name = "closed";
                break;
            case 5:
                name = "triangle_closed";
                break;
        }
    }

    public int getResource(){
        Log.i("NAME" , String.valueOf(name)); // name is null for a type outside 0 to 5
        String parent = "icon_"+layout+"_";
        // For layout "small" and type 3 this builds icon_small_triangle_clock_icon2x.
        String drawable = parent + name + "_icon2x";

        // Android's getIdentifier returns 0 when no drawable has the built name.
        return mContext.getResources().getIdentifier(drawable, "drawable", mContext.getPackageName());
    }
}
