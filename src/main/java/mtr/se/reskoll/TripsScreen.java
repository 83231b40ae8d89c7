/*
 * Shows the trips found between two stations. The intent extras carry the stations, the date-time
 * and the options, getTrip posts them to trips/get, and createTripsModel turns the reply into
 * Trips with SubTrips. Each sub trip fires its own trips/intermediate/get request, and only the
 * request made for the final sub trip of the final trip builds or refreshes the list when it
 * answers. The list's header and footer page backwards and forwards by posting the stored
 * pagination keys, and those replies go through createTripsModel again with isPagination set. The
 * dummyview overlay covers the list while a page loads, and the tab bar and the back key leave the
 * screen.
 */
package mtr.se.reskoll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import mtr.se.reskoll.adapters.TripsAdapter;
import mtr.se.reskoll.rest.MTRClient;
import mtr.se.reskoll.utils.HelperMethods;
import mtr.se.reskoll.utils.Token;
import mtr.se.reskoll.view.models.ArrivalDepart;
import mtr.se.reskoll.view.models.IntermediateStops;
import mtr.se.reskoll.view.models.Station;
import mtr.se.reskoll.view.models.SubTrips;
import mtr.se.reskoll.view.models.Transport;
import mtr.se.reskoll.view.models.Trips;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripsScreen extends Activity {
	TripsAdapter adapter;
	ListView tripsList;
	Context mContext;
	View mLayout;
	ArrayList<Trips> tripObj;
	/**
	 * Loading overlay from the trips layout; it is assigned in setPlaceHolder and is null before
	 * that runs.
	 */
	LinearLayout dummyView;
	LinearLayout storn, mer, fav, real, sok;
	/**
	 * An id of 0 or -1 marks a station without an id, whose coordinates are sent instead; a null
	 * viaStation means the search has no via stop.
	 */
	Station fromStation, toStation, viaStation;
	RelativeLayout parent;

	/**
	 * Cache keys from the last status-1 reply; the header row sends prev and the footer row sends
	 * next as cacheKey.
	 */
	String pagination_next, pagination_prev;
	int totalTrips;
	/**
	 * isPagination becomes true after the first page reply and is only reset in onCreate, so later
	 * replies refill the existing adapter instead of building the list again. lastTrip and
	 * lastSubTrip are reset at the start of each createTripsModel.
	 */
	boolean isPagination, lastSubTrip, lastTrip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_layout_mer);

		// The extras must hold fromStation and toStation, which setHeader reads at once;
		// viaStation may be missing, and getSerializable then returns null.
		Bundle extras = getIntent().getExtras();

		fromStation = (Station) extras.getSerializable("fromStation");
		toStation = (Station) extras.getSerializable("toStation");
		viaStation = (Station) extras.getSerializable("viaStation");

		// mContext must be set before setHeader, which reads a dimension through it, and before
		// any request callback shows a toast.
		mContext = this;

		parent = (RelativeLayout) findViewById(R.id.tripsParent);
		isPagination = false;

		// setPlaceHolder runs last because it assigns dummyView and then starts the trips request,
		// whose callbacks use dummyView.
		setActiveButton();
		setHeader();
		setPlaceHolder();

		setListeners();
	}

	private void setActiveButton() {
		ImageView imgSearchTrip = (ImageView) findViewById(R.id.searchtrip);
		imgSearchTrip.setImageResource(R.drawable.tab_icon_searchtrip_active2x);
		TextView activeT = (TextView) findViewById(R.id.searchtrip_text);
		activeT.setTextColor(getResources().getColor(R.color.mtr_vinrod));
	}

	private void setHeader() {
		LinearLayout header = (LinearLayout) findViewById(R.id.header_parent);
		// The header layout is added to header_parent first, so that findViewById can find
		// page_title afterwards.
		View mLayout = LayoutInflater.from(this).inflate(R.layout.app_header_mer, null);
		header.addView(mLayout);
		TextView title = (TextView) findViewById(R.id.page_title);
		// Two-line title: origin name above destination name.
		title.setText(fromStation.getName() + "\n" + toStation.getName());

		// getDimensionPixelSize already returns pixels, so the size is set in COMPLEX_UNIT_PX to
		// avoid scaling it a second time.
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.xxsmallFont));
		title.setTextColor(Color.BLACK);

	}

	private void setPlaceHolder() {

		ViewGroup placeholder = (ViewGroup) findViewById(R.id.placeholder);
		View mLayout = LayoutInflater.from(this).inflate(R.layout.trips, null);
		placeholder.addView(mLayout);
		dummyView = (LinearLayout) findViewById(R.id.dummyview);

		getTrip();
	}

	/**
	 * Splits the dateTime extra at its first space: "d t" gives {"d", "t"}, and everything after
	 * that first space goes to dt[1]. The extra must contain a space; with none, indexOf gives -1
	 * and substring(0, -1) throws StringIndexOutOfBoundsException.
	 */
	private String[] extractDateTime() {
		String[] dt = new String[2];
		String date_time = getIntent().getExtras().getString("dateTime");
		Log.w("string", date_time);

		dt[0] = date_time.substring(0, date_time.indexOf(" "));
		dt[1] = date_time.substring(date_time.indexOf(" ") + 1, date_time.length());

		return dt;

	}

	private void getTrip() {
		RequestParams params = new RequestParams();
		String[] dt = extractDateTime();

		if (fromStation.getId() == 0 || fromStation.getId() == -1) {
			params.put("fromStationCoords", fromStation.getLatLng());
		} else {
			params.put("fromStationId", fromStation.getId());
			Log.w("station latLng", fromStation.getLatLng());
		}

		if (toStation.getId() == 0 || toStation.getId() == -1) {
			params.put("toStationCoords", toStation.getLatLng());
		} else {
			params.put("toStationId", toStation.getId());
		}

		// Via is optional; unlike from and to, this code only ever sends it as an id.
		if (viaStation != null) {
			if (viaStation.getId() == 0 || viaStation.getId() == -1) {
				// via station without a valid id
				finish();
				return;
			} else {
				params.put("viaStationId", viaStation.getId());
			}
		}

		// getBoolean gives false when the key is missing, so direction is sent only for arrival
		// searches.
		if (getIntent().getExtras().getBoolean("arrival")) {
			params.put("direction", "arrival");
		}

		// The transport filter is sent only when the caller put a fardmedel extra.
		if (getIntent().getExtras().containsKey("fardmedel")) {
			params.put("transport", getIntent().getExtras().getString("fardmedel"));
		}

		// A missing alternative extra counts as false and is sent as 0.
		params.put("canUseAltPickupPoint", getIntent().getExtras().getBoolean("alternative") ? 1 : 0);
		params.put("travelDate", dt[0]);
		params.put("travelTime", dt[1]);

		params.put("token", Token.getInstance().TOKEN);

		// The reply arrives asynchronously: a JSONObject body goes to createTripsModel, and a
		// JSONArray body is ignored.
		MTRClient.post("trips/get", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					createTripsModel(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {

			}

			@Override
			public void onFailure(int status, Header[] headers, Throwable t, JSONObject errorResponse) {
				// A failure without a JSON body (no reply, a timeout) shows the no-connection text.
				if (errorResponse == null) {
					Toast.makeText(mContext, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT)
							.show();
					return;
				}
				// The status is compared as text, so any status whose string contains a 0, such as
				// "0" or "10", shows errorMsg and closes the screen.
				try {
					if (errorResponse.getString("status").contains("0")) {
						Toast.makeText(mContext, errorResponse.getString("errorMsg"), Toast.LENGTH_LONG).show();
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Runs for every JSON error body after the block above, so a status containing 0
				// shows a second toast with status and message joined. A missing key throws
				// JSONException, which is printed.
				try {
					Toast.makeText(mContext, errorResponse.getString("status") + errorResponse.getString("errorMsg"),
							Toast.LENGTH_LONG).show();
					Log.i("JSON ERROR", errorResponse.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}, this);

	}

	/**
	 * param is pagination_prev or pagination_next; the reply comes in the same format as
	 * trips/get.
	 */
	public void paginateTrips(String param) {

		RequestParams params = new RequestParams();
		params.put("cacheKey", param);
		params.put("token", Token.getInstance().TOKEN);

		MTRClient.post("trips/paginated/get", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// isPagination is set before createTripsModel so that it refills the adapter
					// rather than adding a second list setup.
					isPagination = true;
					createTripsModel(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {

			}

			@Override
			public void onFailure(int status, Header[] headers, Throwable t, JSONObject errorResponse) {
				// After a failed page request, the network state decides: with a connection the
				// overlay goes and the current page is redrawn; without one a toast shows and the
				// overlay stays visible.
				ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					dummyView.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(mContext, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT)
							.show();
				}

			}

		}, this);

	}

	/**
	 * Only status 1 fills trips. Any other status leaves tripCount at 0, so tripObj becomes an empty
	 * list. lastTrip is set only while the last trip is handled, so that its sub trips can
	 * find the final request.
	 */
	private void createTripsModel(final JSONObject response) throws JSONException {
		int status;

		lastSubTrip = false;
		lastTrip = false;

		// A missing status throws JSONException, which reaches the caller's catch; then no list is
		// built and the overlay stays.
		status = response.getInt("status");

		int tripCount = 0;
		JSONObject tripJson;
		JSONArray trips = null;

		switch (status) {

			case 0:
				// On the first load adapter is still null, so a status-0 reply only redraws a list
				// that is already shown.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			case 1:

				JSONObject data = response.getJSONObject("data");
				Log.i("JSON", data.toString());
				totalTrips = data.getInt("totalTrips");

				// Both keys are kept for the header and footer rows; a reply without next or prev
				// throws JSONException here.
				JSONObject pag = data.getJSONObject("pagination");
				pagination_next = pag.getString("next");
				pagination_prev = pag.getString("prev");

				trips = data.getJSONArray("trips");
				tripCount = trips.length();
				break;

		}

		// A fresh list each call; on a page reply the adapter is refilled from it through clear
		// and addAll.
		tripObj = new ArrayList<Trips>();

		for (int i = 0; i < tripCount; i++) {
			// get all JSONObjects, create models
			tripJson = trips.getJSONObject(i);

			Trips t = Trips.fromJson(tripJson);
			tripObj.add(t);

			// With three trips, lastTrip turns true at i = 2, before createSubTrips receives the
			// final trip.
			if (i == (tripCount - 1)) {
				lastTrip = true;
			}

			createSubTrips(t, tripJson);
		}

		// Without trips, or without sub trips in the last trip, no intermediate request is flagged
		// as last, so the list is shown here. A status other than 1 leaves a shown page as it was.
		if (!lastSubTrip) {
			dummyView.setVisibility(View.GONE);
			// The first load builds the list; after a page request, only a status-1 reply replaces
			// the adapter contents.
			if (!isPagination) {
				createListView();
			} else if (status == 1) {
				adapter.clear();
				adapter.addAll(tripObj);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Sets up the trips ListView with paging header and footer rows, an adapter over tripObj and
	 * click handling that opens TripsMap.
	 */
	public void createListView() {
		tripsList = (ListView) findViewById(R.id.trips_list);
		LayoutInflater inflater = getLayoutInflater();

		// view for the beginning of the list (used for scrolling backwards)
		LinearLayout listHeaderView = (LinearLayout) inflater.inflate(R.layout.trips_header_footer, null);
		// get the nested textview and set it to what we need
		TextView headerText = (TextView) listHeaderView.findViewById(R.id.paginate);
		headerText.setText(mContext.getString(R.string.paginate_prev));

		// view for the end of the list (used for scrolling forwards)
		LinearLayout listFooterView = (LinearLayout) inflater.inflate(R.layout.trips_header_footer, null);
		// get the nested textview and set it to what we need
		TextView footerText = (TextView) listFooterView.findViewById(R.id.paginate);
		footerText.setText(mContext.getString(R.string.paginate_next));

		// Header and footer are added before setAdapter, which older Android releases require.
		tripsList.addHeaderView(listHeaderView);
		tripsList.addFooterView(listFooterView);

		adapter = new TripsAdapter(TripsScreen.this, R.layout.trip_list_item, tripObj);
		tripsList.setAdapter(adapter);
		tripsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With header rows, ListView wraps the adapter, so parent.getAdapter() maps
				// position past the header; reading from the TripsAdapter directly would be off by
				// one row.
				Trips t = (Trips) parent.getAdapter().getItem(position);
				Log.i("INTERMED", "Size = " + t.getSubTrips().get(0).intermediateStation.size());

				Intent tripIntent = new Intent(mContext, TripsMap.class);

				Bundle bundle = new Bundle();
				// TripsMap gets the whole trip, sub trips and stops included, plus the from and to
				// stations.
				bundle.putSerializable("tripInfo", t);
				bundle.putSerializable("fromStation", fromStation);
				bundle.putSerializable("toStation", toStation);

				tripIntent.putExtras(bundle);
				startActivity(tripIntent);

				overridePendingTransition(R.anim.slide_from_right, R.anim.nothing);
			}

		});

		listHeaderView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The overlay covers the list until the page reply, or a failure with a
				// connection, hides it.
				paginateTrips(pagination_prev);
				LinearLayout dummyView = (LinearLayout) findViewById(R.id.dummyview);
				dummyView.setVisibility(View.VISIBLE);

			}
		});

		listFooterView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				paginateTrips(pagination_next);
				LinearLayout dummyView = (LinearLayout) findViewById(R.id.dummyview);
				dummyView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Parses each sub trip of tripJson into a SubTrips, in JSON order, and adds it to t.subTrips;
	 * each required key that is missing throws JSONException.
	 */
	private void createSubTrips(Trips t, JSONObject tripJson) throws JSONException {
		SubTrips st;

		// lastSubTrip is reset for every trip, so only the last sub trip of the last trip is
		// flagged.
		lastSubTrip = false;
		JSONObject subTripObject;
		JSONArray subTripsArray = tripJson.getJSONArray("subTrips");
		int subSize = subTripsArray.length();
		t.subTrips = new ArrayList<SubTrips>(subSize);

		for (int i = 0; i < subSize; i++) {
			subTripObject = subTripsArray.getJSONObject(i);
			st = new SubTrips();

			st.destCoords = subTripObject.getString("destinationCoords");
			st.originCoords = subTripObject.getString("originCoords");
			st.origin = subTripObject.getString("origin");
			st.intermediateStops = subTripObject.getString("intermediateStopsKey");
			// disturbanceMessages is optional; without it the message is an empty string.
			st.disturbanceMessage = subTripObject.has("disturbanceMessages") ? subTripObject
					.getString("disturbanceMessages") : "";

			// last sub trip of the last trip: its response builds the list
			if (lastTrip) {
				// A last trip with two sub trips sets lastSubTrip at i = 1.
				if (i == (subSize - 1)) {
					lastSubTrip = true;
				}

			}

			// The stops request is sent before destination, transport and times are parsed; its
			// callback fills intermediateStation later.
			getInterMed(st, lastSubTrip);
			st.destination = subTripObject.getString("destination");

			JSONObject trans = subTripObject.getJSONObject("transport");
			st.transport = new Transport(trans.getString("line"), trans.getString("towards"),
					trans.getString("transportColor"), trans.getString("type"), trans.getString("name"));

			JSONObject stArr = subTripObject.getJSONObject("arrival");
			JSONObject stDep = subTripObject.getJSONObject("departure");

			st.arrival = new ArrivalDepart();
			st.arrival.setDate(stArr.getString("date"));
			st.arrival.setTime(stArr.getString("time"));
			// Timestamps are read with getInt, so they must fit in an int.
			st.arrival.setTimestamp(stArr.getInt("timestamp"));
			st.arrival.setTimeType(stArr.getString("timeType"));

			st.departure = new ArrivalDepart();
			st.departure.setDate(stDep.getString("date"));
			st.departure.setTime(stDep.getString("time"));
			st.departure.setTimestamp(stDep.getInt("timestamp"));
			st.departure.setTimeType(stDep.getString("timeType"));

			t.subTrips.add(st);
		}

	}

	/**
	 * Posts the sub trip's intermediateStopsKey; isLast is copied in as a final parameter, so
	 * later changes to lastSubTrip do not affect this request.
	 */
	public void getInterMed(final SubTrips st, final boolean isLast) {

		String key = st.intermediateStops;
		RequestParams params = new RequestParams();
		params.put("intermediateStopsKey", key);
		params.put("token", Token.getInstance().TOKEN);

		MTRClient.post("trips/intermediate/get", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

				try {
					createIntermediate(st, response);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Only the request flagged isLast shows the list; the other replies only fill
				// their sub trip's stops.
				if (isLast) {
					LinearLayout dummyView = (LinearLayout) findViewById(R.id.dummyview);
					dummyView.setVisibility(View.GONE);

					if (!isPagination) {
						createListView();
					} else {
						adapter.clear();
						adapter.addAll(tripObj);
						adapter.notifyDataSetChanged();
					}
				}

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {

			}

			@Override
			public void onFailure(int status, Header[] headers, Throwable t, JSONObject errorResponse) {
				// The sub trip is shown without stops.
				st.intermediateStation = new ArrayList<IntermediateStops>();
				ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					// The overlay goes; as after a success, the last request of the first load shows the list.
					dummyView.setVisibility(View.GONE);
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					} else if (isLast) {
						createListView();
					}
				} else {
					Toast.makeText(mContext, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT)
							.show();
				}

			}

		}, this);

	}

	/**
	 * Rebuilds st.intermediateStation from the reply, one IntermediateStops per data entry, in
	 * array order; a missing key inside an entry throws JSONException and keeps the entries read
	 * so far.
	 */
	public void createIntermediate(SubTrips st, final JSONObject response) throws JSONException {
		int status;
		JSONArray data = new JSONArray();

		status = response.getInt("status");

		// Only status 1 supplies a data array. For any other status, data stays empty.
		switch (status) {
			case 1:
				data = response.getJSONArray("data");
		}

		IntermediateStops is;
		st.intermediateStation = new ArrayList<IntermediateStops>();

		for (int i = 0; i < data.length(); i++) {
			JSONObject o = data.getJSONObject(i);

			is = new IntermediateStops();
			is.arrive = o.getString("arrivalTime");
			is.depart = o.getString("departureTime");
			is.stationName = o.getString("stationName");
			is.coords = o.getString("stationCoords");
			st.intermediateStation.add(is);

		}

	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	/**
	 * Returns to SokResa with the from, to and via stations and the current date-time, then closes
	 * this screen with a slide out to the right.
	 */
	public void goBack() {
		Intent i = new Intent(mContext, SokResa.class);
		Bundle b = new Bundle();

		// putExtras copies the bundle's entries at each call, so the last call carries every key.
		b.putSerializable("fromStation", fromStation);
		i.putExtras(b);
		b.putSerializable("toStation", toStation);
		i.putExtras(b);

		if (viaStation != null) {
			b.putSerializable("viaStation", viaStation);
			i.putExtras(b);
		}

		b.putString("dateTime", HelperMethods.getCurrentDateTime());
		i.putExtras(b);

		startActivity(i);
		overridePendingTransition(R.anim.appear_instantly, R.anim.slide_out_to_right);
		finish();
	}

	/**
	 * In the tab bar, each tab except sok opens its screen and finishes this one; sok only
	 * finishes, which shows the activity beneath this one.
	 */
	private void setListeners() {
		fav = (LinearLayout) findViewById(R.id.fav);
		sok = (LinearLayout) findViewById(R.id.sok);
		real = (LinearLayout) findViewById(R.id.real);
		storn = (LinearLayout) findViewById(R.id.storn);
		mer = (LinearLayout) findViewById(R.id.mer);

		fav.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, Favoriter.class);
				startActivity(intent);
				finish();
			}
		});

		sok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		real.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, Realtid.class);
				startActivity(intent);
				finish();
			}
		});

		storn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, Storningar.class);
				startActivity(intent);
				finish();
			}
		});

		mer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, Mer.class);
				startActivity(intent);
				finish();
			}
		});
	}
}
