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
import mtr.se.reskoll.utils.EntryItem;
import mtr.se.reskoll.utils.Item;
import mtr.se.reskoll.utils.SectionItem;
import mtr.se.reskoll.view.models.TransportColor;

/**
 * Rows for metro departures: a section row per line group and platform, then its departures with
 * the line number in a coloured circle, a title, the destination and the display time.
 */
public class MetroAdapter extends ArrayAdapter<Item> {

	Context mContext;
	ArrayList<Item> data = null;

	public MetroAdapter(Context mContext, ArrayList<Item> al) {
		super(mContext, 0, al);
		this.mContext = mContext;
		this.data = al;
	}

	// Sections and departures use different rows, so a recycled row is only reused for its own kind.
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return data.get(position).isSection() ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		Item item = data.get(position);

		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

		if (item.isSection()) {

			if (row == null) {
				row = inflater.inflate(R.layout.realtid_metro_section, null);
			}

			TextView title = (TextView)row.findViewById(R.id.metro_section_title);
			title.setText(((SectionItem) item).title);

			return row;
		}

		EntryItem rowItem = (EntryItem) item;

		if (row == null) {
			row = inflater.inflate(R.layout.realtid_list_item, null);
		}

		TextView circle = (TextView)row.findViewById(R.id.circle);
		circle.setText(rowItem.circleText);
		// The "met" type selects the metro colour set.
		TransportColor tc = new TransportColor("met", rowItem.circleColor.toLowerCase(), mContext);
		circle.setBackground(mContext.getResources().getDrawable(tc.getResource()));
		((TextView)row.findViewById(R.id.line_title)).setText(rowItem.lineTitle);
		((TextView)row.findViewById(R.id.line_text)).setText(rowItem.lineText);
		((TextView)row.findViewById(R.id.restid)).setText(rowItem.restid);

		return row;
	}

}
