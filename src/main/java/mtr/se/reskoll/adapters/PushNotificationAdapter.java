/*
 * Shows a list of minute values, one row per Integer in the array, each as the number followed by
 * the localized minutes_till text. A row reuses a recycled view's cached TextView when one is
 * given and otherwise inflates the layout. The context must be an Activity for the inflater cast.
 */
package mtr.se.reskoll.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import mtr.se.reskoll.R;

public class PushNotificationAdapter extends ArrayAdapter<Integer> {
    Context mContext;
    Integer[] data = null;
    int layoutResourceId;

    public PushNotificationAdapter(Context mContext, int layoutResourceId, Integer[] al) {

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
        Integer rowItem = data[position];

        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

        if (convertView == null) {

            // if it's not recycled, initialize some attributes

            convertView = inflater.inflate(layoutResourceId, null);
            holder = new ViewHolder();

            holder.text = (TextView) convertView.findViewById(R.id.dev_text);

            convertView.setTag(holder);


        } else {

            holder = (ViewHolder) convertView.getTag();

        }

        // For 15 the row reads "15 " followed by the minutes_till string; a null array element
        // would throw on intValue.
        holder.text.setText(rowItem.intValue() + " " +  mContext.getString(R.string.minutes_till));

        return convertView;
    }

    private class ViewHolder {
        TextView text;
    }
}
