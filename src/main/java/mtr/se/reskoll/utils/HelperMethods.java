package mtr.se.reskoll.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import mtr.se.reskoll.view.models.Station;

public class HelperMethods {

	//Create the current date and time in the correct format for the webservice request
	public static String getCurrentDateTime()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	//Handle history/favorites stations from SharedPreferences
	//String usage - 'favorites' or 'history'
	//String filter - 'stations_only' removes entries with id 0
	public static ArrayList<Station> getStations(Context mContext, String usage, String filter)
	{
		//Get stored stations from local storage / SharedPreferences
		SharedPreferences sharedPref = null;
		if(usage.contentEquals("favorites")){sharedPref = mContext.getSharedPreferences("favorites_stations", Context.MODE_PRIVATE);}
		if(usage.contentEquals("history")){sharedPref = mContext.getSharedPreferences("history_stations", Context.MODE_PRIVATE);}

		Map<String,?> stations = sharedPref.getAll();
		
		KeyComparator keyComparator = new KeyComparator(stations); //Get a new keyComparator to sort the history stations in the most recently viewed manner
		Map<String, Station> sorted_map = new TreeMap<String, Station>(keyComparator); //Store the sorted stations
		
		ArrayList<Station> favs = new ArrayList<Station>();

		Iterator<? extends Map.Entry<String, ?>> entries = stations.entrySet().iterator();

		while (entries.hasNext()) 
		{
		    final Map.Entry<String, ?> entry = entries.next();
		    final String stationString = entry.getValue().toString(); //The value the Gson library can understand and convert to a real object

		    //Convert the string to an object (Gson)
		    //Put the object to the TreeMap
		    sorted_map.put(entry.getKey(), GsonSingleton.getInstance().fromJson(stationString, Station.class));
		}

		Iterator<Map.Entry<String, Station>> sortedEntries = sorted_map.entrySet().iterator(); //Iterate through the TreeMap

		//Add the sorted (by most recently viewed stations) map to the list
		while (sortedEntries.hasNext()) 
		{
		    final Map.Entry<String, Station> entry = sortedEntries.next();
		    favs.add(entry.getValue());
		}
		
		// If history selected,  limit the amount of shown elements (stations in history)
		if(usage.contentEquals("history"))
		{
			ArrayList<Station> limitedSet = new ArrayList<Station>();
			
			for(int i=0;i<favs.size();i++)
			{
				if(i<5){limitedSet.add(favs.get(i));}
			}
			
			if(filter!=null && filter.contentEquals("stations_only"))
			{
				Iterator<Station> i = limitedSet.iterator();
				
				while (i.hasNext())
				{
					Station s = i.next(); 
					if(s.getId()==0){i.remove();}
				}
			}
			
			favs = limitedSet;
		}
		//Remove stations from list, if filter = stations only
		else
		{
			if(filter!=null && filter.contentEquals("stations_only"))
			{
				Iterator<Station> i = favs.iterator();
				while (i.hasNext())
				{
					Station s = i.next(); 
					if(s.getId()==0){i.remove();}
				}
			}
		}

		return favs;
	}


	//Set dynamic height to lists within fixed height scrollviews (LayoutParams)
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ArrayAdapter listAdapter = (ArrayAdapter)listView.getAdapter();

		if (listAdapter != null) {

			int totalHeight = 0;
			int itemCount = listAdapter.getCount();

			for (int i = 0; i < itemCount; i++) {
				View item = listAdapter.getView(i,null,listView);
				try
				{
					item.setLayoutParams(new ViewGroup.LayoutParams(0,0));
					item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				totalHeight += item.getMeasuredHeight();
			}

			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalHeight;
			listView.setLayoutParams(params);
			listView.requestLayout();
		}
	}
}
