/*
 * Builds the disruptions list screen. onCreate fills the shared shell, and setPlaceHolder both
 * inflates all_storningar and starts an asynchronous POST to deviations/get that carries the
 * session token. The JSON reply reaches showListView, which turns the metro, bus, tram and train
 * arrays into AllDeviations items and joins them in that order. It hands them to
 * AllStorningAdapter on an ExpandableListView that keeps one group open at a time. Tab clicks and
 * the back key start another screen and finish this one; the only exception is the disruptions
 * tab, which just finishes.
 */
package mtr.se.reskoll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;

import mtr.se.reskoll.adapters.AllStorningAdapter;
import mtr.se.reskoll.rest.MTRClient;
import mtr.se.reskoll.utils.Token;
import mtr.se.reskoll.view.models.AllDeviations;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllStorning extends Activity {
	  LinearLayout fav,sok,real,storn,mer;
	    View mLayout;
	    Context mContext;
	    TextView tillbaka;




	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.main_layout_mer);

	        // mContext is set before setPlaceHolder starts the request, because the failure
	        // handler reads it.
	        mContext = this;
	        setActiveButton();
	       setHeader();
	       // Any JSONException declared by the loading chain is only logged, and setListeners
	       // still runs, so the tab bar works even without a list.
	       try {
			setPlaceHolder();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	        setListeners();


	    }

	    private void setActiveButton() {
	        ImageView activeI = (ImageView) findViewById(R.id.disturbances);
	        activeI.setImageResource(R.drawable.tab_icon_disturbances_active2x);
	        TextView activeT = (TextView)findViewById(R.id.disturbances_text);
	        activeT.setTextColor(getResources().getColor(R.color.mtr_vinrod));
	    }

	    private void setHeader(){
	        LinearLayout header = (LinearLayout) this.findViewById(R.id.header_parent);
	        View mLayout = LayoutInflater.from(this).inflate(R.layout.app_header_mer, null);
	        header.addView(mLayout);
	            TextView title = (TextView)this.findViewById(R.id.page_title);
	            title.setText(R.string.all_storn_header);

	    }
	   

	    private void setPlaceHolder() throws JSONException {
	        ViewGroup placeholder = (ViewGroup) this
	                .findViewById(R.id.placeholder);

	        View mLayout = LayoutInflater.from(this).inflate(R.layout.all_storningar, null);

	        placeholder.addView(mLayout);
	        // getData returns at once and the list is filled later from the response callback.
	        // That is why the all_storningar layout must already be attached here: showListView
	        // looks up all_storn_list in it.
	        getData();

	    }

	    private void getData() throws JSONException {
	        RequestParams params = new RequestParams();
	        // The shared token is sent as the form field "token" of the POST body.
	        params.put("token", Token.getInstance().TOKEN);

	        MTRClient.post("deviations/get",params, new JsonHttpResponseHandler(){
	            @Override
	            public void onSuccess(int i, Header[] headers, JSONObject json) {
	                try {
	                    // dummyview is hidden only if showListView returns normally. A parse
	                    // exception jumps to the catch and leaves it visible. A status other than
	                    // 1 returns early without setting an adapter, yet still hides it.
	                    showListView(json);
	                    LinearLayout dummy = (LinearLayout)findViewById(R.id.dummyview);
	                    dummy.setVisibility(View.GONE);
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }
	            }

	            @Override
	            public void onSuccess(int i, Header[] headers, JSONArray jsonArray) {

	            }

	            @Override
	            public void onFailure(int status, Header[] headers, Throwable throwable, JSONObject errorResponse) {
	                // Only a missing or disconnected network produces a message. A failure while
	                // connected, such as an HTTP or server error, leaves the screen unchanged and
	                // silent.
	                ConnectivityManager conMgr =  (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	                NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
	                if (activeNetwork == null || !activeNetwork.isConnected()) {
	                    Toast.makeText(mContext, mContext.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();

	                }
	            }
	        }, this);
	    }

	    private void showListView(JSONObject json) throws JSONException {
	        JSONObject data = null;
	        // Throws if "status" is missing. Only status 1 carries data; any other value leaves
	        // data null.
	        int status = json.getInt("status");
	        switch (status) {
	            case 1: {
	                data = json.getJSONObject("data");
	            } break;
	            default:
	                break;
	        }
	        // No data to show when the server reports an error status
	        if (data == null) {
	            return;
	        }
	        // Every array key and every item field is read with a get call, so any missing key or
	        // wrong type throws JSONException and ends the parse before an adapter is set.
	        JSONObject deviations = data.getJSONObject("deviations");

	        JSONArray metro = deviations.getJSONArray("metro");
	        ArrayList<AllDeviations> allMetro = new ArrayList<AllDeviations>();
	        for(int i = 0; i < metro.length(); i++) {
	            JSONObject info = metro.getJSONObject(i);
	            AllDeviations ad = new AllDeviations();
	            ad.title = info.getString("scopeLong");
	            ad.subTitle = info.getString("header");
	            ad.dateTime = info.getString("lastUpdated");
	            ad.priority = info.getInt("priority");
	            ad.sortOrder = info.getInt("sortOrder");
	            ad.expandText = info.getString("details");
	            allMetro.add(ad);
	        }
	        // Collections.sort is stable, so after the second sort the items follow ORDER_SORT,
	        // and items it treats as equal keep the order PRIORITY_SORT gave them. For example, if
	        // two metro items tie under ORDER_SORT, the one that came first under PRIORITY_SORT
	        // stays first.
	        Collections.sort(allMetro,AllDeviations.PRIORITY_SORT);
	        Collections.sort(allMetro,AllDeviations.ORDER_SORT);

	        JSONArray bus = deviations.getJSONArray("bus");
	        ArrayList<AllDeviations> allBus = new ArrayList<AllDeviations>();
	        for(int i = 0; i < bus.length(); i++) {
	            JSONObject info = bus.getJSONObject(i);
	            AllDeviations ad = new AllDeviations();
	            ad.title = info.getString("scopeLong");
	            ad.subTitle = info.getString("header");
	            ad.dateTime = info.getString("lastUpdated");
	            ad.priority = info.getInt("priority");
	            ad.sortOrder = info.getInt("sortOrder");
	            ad.expandText = info.getString("details");
	            allBus.add(ad);
	        }
	        Collections.sort(allBus,AllDeviations.PRIORITY_SORT);
	        Collections.sort(allBus,AllDeviations.ORDER_SORT);

	        // Unlike metro and bus, the tram and train lists are not sorted and keep the order of
	        // the server array.
	        JSONArray tram = deviations.getJSONArray("tram");
	        ArrayList<AllDeviations> allTram = new ArrayList<AllDeviations>();
	        for(int i = 0; i < tram.length(); i++) {
	            JSONObject info = tram.getJSONObject(i);
	            AllDeviations ad = new AllDeviations();
	            ad.title = info.getString("scopeLong");
	            ad.subTitle = info.getString("header");
	            ad.dateTime = info.getString("lastUpdated");
	            ad.priority = info.getInt("priority");
	            ad.sortOrder = info.getInt("sortOrder");
	            ad.expandText = info.getString("details");
	            allTram.add(ad);
	        }

	        JSONArray train = deviations.getJSONArray("train");
	        ArrayList<AllDeviations> allTrain = new ArrayList<AllDeviations>();
	        for(int i = 0; i < train.length(); i++) {
	            JSONObject info = train.getJSONObject(i);
	            AllDeviations ad = new AllDeviations();
	            ad.title = info.getString("scopeLong");
	            ad.subTitle = info.getString("header");
	            ad.dateTime = info.getString("lastUpdated");
	            ad.priority = info.getInt("priority");
	            ad.sortOrder = info.getInt("sortOrder");
	            ad.expandText = info.getString("details");
	            allTrain.add(ad);
	        }

	        // The lists are concatenated by mode, so every metro item comes before any bus item,
	        // every bus item before any tram item, and every tram item before any train item.
	        ArrayList<AllDeviations> expandableList = new ArrayList<AllDeviations>();
	        expandableList.addAll(allMetro);
	        expandableList.addAll(allBus);
	        expandableList.addAll(allTram);
	        expandableList.addAll(allTrain);

	        final ExpandableListView lv = (ExpandableListView) this.findViewById(R.id.all_storn_list);
	        AllStorningAdapter adapter = new AllStorningAdapter(this, expandableList);
	        lv.setAdapter(adapter);
	        lv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
	            // previousGroup starts at -1 so that the first expansion has no earlier group; the
	            // value is kept only inside this listener instance.
	            int previousGroup = -1;

	            @Override
	            public void onGroupExpand(int groupPosition) {
	                // Example: expanding group 2 first calls collapseGroup(-1) and records 2;
	                // expanding group 5 next collapses 2 and records 5. Expanding the recorded
	                // group again skips the collapse.
	                if(groupPosition != previousGroup) {
	                    lv.collapseGroup(previousGroup);
	                }
	                previousGroup = groupPosition;
	            }
	        });

	    }

	    @Override
	    public void onBackPressed() {
	        // Back opens a fresh Storningar screen rather than returning through the stack, using
	        // the slide-out animation.
	        Intent intent = new Intent(mContext, Storningar.class);
	        startActivity(intent);
	        overridePendingTransition(R.anim.appear_instantly,R.anim.slide_out_to_right);
	        finish();

	    }
	   

	    private void setListeners() {
	        fav = (LinearLayout)this.findViewById(R.id.fav);
	        sok = (LinearLayout)this.findViewById(R.id.sok);
	        real = (LinearLayout)this.findViewById(R.id.real);
	        storn = (LinearLayout)this.findViewById(R.id.storn);
	       mer = (LinearLayout)this.findViewById(R.id.mer);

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
	                Intent intent = new Intent(mContext, SokResa.class);
	                startActivity(intent);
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
	                // This tab only closes the screen and starts nothing, unlike the other tabs.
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
