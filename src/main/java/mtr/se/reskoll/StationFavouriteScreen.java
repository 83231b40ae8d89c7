/*
 * Shows one station passed in the launching intent and lets the user add it to or remove it from
 * favourites, or open its realtime screen. Favourites live in the "favorites_stations" shared
 * preferences, keyed by the station id as text, with the station's Gson JSON as the value.
 * isStationFavourite decodes every stored entry and compares ids, and both onCreate and the toggle
 * handler call it. The toggle and back buttons finish this activity and, depending on
 * "class_name", start a fresh Favoriter or Realtid screen.
 */
package mtr.se.reskoll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;

import mtr.se.reskoll.utils.GsonSingleton;
import mtr.se.reskoll.view.models.Station;

public class StationFavouriteScreen extends Activity {

	Context mContext;
	Station station;

	/**
	 * Activity to check if station is in favourites, add or remove it.
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.station_favourite);

		Bundle extras = getIntent().getExtras();
		// The intent must carry extras holding "station", because getName() below needs it. The
		// "class_name" extra is read by the button handlers, and only "Favoriter" or
		// "Realtid" cause a screen to be reopened.
		station = (Station)extras.getSerializable("station");
		// The anonymous listeners and the three preference helpers all use mContext, so they
		// depend on onCreate having set it first.
		mContext = this;

		TextView stationText = (TextView) findViewById(R.id.favorite_station);
		stationText.setText(station.getName());

		TextView realtidButton = (TextView) findViewById(R.id.real_tid_button);
		ImageView realtidIcon = (ImageView) findViewById(R.id.historySearchIcon); 

		realtidButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, RealtidTabScreen.class);
				Bundle b = new Bundle();
				b.putSerializable("station", station);
				i.putExtras(b);
				mContext.startActivity(i);
			}
		});

		TextView favoritesButton = (TextView) findViewById(R.id.favourite_add_favourite);
		ImageView icon = (ImageView) findViewById(R.id.favourite_add_icon);

		// The label and icon are chosen once, from what is stored when the screen opens; they are
		// not refreshed afterwards because every toggle closes the screen.
		if(isStationFavourite(station)) {
			favoritesButton.setText("Ta bort");
			icon.setImageResource(R.drawable.icon_action_sheet_remove2x);
		}else {
			favoritesButton.setText("Lägg till i favoriter");
			icon.setImageResource(R.drawable.icon_action_sheet_add_favorite2x);
		}

		favoritesButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The stored state is read again at click time, so the action matches what is in
				// preferences now rather than what the label showed.
				if(isStationFavourite(station)) {
					removeStationFromFavourites(station);
					// After updating go back to the calling screen.
					finish();
					if (extras.getString("class_name").contentEquals("Favoriter")){
						Intent intent = new Intent(mContext, Favoriter.class);
						startActivity(intent);
					}
					if (extras.getString("class_name").contentEquals("Realtid")){
						Intent intent  = new Intent(mContext, Realtid.class);
						startActivity(intent);
					}
				} else {
					addStationToFavourites(station);
					// After updating go back to the calling screen.
					finish();
					if (extras.getString("class_name").contentEquals("Favoriter")){
						Intent intent  = new Intent(mContext, Favoriter.class);
						startActivity(intent);
					}
					if (extras.getString("class_name").contentEquals("Realtid")){
						Intent intent  = new Intent(mContext, Realtid.class);
						startActivity(intent);
					}
				}
			}
		});
		
		TextView backButton = (TextView) findViewById(R.id.back_button_favourite_item);

		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Go back to the calling screen.
				finish();
				if (extras.getString("class_name").contentEquals("Realtid")){
					Intent i = new Intent(mContext, Realtid.class);
					startActivity(i);		
				}
				if (extras.getString("class_name").contentEquals("Favoriter")){
					Intent i = new Intent(mContext, Favoriter.class);
					startActivity(i);		
				}

			}
		});


		View boxdividerHistory1 = findViewById(R.id.boxdividerHistory1);

		realtidButton.setVisibility(station.getId() == 0 ? View.GONE : View.VISIBLE);
		realtidIcon.setVisibility(station.getId() == 0 ? View.GONE : View.VISIBLE);
		boxdividerHistory1.setVisibility(station.getId() != 0 ? View.VISIBLE : View.GONE);

	}

	private void removeStationFromFavourites(Station station) {
		SharedPreferences sharedPref = mContext.getSharedPreferences("favorites_stations", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();		
		// The key is the same id string that addStationToFavourites writes; removing a key that is
		// not stored leaves the preferences unchanged. The boolean returned by commit() is
		// ignored.
		editor.remove(Integer.toString(station.getId()));
		editor.commit();		
	}

	private void addStationToFavourites(Station station) {
		SharedPreferences sharedPref = mContext.getSharedPreferences("favorites_stations", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();		
		// The stored value is the whole station as JSON, which isStationFavourite parses back into
		// a Station.
		String stationJson = GsonSingleton.getInstance().toJson(station);

		// A station with id 9001 is stored under the key "9001". Adding the same station again
		// overwrites that entry, so each id is held at most once.
		editor.putString(Integer.toString(station.getId()), stationJson);
		editor.commit();		
	}


	/**
	 * Each stored value is parsed back with Gson and its id is compared with the given station's
	 * id. An empty store yields false, and the cost grows with the number of favourites.
	 */
	public Boolean isStationFavourite(Station station) {
		Boolean isFavorite = false;
		SharedPreferences sharedPref = mContext.getSharedPreferences("favorites_stations", Context.MODE_PRIVATE);
		Map<String,?> stations = sharedPref.getAll();

		ArrayList<Station> favs = new ArrayList<Station>();

		for (Entry<String, ?> entry : stations.entrySet())
		{
			// getAll() returns values typed as '?', so toString() is used to get the JSON text
			// that putString stored.
			String stationString = entry.getValue().toString();
			favs.add(GsonSingleton.getInstance().fromJson(stationString, Station.class));
		}

		for(int i = 0; i< favs.size(); i++) {
			if(favs.get(i).getId() == station.getId()) {
				isFavorite = true;
			}
		}
		return isFavorite;
	}
}
