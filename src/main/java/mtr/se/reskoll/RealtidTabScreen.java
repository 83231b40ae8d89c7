/*
 * Shows real-time departures for one station, which arrives as a Serializable "station" extra on
 * the launching Intent. onCreate builds the highlighted tab bar, a header titled with the station
 * name and the content area, then posts the station id and the shared token to "realtime/get". A
 * status-1 reply is split by transport mode into lists, one ViewPager page per non-empty mode. The
 * bottom-bar buttons and the back key open another screen and finish this one. A station id of 0
 * closes the screen without sending any request.
 */
package mtr.se.reskoll;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import mtr.se.reskoll.adapters.RealtidPagerAdapter;
import mtr.se.reskoll.rest.MTRClient;
import mtr.se.reskoll.utils.Token;
import mtr.se.reskoll.view.models.Bus;
import mtr.se.reskoll.view.models.Metro;
import mtr.se.reskoll.view.models.Station;
import mtr.se.reskoll.view.models.Train;
import mtr.se.reskoll.view.models.Tram;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealtidTabScreen extends FragmentActivity {

    ViewPager realtidPager;
    ViewGroup placeholder;
    Context mContext;
    View mLayout;
    /**
     * Set first in onCreate and read by setHeader and getInfo, so it must be assigned before
     * either runs.
     */
    Station station;
    SwipeRefreshLayout swipeLayout;

        LinearLayout fav;
        LinearLayout real;
        LinearLayout sok;
        LinearLayout storn;
        LinearLayout mer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout_mer);
        // The launching Intent must carry extras, because getExtras() returns null when there are
        // none and this line would then throw.
        station = (Station) getIntent().getExtras().getSerializable("station");

        mContext = this;

        // The order matters: station is already set for setHeader, and setPlaceholder adds its
        // views before the pager lookup below searches the hierarchy.
        setActiveButton();
        setHeader();
        setPlaceholder();
        setListeners();

        // Looked up before getInfo starts, because the asynchronous reply later sets the adapter
        // on this field.
        realtidPager = (ViewPager) findViewById(R.id.pager);
        // finish() does not end onCreate by itself, so the else keeps an id of 0 from also sending
        // a request.
        if(station.getId() == 0) finish();
        else getInfo();
    }

    private void setActiveButton() {
        ImageView activeI = (ImageView)findViewById(R.id.realtime);
        activeI.setImageResource(R.drawable.tab_icon_realtime_active2x);
        TextView activeT = (TextView)findViewById(R.id.realtime_text);
        activeT.setTextColor(getResources().getColor(R.color.mtr_vinrod));
    }

    private void setHeader() {
        LinearLayout header = (LinearLayout)findViewById(R.id.header_parent);
        // This local shadows the mLayout field, so the header view is not kept; only
        // setPlaceholder stores into the field.
        View mLayout = LayoutInflater.from(this).inflate(R.layout.app_header_mer, null);
        header.addView(mLayout);

        TextView screenTitle = (TextView)findViewById(R.id.page_title);
        // COMPLEX_UNIT_PX matches getDimension, which returns pixels.
        screenTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.medFont));
        screenTitle.setTypeface(null, Typeface.BOLD);
        screenTitle.setText(station.getName());
    }

    private void setPlaceholder() {
        placeholder = (ViewGroup)findViewById(R.id.placeholder);
        mLayout = LayoutInflater.from(this).inflate(R.layout.realtid_tab_main, null);
        placeholder.addView(mLayout);
    }

    /**
     * The request runs asynchronously, and its handler callbacks fire after onCreate has returned.
     */
    private void getInfo() {
        RequestParams params = new RequestParams();
        params.put("token", Token.getInstance().TOKEN);
        params.put("stationId", station.getId());

        MTRClient.post("realtime/get", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A missing key throws JSONException, which is only printed, so the pager is
                    // left without an adapter.
                    parseJson(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
            }

            @Override
            public void onFailure(int status, Header[] headers, Throwable t, JSONObject errorResponse) {
                String res = null;
                try {
                    // The toast text is the status and errorMsg joined by " -- ", or the no-connection
                    // text for a failure without a JSON body (a timeout, no network).
                    res = errorResponse == null ? mContext.getString(R.string.no_connection)
                            : errorResponse.getString("status") + " -- " + errorResponse.getString("errorMsg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(mContext, res, Toast.LENGTH_LONG).show();
            }
        }, this);
    }

    /**
     * Only status 1 proceeds. Any other status returns without touching the pager. All four arrays
     * (train, tram, metro, bus) must exist even when empty, since getJSONArray throws on a missing
     * key. Pages are added in the fixed order train, tram, metro, bus, and empty modes are
     * skipped. For example, 3 trains, no trams, no metros and 2 buses give two pages: trains at
     * index 0 and buses at index 1.
     */
    private void parseJson(JSONObject response) throws JSONException {
        JSONObject info = null;
        // The raw inner type lets lists of the different model classes share one list of pages.
        ArrayList<ArrayList> pages = new ArrayList<>();

        int status = response.getInt("status");
        switch(status) {
            case 1:
                info = response.getJSONObject("data");
                break;
            default:
                return;
        }

        JSONArray train = info.getJSONArray("train");
        JSONArray tram = info.getJSONArray("tram");
        JSONArray metro = info.getJSONArray("metro");
        JSONArray bus = info.getJSONArray("bus");

        // Fill train stuff
        if(train.length() > 0) {
            ArrayList<Train> trains = new ArrayList();
            for(int i = 0 ; i < train.length() ; i++) {
                Train t = Train.fromJson(train.getJSONObject(i));
                trains.add(t);
            }
            pages.add(trains);
        }

        // Fill tram
        if(tram.length() > 0) {
            ArrayList<Tram> trams = new ArrayList();
            for(int i = 0 ; i < tram.length() ; i++) {
                Tram t = Tram.fromJson(tram.getJSONObject(i));
                trams.add(t);
            }
            pages.add(trams);
        }

        // Fill metro
        if(metro.length() > 0) {
            ArrayList<Metro> metros = new ArrayList();
            for(int i = 0 ; i < metro.length() ; i++) {
                Metro t = Metro.fromJson(metro.getJSONObject(i));
                metros.add(t);
            }
            pages.add(metros);
        }

        // Fill bus stuff
        if(bus.length() > 0) {
            ArrayList<Bus> buses = new ArrayList();
            for(int i = 0 ; i < bus.length() ; i++) {
                Bus b = Bus.fromJson(bus.getJSONObject(i));
                buses.add(b);
            }
            pages.add(buses);
        }

        // A new adapter replaces any earlier one, and the page count equals the number of
        // non-empty modes.
        RealtidPagerAdapter adapter = new RealtidPagerAdapter(getSupportFragmentManager(), pages, this);
        realtidPager.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(mContext, Realtid.class);
        startActivity(intent);
        // overridePendingTransition must be called right after startActivity for these animations
        // to apply to this switch.
        overridePendingTransition(R.anim.appear_instantly, R.anim.slide_out_to_right);
        finish();
    }

    /**
     * Each listener starts its screen and then calls finish(), so these screens replace this one
     * instead of stacking on top of it. real is looked up but given no listener, so tapping the
     * current tab does nothing.
     */
    private void setListeners() {
        fav = (LinearLayout)findViewById(R.id.fav);
        sok = (LinearLayout)findViewById(R.id.sok);
        real = (LinearLayout)findViewById(R.id.real);
        storn = (LinearLayout)findViewById(R.id.storn);
        mer = (LinearLayout)findViewById(R.id.mer);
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
        mer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, Mer.class);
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
    }
}
