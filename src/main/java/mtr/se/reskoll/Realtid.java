/*
 * Runs the realtime tab screen. It shows saved favorite and history stations, a search box that
 * asks the server for matching stations, and a list of stations near the device's GPS position.
 * Typed text goes to getData and GPS fixes go to getGpsStations. Both post to MTRClient, and
 * successful object responses go to showListView, which builds a StationAdapter for the search
 * list or the GPS list. Clicking a station opens RealtidTabScreen and may append the station to
 * the history preferences, which rebuilds the history list. Location updates are requested in
 * onCreate and onResume and removed in onPause.
 */
package mtr.se.reskoll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Map;

import mtr.se.reskoll.adapters.StationAdapter;
import mtr.se.reskoll.rest.MTRClient;
import mtr.se.reskoll.utils.GsonSingleton;
import mtr.se.reskoll.utils.HelperMethods;
import mtr.se.reskoll.utils.Token;
import mtr.se.reskoll.view.models.Station;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tab-bar views, lists and adapters are looked up or built in onCreate, so every method below
 * expects onCreate to have run first.
 */
public class Realtid extends Activity {

	/**
	 * Adapter for search results. It stays null until a status-1 response with at least one entry
	 * arrives, which is why onFailure checks it before clearing.
	 */
	StationAdapter adapter;
	/**
	 * Replaced by a new two-element array on each location fix. Index 0 holds the latitude and
	 * index 1 the longitude, both as decimal strings.
	 */
	String[] latLng;
	 
    LinearLayout fav;
    LinearLayout sok;
    LinearLayout real;
    LinearLayout storn;
    LinearLayout mer;
    EditText search;
    RelativeLayout searchBox;
    ListView lv;
    public myOnClickListener searchListener;
    RealtidSearchDialog dialog;
    public LocationManager lm;
    int vid = 0;
    /**
     * Set to this in onCreate. The listeners, network callbacks and preference helpers all read
     * it, so it must be assigned before any of them can fire.
     */
    Context mContext;
    /**
     * adapter_favorites is passed as the last argument to every other StationAdapter built here.
     * adapter_gps is rebuilt on each GPS response.
     */
    StationAdapter adapter_favorites, adapter_gps;
	ListView lv_gps;
    
	
    @Override

    protected void onCreate(Bundle savedInstanceState)

    {

        super.onCreate(savedInstanceState);      

        // The layout has to be set before setActiveButton, setHeader and setPlaceholder look up
        // views by id.
        setContentView(R.layout.main_layout);
        
        setActiveButton();

        setHeader();

        setPlaceholder();

        // mContext is assigned only after the three setup calls above, which use this directly.
        mContext = this;

        //Get stations from favorites
		ArrayList<Station> favorites = HelperMethods.getStations(mContext, "favorites", "stations_only");

		// Built before populateStationList("favorites") attaches it, and before any search, GPS or
		// history adapter that receives it.
		adapter_favorites = new StationAdapter(null, mContext, R.layout.history_station_list_item, favorites, "station_favorites", null);

        
        this.lv = (ListView) findViewById(R.id.searchList);
        this.lv_gps = (ListView) findViewById(R.id.gps_list);

        // Wires the tab bar and hides the search icon; it needs the layout set above.
        this.setListeners();

        this.search = (EditText) findViewById(R.id.searchText);
        this.search.addTextChangedListener(new TextWatcher() {

            @Override

            public void onTextChanged(CharSequence s, int start, int before, int count)

            {

                // Every non-empty change sends a request, so typing "Kal" sends three. Older
                // replies are dropped in getData's onSuccess. Emptying the box sends nothing.
                if (s.length() > 0) {

                    getData(s);

                }

                // The height is recalculated at once, before any reply arrives; showListView
                // recalculates it again when results come in.
                HelperMethods.setListViewHeightBasedOnChildren(lv);

            }

            @Override

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override


            public void afterTextChanged(Editable s) {

            }

        });

        // Hide keyboard on any editor action

        this.search.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                    	hideSoftKeyboard();
                        // Returning true reports the editor action as handled after the keyboard
                        // is hidden.
                        return true;
                    }
                });

        // Favorites are attached first; the history adapters built next receive adapter_favorites.
        populateStationList("favorites");
        populateStationList("history");

        /*
         * Find users GPS location
         */

        lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        
        // Requests GPS fixes at least 2000 ms and 10 m apart. onResume, which runs after onCreate,
        // registers the same listener again with 500 ms.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, locationListener);
        
        // With GPS on, the loading text shows until stations arrive. With GPS off, the placeholder
        // shows instead, and its icon and both texts open the system location settings.
        if(checkGps(lm)){
        	setGpsPlaceholderText(false);
        	setGpsLoadingText(true);
        }else{
        	
        	setGpsPlaceholderText(true);
        	setGpsLoadingText(false);

	        ImageView gps_icon = (ImageView) findViewById(R.id.favoriter_icon_location);
	        gps_icon.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				Intent viewIntent = 
    						new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
    						mContext.startActivity(viewIntent);
    			}
        	});
	        
	        TextView text1 = (TextView) findViewById(R.id.favoriter_placeholder_text_bold_gps);
        	text1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent viewIntent = 
							new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
							mContext.startActivity(viewIntent);
				}
        	});
        	
        	TextView text2 = (TextView) findViewById(R.id.favoriter_placeholder_text2);
        	text2.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				Intent viewIntent = 
    						new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
    						mContext.startActivity(viewIntent);
    			}
        	});
	        
        }

    }

    /**
     * Returns whether the GPS provider is enabled on the given LocationManager, boxed as a
     * Boolean.
     */
    public Boolean checkGps(LocationManager lm){
    	if (!lm
                .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            	return false;	
            }else{
            	return true;
            }
    }

    public void hideSoftKeyboard() {
        // With no focused view there is no window token to pass, so nothing happens.
        if(getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Posts the text and token to stations/get. stationName is captured as a final String so a
     * late reply can be compared with what the box holds now. For example, a reply for "Ka" that
     * arrives after the box reads "Kal" is ignored.
     */
    public void getData(CharSequence cs) {
        final String stationName = cs.toString();
        RequestParams params = new RequestParams();
        params.put("stationName", stationName);
        params.put("token", Token.getInstance().TOKEN);
        MTRClient.post("stations/get", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
					// Only object responses for the text now in the box are shown; an array body is
					// ignored by the overload below.
					if (!stationName.contentEquals(search.getText())) {
						return;
					}
					showListView(response, "search");
				} catch (JSONException e) {
					e.printStackTrace();
				}
               
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                // On failure with a live network, the search list is cleared only when the box is
                // empty and a search adapter exists. With non-empty text nothing changes. Without
                // a network a short toast is shown.
                ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    EditText searchText = (EditText)findViewById(R.id.searchText);
                    if(searchText.getText().toString().contentEquals("") && adapter != null) {
                    	
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        HelperMethods.setListViewHeightBasedOnChildren(lv);
                        
                    }
                }  else {
                    Toast.makeText(mContext, mContext.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                }
            }
        },mContext);
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	Log.w("realtid pause", "OK");
    	// Stops GPS updates while the screen is not in the foreground; onResume restarts them.
    	if (lm != null) {
    		lm.removeUpdates(locationListener);  
    		Log.w("location updates stop", "OK");
    	}
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	Log.w("resuming", "OK");
    	if(lm != null) {
    		// Re-registers the listener at 500 ms and 10 m after each resume, including the first
    		// one after onCreate.
    		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 10, locationListener);
    		Log.w("location updates", "OK");
    		
    	}
    }
    
    /**
     * Created when the activity object is constructed, before onCreate. Its callbacks use
     * findViewById and mContext, which are valid only once onCreate has run.
     */
    final LocationListener locationListener = new LocationListener() {

  	  @Override
  	  public void onLocationChanged(Location location) {
		// A fresh array is made even for a null location; in that case latLng holds two nulls and
		// no request is sent.
		latLng = new String[2];
  		if (location != null) {

		     latLng[0] = Double.toString(location.getLatitude());
		     latLng[1] = Double.toString(location.getLongitude());
		     // Each fix that passes the 10 m filter sends a new in-zone request.
		     getGpsStations(latLng);
			  }
			
	  }

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				Log.w("status changed gps", "ok");
			}

			@Override
			public void onProviderEnabled(String provider) {
				Log.w("provider enabled gps", "ok");
				// The loading text stays visible until a GPS response brings stations and
				// showListView hides it.
				setGpsPlaceholderText(false);
				setGpsLoadingText(true);
			}

			@Override
			public void onProviderDisabled(String provider) {
				Log.w("provider disabled gps", "ok");
	        	Log.w("provider disabled gps", "ok");
	        	
	        	// Same view state as the GPS-off branch of onCreate. The three click listeners are
	        	// set again each time the provider is disabled.
	        	setGpsPlaceholderText(true);
	        	setGpsLoadingText(false);
	        	
	        	
		        ImageView gps_icon = (ImageView) findViewById(R.id.favoriter_icon_location);
		        gps_icon.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				Intent viewIntent = 
	    						new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
	    						mContext.startActivity(viewIntent);
	    			}
	        	});

	        	TextView text1 = (TextView) findViewById(R.id.favoriter_placeholder_text_bold_gps);
	        	text1.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				Intent viewIntent = 
	    						new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
	    						mContext.startActivity(viewIntent);
	    			}
	        	});
	        	
	        	
	        	TextView text2 = (TextView) findViewById(R.id.favoriter_placeholder_text2);
	        	text2.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				Intent viewIntent = 
	    						new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
	    						mContext.startActivity(viewIntent);
	    			}
	        	});
				
			}

		};

  /**
   * Sends the token and the coordinates joined with a comma; {"59.33","18.06"} becomes
   * "59.33,18.06". Expects a two-element array with both entries set.
   */
  public void getGpsStations(String[] latLng) {
      RequestParams params = new RequestParams();
      
	  params.put("token", Token.getInstance().TOKEN);
      params.put("coordinates", latLng[0]+","+latLng[1]);
      
      MTRClient.post("stations/inzone/get", params, new JsonHttpResponseHandler() {

          @Override
          public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
              try {
					// The response is logged only after showListView returns without a
					// JSONException.
					showListView(response, "gps");
					Log.i("GPS", response.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
             
          }

          @Override
          public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
          }

          @Override
          public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
              ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
              NetworkInfo networkInfo = cm.getActiveNetworkInfo();
              if (networkInfo != null && networkInfo.isConnected()) {
                  // While connected, only the GPS list height is recalculated, and only when an
                  // empty GPS adapter exists. Offline, a toast is shown.
                  if(adapter_gps != null && adapter_gps.getCount()==0){
                      HelperMethods.setListViewHeightBasedOnChildren(lv_gps);
                      
                  }
              }  else {
                  Toast.makeText(mContext, mContext.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
              }
          }
      },mContext);
  }

	/**
	 * Reads "status" and, for status 1, the "data" array, turning each entry into a Station. use
	 * is "search" or "gps" and selects which list gets the result. Throws JSONException when
	 * "status" is absent or, for status 1, when "data" is not an array.
	 */
	private void showListView(JSONObject response, final String use) throws JSONException {
      JSONArray ja = null;
      final ArrayList<Station> stationObj = new ArrayList<Station>();
      int stationCount = 0;
      // Only status 1 sets both ja and stationCount; any other status leaves stationCount at 0, so
      // the loop below never touches the null array and nothing is shown.
      switch(response.getInt("status")) {
          case 0: {
          	Log.w("case 0", "case 0");
          }
          break;
          case 1: {
              ja = response.getJSONArray("data");
              Log.w("jsonarray", Integer.toString(ja.length()));
              stationCount = ja.length();
              
          }
          break;
          default: {
          }
          break;

      }

	
			for (int i = 0; i < stationCount; i++) {
				JSONObject stationJson = ja.getJSONObject(i);
				Station s = Station.fromJson(stationJson);
				// Entries whose id is 0 are dropped, so stationObj can be shorter than stationCount;
				// the click handlers below index stationObj, which is also the adapter's list, so
				// positions match.
				if (s.getId() != 0) {
					stationObj.add(s);
				}
			}
		
  			// A search reply with zero entries leaves the old adapter and click listener in place,
  			// so earlier results stay visible. If every entry had id 0, stationCount is nonzero
  			// and the list is set to an empty adapter.
  			if(use.contentEquals("search") && stationCount != 0){
  				
		    	  adapter = new StationAdapter(null, mContext, R.layout.history_station_list_item, stationObj, "search", adapter_favorites); 
		    	  lv.setAdapter(adapter);
		    	  // The listener captures this call's stationObj, which is the same list the new
		    	  // adapter shows, so clicked positions map to the shown stations.
		    	  lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    		  @Override
	    			  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    			  Station station = null;
		    			  try {
		    				  station = stationObj.get(position); 
		    			  }
		    			  catch (Exception e) {
		    				  e.printStackTrace();
		    			  } 
		    			  finally {
		    				  if(station.getId() != 0){
		    					  startSearch(station);      
		    					  // A search pick is both opened and appended to the history
		    					  // preferences.
		    					  addStationToHistory(station); 
		    				  } else {
		    					  Toast.makeText(mContext, mContext.getString(R.string.not_a_station), Toast.LENGTH_SHORT).show();
		    				  } 
		    			  }
		    		  }
		    	  });
	    	  
		    	  HelperMethods.setListViewHeightBasedOnChildren(lv);	    	  
		}
	
		if(use.contentEquals("gps")){
			
			// With stations present, both the loading text and the settings placeholder are
			// hidden.
			if(stationCount != 0){
				 adapter_gps = new StationAdapter(null, mContext, R.layout.history_station_list_item, stationObj, "station_history", adapter_favorites);
				    
					 lv_gps.setAdapter(adapter_gps);
		
					
				setGpsLoadingText(false);
				setGpsPlaceholderText(false);	
				lv_gps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    		  @Override
	    			  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    			  Station station = null;
		    			  try {
		    				  station = stationObj.get(position); 
		    			  }
		    			  catch (Exception e) {
		    				  e.printStackTrace();
		    			  } 
		    			  finally {
		    				  // No id check is needed here, because every station kept in
		    				  // stationObj has a non-zero id.
		    				  startSearch(station);      
		    				  addStationToHistory(station); 
		    			  }
		    		  }
		    	  });
		    	  
			    	  HelperMethods.setListViewHeightBasedOnChildren(lv_gps);
			} else {
				   // With no stations, or any status other than 1, the GPS list gets an empty
				   // adapter and the loading text is shown again. The placeholder's visibility is
				   // left as it was.
				   adapter_gps = new StationAdapter(null, mContext, R.layout.history_station_list_item, stationObj, "station_history", adapter_favorites);
				    
					 lv_gps.setAdapter(adapter_gps);
					 
						HelperMethods.setListViewHeightBasedOnChildren(lv_gps);
				setGpsLoadingText(true);
			}
			
	  	}
		
	}

/**
 * true makes the GPS placeholder icon and both texts visible; false sets them to GONE, so they
 * take no layout space.
 */
private void setGpsPlaceholderText(boolean b){
	if (b){
		findViewById(R.id.favoriter_icon_location).setVisibility(View.VISIBLE);
		findViewById(R.id.favoriter_placeholder_text2).setVisibility(View.VISIBLE);
		findViewById(R.id.favoriter_placeholder_text_bold_gps).setVisibility(View.VISIBLE);
		
	    
	}
	
	if (!b) {
		
		findViewById(R.id.favoriter_icon_location).setVisibility(View.GONE);
		findViewById(R.id.favoriter_placeholder_text2).setVisibility(View.GONE);
		findViewById(R.id.favoriter_placeholder_text_bold_gps).setVisibility(View.GONE);
	}
}


/**
 * Same pattern for the loading icon and text: true shows them, false removes them from the layout.
 */
private void setGpsLoadingText(boolean b){
	if (b){
		findViewById(R.id.gps_icon_loading).setVisibility(View.VISIBLE);
		findViewById(R.id.gps_loading_text).setVisibility(View.VISIBLE);
	}
	
	if (!b) {
		
		findViewById(R.id.gps_icon_loading).setVisibility(View.GONE);
		findViewById(R.id.gps_loading_text).setVisibility(View.GONE);
	}
}

/**
 * Handles only the usage values "history" and "favorites"; any other string does nothing.
 */
private void populateStationList(String usage){
	
	/* This method populates the stationlist of favorites and history stations, and set click listeners on each station.
	 * when a station is clicked, add to history (if favorites) and perform realtid search by passing selected station to
	 * RealtidTabScreen by EXTRA intent.
	 * 
	 */
	
	if(usage.contentEquals("history")){
		
		final ListView lv_history = (ListView) findViewById(R.id.history_stations_only_list);
		
		ArrayList<Station> history = HelperMethods.getStations(mContext, "history", "stations_only");
		
		// With no history the list gets no adapter yet, but the click listener is set either way:
		// addStationToHistory gives the list its stations later.
		if(!history.isEmpty()){
			StationAdapter adapter = new StationAdapter(null, mContext, R.layout.history_station_list_item, history, "station_history", adapter_favorites);		
			lv_history.setAdapter(adapter);
			HelperMethods.setListViewHeightBasedOnChildren(lv_history);
		}
		lv_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    		  @Override
	    			  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    			  Station station = null;
	    			  try {
	    				  // Reads the item from whichever adapter the list holds at click time,
	    				  // including adapters later set by addStationToHistory. History picks are
	    				  // opened but not appended again.
	    				  station = (Station) parent.getItemAtPosition(position);  
	    			  }
	    			  catch (Exception e) {
	    				  e.printStackTrace();
	    			  } 
	    			  finally {
	    				  if(station.getId() != 0){
	    					  startSearch(station);  
	    				  } else {
	    					  Toast.makeText(mContext, mContext.getString(R.string.not_a_station), Toast.LENGTH_SHORT).show();
	    				  } 
	    			  }
	    		  }
	    	  });
	}
	
	if(usage.contentEquals("favorites")){

		final ListView lv_favorites = (ListView) findViewById(R.id.favorites_stations_only_list);
		
		// Uses the shared adapter_favorites built in onCreate. The star placeholder is shown only
		// when that adapter is empty when this runs.
		lv_favorites.setAdapter(adapter_favorites);
    	HelperMethods.setListViewHeightBasedOnChildren(lv_favorites);
	    if(adapter_favorites.getCount() > 0){
	    	findViewById(R.id.favoriter_placeholder_text_bold).setVisibility(View.GONE);
	    	findViewById(R.id.favoriter_placeholder_text).setVisibility(View.GONE);
	    	findViewById(R.id.favoriter_icon_star).setVisibility(View.GONE);
	    } else {
	    	findViewById(R.id.favoriter_placeholder_text_bold).setVisibility(View.VISIBLE);
	    	findViewById(R.id.favoriter_placeholder_text).setVisibility(View.VISIBLE);
	    	findViewById(R.id.favoriter_icon_star).setVisibility(View.VISIBLE);
	    }
	    
	    lv_favorites.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    		  @Override
	    			  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    			  Station station = null;
	    			  try {
	    				  station = (Station) parent.getItemAtPosition(position); 
	    			  }
	    			  catch (Exception e) {
	    				  e.printStackTrace();
	    			  } 
	    			  finally {
	    				  if(station.getId() != 0){
	    					  startSearch(station);      
	    					  // A favorite pick is opened and also appended to the history
	    					  // preferences.
	    					  addStationToHistory(station); 
	    				  } else {
	    					  Toast.makeText(mContext, mContext.getString(R.string.not_a_station), Toast.LENGTH_SHORT).show();
	    				  } 
	    			  }
	    		  }
	    	  });
		}
		
	}

	/**
	 * Returns every entry in the "history_stations" preferences file; its size gives the next
	 * history key.
	 */
	private Map<String, ?> readStationsHistoryMap() {
		SharedPreferences sharedPref = mContext.getSharedPreferences("history_stations", Context.MODE_PRIVATE);
		Map<String, ?> travels = sharedPref.getAll();
		return travels;
	}

	/**
	 * Each station is stored as Gson JSON under the key count+1. With three stored entries, the
	 * new station goes under "4". Picking the same station twice stores it twice.
	 */
	private void addStationToHistory(Station station) {
		// The same file and mode that readStationsHistoryMap reads.
		SharedPreferences sharedPref = mContext.getSharedPreferences("history_stations", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		String stationJson = GsonSingleton.getInstance().toJson(station);
		HelperMethods.getStations(mContext, "history", null);
		editor.putString(Integer.toString(readStationsHistoryMap().size()+1), stationJson);
		// commit writes synchronously, so the read below already includes the new entry.
		editor.commit();
		
		final ListView historyList = (ListView) findViewById(R.id.history_stations_only_list);
		
		ArrayList<Station> history = HelperMethods.getStations(mContext, "history", null);
		
		// The history list gets a new adapter and height so the added station shows at once.
		StationAdapter adapter = new StationAdapter(dialog, mContext, R.layout.history_station_list_item, history, "station_history", adapter_favorites);		
		historyList.setAdapter(adapter);
		HelperMethods.setListViewHeightBasedOnChildren(historyList);

	}

	/**
	 * Marks the realtime tab as current with the active icon and a colored label.
	 */
	private void setActiveButton() {
        ImageView activeButton = (ImageView) findViewById(R.id.realtime);

        activeButton.setImageResource(R.drawable.tab_icon_realtime_active2x);
        TextView activeT = (TextView) findViewById(R.id.realtime_text);
        activeT.setTextColor(getResources().getColor(R.color.mtr_vinrod));
    }

    private void setHeader() {
        LinearLayout header = (LinearLayout) findViewById(R.id.header_parent);
        // The header view is inflated without a parent and then added to header_parent.
        View mLayout = LayoutInflater.from(this).inflate(R.layout.app_header_real, null);
        header.addView(mLayout);
    }

    private void setPlaceholder() {

        ViewGroup placeholder = (ViewGroup) findViewById(R.id.placeholder);

        // The realtid layout is inflated and added under the placeholder container.
        View mLayout = LayoutInflater.from(this).inflate(R.layout.realtid, null);
        placeholder.addView(mLayout);
    }

    /**
     * Passes the station as the serializable extra "station" and slides the next screen in from
     * the right. Unlike the tab buttons, this does not finish the current activity.
     */
    public void startSearch(Station st) {
        Intent i = new Intent(mContext, RealtidTabScreen.class);

        Bundle b = new Bundle();
        b.putSerializable("station", st);

        i.putExtras(b);

        startActivity(i);
        overridePendingTransition(R.anim.slide_from_right, R.anim.nothing);
    }

    /**
     * Caches the tab-bar layouts and sets click listeners on four of them. Each listener forwards
     * the stations it received and finishes this activity.
     */
    private void setListeners() {

        this.fav = (LinearLayout) findViewById(R.id.fav);
        this.sok = (LinearLayout) findViewById(R.id.sok);
        this.real = (LinearLayout) findViewById(R.id.real);
        this.storn = (LinearLayout) findViewById(R.id.storn);
        this.mer = (LinearLayout) findViewById(R.id.mer);
        this.searchBox = (RelativeLayout) findViewById(R.id.searchbox);
        ImageView searchIcon = (ImageView) findViewById(R.id.search_icon_realtid);

        this.fav.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
            	
            	// Pass from, to and via stations on to the next activity
            	Station fromStat = null;
                Station toStat = null;
                Station viaStat = null;
            	
		        // The stations this activity was started with are read from its own intent. If
		        // there were no extras, all three stay null.
		        Bundle extras = getIntent().getExtras();
		        if (extras != null) {
		            fromStat = (Station) extras.getSerializable("fromStation");
		            toStat = (Station) extras.getSerializable("toStation");
		            viaStat = (Station) extras.getSerializable("viaStation");
		        }
                
		        Intent intent = new Intent(mContext, Favoriter.class);

		        Bundle b = new Bundle();
		        // Only non-null stations are copied. If just toStation came in, Favoriter receives
		        // only toStation.
		        if(fromStat != null){
		        	b.putSerializable("fromStation", fromStat);
		        	intent.putExtras(b);
		        }
		        
		        if(toStat != null){
		        	b.putSerializable("toStation", toStat);
		        	intent.putExtras(b); 

		        }
		        
		        if(viaStat != null){
		        	b.putSerializable("viaStation", viaStat);
		        	intent.putExtras(b); 
		        }
		        
				startActivity(intent); 
                // finish removes this activity from the back stack, so Back from Favoriter does
                // not return here.
                finish();

            }

        });

        this.sok.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
            	
            	// Pass from, to and via stations on to the next activity
            	Station fromStat = null;
                Station toStat = null;
                Station viaStat = null;
            	
		        Bundle extras = getIntent().getExtras();
		        if (extras != null) {
		            fromStat = (Station) extras.getSerializable("fromStation");
		            toStat = (Station) extras.getSerializable("toStation");
		            viaStat = (Station) extras.getSerializable("viaStation");
		        }
                
		        // Same forwarding of the from, to and via stations as the favorites button, but it
		        // opens SokResa.
		        Intent intent = new Intent(mContext, SokResa.class);

		        Bundle b = new Bundle();
		        if(fromStat != null){
		        	b.putSerializable("fromStation", fromStat);
		        	intent.putExtras(b);
		        }
		        
		        if(toStat != null){
		        	b.putSerializable("toStation", toStat);
		        	intent.putExtras(b); 

		        }
		        
		        if(viaStat != null){
		        	b.putSerializable("viaStation", viaStat);
		        	intent.putExtras(b); 
		        }

		        
				startActivity(intent);          
                // finish removes this activity from the back stack, so Back from SokResa does not
                // return here.
                finish();
            }

        });

        this.storn.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
            	
            	// Pass from, to and via stations on to the next activity
            	Station fromStat = null;
                Station toStat = null;
                Station viaStat = null;
            	
		        Bundle extras = getIntent().getExtras();
		        if (extras != null) {
		            fromStat = (Station) extras.getSerializable("fromStation");
		            toStat = (Station) extras.getSerializable("toStation");
		            viaStat = (Station) extras.getSerializable("viaStation");
		        }
                
		        // Same forwarding as the favorites button, but it opens Storningar.
		        Intent intent = new Intent(mContext, Storningar.class);

		        Bundle b = new Bundle();
		        if(fromStat != null){
		        	b.putSerializable("fromStation", fromStat);
		        	intent.putExtras(b);
		        }
		        
		        if(toStat != null){
		        	b.putSerializable("toStation", toStat);
		        	intent.putExtras(b); 

		        }
		        
		        if(viaStat != null){
		        	b.putSerializable("viaStation", viaStat);
		        	intent.putExtras(b); 
		        }

		        
				startActivity(intent);          
		        // finish removes this activity from the back stack, so Back from Storningar does
		        // not return here.
		        finish();

            }

        });

        this.mer.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
            	
            	// Pass from, to and via stations on to the next activity
            	Station fromStat = null;
                Station toStat = null;
                Station viaStat = null;
            	
		        Bundle extras = getIntent().getExtras();
		        if (extras != null) {
		            fromStat = (Station) extras.getSerializable("fromStation");
		            toStat = (Station) extras.getSerializable("toStation");
		            viaStat = (Station) extras.getSerializable("viaStation");
		        }
                
		        // Same forwarding as the favorites button, but it opens Mer.
		        Intent intent = new Intent(mContext, Mer.class);

		        Bundle b = new Bundle();
		        if(fromStat != null){
		        	b.putSerializable("fromStation", fromStat);
		        	intent.putExtras(b);
		        }
		        
		        if(toStat != null){
		        	b.putSerializable("toStation", toStat);
		        	intent.putExtras(b); 

		        }
		        
		        if(viaStat != null){
		        	b.putSerializable("viaStation", viaStat);
		        	intent.putExtras(b); 
		        }

		        
				startActivity(intent);          

                // finish removes this activity from the back stack, so Back from Mer does not
                // return here.
                finish();
            }

        });

        // The search icon is removed from the layout on this screen.
        searchIcon.setVisibility(View.GONE);

    }

	/**
	 * Callback type for a picked station and its list position; it is the type of the public
	 * searchListener field.
	 */
	public interface myOnClickListener {

        public void onItemClick(Station selectedItem, int position);

    }

}
