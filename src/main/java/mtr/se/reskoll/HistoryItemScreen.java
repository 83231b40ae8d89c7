/*
 * Shows one saved or recent trip and lets the user search it now, copy it into the search form, or
 * add it to or remove it from the favourites stored in "reskoll_favorites". The starting intent
 * picks the mode. In "history" mode the screen checks whether the trip is already a favourite and
 * offers add or remove, while "favourites" mode always offers remove by the given key. Favourites
 * are written as "#<millis>#from<json>#to<json>" with an optional "#via<json>", the format
 * Favoriter parses back into stations.
 */
package mtr.se.reskoll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import mtr.se.reskoll.utils.GsonSingleton;
import mtr.se.reskoll.utils.HelperMethods;
import mtr.se.reskoll.view.models.Station;

public class HistoryItemScreen extends Activity {

	/**
	 * Filled from the extras in onCreate; in history mode removeFromFavorites overwrites key with
	 * the matching favourite's key.
	 */
	Context mContext;
	Station fromStation, toStation, viaStation;
	String key, trip, history_or_favourites;
	LinearLayout parent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_item);

		// The extras, history_favourites, fromStation and toStation must all be present, because
		// contentEquals and getName are called on them without null checks.
		Bundle extras = getIntent().getExtras();

		key = extras.getString("key");
		history_or_favourites = extras.getString("history_favourites");
		fromStation = (Station) extras.getSerializable("fromStation");
		toStation = (Station) extras.getSerializable("toStation");
		viaStation = (Station) extras.getSerializable("viaStation");

		// The back button compares this with "SokResa" and "Favoriter"; with any other non-null
		// value the button does nothing.
		final String callingClass = extras.getString("class_name");

		mContext = this;
		parent = (LinearLayout) findViewById(R.id.history_item);

		TextView departTextView = (TextView) parent.findViewById(R.id.departStat);
		TextView arriveTextView = (TextView) parent.findViewById(R.id.arriveStat);
		TextView backButton = (TextView) parent.findViewById(R.id.back_button_history_item);

		departTextView.setText(fromStation.getName());
		arriveTextView.setText(toStation.getName());



		TextView searchButton = (TextView) findViewById(R.id.historySearch);
		TextView fillInputsButton = (TextView) findViewById(R.id.historyFillInputs);
		
		if(history_or_favourites.contentEquals("history")) {
		
			// checkTripFavourite compares this with each stored favourite's text from "#from"
			// onward, so a match needs tripString to start with "#from".
			trip = extras.getString("tripString");
			
			// Already a favourite: the third button becomes a remove button and the add icon is
			// hidden; after removal SokResa is opened.
			if(checkTripFavourite(trip)==true) {
				
				TextView removeFavouriteButton = (TextView) findViewById(R.id.third_button);
				removeFavouriteButton.setText("Ta bort från favorite");
				ImageView iconView = (ImageView) findViewById(R.id.historyAddFavouriteIcon);
				iconView.setVisibility(View.GONE);
				removeFavouriteButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						removeFromFavorites();
						Intent i = new Intent(mContext, SokResa.class);
						startActivity(i);
						finish();
						
						
					}
				});
				
				
			} else {
				
				// Not yet a favourite: the delete icon is hidden and the button keeps its layout
				// text, saving the trip on tap.
				ImageView icon = (ImageView) findViewById(R.id.favourite_delete_icon);
				icon.setVisibility(View.GONE);
				TextView addToFavoritesButton = (TextView) findViewById(R.id.third_button);
				addToFavoritesButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						addToFavorites(fromStation, toStation, viaStation);
						
					}
				});
				
				
			}
		}
		 
		// Favourites mode removes the entry by the key passed in and opens Favoriter, which
		// reloads its lists.
		if(history_or_favourites.contentEquals("favourites")) {
			
			TextView removeFavouriteButton = (TextView) findViewById(R.id.third_button);
			removeFavouriteButton.setText("Ta bort från favorite");
			ImageView iconView = (ImageView) findViewById(R.id.historyAddFavouriteIcon);
			iconView.setVisibility(View.GONE);
			removeFavouriteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					removeFromFavorites();
					Intent i = new Intent(mContext, Favoriter.class);
					startActivity(i);
					finish();
					
					
				}
			});
			
		}
		
		

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if(callingClass.contentEquals("SokResa")) {

					Intent i = new Intent(mContext,SokResa.class);


					startActivity(i);
					// overridePendingTransition is called right after startActivity so the
					// slide-out animation applies to this switch.
					overridePendingTransition(R.anim.appear_instantly, R.anim.abc_slide_out_bottom);
					finish();

				}

				if(callingClass.contentEquals("Favoriter")) {

					Intent i = new Intent(mContext,Favoriter.class);

					startActivity(i);
					overridePendingTransition(R.anim.appear_instantly, R.anim.abc_slide_out_bottom);
					finish();

				}

			}

		});

		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				startSearchfromHistory(fromStation, toStation, viaStation);

			}

		});
		
		fillInputsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Only from and to are passed, so a via station is not carried into the search
				// form.
				Intent i = new Intent(mContext, SokResa.class);

				Bundle b = new Bundle();
				b.putSerializable("fromStation", fromStation);
				i.putExtras(b);
				b.putSerializable("toStation", toStation);
				i.putExtras(b);
				
				startActivity(i);
				
				finish();
				
			}
		});


	}
	
	/**
	 * Returns true if any stored favourite's text from "#from" onward equals trip. For example,
	 * stored "#123#from{A}#to{B}" gives "#from{A}#to{B}", which matches that trip string. Every
	 * stored value must contain "#from": otherwise indexOf returns -1 and substring(-1) throws.
	 */
	private Boolean checkTripFavourite(String trip) {
		
		
		SharedPreferences sharedPref = mContext.getSharedPreferences("reskoll_favorites", MODE_PRIVATE);

		Map<String, ?> travels = sharedPref.getAll();

		ArrayList<String> historyListDupes = new ArrayList<String>();

		Iterator<?> iterator = travels.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, ?> entry = (Map.Entry<String, ?>) iterator.next();

			historyListDupes.add(entry.getValue().toString());

		}

		// The LinkedHashSet drops exact duplicates and keeps the first-seen order. Every favourite
		// is checked below.
		LinkedHashSet hs = new LinkedHashSet();
		hs.addAll(historyListDupes);
		historyListDupes.clear();
		historyListDupes.addAll(hs);
		
		Boolean isFavorite = false;
		
		for(String s : historyListDupes) {
			
			
			if(s.substring(s.indexOf("#from")).contentEquals(trip)){
				
				Log.w("trip string", s.substring(s.indexOf("#from")));
				isFavorite=true;
			}
			
		}
		
		return isFavorite;
		
		
	}
	
	/**
	 * In history mode, the key from the intent is replaced by the key of the favourite whose
	 * "#from" suffix equals trip. If several match, the last one visited wins; if none match, the
	 * original key is kept. commit writes synchronously before the caller opens the next screen.
	 */
	private void removeFromFavorites () {
		
		SharedPreferences preferences = getSharedPreferences("reskoll_favorites", MODE_PRIVATE);
		
		if(history_or_favourites.contentEquals("history")) {
			
			Map<String, ?> favs = preferences.getAll();
			
			
			Log.w("selected trip entry", trip);
			
			
			for(Map.Entry<String, ?> entry : favs.entrySet()) {
				
				String tripString = entry.getValue().toString();
				
				Log.w("favorites trip entry", tripString);
				
				if(tripString.substring(tripString.indexOf("#from")).contentEquals(trip)){
					key = entry.getKey();
				}
				
			}
		}
		
		preferences.edit().remove(key).commit();
		
	}
	
	/**
	 * Builds the string Favoriter parses. With millis 1000 the key is "#1000" and the value is
	 * "#1000#from{...}#to{...}", plus "#via{...}" when a via station exists. A second save in the
	 * same millisecond overwrites the first.
	 */
	private void addToFavorites (Station fromStation, Station toStation, Station viaStation) {

		SharedPreferences sharedPref = mContext.getSharedPreferences("reskoll_favorites", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();

		String fromJson = GsonSingleton.getInstance().toJson(fromStation);
		String toJson = GsonSingleton.getInstance().toJson(toStation);

		String stationInfo = "#from" + fromJson + "#to" + toJson;

		if(viaStation!=null) {

			String viaJson = GsonSingleton.getInstance().toJson(viaStation);

			stationInfo += "#via" + viaJson;

		}

		long millis = System.currentTimeMillis();
		editor.putString("#" + millis, "#" + millis + stationInfo);
		editor.commit();

		// END STORE INFO

		Toast toast = Toast.makeText(mContext, "Resa tillagd som favorit", Toast.LENGTH_SHORT);
		toast.show();

		Intent i = new Intent(mContext,SokResa.class);

		startActivity(i);
		finish();


	}
	
	/**
	 * One reused bundle carries from, to, the optional via and the current dateTime to
	 * TripsScreen; this screen is not finished.
	 */
	public void startSearchfromHistory(Station fromStat, Station toStat, Station viaStat) {

		Intent i = new Intent(mContext,TripsScreen.class);

		Bundle b = new Bundle();
		b.putSerializable("fromStation", fromStat);
		i.putExtras(b);
		b.putSerializable("toStation", toStat);
		i.putExtras(b);

		if(viaStat!=null) {
			b.putSerializable("viaStation", viaStat);
			i.putExtras(b);
		}


		b.putString("dateTime", HelperMethods.getCurrentDateTime());
		i.putExtras(b);

		mContext.startActivity(i);

	}

}
