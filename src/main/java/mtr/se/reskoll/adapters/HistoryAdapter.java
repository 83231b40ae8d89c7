/*
 * Lists saved trips, each stored as one string that holds a key and the JSON of a departure
 * station, an arrival station and, optionally, a via station. getView cuts the string at its
 * "#from", "#to" and "#via" markers, parses each piece into a Station with the shared Gson
 * instance, and shows the name and area of the departure and arrival stations. Tapping a row's
 * options icon opens HistoryItemScreen with the raw string, the key, the parsed stations, the
 * h_or_f value and the caller's class name, then finishes the current activity. The context must
 * be an Activity.
 */
package mtr.se.reskoll.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mtr.se.reskoll.HistoryItemScreen;
import mtr.se.reskoll.R;
import mtr.se.reskoll.utils.GsonSingleton;
import mtr.se.reskoll.view.models.Station;

/**
 * Adapter class for history ListView
 * Works as a custom list adapter
 */
public class HistoryAdapter extends ArrayAdapter<String> {

    Context mContext;
    ArrayList<String> data = null;
    /**
     * Forwarded unchanged to the next screen as the "history_favourites" extra.
     */
    String h_or_f = null;
    int layoutResourceId;

    public HistoryAdapter(Context mContext, int layoutResourceId, ArrayList<String> data, String h_or_f) {

        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
        this.h_or_f = h_or_f;
        Log.i("history ", "size is" + data.size());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // We need a holder object to reference when any changes occur on the view.
        // This is faster than findViewById()
        ViewHolder holder = null;
        final String rowItem = data.get(position);
        // The key is everything before "#from"; for "k1#from{A}#to{B}" it is "k1". A string
        // without "#from" makes indexOf return -1, and then substring throws.
        final String key = rowItem.substring(0, rowItem.indexOf("#from"));
        String departJson;
        String arriveJson;
        String viaJson = null;


        // The offsets 5, 3 and 4 skip the lengths of "#from", "#to" and "#via", so in
        // "k1#from{A}#to{B}" the departure JSON is "{A}".
        departJson = rowItem.substring(rowItem.indexOf("#from") + 5, rowItem.indexOf("#to"));
        Log.w("departJson", departJson);

        // Without "#via", the arrival JSON runs to the end of the string and there is no via station.
        if(rowItem.indexOf("#via") != -1){
            arriveJson = rowItem.substring(rowItem.indexOf("#to") + 3, rowItem.indexOf("#via"));
            // The via JSON runs from just after "#via" to the end of the string, so "#via" must
            // come after "#to".
            viaJson = rowItem.substring(rowItem.indexOf("#via") + 4);
        }
        else {
            arriveJson = rowItem.substring(rowItem.indexOf("#to") + 3);
        }

        final Station departStation = GsonSingleton.getInstance().fromJson(departJson, Station.class);
        final Station arriveStation = GsonSingleton.getInstance().fromJson(arriveJson, Station.class);
        // viaJson is still null here when the string has no "#via" part.
        final Station viaStation = GsonSingleton.getInstance().fromJson(viaJson, Station.class);

        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

        if (convertView == null) {

            // if it's not recycled, initialize some attributes

            convertView = inflater.inflate(layoutResourceId, null);
            holder = new ViewHolder();

            holder.departName = (TextView) convertView.findViewById(R.id.departStation);
            holder.departArea = (TextView) convertView.findViewById(R.id.departStationArea);
            holder.arrivalName = (TextView) convertView.findViewById(R.id.arrivalStation);
            holder.arrivalArea = (TextView) convertView.findViewById(R.id.arrivalStationArea);
            holder.imageView = (ImageView) convertView.findViewById(R.id.optionsIcon);
            convertView.setTag(holder);


        } else {

            holder = (ViewHolder) convertView.getTag();

        }

        holder.departName.setText(departStation.getName());
        holder.departArea.setText(departStation.getArea());
        holder.arrivalName.setText(arriveStation.getName());
        holder.arrivalArea.setText(arriveStation.getArea());

        // A new listener is set on every call, replacing the one left from the row's earlier
        // position, so a click uses this row's stations and key.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, HistoryItemScreen.class);
                Bundle b = new Bundle();
                b.putString("history_favourites", h_or_f);
                // Each putExtras call copies the entries the bundle holds at that moment into the
                // intent, so the final call carries all of them.
                i.putExtras(b);
                b.putString("tripString", rowItem);
                b.putString("key", key);
                i.putExtras(b);
                b.putSerializable("fromStation", departStation);
                i.putExtras(b);
                b.putSerializable("toStation", arriveStation);
                i.putExtras(b);
                b.putSerializable("viaStation", viaStation);
                i.putExtras(b);
                // Stores the opening activity's class name, relative to its package, for
                // HistoryItemScreen.
                b.putSerializable("class_name", ((Activity) mContext).getLocalClassName());
                i.putExtras(b);

                mContext.startActivity(i);
                Activity a = (Activity) mContext;
                // The new screen slides up while the current one plays the nothing animation, and
                // finish then removes this activity from the back stack.
                a.overridePendingTransition(R.anim.slide_up, R.anim.nothing);
                a.finish();

            }
        });


        return convertView;
    }

    private class ViewHolder {
        TextView departName, arrivalName, departArea, arrivalArea;
        ImageView imageView;
    }
}
