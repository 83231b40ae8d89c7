/*
 * Disturbances tab screen. onCreate marks its tab active, adds the header and the list layout, and
 * posts the token to "deviations/status/get" through MTRClient. A JSON object reply becomes a list
 * of Deviations shown in an expandable list, with a footer link to AllStorning. The other tab
 * buttons forward any fromStation, toStation and viaStation extras to their screen and then finish
 * this one. The info icon opens a dialog that describes the disturbance icons.
 */
package mtr.se.reskoll;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import mtr.se.reskoll.adapters.DeviationsAdapter;
import mtr.se.reskoll.adapters.StornInfoAdapter;
import mtr.se.reskoll.rest.MTRClient;
import mtr.se.reskoll.utils.ReskollApp;
import mtr.se.reskoll.utils.Token;
import mtr.se.reskoll.view.models.Deviations;
import mtr.se.reskoll.view.models.Station;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Storningar extends Activity{

	Context mContext;
	TextView allStorn;
	ImageView info;
	LinearLayout fav, sok, real, storn, mer;

	/**
	 * Main view for Storningar-screen.
	 * onCreate - load set-methods
	 */
	
	protected ReskollApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout_mer);
		mContext = this;

		// This cast requires the app's Application class to be ReskollApp; any other type throws
		// ClassCastException.
		app = (ReskollApp) getApplication();
		setActiveButton();
		// setHeader must run before setListeners, because it assigns info, which setListeners
		// uses.
		setHeader();
		try {
			// The catch covers only exceptions thrown while the request is being sent. The reply
			// arrives later in the handler, which catches its own parse errors.
			setPlaceholder();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setListeners();
	}

	
	/**
	 * Set active button.
	 */
	
	private void setActiveButton() {
		ImageView activeButton = (ImageView) findViewById(R.id.disturbances);
		activeButton.setImageResource(R.drawable.tab_icon_disturbances_active2x);

		TextView activeT = (TextView) findViewById(R.id.disturbances_text);
		activeT.setTextColor(getResources().getColor(R.color.mtr_vinrod));
	}


	private void setHeader() {
		LinearLayout header = (LinearLayout) findViewById(R.id.header_parent);
		View mLayout = LayoutInflater.from(this).inflate(R.layout.app_header_storn, null);
		header.addView(mLayout);
		
		// info_image lives in the inflated header, so it can be found only after the header has
		// been added.
		info = (ImageView) findViewById(R.id.info_image);
	}


	
	private void setPlaceholder() throws JSONException {
		ViewGroup placeholder = (ViewGroup) findViewById(R.id.placeholder);
		View mLayout = LayoutInflater.from(this).inflate(R.layout.dev_list, null);
		// devlist and dummyview come from dev_list, which must be in the window before getData's
		// callback looks them up.
		placeholder.addView(mLayout);
		
		getData();
	}
	
	/**
	 * Set button-listeners.
	 * send and receive required parameters.
	 */

	private void setListeners() {
		fav = (LinearLayout) findViewById(R.id.fav);
		sok = (LinearLayout) findViewById(R.id.sok);
		real = (LinearLayout) findViewById(R.id.real);
		storn = (LinearLayout) findViewById(R.id.storn);
		mer = (LinearLayout) findViewById(R.id.mer);

		fav.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {				
				Intent intent = new Intent(mContext, Favoriter.class);
				
				//get values from previous screen and add it to the next
				Station fromStat = null;
				Station toStat = null;
				Station viaStat = null;

				// The extras are read at click time from the intent that started this screen.
				Bundle extras = getIntent().getExtras();

				if (extras != null) {
					 fromStat = (Station) extras.getSerializable("fromStation");
					 toStat = (Station) extras.getSerializable("toStation");
					 viaStat = (Station) extras.getSerializable("viaStation");
				}
				
				// Only non-null stations get a key, so the next screen finds a missing station
				// absent rather than stored as null. Repeating putExtras with the same growing
				// bundle leaves all added keys in the intent.
				Bundle b = new Bundle();
				
				if(fromStat != null) {
					b.putSerializable("fromStation", fromStat);
					intent.putExtras(b);
				}
					
				if(toStat != null) {
					b.putSerializable("toStation", toStat);
					intent.putExtras(b);
				}
					
				if(viaStat != null) {
					b.putSerializable("viaStation", viaStat);
					intent.putExtras(b);
				}
				
				startActivity(intent);
				// Finishing after startActivity keeps the tabs from stacking, so Back from the new
				// tab does not return here.
				finish();
			}
		});

		// The same forwarding as the favourites tab, but targeting SokResa; the Realtid and Mer
		// handlers below repeat it.
		sok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SokResa.class);
				
				//get values from previous screen and add it to the next
				Station fromStat = null;
				Station toStat = null;
				Station viaStat = null;

				Bundle extras = getIntent().getExtras();

				if (extras != null) {
					 fromStat = (Station) extras.getSerializable("fromStation");
					 toStat = (Station) extras.getSerializable("toStation");
					 viaStat = (Station) extras.getSerializable("viaStation");
				}
				
				Bundle b = new Bundle();
				
				if(fromStat != null){
					b.putSerializable("fromStation", fromStat);
					intent.putExtras(b);
				}
					
				if(toStat != null) {
					b.putSerializable("toStation", toStat);
					intent.putExtras(b);
				}
					
				if(viaStat != null) {
					b.putSerializable("viaStation", viaStat);
					intent.putExtras(b);
				}
							

				startActivity(intent);
				finish();
			}
		});

		real.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, Realtid.class);
				
				//get values from previous screen and add it to the next
				Station fromStat = null;
				Station toStat = null;
				Station viaStat = null;

				Bundle extras = getIntent().getExtras();	

				if (extras != null) {
					 fromStat = (Station) extras.getSerializable("fromStation");
					 toStat = (Station) extras.getSerializable("toStation");
					 viaStat = (Station) extras.getSerializable("viaStation");
				}
				
				Bundle b = new Bundle();
				
				if(fromStat != null) {
					b.putSerializable("fromStation", fromStat);
					intent.putExtras(b);
				}
					
				if(toStat != null) {
					b.putSerializable("toStation", toStat);
					intent.putExtras(b);
				}
					
				if(viaStat != null){
					b.putSerializable("viaStation", viaStat);
					intent.putExtras(b);
				}

				startActivity(intent);
				finish();
			}
		});
		
		mer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, Mer.class);
				
				//get values from previous screen and add it to the next
				Station fromStat = null;
				Station toStat = null;
				Station viaStat = null;

				Bundle extras = getIntent().getExtras();	

				if (extras != null) {
					 fromStat = (Station) extras.getSerializable("fromStation");
					 toStat = (Station) extras.getSerializable("toStation");
					 viaStat = (Station) extras.getSerializable("viaStation");
				}
				
				Bundle b = new Bundle();
				
				if(fromStat != null) {
					b.putSerializable("fromStation", fromStat);
					intent.putExtras(b);
				}
					
				if(toStat != null){
					b.putSerializable("toStation", toStat);
					intent.putExtras(b);
				}
					
				if(viaStat != null) {
					b.putSerializable("viaStation", viaStat);
					intent.putExtras(b);
				}

				startActivity(intent);
				finish();
			}
		});
		
		info.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The builder is wrapped in a ContextThemeWrapper so the dialog uses the
				// full_screen_dialog style.
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext,R.style.full_screen_dialog));				
				View convertView = getLayoutInflater().inflate(R.layout.dev_info_dialog, null);
				builder.setView(convertView);
				
				ListView lv = (ListView) convertView.findViewById(R.id.dev_info_list);
				// The adapter shows one row for each entry in disturbance_icon_desc.
				StornInfoAdapter adapter = new StornInfoAdapter(mContext, R.layout.dev_info_dialog_item, mContext.getResources().getStringArray(R.array.disturbance_icon_desc));
				lv.setAdapter(adapter);

				
				builder.setNegativeButton(mContext.getString(R.string.mail_sent_button),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				
				AlertDialog alert = builder.create();
				// The animation is set before show() so that it applies when the dialog appears.
				alert.getWindow().getAttributes().windowAnimations = R.style.DialogUpDownAnimation;
				alert.show(); 
				// AlertDialog creates its buttons only when shown, so the colour is set after
				// show(); before that, getButton returns null.
				Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
				nbutton.setTextColor(mContext.getResources().getColor(R.color.mtr_vinrod));
				
			}
		});
		
	}


	/**
	 * Make rest-call for getting disturbance-data.
	 * send token as param
	 */
	
	private void getData() throws JSONException {
		RequestParams params = new RequestParams();
		// The token is read from the shared Token instance at call time.
		params.put("token", Token.getInstance().TOKEN);

		MTRClient.post("deviations/status/get", params, new JsonHttpResponseHandler() {
			
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					showListView(response);
					// The dummy placeholder is hidden only after the list is built; if parsing
					// throws, it stays visible.
					ViewGroup placeholderLayout = (LinearLayout) findViewById(R.id.dummyview);
					placeholderLayout.setVisibility(View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// An array reply is ignored, so the list is never built and the placeholder stays
			// visible.
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
			}

			
			@Override
			public void onFailure(int status, Header[] headers, Throwable t, JSONObject errorResponse) {
				ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				// if no network is available networkInfo will be null, otherwise check if we are connected
				if (networkInfo == null || !networkInfo.isConnected()) {
					Toast.makeText(mContext, mContext.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
				}
			}
		},this);		
	}

	/**
	 * Disturbance data is received in the "data" array when status is 1.
	 * Each item is turned into a Deviations object.
	 * Set list data via Adapter.
	 */
	
	private void showListView(JSONObject response) throws JSONException {
		JSONArray ja = null;

		ArrayList<Deviations> devObj = new ArrayList<Deviations>();

		// getInt throws JSONException if "status" is missing or not numeric, and the handler then
		// catches it.
		int status = response.getInt("status");

		int devSize = 0;

		// Only status 1 reads "data". Any other status, such as 0, leaves devSize at 0, so the
		// loop is skipped and the adapter gets an empty list, while the footer is still added.
		switch (status) {
		case 1: 
			ja = response.getJSONArray("data");
			devSize = ja.length();
			break;	
		}

		for(int i = 0; i < devSize; i++) {

			// ja is non-null here, because devSize is above 0 only when status 1 has assigned it.
			JSONObject deviationJson = ja.getJSONObject(i);

			Deviations d = Deviations.fromJson(deviationJson);
			devObj.add(d);
		}	

		LayoutInflater inflater = getLayoutInflater();

		ExpandableListView lv = (ExpandableListView) findViewById(R.id.devlist);

		LinearLayout listFooterView = (LinearLayout) inflater.inflate(R.layout.dev_list_footer,  lv, false);
		// The footer is added before setAdapter, which older Android releases require for list
		// footers.
		lv.addFooterView(listFooterView);

		allStorn = (TextView) findViewById(R.id.all_storn);
		allStorn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				

				Intent intent = new Intent(mContext, AllStorning.class);
				startActivity(intent);
				// The entering screen slides in from the right while this one stays still; the
				// call must come right after startActivity.
				overridePendingTransition(R.anim.slide_from_right, R.anim.nothing);
			}
		});
			

		DeviationsAdapter adapter = new DeviationsAdapter(this, devObj);

		lv.setAdapter(adapter);
	}
}
