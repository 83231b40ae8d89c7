/*
 * Shows an array of strings as rows, each with an icon chosen by row position. getView reuses a
 * recycled row through its ViewHolder tag, or inflates a new one, then sets the text and an icon
 * taken from a DeviationImage built from the position.
 */
package mtr.se.reskoll.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mtr.se.reskoll.R;
import mtr.se.reskoll.view.models.DeviationImage;

public class StornInfoAdapter extends ArrayAdapter<String> {
	
	Context mContext;
	int layoutResourceId;
	String data[] = null;
	
	public StornInfoAdapter(Context mContext, int layoutResourceId, String[] al) {
		super(mContext, layoutResourceId, al);
		this.layoutResourceId = layoutResourceId;
		this.mContext = mContext;
		this.data = al;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
		// position indexes the same array that ArrayAdapter counts.
		String rowItem = data[position];
		
		ViewHolder holder = null;
		
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		
		if (row == null) {
			row = inflater.inflate(layoutResourceId, null);
			holder = new ViewHolder();
			holder.image = (ImageView)row.findViewById(R.id.dev_image);
			holder.text = (TextView)row.findViewById(R.id.dev_text);
			row.setTag(holder);
		}
		
		else {
			holder = (ViewHolder)row.getTag();
		}
		
		// The icon depends only on the position, not the text, so reordering the array changes
		// which text gets which icon.
		DeviationImage di = new DeviationImage(position, "parent", false, mContext);
		holder.image.setImageDrawable(mContext.getResources().getDrawable(di.getResource()));
		holder.text.setText(rowItem);

		return row;
		
	}
	
	private class ViewHolder {
		ImageView image;
		TextView text;
	}

}
