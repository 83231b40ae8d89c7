/*
 * Backs the station lists used for favourites, history and search results, choosing its behaviour
 * from the use string given at construction. Favourite state lives in the "favorites_stations"
 * shared preferences as Station JSON keyed by station id. Each row reads that state to draw its
 * star, and a tap on the star writes it and updates the favourites adapter this one shares. Adding
 * or removing a favourite also toggles the empty-list placeholders in the dialog or on the Realtid
 * screen, rebuilds the history list so its stars match, and calls expandFavoritesList.
 */
package mtr.se.reskoll.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import mtr.se.reskoll.Favoriter;
import mtr.se.reskoll.R;
import mtr.se.reskoll.Realtid;
import mtr.se.reskoll.StationFavouriteScreen;
import mtr.se.reskoll.utils.GsonSingleton;
import mtr.se.reskoll.utils.HelperMethods;
import mtr.se.reskoll.view.models.Station;

public class StationAdapter extends ArrayAdapter<Station> implements Filterable {

	Context mContext;
	int layoutResourceId;
	Dialog dialog = null;
	/**
	 * The same list handed to ArrayAdapter, so add, remove and clear on the adapter change it,
	 * while getView, removeId and the filter read and write it directly.
	 */
	ArrayList<Station> data = null;
	/**
	 * Unfiltered copy that performFiltering searches; it is filled in the constructor only when
	 * the first list holds more than 90 stations, and stays empty otherwise.
	 */
	ArrayList<Station> backup = new ArrayList<Station>();
	/**
	 * Adapter of the favourites list that star taps update; for use station_favorites it is this
	 * adapter itself.
	 */
	StationAdapter favorites_adapter = null;
	StationAdapter history_adapter = null;
	ListView historyListView = null;
	/**
	 * The values checked throughout are station_history, station_favorites and search.
	 */
	String use;
	/**
	 * Holds the context only when it is a Realtid or Favoriter, else null; it decides which
	 * screen's placeholders and lists get changed.
	 */
	Activity callingActivity = null;



	public StationAdapter(Dialog dialog, Context mContext, int layoutResourceId, ArrayList<Station> data, String use, StationAdapter favoritesList) {
		super(mContext, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.mContext = mContext;
		this.data = data;
		if (data.size() > 90) {
			backup.addAll(data);
		}

		this.use = use;

		// A history or search adapter shares the favourites adapter it is given, so starring a row
		// here can add to or remove from that list.
		if (use.contentEquals("station_history") || use.contentEquals("search")) {
			this.favorites_adapter = favoritesList;
		}

		if (use.contentEquals("station_favorites")) {
			this.favorites_adapter = this;
		}

		if (dialog != null) {
			this.dialog = dialog;
		}

		// The cast needs mContext to be an Activity or it throws ClassCastException; getView and
		// the options listener cast it the same way.
		callingActivity = (Activity) mContext;

		if (!(callingActivity instanceof Realtid) && !(callingActivity instanceof Favoriter)) {
			callingActivity = null;
		}

		else {
			Log.w("realtid or favoriter", "OK");
		}

		// A history list built while the shared favourites list is empty shows the
		// empty-favourites placeholder in the dialog and, on Realtid, on the screen too.
		if (favorites_adapter != null && use.contentEquals("station_history")) {

			if (favorites_adapter.getCount() == 0) {

				if (this.dialog != null) {
					this.dialog.findViewById(R.id.favoriter_placeholder_text_bold).setVisibility(View.VISIBLE);
					this.dialog.findViewById(R.id.favoriter_placeholder_text).setVisibility(View.VISIBLE);
					this.dialog.findViewById(R.id.favoriter_icon_star).setVisibility(View.VISIBLE);
				}

				if (callingActivity instanceof Realtid) {
					callingActivity.findViewById(R.id.favoriter_placeholder_text_bold).setVisibility(View.VISIBLE);
					callingActivity.findViewById(R.id.favoriter_placeholder_text).setVisibility(View.VISIBLE);
					callingActivity.findViewById(R.id.favoriter_icon_star).setVisibility(View.VISIBLE);
				}

			}

		}
	}

	public void setData(ArrayList<Station> data) {
		// data is also the ArrayAdapter's own list, which getCount reads, so the new stations are
		// copied into it rather than replacing it.
		ArrayList<Station> stations = new ArrayList<Station>(data);
		clear();
		addAll(stations);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View row = convertView;
		// position indexes data directly, so data must stay the list the adapter counts.
		final Station rowItem = data.get(position);

		ViewHolder holder = null;

		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

		if (row == null) {

			row = inflater.inflate(layoutResourceId, null);
			holder = new ViewHolder();
			holder.title = (TextView) row.findViewById(R.id.name);
			holder.area = (TextView) row.findViewById(R.id.area);
			row.setTag(holder);

		}

		else {

			holder = (ViewHolder) row.getTag();

		}

		// A recycled row may have shown another station, so its star, GPS icon and options button
		// are set again on every call.
		if (use.contentEquals("station_history") || use.contentEquals("station_favorites") || use.contentEquals("search")) {

			// Rows with id -1 skip the star and options setup here and are finished by the id -1
			// branch below.
			if (rowItem.getId() != -1) {

				holder.optionsIcon = (ImageView) row.findViewById(R.id.optionsIconStation);
				holder.optionsIcon.setVisibility(View.VISIBLE);

				holder.favouriteIcon = (ImageView) row.findViewById(R.id.fav_icon);

				if (isStationFavourite(rowItem)) {
					holder.favouriteIcon.setImageResource(R.drawable.icon_popup_star_active3x);				
				}

				else {
					holder.favouriteIcon.setImageResource(R.drawable.tab_icon_favorites_inactive2x);
				}

			}

			// For search the star is set even on id -1 rows; the id -1 branch below then replaces
			// it with the GPS icon.
			if (use.contentEquals("search")) {

				holder.favouriteIcon = (ImageView) row.findViewById(R.id.fav_icon);

				if (isStationFavourite(rowItem)) {
					holder.favouriteIcon.setImageResource(R.drawable.icon_popup_star_active3x);				
				}

				else {
					holder.favouriteIcon.setImageResource(R.drawable.tab_icon_favorites_inactive2x);
				}

			}

		}

		holder.title.setText(rowItem.getName());

		if (use.contentEquals("search") || use.contentEquals("station_history") || use.contentEquals("station_favorites")) {
			holder.area.setText(rowItem.getArea());
			// The options button opens StationFavouriteScreen for this station, passing the
			// Station and the calling activity's class name.
			if ((use.contentEquals("station_history") || use.contentEquals("station_favorites") || use.contentEquals("search")) && rowItem.getId() != -1) {
				holder.optionsIcon = (ImageView) row.findViewById(R.id.optionsIconStation);
				holder.optionsIcon.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						Intent i = new Intent(mContext, StationFavouriteScreen.class);
						Bundle b = new Bundle();
						b.putSerializable("station", rowItem);

						i.putExtras(b);

						String className = ((Activity) mContext).getLocalClassName();

						// class_name goes into the bundle after the first putExtras, so the second
						// putExtras is the call that adds it to the intent.
						b.putString("class_name", className);

						i.putExtras(b);

						mContext.startActivity(i);
		        		
						// Favoriter and Realtid are finished after the launch; any other caller is
						// left open.
						if (className.contentEquals("Favoriter") || className.contentEquals("Realtid")) {
							((Activity) mContext).finish();
						}

					}

				});

			}

		}

		// Star taps get no listener when the list sits in Favoriter, so there the star only shows
		// state.
		if ((use.contentEquals("search") || use.contentEquals("station_history") || use.contentEquals("station_favorites")) && !(callingActivity instanceof Favoriter)) {

			if (rowItem.getId() != -1) {

				// A final copy of the holder lets the listener change this row's star.
				final ViewHolder holder1 = holder;
				holder.favouriteIcon.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// State is read from preferences at tap time, so each tap flips it: a
						// favourite is removed and any other station is added, and either way
						// expandFavoritesList runs after the change.
						if (isStationFavourite(rowItem)) {
							holder1.favouriteIcon.setImageResource(R.drawable.tab_icon_favorites_inactive2x);
							removeStationFromFavourites(rowItem);

							expandFavoritesList();
						}

						else {
							holder1.favouriteIcon.setImageResource(R.drawable.icon_popup_star_active3x);
							addStationToFavourites(rowItem);

							expandFavoritesList();
						}

					}

				});

			}

		}

		// Id -1 marks a row drawn with the GPS icon and no options button; this runs last so it
		// overrides any star set above, and optionsIcon is looked up here because the earlier
		// branches skip id -1 rows.
		if (rowItem.getId() == -1) {
			holder.optionsIcon = (ImageView) row.findViewById(R.id.optionsIconStation);
			holder.favouriteIcon = (ImageView) row.findViewById(R.id.fav_icon);
			holder.optionsIcon.setVisibility(View.GONE);
			holder.favouriteIcon.setImageResource(R.drawable.icon_popup_gps2x);
		}

		return row;

	}

	/**
	 * Deletes the preference keyed by the station id, drops the station from the shared favourites
	 * adapter, then refreshes the placeholders and the history list.
	 */
	private void removeStationFromFavourites(Station station) {

		SharedPreferences sharedPref = mContext.getSharedPreferences("favorites_stations", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove(Integer.toString(station.getId()));
		editor.commit();

		if (use.contentEquals("station_history") || use.contentEquals("station_favorites") || use.contentEquals("search")) {

			if (favorites_adapter != null) {
				favorites_adapter.removeId(station.getId());
				favorites_adapter.notifyDataSetChanged();

				// Placeholders show when the favourites list has just become empty and hide
				// otherwise, in the dialog and on Realtid alike.
				if (dialog != null) {	
					if (favorites_adapter.getCount() == 0) {
						dialog.findViewById(R.id.favoriter_placeholder_text_bold).setVisibility(View.VISIBLE);
						dialog.findViewById(R.id.favoriter_placeholder_text).setVisibility(View.VISIBLE);
						dialog.findViewById(R.id.favoriter_icon_star).setVisibility(View.VISIBLE);
					}

					else {
						dialog.findViewById(R.id.favoriter_placeholder_text_bold).setVisibility(View.GONE);
						dialog.findViewById(R.id.favoriter_placeholder_text).setVisibility(View.GONE);
						dialog.findViewById(R.id.favoriter_icon_star).setVisibility(View.GONE);
					}

				}

				if (callingActivity instanceof Realtid) {

					if (favorites_adapter.getCount() == 0) {
						callingActivity.findViewById(R.id.favoriter_placeholder_text_bold).setVisibility(View.VISIBLE);
						callingActivity.findViewById(R.id.favoriter_placeholder_text).setVisibility(View.VISIBLE);
						callingActivity.findViewById(R.id.favoriter_icon_star).setVisibility(View.VISIBLE);
					}

					else {

						callingActivity.findViewById(R.id.favoriter_placeholder_text_bold).setVisibility(View.GONE);
						callingActivity.findViewById(R.id.favoriter_placeholder_text).setVisibility(View.GONE);
						callingActivity.findViewById(R.id.favoriter_icon_star).setVisibility(View.GONE);
					}

				}

				// Favoriter shows its empty-screen star, link and paragraphs only when the list in
				// favorites_list is empty as well.
				if (callingActivity instanceof Favoriter && favorites_adapter.getCount() == 0) {

					final ImageView star = (ImageView) callingActivity.findViewById(R.id.fav_image);
					final TextView fav_link = (TextView) callingActivity.findViewById(R.id.fav_link);
					final TextView para1 = (TextView) callingActivity.findViewById(R.id.paragraph1);
					final TextView para2 = (TextView) callingActivity.findViewById(R.id.paragraph2);
					ListView history_list = (ListView) callingActivity.findViewById(R.id.favorites_list);

					if (history_list.getAdapter().getCount() == 0) {
						star.setVisibility(View.VISIBLE);
						fav_link.setVisibility(View.VISIBLE);
						para1.setVisibility(View.VISIBLE);
						para2.setVisibility(View.VISIBLE);
					}

				}

			}

			// History rows work out their stars when drawn, so a new history adapter is built to
			// redraw them without the removed favourite.
			if (use.contentEquals("station_favorites") || use.contentEquals("search")) {

				if (dialog != null || callingActivity != null) {

					ListView historyList = null;

					if (dialog != null) {
						historyList = (ListView) dialog.findViewById(R.id.history_stations_only_list);
					}

					// When both a dialog and Realtid are present, Realtid's history list replaces
					// the dialog's.
					if (callingActivity instanceof Realtid) {
						historyList = (ListView) callingActivity.findViewById(R.id.history_stations_only_list);
					}

					if (dialog != null || callingActivity instanceof Realtid) {

						ArrayList<Station> history;

						// Realtid loads history with the stations_only argument, every other
						// caller with null.
						if (callingActivity instanceof Realtid) {
							history = HelperMethods.getStations(this.mContext, "history", "stations_only");
						}

						else {
							history = HelperMethods.getStations(this.mContext, "history", null);
						}

						// An empty history leaves the list's current adapter in place.
						if (!history.isEmpty()) {
							StationAdapter adapter = new StationAdapter(dialog, mContext, R.layout.history_station_list_item, history, "station_history", favorites_adapter);
							historyList.setAdapter(adapter);
						}

					}

				}

			}

		}

		// Redraws this adapter's own rows so their stars follow the new state.
		notifyDataSetChanged();

	}

	/**
	 * Removes the first station with this id from the adapter, if any; break ends the loop at once
	 * because remove changes the list being iterated.
	 */
	private void removeId(int id) {
		for (Station stat : data) {
			if (stat.getId() == id) {
				remove(stat);
				break;
			}
		}

	}

	/**
	 * Stores the station as JSON under its id, so adding the same id again overwrites the entry
	 * rather than adding a second one. For history and search it also appends the station to the
	 * shared favourites adapter and hides the empty placeholders.
	 */
	private void addStationToFavourites(Station rowItem) {

		SharedPreferences sharedPref = mContext.getSharedPreferences("favorites_stations", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		String stationJson = GsonSingleton.getInstance().toJson(rowItem);
		editor.putString(Integer.toString(rowItem.getId()), stationJson);
		editor.commit();

		if (use.contentEquals("station_history") || use.contentEquals("search")) {

			if (favorites_adapter != null) {
				favorites_adapter.add(rowItem);
				favorites_adapter.notifyDataSetChanged();

				if (dialog != null) {
					dialog.findViewById(R.id.favoriter_placeholder_text_bold).setVisibility(View.GONE);
					dialog.findViewById(R.id.favoriter_placeholder_text).setVisibility(View.GONE);
					dialog.findViewById(R.id.favoriter_icon_star).setVisibility(View.GONE);
				}

				if (callingActivity instanceof Realtid) {
					callingActivity.findViewById(R.id.favoriter_placeholder_text_bold).setVisibility(View.GONE);
					callingActivity.findViewById(R.id.favoriter_placeholder_text).setVisibility(View.GONE);
					callingActivity.findViewById(R.id.favoriter_icon_star).setVisibility(View.GONE);
				}

			}

		}

		notifyDataSetChanged();

	}

	/**
	 * Parses every stored favourite on each call, so the cost grows with the number of favourites.
	 * An entry matches on equal non-zero id or on equal name; a station with id 0 named X matches
	 * a favourite named X whatever that favourite's id is.
	 */
	public Boolean isStationFavourite(Station station) {

		Map<String, ?> stations = mContext.getSharedPreferences("favorites_stations", Context.MODE_PRIVATE).getAll();

		Boolean isFavorite = false;
		ArrayList<Station> favs = new ArrayList<Station>();

		for (Map.Entry<String, ?> entry : stations.entrySet()) {
			String stationString = entry.getValue().toString();
			favs.add(GsonSingleton.getInstance().fromJson(stationString, Station.class));
		}

		for (int i = 0; i < favs.size(); i++) {

			if ((favs.get(i).getId() == station.getId()) && station.getId() != 0) {
				isFavorite = true;
			}

			else if (favs.get(i).getName().equals(station.getName())) {
				isFavorite = true;
			}

		}

		return isFavorite;

	}

	/**
	 * Views of one row, stored as the row's tag; title and area are found when the row is
	 * inflated, and both icons are looked up again in getView.
	 */
	private class ViewHolder {
		TextView title;
		TextView area;
		ImageView optionsIcon;
		ImageView favouriteIcon;
		Boolean isFavourite;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Filter getFilter() {

		// The filter reads from backup and writes into data, so repeated filtering always starts
		// from the full list.
		Filter filter = new Filter() {

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) 
			{	
				try{
					// Runs on the UI thread; data is cleared in place because it is the adapter's
					// own list.
					data.clear(); 
					data.addAll((Collection<Station>)results.values); 
					//notify that there is a change in the data set so that it can refresh itself automatically 
					notifyDataSetChanged(); 
				} 
				catch(Exception e){
					e.printStackTrace();
				}
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				// Runs off the UI thread and only reads backup; a constraint of Sto becomes sto
				// and keeps Storvik but not Västerås.
				FilterResults results = new FilterResults();
				ArrayList<Station> filteredStations = new ArrayList<Station>();
				Station station = null;

				// keep the stations whose name starts with the constraint, ignoring case
				constraint = constraint.toString().toLowerCase();
				for (int i = 0; i < backup.size(); i++) 
				{

					station = backup.get(i);
					if (station.getName().toLowerCase().startsWith(constraint.toString())) 
					{ 
						filteredStations.add(station);
					}
				}

				results.count = filteredStations.size();
				results.values = filteredStations;
				Log.e("VALUES", results.values.toString());

				return results;
			}
		};

		return filter;

	}

	/**
	 * Takes the favourites ListView from the dialog if there is one, else from the calling
	 * activity, and passes it to HelperMethods.setListViewHeightBasedOnChildren; with neither,
	 * null is passed.
	 */
	public void expandFavoritesList() {

		ListView lv_favorites = null;
		if (callingActivity != null) {
			lv_favorites = (ListView) callingActivity.findViewById(R.id.favorites_stations_only_list);
		}

		if (dialog != null) {
			lv_favorites = (ListView) dialog.findViewById(R.id.favorites_stations_only_list);
		}

		HelperMethods.setListViewHeightBasedOnChildren(lv_favorites);

	}

}
