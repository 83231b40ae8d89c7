/*
 * Backs an expandable list of deviations: each AllDeviations entry is one group whose row shows
 * its title, subtitle and date, and whose single child row shows its expandText. Group and child
 * views are inflated only when the list offers no view to reuse, then filled from the entry at the
 * given group position; ids are plain positions.
 */
package mtr.se.reskoll.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import mtr.se.reskoll.R;
import mtr.se.reskoll.view.models.AllDeviations;

/**
 * Expandable list with one group per AllDeviations entry. Each group's only child is its
 * expandText.
 */
public class AllStorningAdapter extends BaseExpandableListAdapter {

    private Context _context;
    /**
     * Kept by reference, not copied, so later changes to this list are what the adapter reads.
     */
    private ArrayList<AllDeviations> listHeader;

    public AllStorningAdapter(Context context, ArrayList<AllDeviations> listDataHeader) {
        this._context = context;
        this.listHeader = listDataHeader;
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        // childPosition is ignored: with one child per group, any child of a group yields that
        // group's expandText.
        return listHeader.get(groupPosition).expandText;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // With one child per group this is 0.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // A recycled row is reused as is and only its text is replaced; a new one is inflated only
        // when none is offered.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.all_storn_list_item_storn, null);
        }

        TextView txtListChild = (TextView) convertView.findViewById(R.id.allStornText);
        txtListChild.setText(getChild(groupPosition, childPosition));

        return convertView;
    }

    // One child: the details text.
    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public AllDeviations getGroup(int groupPosition) {
        return listHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.listHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        AllDeviations ad = getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.all_storn_list_group_storn, null);
        }

        TextView title = (TextView) convertView.findViewById(R.id.allStornTitle);
        TextView subTitle = (TextView) convertView.findViewById(R.id.allStornSubTitle);
        TextView dateTime = (TextView) convertView.findViewById(R.id.allStornDate);

        title.setText(ad.title);
        subTitle.setText(ad.subTitle);
        dateTime.setText(ad.dateTime);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they change when the list changes and are not stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows only display text and cannot be selected.
        return false;
    }
}
