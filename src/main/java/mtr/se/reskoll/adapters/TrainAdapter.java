/*
 * Lists trains as rows showing the line number in a coloured circle, a Linje title, a Mot
 * destination and the display time. getView inflates a row only when none is recycled, keeps its
 * four TextViews in a ViewHolder tag, and fills them from the Train at that position.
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
import mtr.se.reskoll.view.models.Train;
import mtr.se.reskoll.view.models.TransportColor;

public class TrainAdapter extends ArrayAdapter<Train> {
	
	Context mContext;
	int layoutResourceId;
	ArrayList<Train> data = null;
	
	public TrainAdapter(Context mContext, int layoutResourceId, ArrayList<Train> al) {
		super(mContext, layoutResourceId, al);
		this.layoutResourceId = layoutResourceId;
		this.mContext = mContext;
		this.data = al;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
		// data is the list given to ArrayAdapter, so position matches the adapter's count.
		Train rowItem = data.get(position);
		
		ViewHolder holder = null;
		
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		
		if (row == null) {
			
			row = inflater.inflate(layoutResourceId, null);
			holder = new ViewHolder();
			holder.circle = (TextView)row.findViewById(R.id.circle);
			holder.title = (TextView)row.findViewById(R.id.line_title);
			holder.txt = (TextView)row.findViewById(R.id.line_text);
			holder.restid = (TextView)row.findViewById(R.id.restid);
			row.setTag(holder);
		}
		
		else {
			holder = (ViewHolder)row.getTag();
		}
		
		holder.circle.setText(rowItem.getLineNumber());
		// The colour is lowercased and paired with the trn type, and TransportColor turns the pair
		// into the drawable resource used as the circle's background.
		TransportColor tc = new TransportColor("trn", rowItem.getColor().toLowerCase(), mContext);
		holder.circle.setBackground(mContext.getResources().getDrawable(tc.getResource()));	
		holder.title.setText("Linje " + rowItem.getLineNumber());		
		holder.txt.setText("Mot " + rowItem.getDestinationName());
		holder.restid.setText(rowItem.getDisplayTime());
		
		return row;
	}
	
	private class ViewHolder {
		TextView title;
		TextView txt;
		TextView circle;
		TextView restid;
	}
	
}
