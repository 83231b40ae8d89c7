/*
 * Fills each row of the More menu from the MerObjects at its position, keeping the row's image and
 * name views in a ViewHolder stored as the row's tag so a recycled row skips the view lookups.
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

import java.util.ArrayList;

import mtr.se.reskoll.R;
import mtr.se.reskoll.view.models.MerObjects;

/**
 * Rows for the "More" menu: the entry's image and its name.
 */
public class MerAdapter extends ArrayAdapter<MerObjects> {

	Context mContext;
	int layoutResourceId;
	ArrayList<MerObjects> data = null;

	public MerAdapter(Context mContext, int layoutResourceId, ArrayList<MerObjects> al) {
		super(mContext, layoutResourceId, al);
		this.layoutResourceId = layoutResourceId;
		this.mContext = mContext;
		this.data = al;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		MerObjects rowItem = data.get(position);

		ViewHolder holder = null;

		// mContext must be an Activity; the cast fails otherwise.
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

		// A new row gets its holder set as tag here; a recycled row already carries one from this
		// branch.
		if (row == null) {

			row = inflater.inflate(layoutResourceId, null);
			holder = new ViewHolder();
			holder.image = (ImageView)row.findViewById(R.id.mer_item_image);
			holder.name = (TextView)row.findViewById(R.id.mer_item_name);
			row.setTag(holder);
		}

		else {
			holder = (ViewHolder)row.getTag();
		}

		// Both views are set on every call, so a reused row never keeps the previous item's
		// picture or name.
		holder.image.setImageDrawable(rowItem.itemImage);
		holder.name.setText(rowItem.itemName);

		return row;
	}

	private class ViewHolder {
		ImageView image;
		TextView name;
	}

}
