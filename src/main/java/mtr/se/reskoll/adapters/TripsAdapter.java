package mtr.se.reskoll.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import mtr.se.reskoll.R;
import mtr.se.reskoll.view.models.TransportColor;
import mtr.se.reskoll.view.models.Trips;
import mtr.se.reskoll.view.models.VehicleIcon;

//A custom adapter for the trips view. Creates the look of a list item for each trip and its subtrips.
public class TripsAdapter extends ArrayAdapter<Trips>{

	Context mContext;
	int layoutResourceId; 			
	ArrayList<Trips> data=null;
	Trips trip;
	int iterationStopper=0;

	public TripsAdapter(Context context, int resource, ArrayList<Trips> myData) // Constructor
	{
		super(context, resource, myData);

		this.layoutResourceId = resource;   //Layout Id (component) for the list item
		this.mContext = context;			//Context - the parent object (activity)
		this.data=myData;					//Data (ArrayList) to show in the adapter
	}

	//View to customize is first rendered and updated (info) when list is scrolled
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Trips rowItem = data.get(position);	//The trip for this row

		//Initialize the layout
		LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
		View view = inflater.inflate(layoutResourceId, null);
		ViewHolder holder = new ViewHolder();

		//Find and modify the view elements
		holder.depart = (TextView) view.findViewById(R.id.departTime);
		holder.arrive = (TextView) view.findViewById(R.id.arriveTime);
		holder.tripDuration= (TextView) view.findViewById(R.id.tripDuration);
		holder.disturbance = (ImageView) view.findViewById(R.id.disturbance_icon);
		view.setTag(holder); //Set tag to holder

		//Show disturbance image if trips are disturbed
		if(rowItem.getDisturbance()>0)
		{
			holder.disturbance.setVisibility(View.VISIBLE);
		}
		else
		{
			//if no disturbance is reported hide the image
			holder.disturbance.setVisibility(View.GONE);
		}

		//Set new data
		holder.depart.setText(rowItem.getDeparture().getTime());
		holder.arrive.setText(rowItem.getArrival().getTime());
		holder.tripDuration.setText("Restid "+formatRestid(rowItem.getDuration()));

		addTripImages(rowItem, view, position);	
		return view;
	}

	//Method for creating the ImageViews which display the icons for
	//The different types of transport for each trip
	public void addTripImages(Trips t, View rl, int pos)
	{		
		int subTripCount = t.getSubtripsNum(); //Get the number of subtrips
		Log.i("SUBTRIPS", "subtrips = "+t.getSubtripsNum());

		//Dimensions for the ImageViews, padding between icons/images etc.
		int padding = (int) mContext.getResources().getDimension(R.dimen.tripsPadding);
		int minimalPadding = (int) mContext.getResources().getDimension(R.dimen.minimalPadding);

		LinearLayout parent = createParent((RelativeLayout) rl); //Get the parent view to add new views to

		for(int i=0;i<subTripCount;i++)  //Iterate through the different subtrips
		{
			//If previous subtrip is the same as the current don't create a new icon (that would generate several icons for the same bus)
			if(i<=0 || !t.getSubTrips().get(i-1).transport.line.equals(t.getSubTrips().get(i).transport.line))
			{
				//Store transport types and colors
				String type = t.getSubTrips().get(i).transport.type;
				Log.i("TYPE", t.getSubTrips().get(i).transport.type);
				String color = t.getSubTrips().get(i).transport.color;

				type = type.toLowerCase(); //Transport type
				color = color.toLowerCase(); //Transport color

				//The transport type is WALK
				if(t.getSubTrips().get(i).transport.type.contains("WLK"))
				{
					Log.i("ITERATION", t.getSubTrips().get(i).transport.name);
					ImageView walkTrip = new ImageView(mContext);

					walkTrip.setImageResource(R.drawable.icon_vehicle_wlk2x);

					parent.addView(walkTrip);

					if(i<subTripCount-1) //Add a grey dot if not the last trip
					{
						addGreyDot(parent);
					}
				}

                //The transport type is BOAT/SHIP
				else if(t.getSubTrips().get(i).transport.type.contains("SHP") || t.getSubTrips().get(i).transport.type.contains("FERRY"))
				{
					Log.i("ITERATION2", t.getSubTrips().get(i).transport.name+"  "+t.getSubTrips().get(i).transport.line);
					ImageView boatTrip = new ImageView(mContext);

					boatTrip.setImageResource(R.drawable.icon_vehicle_boat2x);
					boatTrip.setPadding(padding, padding, padding, padding); 	//Set padding to the ImageView

					parent.addView(boatTrip);
					if(i<subTripCount-1) //Add a grey dot if not the last trip
					{
						addGreyDot(parent);
					}
				}
				else //The other types of transport (bus, metro, train, tram). The icon for each type is found using VehicleIcon
				{
					LinearLayout box = makeBox(); //Get a new LinearLayout to pass the ImageView to
					parent.addView(box); //Add the LinearLayout to the main parent View

					ImageView vehicle = new ImageView(mContext);

					//Get the correct icon (Bus, metro etc.) depending on the transport type
					VehicleIcon vh = new VehicleIcon(t.getSubTrips().get(i).transport.type, mContext);
					vehicle.setImageResource(vh.getIcon());
					vehicle.setPadding(minimalPadding, padding, minimalPadding, padding);
					box.addView(vehicle); //Add the ImageView to the layouts parent View

					//Create a new TextView to show the transport lines and their colors
					TextView subTrip = new TextView(mContext);

					subTrip.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					subTrip.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.xxsmallFont));
					subTrip.setText(t.getSubTrips().get(i).transport.line);
					subTrip.setGravity(Gravity.CENTER);
					subTrip.setTextColor(mContext.getResources().getColor(R.color.white));	

					//Get the correct background color for the TextView, depending on the transport type
					TransportColor tc = new TransportColor(type, color, mContext);
					subTrip.setBackground(mContext.getResources().getDrawable(tc.getResource()));
					box.addView(subTrip);

					if(i<subTripCount-1) //Add a grey dot if not the last trip
					{
						addGreyDot(box);
					}
				}
			}
		}
	}

	//Creates a horizontal LinearLayout below the departure time and adds it to the row layout
	public LinearLayout createParent(RelativeLayout rl)
	{
		//Create a main parent LinearLayout to hold the icons and dots for each subtrip
		LinearLayout parent = new LinearLayout(mContext);
		parent.setOrientation(LinearLayout.HORIZONTAL);
		parent.setGravity(Gravity.CENTER_VERTICAL);

		//Put the parent layout below the 'depart' TextView
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.BELOW, R.id.departTime);
		parent.setLayoutParams(p); 
		
        rl.addView(parent);
        
        return parent;
	}

	//Creates a transparent box to add views to (like a transparent visual wrapper for the views)
	public LinearLayout makeBox()
	{
		//Dimensions for divider-dots and minimum padding between views
		int padding = (int) mContext.getResources().getDimension(R.dimen.boxDividerPadding);
		int minimalPadding = (int) mContext.getResources().getDimension(R.dimen.minimalPadding);

		LinearLayout box = new LinearLayout(mContext); //Create new LinearLayout (box) to contain an icon and text
		box.setOrientation(LinearLayout.HORIZONTAL);
		box.setGravity(Gravity.CENTER_VERTICAL);
		box.setPadding(minimalPadding,padding,minimalPadding,padding);

		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT); 

		box.setLayoutParams(p);
		return box;
	}

	//Adds a grey divider dot between views 
	public void addGreyDot(LinearLayout parent)
	{	
		int minimalPadding = (int) mContext.getResources().getDimension(R.dimen.minimalPadding);
		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(minimalPadding, 0, minimalPadding, 0);			
		parent.addView(ll);

		ImageView dot = new ImageView(mContext);		
		dot.setImageResource(R.drawable.grey_dot);
		ll.addView(dot);
	}

	//Creates the correct way of displaying a trip time/travel time
	public String formatRestid(String time)
	{
		StringBuilder sb = new StringBuilder();		
		String[] arr = time.split(":");
		
		if(Integer.parseInt(arr[0])>0){ sb.append(arr[0]+"h ");}
		
		int min = Integer.parseInt(arr[1]);
		sb.append(min+"min");
		
		return sb.toString();
	}

	//Create a local viewHolder (acts as a wrapper for the custom view we want to modify in the adapter)
	private class ViewHolder 
	{		
		LinearLayout subTripsParent;
		TextView depart;
		TextView arrive;
		TextView tripDuration;
		ImageView disturbance;
	}
}
