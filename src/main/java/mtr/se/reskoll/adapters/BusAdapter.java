/*
 * Shows a list of bus departures, one row per Bus in the given list. getView reuses a recycled row
 * when the list offers one, reading its cached text views from the row's tag; otherwise it
 * inflates the layout and caches those views. It then fills the line number, colour badge, line
 * title, destination and display time from the Bus at that position. The context must be an
 * Activity, because getView casts it to get the layout inflater.
 */
package mtr.se.reskoll.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import mtr.se.reskoll.R;
import mtr.se.reskoll.view.models.Bus;
import mtr.se.reskoll.view.models.TransportColor;

public class BusAdapter extends ArrayAdapter<Bus> {
    Context mContext;
    /**
     * This is the same list handed to the superclass, so the rows read here match the adapter's
     * item count.
     */
    ArrayList<Bus> data = null;
    int layoutResourceId;

    public BusAdapter(Context mContext, int layoutResourceId, ArrayList<Bus> al) {

        super(mContext, layoutResourceId, al);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        data = al;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // We need a holder object to reference when any changes occur on the view.
        // This is faster than findViewById()
        ViewHolder holder = null;
        Bus rowItem = data.get(position);

        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

        if (convertView == null) {

            // if it's not recycled, initialize some attributes

            convertView = inflater.inflate(layoutResourceId, null);
            holder = new ViewHolder();

            holder.circle = (TextView) convertView.findViewById(R.id.circle);
            holder.title = (TextView) convertView.findViewById(R.id.line_title);
            holder.txt = (TextView) convertView.findViewById(R.id.line_text);
            holder.restid = (TextView) convertView.findViewById(R.id.restid);

            convertView.setTag(holder);


        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.circle.setText(rowItem.getLineNumber());
        // The colour is lower-cased before the lookup, so "Red" and "red" pick the same badge
        // drawable for the "bus" transport type.
        TransportColor tc = new TransportColor("bus", rowItem.getColor().toLowerCase(), mContext);
        holder.circle.setBackground(mContext.getResources().getDrawable(tc.getResource()));
        holder.title.setText("Linje " + rowItem.getLineNumber());
        holder.txt.setText("Mot " + rowItem.getDestinationName());
        holder.restid.setText(rowItem.getDisplayTime());

        return convertView;
    }

    /**
     * Holds the four text views that are found once per inflated row and stored as that row's tag.
     */
    private class ViewHolder {
        TextView circle, title, txt, restid;
    }
}
