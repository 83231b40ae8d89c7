/*
 * Shows the user's saved trips and favourite stations as two lists, and turns taps into a trip
 * search, a search form or another tab's screen. Saved trips come from the "reskoll_favorites"
 * preferences as strings shaped like "#<millis>#from<json>#to<json>", with an optional
 * "#via<json>" tail. A trip row click splits that string back into Station objects. A GPS listener
 * keeps the latest fix in latLng, which the station click turns into a start point. onResume
 * reloads both lists every time the screen comes to the front, and onPause stops the location
 * updates that onResume starts.
 */
package mtr.se.reskoll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import mtr.se.reskoll.adapters.HistoryAdapter;
import mtr.se.reskoll.adapters.StationAdapter;
import mtr.se.reskoll.utils.GsonSingleton;
import mtr.se.reskoll.utils.HelperMethods;
import mtr.se.reskoll.view.models.Station;

public class Favoriter extends Activity {

	/**
	 * Set in onCreate before readFavorites is first called; readFavorites and the click handlers
	 * read it, and it is null before that point.
	 */
	Context mContext;
	/**
	 * Trip list adapter. onResume replaces it with a new one rather than refilling it, and
	 * setFavoritesTextVisibility reads its row count.
	 */
	HistoryAdapter adapter;
	/**
	 * Created once in onCreate; onResume refills it in place with clear and addAll.
	 */
	StationAdapter stationAdapter;
	/**
	 * Latest GPS fix as {latitude, longitude} strings. It stays null until the listener's first
	 * callback, and the station click builds a current-position start only when it is non-null.
	 */
	String[] latLng = null;

	/**
	 * Obtained in onCreate; onResume registers locationListener on it and onPause removes it.
	 */
	public LocationManager lm;

	/**
	 * Bottom tab bar containers, looked up in setListeners; sok, real, storn and mer get handlers
	 * that switch screen.
	 */
	LinearLayout fav, sok, real, storn, mer;


	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		// setHeader and setPlaceholder attach inflated layouts to the view tree, so views inside
		// them can be found by the findViewById calls that follow.
		setActiveButton();
		setHeader();
		setPlaceholder();

		mContext = this;

		lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE); 
	    // Asks for GPS fixes at most every 500 ms or 1 m of movement. onResume runs right after
	    // onCreate and requests again with 2000 ms and 10 m.
	    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 1, locationListener);
		
		setListeners();

		// Loads every stored trip string and drops exact duplicates; the row order follows the
		// HashSet, not the order in which trips were saved.
		ArrayList<String> favoritesList = populateFavorites(readFavorites());

		ListView lv = (ListView) findViewById(R.id.favorites_list);
		
		//     ***** Screen size and resolution ******
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		// Small screens get the compact row layout; large, normal and any other size use the
		// regular one.
		switch(screenSize) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			adapter = new HistoryAdapter(this, R.layout.latest_used_list_item, favoritesList, "favourites");
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			adapter = new HistoryAdapter(this, R.layout.latest_used_list_item, favoritesList, "favourites");
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			adapter = new HistoryAdapter(this, R.layout.latest_used_list_item_small, favoritesList, "favourites");
			break;
		default:
			adapter = new HistoryAdapter(this, R.layout.latest_used_list_item, favoritesList, "favourites");

		}
		
		lv.setAdapter(adapter);
		// Called after setAdapter so the helper works on the rows the adapter now supplies.
		HelperMethods.setListViewHeightBasedOnChildren(lv);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Each row is a raw stored string such as "#123#from{A}#to{B}#via{C}". It is cut
				// at the first occurrence of each marker, so the markers must not appear inside
				// the station JSON.
				String rowItem = (String) parent.getItemAtPosition(position);

				// The +5 skips the "#from" marker itself; for "#123#from{A}#to{B}" indexOf gives
				// 4, so the cut starts at 9 and yields "{A}".
				String departJson = rowItem.substring(rowItem.indexOf("#from")+5, rowItem.indexOf("#to"));
				Log.w("departJson", departJson);
				String arriveJson;
				Station viaStation = null;
				// With a via part, the arrival JSON ends where "#via" begins, and the text after
				// its 4 characters is the via station; without one, everything after "#to" is the
				// arrival.
				if(rowItem.indexOf("#via")!=-1) {
					arriveJson = rowItem.substring(rowItem.indexOf("#to")+3, rowItem.indexOf("#via"));
					viaStation = GsonSingleton.getInstance().fromJson(rowItem.substring(rowItem.indexOf("#via")+4), Station.class);
				} else {
					arriveJson = rowItem.substring(rowItem.indexOf("#to")+3);
				}

				Station departStation = GsonSingleton.getInstance().fromJson(departJson, Station.class);
				Station arriveStation = GsonSingleton.getInstance().fromJson(arriveJson, Station.class);
				
				// TripsScreen is started without finish(), so this screen stays on the back stack.
				startSearchfromHistory(departStation, arriveStation, viaStation);
			}

		});


		//***************** 2ND LISTVIEW *********************//
		ArrayList<Station> favoritesStationList = HelperMethods.getStations(mContext, "favorites", null);

		ListView stationListView = (ListView) findViewById(R.id.favorites_stations_only_list);
		// This list is filled from the "favorites" station store through HelperMethods, separately
		// from the trip strings above.
		stationAdapter = new StationAdapter(null, mContext, R.layout.history_station_list_item, favoritesStationList, "station_favorites", null);
		
		
		stationListView.setAdapter(stationAdapter);
		HelperMethods.setListViewHeightBasedOnChildren(stationListView);

		stationListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent(mContext, SokResa.class);

				// Rows of this list are Station objects, unlike the trip list, whose rows are
				// strings.
				Station station = (Station) parent.getItemAtPosition(position);

				Bundle b = new Bundle();
				b.putSerializable("toStation", station);
				intent.putExtras(b);

				// A start point is added only when the GPS provider is switched on and at least
				// one fix has arrived; otherwise SokResa receives only the destination.
				if(checkGps(lm)&&latLng!=null) {

					Station currentPosition = new Station();
					// The start station is built from coordinates alone: latLng {"1.5","2.5"}
					// becomes "1.5,2.5", with id -1 and the name "Min Position".
					currentPosition.setId(-1);
					currentPosition.setLatLng(latLng[0]+","+latLng[1]);
					currentPosition.setName("Min Position");

					b.putSerializable("fromStation", currentPosition);
					// putExtras is called again so the intent also carries fromStation added to
					// the same bundle.
					intent.putExtras(b);
				}

				startActivity(intent);
				// finish() removes this screen, so going back from SokResa does not return here.
				finish();
			}

		});

		//***************** LISTVIEWS END *********************//

		if(stationAdapter.getCount()==0&&adapter.getCount()==0) {
			// The empty-state hint shows only when both lists have no rows. This must come after
			// both adapters are assigned, because setFavoritesTextVisibility reads their counts.
			setFavoritesTextVisibility(true);
		} else {
			setFavoritesTextVisibility(false);
		}

		TextView fav_link = (TextView) findViewById(R.id.fav_link);
		// The hint's link opens the search screen and closes this one.
		fav_link.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(mContext, SokResa.class);
				startActivity(intent );
				finish();

			}

		});




	}

	/**
	 * Reports only whether the GPS provider is enabled, not whether a fix has arrived; the station
	 * click checks latLng for that.
	 */
	public Boolean checkGps(LocationManager manager) {

		if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Held in a final field so onPause removes the same instance that onCreate and onResume
	 * registered.
	 */
	final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {

			// The array is replaced before the null check, so after a null location latLng is
			// non-null but both entries are null.
			latLng = new String[2];

			if(location!=null) {
				//With latitude and longitude

				double lat = location.getLatitude();
				double lng = location.getLongitude();

				latLng[0] = Double.toString(lat);
				latLng[1] = Double.toString(lng);
			}

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// The status and provider callbacks only log. A disabled provider does not clear
			// latLng, so the last fix is kept.
			Log.w("status changed gps", "ok");

		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.w("provider enabled gps", "ok");

		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.w("provider disabled gps", "ok");
		}
	};

	@Override
	protected void onPause() {

		super.onPause();
		// Stops GPS updates while the screen is not in front; onResume registers them again.
		lm.removeUpdates(locationListener);
		Log.w("favorites gps stopped", "OK");
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {

		super.onResume();

		// The trip list is rebuilt from preferences on every resume, so trips added or removed on
		// other screens show up on return.
		ArrayList<String> favoritesList = populateFavorites(readFavorites());

		// Because onResume also runs after onCreate, this 2000 ms / 10 m request is the one active
		// while the screen is shown.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, locationListener);
		Log.w("favorites gps started", "OK");


		ListView lv = (ListView) findViewById(R.id.favorites_list);

		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// A new adapter replaces the earlier one. Any size other than small uses the regular row
		// layout, which matches the switch in onCreate.
		adapter = new HistoryAdapter(this, screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL ? R.layout.latest_used_list_item_small : R.layout.latest_used_list_item, favoritesList, "favourites");

		lv.setAdapter(adapter);
		HelperMethods.setListViewHeightBasedOnChildren(lv);
		
		ArrayList<Station> stationsFavorites = HelperMethods.getStations(mContext, "favorites", null);
		// The station adapter is refilled in place rather than replaced, and the list height is
		// recomputed for the new row count.
		stationAdapter.clear();
		stationAdapter.addAll(stationsFavorites);
		HelperMethods.setListViewHeightBasedOnChildren((ListView) findViewById(R.id.favorites_stations_only_list));


		// Uses the fresh lists' sizes. setFavoritesTextVisibility then reads the adapters, which
		// now hold the same rows.
		if(favoritesList.isEmpty()&&stationsFavorites.isEmpty()) {

			setFavoritesTextVisibility(true);

		} else {

			setFavoritesTextVisibility(false);

		}



	}

	/**
	 * Takes each stored value's toString and removes exact duplicates through a HashSet, so the
	 * result order is unspecified; an empty map gives an empty list. Saved values begin with their
	 * own "#<millis>" prefix, so the same trip saved twice stays as two different strings.
	 */
	private ArrayList<String> populateFavorites (Map<String, ?> favorites) {

		ArrayList<String> favoritesList = new ArrayList<String>();

		for(Map.Entry<String, ?> entry : favorites.entrySet()){

			favoritesList.add(entry.getValue().toString());

			Log.w("favorites", entry.getValue().toString());
		}

		HashSet hs = new HashSet();
		hs.addAll(favoritesList);
		favoritesList.clear();
		favoritesList.addAll(hs);




		return favoritesList;


	}

	/**
	 * true shows the star, link and both paragraphs, and false hides them. The two section headers
	 * ignore the flag and show only when their own adapter has rows. A null flag fails on
	 * unboxing, so callers pass true or false.
	 */
	private void setFavoritesTextVisibility(Boolean visibility) {

		ImageView star = (ImageView) findViewById(R.id.fav_image);
		TextView  fav_link = (TextView) findViewById(R.id.fav_link);
		TextView  para1 = (TextView) findViewById(R.id.paragraph1);
		TextView  para2 = (TextView) findViewById(R.id.paragraph2);

		TextView  header1 = (TextView) findViewById(R.id.trip_header);
		TextView  header2 = (TextView) findViewById(R.id.station_header);



		if(visibility==false) {

			star.setVisibility(View.GONE);
			fav_link.setVisibility(View.GONE);
			para1.setVisibility(View.GONE);
			para2.setVisibility(View.GONE);


		}
		if(visibility==true) {
			star.setVisibility(View.VISIBLE);
			fav_link.setVisibility(View.VISIBLE);
			para1.setVisibility(View.VISIBLE);
			para2.setVisibility(View.VISIBLE);

		}

		if(adapter.getCount()>0) {
			header1.setVisibility(View.VISIBLE);
		} else {
			header1.setVisibility(View.GONE);
		}
		
		if(stationAdapter.getCount()>0) {
			header2.setVisibility(View.VISIBLE);
		} else {
			header2.setVisibility(View.GONE);
		}

	}

	/**
	 * Returns the raw contents of "reskoll_favorites", the same file HistoryItemScreen adds trips
	 * to and removes them from.
	 */
	private Map<String, ?> readFavorites () {

		SharedPreferences sharedPref = mContext.getSharedPreferences("reskoll_favorites", MODE_PRIVATE);

		Map<String, ?> favorites = sharedPref.getAll();

		return favorites;

	}

	/**
	 * Highlights the favourites tab icon and label to mark it as the current tab.
	 */
	private void setActiveButton() {

		ImageView fav_icon = (ImageView) findViewById(R.id.favorites);
		fav_icon.setImageResource(R.drawable.tab_icon_favorites_active2x);

		TextView activeT = (TextView) findViewById(R.id.favorites_text);
		activeT.setTextColor(getResources().getColor(R.color.mtr_vinrod));

	}

	private void setHeader() {

		LinearLayout header = (LinearLayout) findViewById(R.id.header_parent);

		View mLayout = LayoutInflater.from(this).inflate(R.layout.app_header_fav, null);
		header.addView(mLayout);

	}

	private void setPlaceholder() {

		ViewGroup placeholder = (ViewGroup) findViewById(R.id.placeholder);
		View mLayout = LayoutInflater.from(this).inflate(R.layout.favoriter, null);
		placeholder.addView(mLayout);

	}

	/**
	 * b is one bundle reused throughout, so the last putExtras carries from, to, the optional via
	 * and the current dateTime; viaStation is left out when null.
	 */
	public void startSearchfromHistory(Station fromStat, Station toStat, Station viaStat) {

		Intent i = new Intent(mContext, TripsScreen.class);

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

	/**
	 * The sok, real, storn and mer handlers each open their screen and forward whichever of
	 * fromStation, toStation and viaStation came in this activity's own starting intent, then
	 * finish this screen. Only non-null stations are copied.
	 */
	private void setListeners() {

		fav = (LinearLayout) findViewById(R.id.fav);
		sok = (LinearLayout) findViewById(R.id.sok);
		real = (LinearLayout) findViewById(R.id.real);
		storn = (LinearLayout) findViewById(R.id.storn);
		mer = (LinearLayout) findViewById(R.id.mer);

		sok.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(mContext, SokResa.class);

				Station fromStat = null;
				Station toStat = null;
				Station viaStat = null;

				// Read at click time. The extras are null when this screen was started with a bare
				// intent, as HistoryItemScreen does.
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					fromStat = (Station) extras.getSerializable("fromStation");
					toStat =(Station) extras.getSerializable("toStation");
					viaStat = (Station) extras.getSerializable("viaStation");
				}

				Bundle b = new Bundle();
				if(fromStat!=null) {
					b.putSerializable("fromStation", fromStat);
					intent.putExtras(b);
				}
				if(toStat!=null) {
					b.putSerializable("toStation", toStat);
					intent.putExtras(b);
				}
				if(viaStat!=null) {
					b.putSerializable("viaStation", viaStat);
					intent.putExtras(b);
				}

				startActivity(intent);

				finish();
			}

		});

		// Same forwarding as the search tab, but opens Realtid.
		real.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(mContext, Realtid.class);

				Station fromStat = null;
				Station toStat = null;
				Station viaStat = null;

				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					fromStat = (Station) extras.getSerializable("fromStation");
					toStat =(Station) extras.getSerializable("toStation");
					viaStat = (Station) extras.getSerializable("viaStation");
				}

				Bundle b = new Bundle();
				if(fromStat!=null) {
					b.putSerializable("fromStation", fromStat);
					intent.putExtras(b);
				}
				if(toStat!=null) {
					b.putSerializable("toStation", toStat);
					intent.putExtras(b);
				}
				if(viaStat!=null) {
					b.putSerializable("viaStation", viaStat);
					intent.putExtras(b);
				}

				startActivity(intent);
				finish();
			}

		});

		// Same forwarding as the search tab, but opens Storningar.
		storn.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(mContext, Storningar.class);
				
				Station fromStat = null;
				Station toStat = null;
				Station viaStat = null;

				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					fromStat = (Station) extras.getSerializable("fromStation");
					toStat =(Station) extras.getSerializable("toStation");
					viaStat = (Station) extras.getSerializable("viaStation");
				}

				Bundle b = new Bundle();
				if(fromStat!=null) {
					b.putSerializable("fromStation", fromStat);
					intent.putExtras(b);
				}
				if(toStat!=null) {
					b.putSerializable("toStation", toStat);
					intent.putExtras(b);
				}
				if(viaStat!=null) {
					b.putSerializable("viaStation", viaStat);
					intent.putExtras(b);
				}

				startActivity(intent);

				finish();
			}

		});

		// Same forwarding as the search tab, but opens Mer.
		mer.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(mContext, Mer.class);
				
				Station fromStat = null;
				Station toStat = null;
				Station viaStat = null;

				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					fromStat = (Station) extras.getSerializable("fromStation");
					toStat =(Station) extras.getSerializable("toStation");
					viaStat = (Station) extras.getSerializable("viaStation");
				}

				Bundle b = new Bundle();
				if(fromStat!=null) {
					b.putSerializable("fromStation", fromStat);
					intent.putExtras(b);
				}
				if(toStat!=null) {
					b.putSerializable("toStation", toStat);
					intent.putExtras(b);
				}
				if(viaStat!=null) {
					b.putSerializable("viaStation", viaStat);
					intent.putExtras(b);
				}

				startActivity(intent);
				finish();

			}

		});

	}

}
