/*
 * A dialog where the user types a station name and sees matching stations from the server as they
 * type. Each text change posts the name with the session token; a successful response for the text
 * still in the box rebuilds the result list. Tapping a result passes the Station to the
 * RealtidClickListener, appends it to the "history_stations" preferences, rebuilds the host
 * activity's history list and closes the dialog. The Context given must be an Activity whose
 * layout holds that history list, and the same favourites adapter is passed to every
 * StationAdapter built here.
 */
package mtr.se.reskoll;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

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

public class RealtidSearchDialog extends Dialog {
	int vid;
	Context mContext;
	EditText search;
	/**
	 * Receives the station the user picked, before it is saved to history and the dialog closes.
	 */
	public RealtidClickListener searchListener;
	Activity realtid;
	private final StationAdapter adapter_favorites;

	public RealtidSearchDialog(Context c, RealtidClickListener listener, int id, StationAdapter adapter_favorites ) {
		super(c);
		mContext = c;
		searchListener = listener;
		// Throws ClassCastException here if the Context is not an Activity.
		realtid = (Activity) c;
		this.vid = id;
		this.adapter_favorites = adapter_favorites;
	}

	/**
	 * Runs when the dialog is first shown; search is only set here, and the response handler reads
	 * it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_dialog);

		search = (EditText) findViewById(R.id.searchText);
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Sends one request per text change, including when the text becomes empty. Only the
				// successful response for the text now in the box replaces the shown list.
				getData(s);
			}
		});

	}

	public void getData(CharSequence cs) {
		// Captured so that the response handler can compare the text it asked for with the text
		// now in the box.
		final String stationName = cs.toString();
		RequestParams params = new RequestParams();
		params.put("stationName", stationName);
		params.put("token", Token.getInstance().TOKEN);
		MTRClient.post("stations/get", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					// Typing "Od" then "Ode" sends two requests; if the "Od" answer arrives last,
					// the box holds "Ode", so that answer is dropped.
					if (!stationName.contentEquals(search.getText())) {
						return;
					}
					showListView(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONArray timeline) {

			}

			@Override
			public void onFailure(int status, Header[] headers, Throwable t,
					JSONObject errorResponse) {
				// Only a missing or unconnected network gets a toast; server errors are ignored.
				ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				if(networkInfo == null || networkInfo.isConnected() == false) {
					Toast.makeText(mContext, mContext.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
				} 

			}
		}, mContext);
	}

	private void showListView(JSONObject object) throws JSONException {
		// A missing "status" throws JSONException, which the success handler catches and prints.
		int status = object.getInt("status");
		JSONArray ja = null;
		int stationCount = 0;
		final ArrayList<Station> stationObj = new ArrayList<Station>();
		// Only status 1 carries "data". Any other status leaves stationCount at 0, so the list is not
		// rebuilt and earlier results remain visible.
		switch(status) {
		case 0:
			Log.w("case 0", "case 0");
			break;
		case 1:
			ja = object.getJSONArray("data");
			Log.w("jsonarray", Integer.toString(ja.length()));
			stationCount = ja.length();
			break;
		}
		// ja is null only when stationCount is 0, so the loop never reads it then.
		for(int i = 0; i < stationCount; i++) {
			JSONObject stationJson = ja.getJSONObject(i);
			Station s = Station.fromJson(stationJson);
			stationObj.add(s);
		}
		if(stationCount != 0) {
			ListView lv = (ListView) findViewById(R.id.searchList);
			// A new adapter is built for each accepted response, replacing the previous results.
			StationAdapter adapter = new StationAdapter(null,mContext, R.layout.search_list_item , stationObj ,"search", adapter_favorites);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						final int position, long id) {
					Station station = null;
					try {
						station = stationObj.get(position);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						searchListener.onItemClick(station);
						addStationToHistory(station);
						dismiss();
					}
				}
			});
			// Keep the parent views from intercepting touch events while the list is being touched.
			lv.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		            v.getParent().requestDisallowInterceptTouchEvent(true);
		            return false;
		        }

		    });
		}
	}

	public interface RealtidClickListener {
		public void onItemClick(Station station);
	}

	private void addStationToHistory(Station station) {
		//Sparar senaste klickade station
		SharedPreferences sharedPref = mContext.getSharedPreferences(
			      "history_stations", Context.MODE_PRIVATE);
		// Writes the picked station into the shared history file.
		SharedPreferences.Editor editor = sharedPref.edit();
		
		// Stored as Gson JSON text so it can be read back as a Station.
		String stationAsJson = GsonSingleton.getInstance().toJson(station);
		// The key is the entry count plus one, as Realtid and SearchCustomDialog write this file: the
		// newest entry has the highest key, and no other station's entry is overwritten.
		editor.putString(Integer.toString(sharedPref.getAll().size()+1), stationAsJson);
		
		// commit writes at once, so the reload just below already sees the new entry.
		editor.commit();
		
		// Looks up the list in the host activity's layout, not in the dialog.
		ListView historyList = (ListView) ((Activity) mContext).findViewById(R.id.history_stations_only_list);
		ArrayList<Station> history = HelperMethods.getStations(mContext, "history", null);
		
		StationAdapter adapter = new StationAdapter(null, mContext, R.layout.history_station_list_item, history, "station_history", adapter_favorites); 
		historyList.setAdapter(adapter);
	}
	
}
