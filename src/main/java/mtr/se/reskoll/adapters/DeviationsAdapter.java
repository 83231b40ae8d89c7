/*
 * Feeds an expandable list of traffic deviations. Each group is a Deviations entry, and its
 * children are the events in its getEvent list. Group and child views are inflated only when no
 * recycled view is given, but they are filled on every call, so every shown property must be set
 * each time. Both levels take their icon from a DeviationImage built from a traffic status code, a
 * role string ("parent" or "child") and a planned flag; a group with no events shows a fixed
 * checkmark instead. Ids are plain positions.
 */
package mtr.se.reskoll.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mtr.se.reskoll.R;
import mtr.se.reskoll.view.models.DeviationEvent;
import mtr.se.reskoll.view.models.DeviationImage;
import mtr.se.reskoll.view.models.Deviations;

public class DeviationsAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private ArrayList<Deviations> listHeader;

    public DeviationsAdapter(Context context, ArrayList<Deviations> listDataHeader) {
        this._context = context;
        this.listHeader = listDataHeader;
    }

    @Override
    public DeviationEvent getChild(int groupPosition, int childPosition) {

        // groupPosition indexes listHeader directly, and childPosition indexes that group's event
        // list; a position out of range throws from the list.
        Deviations deviations = listHeader.get(groupPosition);
        DeviationEvent listChild = deviations.getEvent().get(childPosition);
        return listChild;
    }

    /**
     * The id is only the position, so after the data changes the same id belongs to whatever child
     * now sits at that index; this is why hasStableIds reports false.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // getChild is looked up again for each field below; it only indexes lists, so every call
        // returns the same event.
        final String childText = getChild(groupPosition, childPosition).getMessage();
        final String childTitle = getChild(groupPosition, childPosition).getTrafficLine();

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.deviations_list_item, null);
        }

        TextView txtListChild = (TextView) convertView.findViewById(R.id.devListItem);
        TextView listTitle = (TextView) convertView.findViewById(R.id.devListTitle);
        ImageView childImage = (ImageView)convertView.findViewById(R.id.dev_child_image);

        txtListChild.setText(childText);

        // Visibility is set in both branches because a recycled row may still have its title
        // hidden from an earlier event; an empty traffic line collapses the title.
        if(childTitle.length() == 0){
            listTitle.setVisibility(View.GONE);
        }
        else {
            listTitle.setVisibility(View.VISIBLE);
            listTitle.setText(childTitle);
        }

        // The event's status code and planned flag, together with the "child" role, decide which
        // drawable resource getResource returns.
        DeviationImage di = new DeviationImage(getChild(groupPosition, childPosition).eventTrafficStatusCode, "child", getChild(groupPosition, childPosition).planned, _context);
        childImage.setImageDrawable(_context.getResources().getDrawable(di.getResource()));

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Deviations deviations = listHeader.get(groupPosition);
        return deviations.getEvent().size();
    }

    @Override
    public Deviations getGroup(int groupPosition) {
        Deviations deviations = listHeader.get(groupPosition);
        return deviations;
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
        String headerTitle = getGroup(groupPosition).getName();
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.deviations_list_group,null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.devListHeader);

        lblListHeader.setText(headerTitle);

        ImageView parentImage = (ImageView)convertView.findViewById(R.id.dev_parent_image);

        // A group with events gets an icon from its own traffic status code and planned-event
        // flag; a group with zero events skips DeviationImage and shows the checkmark.
        if(getChildrenCount(groupPosition) > 0)
        {
            DeviationImage di = new DeviationImage(getGroup(groupPosition).getTrafficStatusCode(), "parent", getGroup(groupPosition).isHasPlannedEvent(), _context);
            parentImage.setImageDrawable(_context.getResources().getDrawable(di.getResource()));
        }
        else
        {
            parentImage.setImageResource(R.drawable.icon_parent_checkmark_icon2x);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Returning true lets child rows receive clicks in the expandable list.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
