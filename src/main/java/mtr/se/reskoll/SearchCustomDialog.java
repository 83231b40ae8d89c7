/*
 * A full-screen station picker dialog that fills three lists: favorites and history read from
 * local storage, text-search results fetched from the server on each keystroke, and nearby
 * stations fetched whenever GPS reports a location. A pick is reported to the caller's
 * myOnClickListener along with the id given at construction, and then the dialog closes. Picks
 * from the favorites, search and GPS lists also append the station to the history preferences,
 * except the own-position entry. The favorites adapter is built in the constructor because every
 * later adapter receives it. GPS updates start in onCreate and end in onStop.
 */
package mtr.se.reskoll;

import android.app.Dialog;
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
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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

public class SearchCustomDialog extends Dialog {
	
	/**
	 * Assigned in onCreate: the search box, the search-result list (lv) and the nearby-station
	 * list (lv_gps).
	 */
	EditText search;
	ListView lv;
	ListView lv_gps;
	
	/**
	 * Passed back unchanged as the second argument of every onItemClick call.
	 */
	int vid;
	public LocationManager lm;
	/**
	 * Null until the first search reply that has stations, and replaced by each later one; the
	 * failure handler checks for null before clearing it.
	 */
	StationAdapter adapter;
	/**
	 * Null until the first GPS reply is shown.
	 */
	StationAdapter adapter_gps;
	/**
	 * Built in the constructor and handed to the history, search and GPS adapters.
	 */
	StationAdapter adapter_favorites;
	String searchType;
	Context mContext;
	
	public myOnClickListener searchListener;
	private static final int MAP_PICKER_RESULT = 0;
	
	//LOCATION LISTENER
	final LocationListener locationListener = new LocationListener() {
	
		@Override
		public void onLocationChanged(Location location) {
			// Each coordinate becomes its decimal string, such as 59.33 → "59.33", and
			// getGpsStations joins the two with a comma.
			String latLng[] = new String[2];
			if (location != null) {

				latLng[0] = Double.toString(location.getLatitude());
				latLng[1] = Double.toString(location.getLongitude());

				// Every fix sends a new request; with the limits set in onCreate, that is at most
				// one per 500 ms and 10 m of movement.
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
			// Turning the provider on swaps the "enable location" prompt for the loading indicator
			// until a fix arrives.
			setGpsPlaceholderText(false);
			setGpsLoadingText(true);
		}
		@Override
		public void onProviderDisabled(String provider) {
			Log.w("provider disabled gps", "ok");
			// Turning the provider off shows the prompt again, and its icon and both texts become
			// links to the system location settings, as onCreate sets them when GPS starts out
			// off.
			setGpsPlaceholderText(true);
			setGpsLoadingText(false);
			
			ImageView gps_icon = (ImageView) findViewById(R.id.favoriter_icon_location);
    		gps_icon.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				Intent viewIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
    				mContext.startActivity(viewIntent);	
    			}
    		});
    		
    		TextView text1 = (TextView) findViewById(R.id.favoriter_placeholder_text_bold_gps);
    		text1.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				Intent viewIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
    				mContext.startActivity(viewIntent);	
    			}
    		});
    		
    		TextView text2 = (TextView) findViewById(R.id.favoriter_placeholder_text2);
    		text2.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				Intent viewIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
    				mContext.startActivity(viewIntent);	
    			}
    		});
		}
    };
    //END LOCATION LISTENER
	
	public SearchCustomDialog(Context c, myOnClickListener listener, int id, String searchType) {

		super(c,R.style.AppTheme);
		this.mContext = c;
		this.searchListener = listener;
		this.vid = id;
		this.searchType = searchType;
		// Loading favorites here means the adapter already exists when onCreate and the reply
		// handlers pass it to other adapters.
		ArrayList<Station> favorites = HelperMethods.getStations(mContext, "favorites", null);
		this.adapter_favorites = new StationAdapter(this, mContext, R.layout.history_station_list_item, favorites, "station_favorites", null);

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This must come before setContentView, or Android throws when the feature is requested.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.from_search);
		
		lv = (ListView) findViewById(R.id.searchList);
		lv_gps = (ListView) findViewById(R.id.gps_list);
		
		search = (EditText) findViewById(R.id.searchText);
		search.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s) {}
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    // Fires on every keystroke, so each change sends its own request. Only the reply for the
		    // text now in the box is shown.
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	getData(s);
		    }
		});
	    
		populateStationList("favorites");
		populateStationList("history");
	    
	    // LOCATION
	    this.lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Updates arrive at most every 500 ms and only after 10 m of movement; the listener stays
        // registered until onStop.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 10, locationListener);
		
        // The first UI state depends on whether GPS is on; after that, the listener's
        // onProviderEnabled and onProviderDisabled keep it current.
        if(checkGps(lm)) {
			setGpsPlaceholderText(false);
			setGpsLoadingText(true);
        } else {
        	setGpsPlaceholderText(true);
        	setGpsLoadingText(false);
    		ImageView gps_icon = (ImageView) findViewById(R.id.favoriter_icon_location);
    		gps_icon.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				Intent viewIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
    				mContext.startActivity(viewIntent);	
    			}
    		});
    		
    		TextView text1 = (TextView) findViewById(R.id.favoriter_placeholder_text_bold_gps);
    		text1.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				Intent viewIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
    				mContext.startActivity(viewIntent);	
    			}
    		});
    		
    		TextView text2 = (TextView) findViewById(R.id.favoriter_placeholder_text2);
    		text2.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				Intent viewIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
    				mContext.startActivity(viewIntent);	
    			}
    		});
        }
        //END LOCATION
	}
	
	/**
	 * Runs when the dialog is dismissed, by a pick or by closing it; its GPS updates end there.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		lm.removeUpdates(locationListener);
	}
	
	/**
	 * Only the GPS provider is checked; network-based location does not count.
	 */
	public Boolean checkGps(LocationManager l) {
		if(!l.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Uses the search box's window token, so it works only after onCreate has set that field.
	 */
	public void hideSoftKeyboard(){
    	InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE); 
    	inputManager.hideSoftInputFromWindow(search.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Fills the list named by usage, "history" or "favorites"; any other value does nothing.
	 */
	private void populateStationList(String usage) {
				
		// HISTORY
		if(usage.contentEquals("history")) {
			ListView lv_history = (ListView) findViewById(R.id.history_stations_only_list);
			ArrayList<Station> history = HelperMethods.getStations(mContext, "history", null);
					
			// With no history, no adapter or click listener is set and the list stays empty.
			if(!history.isEmpty()) {
				StationAdapter adapter = new StationAdapter(this, mContext, R.layout.history_station_list_item, history, "station_history", adapter_favorites);
				lv_history.setAdapter(adapter);
				HelperMethods.setListViewHeightBasedOnChildren(lv_history);
				lv_history.setOnItemClickListener(new OnItemClickListener() {
	  	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	  	            	Station station = null;
	  	            	// The finally block runs even after the catch returns, so the listener
	  	            	// call and dismiss happen on every click. History picks are not added to
	  	            	// history again.
	  	            	try {
	  	            		station = (Station)parent.getItemAtPosition(position);
	  	            	} catch(Exception e) {
	  	            		e.printStackTrace();
	  	            		return;
	  	            	} finally {
	  	            		searchListener.onItemClick(station, vid);
		  				  	dismiss();
		  				  	hideSoftKeyboard();
	  	            	}

	  	            }
	  			});
			}
		}
		
		// FAVORITES
		if(usage.contentEquals("favorites")) {
			ListView lv_favorites = (ListView) findViewById(R.id.favorites_stations_only_list);
			lv_favorites.setAdapter(adapter_favorites);
			

			HelperMethods.setListViewHeightBasedOnChildren(lv_favorites);
			// The star icon and placeholder texts show only while there are no favorites.
			if(adapter_favorites.getCount()>0) {
		        findViewById(R.id.favoriter_placeholder_text_bold).setVisibility(View.GONE);
		        findViewById(R.id.favoriter_placeholder_text).setVisibility(View.GONE);
		        findViewById(R.id.favoriter_icon_star).setVisibility(View.GONE);
			}
			else {
				findViewById(R.id.favoriter_placeholder_text_bold).setVisibility(View.VISIBLE);
		        findViewById(R.id.favoriter_placeholder_text).setVisibility(View.VISIBLE);
		        findViewById(R.id.favoriter_icon_star).setVisibility(View.VISIBLE);
			}

			
			lv_favorites.setOnItemClickListener(new OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            	Station station = null;
	            	try {
	            		station = (Station)parent.getItemAtPosition(position);
	            	} catch(Exception e) {
	  	            	e.printStackTrace();
	  	            	return;
	  	            } finally {
	  	            	searchListener.onItemClick(station, vid);
		  				  	// A favorite that is picked is also appended to history.
		  				  	addStationToHistory(station);
		  				  	dismiss();
		  				  	hideSoftKeyboard();

	  	            }

	            }
			});
		}		
	}
	
	/**
	 * Returns every entry in the "history_stations" preferences; its size sets the key for the
	 * next history entry.
	 */
	private Map<String, ?> readStationsHistoryMap() {
		SharedPreferences sharedPref = mContext.getSharedPreferences("history_stations", Context.MODE_PRIVATE);
		Map<String, ?> travels = sharedPref.getAll();
		return travels;
	}
	
	public interface myOnClickListener {
		/**
		 * from_to receives the dialog's vid.
		 */
		public void onItemClick(Station station, int from_to);
	}

	/**
	 * Posts the typed text and the shared token to "stations/get"; replies arrive asynchronously
	 * on the handler.
	 */
	public void getData(CharSequence cs) {
		String url ="stations/get";
		RequestParams params = new RequestParams();
		
		// Captured so the reply can be matched against the text the box holds when it arrives.
		String searchString = cs.toString();
		
		params.put("stationName", searchString);
		params.put("token", Token.getInstance().TOKEN);
		MTRClient.post(url, params, new JsonHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                try {
                    // Stale replies are dropped: type "Sto", then "Stoc", and the reply for "Sto"
                    // arrives while the box reads "Stoc", so it is ignored.
                    if(!searchString.contentEquals(search.getText())) {
                        return;
                    }
                    showListView(response,"search", null);
                    HelperMethods.setListViewHeightBasedOnChildren(SearchCustomDialog.this.lv);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
		    }
		    @Override
		    public void onFailure(int status, Header[] h, Throwable t, org.json.JSONObject errorResponse) {
		    	ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		    	NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		    	// With a connection, a failure clears the results only when the box is empty, such
		    	// as after all text is deleted; otherwise the old results stay. Without a
		    	// connection, a toast is shown.
		    	if(networkInfo != null && networkInfo.isConnected()) {
		    		EditText searchText = (EditText) findViewById(R.id.searchText);
		    		if(searchText.getText().toString().contentEquals("") && adapter != null) {
		    			adapter.clear();
		    			adapter.notifyDataSetChanged();
		    			HelperMethods.setListViewHeightBasedOnChildren(lv);
		    		}
		        } else {
		        	Toast.makeText(mContext, mContext.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
		        }
		    }
		    @Override
		    public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONArray timeline) {
		    	
		    }
		}, mContext);
	}
	
	// GPS LOCATION SEARCH METHOD
    public void getGpsStations(String latLng[]) {
		String url = "stations/inzone/get";
		RequestParams params = new RequestParams();
		params.put("token", Token.getInstance().TOKEN);
		// Coordinates are sent as one "lat,lng" string, for example "59.33,18.06".
		params.put("coordinates", latLng[0]+","+latLng[1]);
	
		MTRClient.post(url, params, new JsonHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                try {
                    // There is no staleness check here, so each reply rebuilds the GPS list.
                    showListView(response,"gps", latLng);
                    HelperMethods.setListViewHeightBasedOnChildren(SearchCustomDialog.this.lv_gps);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            
		    }
		    @Override
		    public void onFailure(int status, Header[] h, Throwable t, org.json.JSONObject errorResponse) {
		    	ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		    	NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		    	if(networkInfo != null && networkInfo.isConnected()) {
		    		// With a connection and an empty GPS list, only the search list's height is
		    		// recomputed.
		    		if(adapter_gps != null && adapter_gps.getCount() == 0) {
		    			HelperMethods.setListViewHeightBasedOnChildren(lv);
		    		}
		        } else {
		        	Toast.makeText(mContext, mContext.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
		        }
		    }
		    @Override
		    public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONArray timeline) {
		    	
		    }
		}, mContext);
	}
	
	// SEARCH AND GPS RESULT LISTVIEW METHOD
	private void showListView(JSONObject js, String use, String latLng[]) throws JSONException{
		final ArrayList<Station> stationObj = new ArrayList<Station>();
        JSONArray ja = null;
		int stationCount = 0;
		final int OWN_POSITION_ID = -1;
		
        int status = js.getInt("status");
		
	    // Only status 1 carries a "data" array; 0 and any other value leave stationCount at 0.
	    switch(status) {
	    	case 0:
	    		Log.w("case 0", "case 0");
	    		break;
	    	case 1:
	        	ja = js.getJSONArray("data");
	    		stationCount = ja.length();
	    		break;
	    }
	    
	    // the user's own position is listed first, marked with id -1
	    if(use.contentEquals("gps")) {
			// An empty GPS reply sets the count to -1, so the loop runs zero times and the later
			// check still shows a list with just the own position. With status 1 and 3 stations,
			// the list holds 4 entries and the own position is at index 0.
			if(stationCount == 0) {
				stationCount = OWN_POSITION_ID;
			}
	    	Station currentPosition = new Station();
	    	currentPosition.setId(OWN_POSITION_ID);
	    	// latLng must be non-null whenever use is "gps".
	    	currentPosition.setLatLng(latLng[0]+","+latLng[1]);
	    	currentPosition.setName("Min Position");
	    	stationObj.add(currentPosition);
	    }
	    
        for(int i=0; i<stationCount; i++) {
			JSONObject stationJson = ja.getJSONObject(i);
			Station s = Station.fromJson(stationJson);
			stationObj.add(s);
        }
        
	    if(use.contentEquals("search")) {
		    // A search with no stations leaves the previous adapter and list as they were.
		    if(stationCount != 0) {
		        adapter = new StationAdapter(this, mContext, R.layout.history_station_list_item, stationObj, "search", adapter_favorites);
		        lv.setAdapter(adapter);
			    	
				lv.setOnItemClickListener(new OnItemClickListener() {
		            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		            	hideSoftKeyboard();
		            	Station station = null;
		            	try {
		            		// The click position indexes stationObj directly; search lists have no
		            		// own-position entry, so positions match the server order.
		            		station = stationObj.get(position);
		            	} catch(Exception e) {
		            		e.printStackTrace();
		            		return;
		            	} finally {
		            		searchListener.onItemClick(station, vid);
		            		// The own-position entry (id -1) is never written to history.
		            		if(station.getId() != OWN_POSITION_ID) {
		            			addStationToHistory(station);
		            		}
		            		dismiss();
		            	}
		            }
				});
		        
		        HelperMethods.setListViewHeightBasedOnChildren(lv);
		    }
	    }
	    
	    if(use.contentEquals("gps")) {
		    if(stationCount > 0 || stationCount == OWN_POSITION_ID) {
		        // The GPS list uses the adapter's "station_history" mode, and both the loading
		        // indicator and the prompt are hidden once it is shown.
		        adapter_gps = new StationAdapter(this, mContext, R.layout.history_station_list_item, stationObj, "station_history", adapter_favorites);
		        lv_gps.setAdapter(adapter_gps);
		        setGpsLoadingText(false);
		        setGpsPlaceholderText(false);
			    	
				lv_gps.setOnItemClickListener(new OnItemClickListener() {
		            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		            	Station station = null;
		            	try {
		            		station = stationObj.get(position);
		            	} catch(Exception e) {
		            		e.printStackTrace();
		            		return;
		            	} finally {
		            		searchListener.onItemClick(station, vid);
		  				  	if(station.getId() != OWN_POSITION_ID) {
		            			addStationToHistory(station);
		            		}
		  				  	dismiss();
		  				  	hideSoftKeyboard();
		            	}
		            }
				});
		        
		        HelperMethods.setListViewHeightBasedOnChildren(lv_gps);
		    }
	    }
	    
	}
	
	/**
	 * true shows the loading icon and text, false hides them; the two ifs are exact complements.
	 */
	private void setGpsLoadingText(boolean b){
		if(b) {
			findViewById(R.id.gps_icon_loading).setVisibility(View.VISIBLE);
			findViewById(R.id.gps_loading_text).setVisibility(View.VISIBLE);   
		} if(!b) {
			findViewById(R.id.gps_icon_loading).setVisibility(View.GONE);
			findViewById(R.id.gps_loading_text).setVisibility(View.GONE);   
		}
	}
	
	/**
	 * true shows the "enable location" icon and texts, false hides them.
	 */
	private void setGpsPlaceholderText(boolean b) {
		if(b) {
			findViewById(R.id.favoriter_icon_location).setVisibility(View.VISIBLE);
			findViewById(R.id.favoriter_placeholder_text2).setVisibility(View.VISIBLE);
			findViewById(R.id.favoriter_placeholder_text_bold_gps).setVisibility(View.VISIBLE);
		} if(!b) {
			findViewById(R.id.favoriter_icon_location).setVisibility(View.GONE);
			findViewById(R.id.favoriter_placeholder_text2).setVisibility(View.GONE);
			findViewById(R.id.favoriter_placeholder_text_bold_gps).setVisibility(View.GONE);
		}
	}
	
	private void addStationToHistory(Station station) {
		SharedPreferences sharedPref = mContext.getSharedPreferences("history_stations", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// The station is stored as Gson JSON.
		String jsonStation = GsonSingleton.getInstance().toJson(station);
		
		ArrayList<Station> history = HelperMethods.getStations(mContext, "history", null);
		
		// The key is the current entry count plus one: with 3 entries stored, the new key is "4".
		editor.putString(Integer.toString(readStationsHistoryMap().size()+1),jsonStation);
		
		// commit writes synchronously before returning.
		editor.commit();
	}
}
