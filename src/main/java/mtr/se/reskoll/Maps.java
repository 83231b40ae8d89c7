/*
 * Shows a list of stations fetched from the server, lets the user filter it by typing, and opens a
 * map screen for the station tapped, with a bottom tab bar that leaves for the other main screens.
 * onCreate wires the tab bar, then posts the session token; on success createLocations fills and
 * sorts stationList, and only then initStationList builds the adapter, tap handler and filter over
 * that same list. stationList is the shared state: the adapter shows it and the tap handler reads
 * from it by position. A failed request shows a toast only when the server sent an error body.
 */
package mtr.se.reskoll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;

import mtr.se.reskoll.adapters.StationAdapter;
import mtr.se.reskoll.rest.MTRClient;
import mtr.se.reskoll.utils.Token;
import mtr.se.reskoll.view.models.Station;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Maps extends Activity {

	/**
	 * Holds this activity, set in onCreate, so the anonymous listeners and callbacks can pass it
	 * where a Context is needed, since inside them `this` is the inner class.
	 */
	Context mContext;

	LinearLayout fav, sok, real, storn, mer;

	/**
	 * Filled only by createLocations, which appends without clearing, so each successful response
	 * adds its stations to what is already here.
	 */
	ArrayList<Station> stationList = new ArrayList<Station>();



	public ArrayList<Station> getStationList() {
		return stationList;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maps);
		mContext = this;

		RequestParams params = new RequestParams();
		params.put("token", Token.getInstance().TOKEN);

		// Tab listeners are attached before the request so the tab bar works while the station
		// list is still loading.
		setListeners();
		MTRClient.post("stations/map/get", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					// Order matters: the list must be filled and sorted before initStationList
					// hands it to the adapter.
					createLocations(response);
					initStationList();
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
				// With no error body there is nothing to show, so the failure passes silently.
				if (errorResponse == null) {
					return;
				}
				try {
					// Joins the two error fields with " -- ", so status "x" and errorMsg "y" show
					// as "x -- y"; a missing field throws and only the stack trace is printed.
					Toast.makeText(mContext,
							errorResponse.getString("status") + " -- " + errorResponse.getString("errorMsg"),
							Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, this);
	}

	private void initStationList() {
		ListView lv = (ListView) findViewById (R.id.maps_list);
		// The adapter is built over the same stationList instance the tap handler reads from.
		final StationAdapter adapter = new StationAdapter(null,mContext, R.layout.kartor_list_item , stationList ,"kartor", null);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				Intent i = new Intent(mContext, StationMapScreen.class);
				Bundle b = new Bundle();
				// The whole Station goes to StationMapScreen as a Serializable extra under
				// "station".
				b.putSerializable("station", stationList.get(position));
				i.putExtras(b);
				Log.w("station clicked is ", stationList.get(position).getName());
				startActivity(i);
			}
		});

		EditText filterText = (EditText) findViewById(R.id.filterMaps);
		filterText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every keystroke reruns the adapter's filter with the full current text.
				adapter.getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		filterText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            // Any editor action, such as Done or Enter, only hides the keyboard; returning
	            // true consumes the action.
	            hideSoftKeyboard();
	            return true;
	        }
	    });
	}

	public void hideSoftKeyboard() {
	    // Nothing may have focus, and then there is no window token to hide the keyboard from.
	    if(getCurrentFocus()!=null) {
	        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
	        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	    }
	}

	@SuppressWarnings("unused")
	private String getLocation(){
		return "59.3276302,18.0156336";
	}

	private void createLocations(JSONObject response) throws JSONException {
		JSONArray data = response.getJSONArray("data");
		// An empty "data" array leaves the list unchanged, and an empty list is still shown.
		for(int n = 0; n < data.length(); n++) {
			JSONObject jsonObj = data.getJSONObject(n);
			Station station = Station.fromJson(jsonObj);
			station.setMaps(jsonObj);
			stationList.add(station);
		}
		// Sorts by Station's own natural order, so Station must be Comparable.
		Collections.sort(stationList);
		Log.w("debug" ,"here");
	}

	/**
	 * Back always goes to Mer rather than the previous screen, and this activity is finished so it
	 * is not returned to.
	 */
	public void onBackPressed() {
		Intent intent = new Intent(mContext,Mer.class);
		startActivity(intent);
		overridePendingTransition(R.anim.appear_instantly, R.anim.slide_out_to_right);
		finish();
	}

	/**
	 * Each tab starts its screen and finishes this one, so the tab screens do not pile up on the
	 * back stack.
	 */
	private void setListeners(){
		fav = (LinearLayout) findViewById(R.id.fav);
		sok = (LinearLayout) findViewById(R.id.sok);
		real = (LinearLayout) findViewById(R.id.real);
		storn = (LinearLayout) findViewById(R.id.storn);
		mer = (LinearLayout) findViewById(R.id.mer);

		sok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(mContext,SokResa.class);
				startActivity(intent);
				finish();
			}
		});
		mer.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(mContext,Mer.class);
				startActivity(intent);
				finish();
			}
		});
		fav.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(mContext,Favoriter.class);
				finish();
				startActivity(intent);
			}
		});
		real.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(mContext,Realtid.class);
				startActivity(intent);
				finish();
			}
		});
		storn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(mContext,Storningar.class);
				startActivity(intent);
				finish();
			}
		});
		mer.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(mContext,Mer.class);
				startActivity(intent);
				finish();
			}
		});
	}

}
