/*
 * Shows one chosen journey as a map above a scrollable itinerary. onCreate reads a Trips object
 * and the two Station endpoints from the starting Intent's extras, then fills the header and tab
 * bar. generateInfo and generateSubTrips build the itinerary rows, and callMap and drawOnMap add
 * markers and coloured polylines for every leg. The camera fit and the touch hand-off between the
 * map and the enclosing ScrollView wait until the map reports it has loaded, which is also when
 * mainScrollView is first assigned. Legs with intermediate stops get a tappable row that shows or
 * hides a list of those stops.
 */
package mtr.se.reskoll;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.Date;

import mtr.se.reskoll.adapters.PushNotificationAdapter;
import mtr.se.reskoll.utils.TimeCalculator;
import mtr.se.reskoll.view.models.IntermediateStops;
import mtr.se.reskoll.view.models.Station;
import mtr.se.reskoll.view.models.SubTrips;
import mtr.se.reskoll.view.models.TransportColor;
import mtr.se.reskoll.view.models.Trips;
import mtr.se.reskoll.view.models.VehicleIcon;

/**
 * Activity whose state is the trip and stations taken from the Intent. Apart from a few inflated
 * layouts, every itinerary view is built in code and attached under containers found by id.
 */
public class TripsMap extends FragmentActivity {
    
    /**
     * Stays null until callMap gets it from the map fragment; drawOnMap and its callbacks assume
     * it is set.
     */
    private GoogleMap googleMap;
    MapView mMapView;
    
    MapFragment mapFragment;
    
    Context mContext;
    
    View mLayout;
    
    ImageView notification;
    
    /**
     * Assigned only inside the map-loaded callback, so touch handlers created earlier have to
     * check it for null.
     */
    ScrollView mainScrollView;
    
    /**
     * Tab bar entries; setListeners makes each one open another screen.
     */
    LinearLayout fav, sok, real, storn, mer;
    
    GoogleMapOptions options = new GoogleMapOptions();
    
    Trips trip;
    
    Station fromStation, toStation;
    
    /**
     * Left indent in dp for dividers, disturbance blocks and the intermediate-stop list, so they
     * line up to the right of each leg's circle and time column.
     */
    int paddingSpace = 60;
    
    /**
     * Passed to PushNotificationAdapter as the rows of the notification dialog.
     */
    Integer[] pushTimes = {5, 10, 15, 30, 60};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout_mer);
        mContext = this;
        
        Bundle extras = getIntent().getExtras();
        // All three extras must be present, because generateInfo, generateSubTrips and drawOnMap
        // dereference trip, fromStation and toStation without checks.
        trip = (Trips) extras.getSerializable("tripInfo");
        fromStation = (Station) extras.getSerializable("fromStation");
        toStation = (Station) extras.getSerializable("toStation");
        
        setActiveButton();
        setPlaceHolder();
        // setHeader must run before setListeners: it assigns notification, and setListeners
        // registers a click listener on it.
        setHeader();
        setListeners();
        
        // The itinerary is built whether or not callMap manages to obtain a map.
        generateInfo();
        
        callMap();
    }
    
    private void setActiveButton() {
        ImageView activeI = (ImageView) findViewById(R.id.searchtrip);
        activeI.setImageResource(R.drawable.tab_icon_searchtrip_active2x);
        TextView activeT = (TextView) findViewById(R.id.searchtrip_text);
        activeT.setTextColor(getResources().getColor(R.color.mtr_vinrod));
    }
    
    private void setHeader() {
        LinearLayout header = (LinearLayout) findViewById(R.id.header_parent);
        View mLayout = LayoutInflater.from(this)
                .inflate(R.layout.app_header_storn, null);
        header.addView(mLayout);
        
        TextView headerTitle = (TextView) findViewById(R.id.page_title);
        headerTitle.setTextColor(Color.BLACK);
        headerTitle.setText(R.string.selected_trip);
        
        notification = (ImageView) findViewById(R.id.info_image);
        notification.setImageResource(R.drawable.icon_options2x);
        // The options icon is hidden, although setListeners still gives it a click handler.
        notification.setVisibility(View.GONE);
    }
    
    private void setPlaceHolder() {
        ViewGroup placeholder = (ViewGroup) findViewById(R.id.placeholder);
        View mLayout = LayoutInflater.from(this)
                .inflate(R.layout.trips_map_fragment, null);
        placeholder.addView(mLayout);
    }
    
    public void callMap() {
        ViewGroup mapHost = (ViewGroup) findViewById(R.id.mapHost);
        
        // Let the map surface show through the host layout
        mapHost.requestTransparentRegion(mapHost);
        
        // The guard stops a second call from adding duplicate markers and lines. If getMap returns
        // null, the field stays null, nothing is drawn, and a later call tries again.
        if (googleMap == null) {
            googleMap = ((MapFragment) getFragmentManager().findFragmentById(
                    R.id.map)).getMap();
            if (googleMap != null) {
                // Fixed starting view at zoom 8, shown until the map-loaded callback animates to
                // the trip's bounds.
                LatLng ll = new LatLng(59.3294, 18.0686);
                googleMap
                        .moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 8.0F));
                drawOnMap();
            }
        }
    }
    
    public void drawOnMap() {
        // Collects only leg origins and destinations, not intermediate stops. It is final because
        // the map-loaded callback reads it after this method returns.
        final LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        
        CircleOptions circleOptions = new CircleOptions();
        int subTrips = this.trip.getSubtripsNum();
        // One polyline per leg, so each leg can carry its own transport colour.
        PolylineOptions[] polyline = new PolylineOptions[subTrips];
        for (int i = 0; i < subTrips; i++) {
            SubTrips st = trip.getSubTrips().get(i);
            polyline[i] = new PolylineOptions();
            googleMap.addMarker(new MarkerOptions().position(convertLatLng(st.originCoords)));
            
            TransportColor tc = new TransportColor(st.transport.type, st.transport.color, mContext);
            polyline[i].color(tc.getColor());
            Log.i("TRANSPORTCOLOR", tc.getColor()+"");
            
            // Each line runs from the origin, through every intermediate stop in list order, to
            // the destination, so the stops must be ordered along the route.
            polyline[i].add(convertLatLng(st.originCoords));
            Log.i("MAJOR", st.origin);
            
            bounds.include(convertLatLng(st.originCoords));
            
            int minor = st.intermediateStation.size();
            for (int j = 0; j < minor; j++) {
                IntermediateStops is = st.intermediateStation.get(j);
                polyline[i].add(convertLatLng(is.coords));
            }
            
            googleMap.addMarker(new MarkerOptions().position(convertLatLng(st.destCoords)));
            polyline[i].add(convertLatLng(st.destCoords));
            bounds.include(convertLatLng(st.destCoords));
            polyline[i].color(tc.getColor());
            googleMap.addPolyline(polyline[i]);
            
            // The listener is replaced on every pass. Returning true consumes the tap, so the map
            // neither opens an info window nor recentres on the marker.
            googleMap
                    .setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            return true;
                        }
                    });
        }
        
        // A bounds-based camera update needs the map's laid-out size, hence the wait for this
        // callback. bounds.build() throws IllegalStateException if no point was included, which
        // happens when the trip has no legs.
        googleMap.setOnMapLoadedCallback(new OnMapLoadedCallback() {
            
            @Override
            public void onMapLoaded() {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                        bounds.build(), 100));
                googleMap.setMyLocationEnabled(true);
                
                mainScrollView = (ScrollView) findViewById(R.id.mapScrollView);
                ImageView transparentImageView = (ImageView) findViewById(R.id.transparent_image);

                // Touches on this view decide whether the surrounding ScrollView may take over a
                // gesture.
                transparentImageView.setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // On down and move, the ScrollView is told not to intercept, and false is
                        // returned so the gesture reaches the views beneath. On up, interception
                        // is allowed again. Any other action, such as a cancel, is consumed
                        // without restoring interception.
                        int action = event.getAction();
                        switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            // Disallow ScrollView to intercept touch events.
                            mainScrollView
                                    .requestDisallowInterceptTouchEvent(true);
                            // Disable touch on transparent view
                            return false;

                        case MotionEvent.ACTION_UP:
                            // Allow ScrollView to intercept touch events.
                            mainScrollView
                                    .requestDisallowInterceptTouchEvent(false);
                            return true;

                        case MotionEvent.ACTION_MOVE:
                            mainScrollView
                                    .requestDisallowInterceptTouchEvent(true);
                            return false;

                        default:
                            return true;
                        }
                    }
                });

            }
            
        });
    }
    
    /**
     * Expects "lat,lng", for example "1.5,2.25" gives LatLng(1.5, 2.25). Parts after the second
     * are ignored. A string with no comma throws ArrayIndexOutOfBoundsException, and non-numeric
     * text throws NumberFormatException.
     */
    public LatLng convertLatLng(String s) {
        String[] latlong = s.split(",");
        double latitude = Double.parseDouble(latlong[0]);
        double longitude = Double.parseDouble(latlong[1]);
        LatLng ll = new LatLng(latitude, longitude);
        return ll;
    }
    
    public void generateInfo() {
        TextView from = (TextView) findViewById(R.id.tripFrom);
        TextView to = (TextView) findViewById(R.id.tripTo);
        TextView date = (TextView) findViewById(R.id.tripDate);
        
        String departTime = trip.getDeparture().getTime();
        String origin = fromStation.getName();
        String arrivalTime = trip.getArrival().getTime();
        String destination = toStation.getName();
        // The departure timestamp is in seconds; getDate converts it.
        String tripDate = getDate(trip.getDeparture().getTimestamp());
        
        from.setText(departTime + " " + origin);
        to.setText(arrivalTime + " " + destination);
        date.setText(tripDate);
        
        // The per-leg rows are appended after the summary lines.
        generateSubTrips();
    }
    
    /**
     * Takes seconds since the epoch. The 1000L forces long arithmetic: 1,500,000,000 * 1000 would
     * overflow an int. The pattern gives a short weekday, a two-digit day, the full month name and
     * the year, in the device's default locale.
     */
    public String getDate(int timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MMMM yyyy");
        Date netDate = new Date(timestamp * 1000L);
        return sdf.format(netDate);
    }
    
    /**
     * For each leg, rows are appended to the parent in a fixed order: start row, divider,
     * transport row, optional disturbance block, hidden stop list, divider, end row. Because
     * addView order is the visual order, the stop list opens directly beneath the transport row or
     * its disturbance.
     */
    public void generateSubTrips() {
        float smallFont = 14.0f;
        float xsmallFont = 10.0f;
        
        LinearLayout parent = (LinearLayout) findViewById(R.id.tripsInfoParent);
        for (SubTrips major : trip.getSubTrips()) {
            // Upper section
            LinearLayout startHolder = createUpperLinear();
            
            // Add to parent
            parent.addView(startHolder);
            
            // Color circle
            TextView circle = createCircle(major);
            
            // Add circle
            startHolder.addView(circle);
            
            // Time
            TextView tripTime = createTV(major.departure.getTime(), smallFont,
                    15);
            tripTime.setTextColor(Color.BLACK);
            startHolder.addView(tripTime);
            
            // Start station
            String origin;
            // A leg whose origin text contains "Min position" is labelled with the searched start
            // station's name instead.
            if (major.origin.contains("Min position")) {
                origin = fromStation.getName();
            } else {
                origin = major.origin;
            }
            TextView tripStart = createTV(origin, smallFont, 10);
            tripStart.setTextColor(Color.BLACK);
            startHolder.addView(tripStart);
            
            // Divider
            LinearLayout dividerWrapper = createWrapper();
            
            parent.addView(dividerWrapper);
            addDivider(dividerWrapper);
            
            // Inner section
            LinearLayout innerInfo = createInnerLinear(40);
            // The row is clickable even without stops, but only legs with stops get the toggle
            // listener.
            innerInfo.setClickable(true);
            innerInfo.setGravity(Gravity.CENTER_VERTICAL);
            
            parent.addView(innerInfo);
            
            ImageView vehicle = getVehicleIcon(major.transport.type);
            innerInfo.addView(vehicle);
            
            // Two lines: the transport name, then its direction.
            TextView basicInfo = createTV(major.transport.name + "\n"
                    + major.transport.towards, xsmallFont, 20);
            innerInfo.addView(basicInfo);
            
            // Check if there are any disturbances
            checkDisturbances(major, parent);
            
            // Intermediate stops
            LinearLayout expandable = new LinearLayout(this);
            expandable.setOrientation(LinearLayout.VERTICAL);
            expandable.setPadding(dpToPixels(paddingSpace), 0, 0, 0);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            expandable.setLayoutParams(p);
            parent.addView(expandable);
            // Starts hidden; overrideScrollView toggles it when the transport row is tapped.
            expandable.setVisibility(View.GONE);
            
            // Stays false for a leg with no intermediate stops, so that leg gets no caret and no
            // toggle.
            boolean intermediates = false;
            for (IntermediateStops inter : major.intermediateStation) {
                LinearLayout intermediate = createInnerLinear(0);
                // Add to expandable section
                expandable.addView(intermediate);
                
                // Time
                TextView interTime = createTV(inter.arrive, xsmallFont, 0);
                interTime.setTypeface(null, Typeface.BOLD);
                intermediate.addView(interTime);
                
                // Station name
                TextView interStation = createTV(inter.stationName, xsmallFont,
                        15);
                intermediate.addView(interStation);
                intermediates = true;
            }
            
            if (intermediates) {
                // Show extra caret
                TextView caret = addCaret();
                innerInfo.addView(caret);
                // Makes the transport row expand and collapse the stop list, and keeps the
                // ScrollView from taking the tap.
                overrideScrollView(innerInfo, expandable);
            }
            
            // Divider
            LinearLayout dwLower = createWrapper();
            
            parent.addView(dwLower);
            addDivider(dwLower);
            
            // Lower section
            LinearLayout endHolder = createLowerLinear();
            
            parent.addView(endHolder);
            
            // Color circle
            TextView circleEnd = createCircle(major);
            
            // Add circle
            endHolder.addView(circleEnd);
            
            // Time
            TextView tripTimeEnd = createTV(major.arrival.getTime(), smallFont,
                    15);
            tripTimeEnd.setTextColor(Color.BLACK);
            endHolder.addView(tripTimeEnd);
            
            // End station
            String destination;
            // Same substitution as for the origin, using the searched destination station.
            if (major.destination.contains("Min position")) {
                destination = toStation.getName();
            } else {
                destination = major.destination;
            }
            TextView tripEnd = createTV(destination, smallFont, 10);
            tripEnd.setTextColor(Color.BLACK);
            endHolder.addView(tripEnd);
        }
    }
    
    /**
     * 15 dp of top padding and none at the bottom, so the start row sits snugly above the divider
     * that follows it.
     */
    public LinearLayout createUpperLinear() {
        LinearLayout parent = new LinearLayout(this);
        parent.setOrientation(LinearLayout.HORIZONTAL);
        parent.setPadding(dpToPixels(10), dpToPixels(15), dpToPixels(10),
                dpToPixels(0));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        parent.setLayoutParams(p);
        return parent;
    }
    
    /**
     * Mirror of createUpperLinear: 15 dp at the bottom closes the leg and spaces it from the next.
     */
    public LinearLayout createLowerLinear() {
        LinearLayout parent = new LinearLayout(this);
        parent.setOrientation(LinearLayout.HORIZONTAL);
        parent.setPadding(dpToPixels(10), dpToPixels(0), dpToPixels(10),
                dpToPixels(15));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        parent.setLayoutParams(p);
        return parent;
    }
    
    /**
     * The LayoutTransition animates children added to, removed from or changing visibility inside
     * this row.
     */
    public LinearLayout createInnerLinear(int leftPadding) {
        LinearLayout parent = new LinearLayout(this);
        parent.setOrientation(LinearLayout.HORIZONTAL);
        parent.setPadding(dpToPixels(leftPadding), 0, 0, 0);
        LayoutTransition lt = new LayoutTransition();
        parent.setLayoutTransition(lt);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        parent.setLayoutParams(p);
        return parent;
    }
    
    /**
     * Holds dividers and disturbance blocks indented by paddingSpace, so they start after the
     * circle column.
     */
    public LinearLayout createWrapper() {
        LinearLayout parent = new LinearLayout(this);
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.setPadding(dpToPixels(paddingSpace), 0, 0, 0);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        parent.setLayoutParams(p);
        return parent;
    }
    
    /**
     * Builds the coloured badge at each end of a leg. Type and colour are lowercased before
     * TransportColor picks the background drawable.
     */
    public TextView createCircle(SubTrips major) {
        TextView circle = new TextView(this);
        circle.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        TransportColor tc = new TransportColor(major.transport.type
                .toLowerCase(), major.transport.color.toLowerCase(), this);
        circle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                mContext.getResources().getDimensionPixelSize(R.dimen.xxsmallFont));
        // A line containing "null" gives an empty label; otherwise at most the first two
        // characters are shown, e.g. "123" gives "12" and "7" stays "7".
        circle.setText(major.transport.line.contains("null") ? ""
                : major.transport.line.substring(0, Math.min(2, major.transport.line.length())));
        circle.setGravity(Gravity.CENTER);
        circle.setTextColor(getResources().getColor(R.color.white));
        circle.setBackground(getResources().getDrawable(tc.getResource()));
        return circle;
    }
    
    /**
     * fontSize goes to setTextSize(float), which Android reads as sp. leftPadding is in dp, with
     * fixed padding of 5 dp top and bottom and 15 dp on the right.
     */
    public TextView createTV(String txt, float fontSize, int leftPadding) {
        TextView tv = new TextView(this);
        tv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setTextSize(fontSize);
        tv.setPadding(dpToPixels(leftPadding), dpToPixels(5),
                dpToPixels(15), dpToPixels(5));
        tv.setText(txt);
        return tv;
    }
    
    /**
     * MATCH_PARENT width with right gravity pushes the "<" to the far right of the transport row.
     */
    public TextView addCaret() {
        TextView tv = new TextView(this);
        tv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setGravity(Gravity.RIGHT);
        tv.setPadding(0, 0, dpToPixels(15), 0);
        tv.setTextSize(14.0f);
        tv.setText("<");
        return tv;
    }
    
    public void addDivider(LinearLayout ll) {
        View v = new View(this);
        v.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
        v.setBackgroundColor(getResources().getColor(R.color.silver));
        ll.addView(v);
    }
    
    public void checkDisturbances(SubTrips st, LinearLayout ll) {
        // An empty message adds nothing; a null message would throw NullPointerException here.
        if (st.disturbanceMessage.length() > 0) {
            createDisturbance(st, ll);
        }
    }
    
    /**
     * Adds an indented block: a one-pixel line in the disturbance colour, then the warning icon
     * beside the message text.
     */
    public void createDisturbance(SubTrips st, LinearLayout parent) {
        LinearLayout wrapper = createWrapper();
        parent.addView(wrapper);
        
        // Divider with disturbance colour.
        View v = new View(this);
        v.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
        v.setBackgroundColor(getResources().getColor(R.color.mtr_vinrod));
        wrapper.addView(v);
        
        // Disturbance message
        LinearLayout dist = new LinearLayout(this);
        dist.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dist.setLayoutParams(p);
        dist.setGravity(Gravity.CENTER_VERTICAL);
        wrapper.addView(dist);
        
        ImageView iv = new ImageView(this);
        iv.setPadding(dpToPixels(5), dpToPixels(10), dpToPixels(10),
                dpToPixels(10));
        iv.setImageResource(R.drawable.disturbance_search_trip_icon2x);
        dist.addView(iv);
        
        // Message
        TextView disturbance = createTV(st.disturbanceMessage, 10.0f, 25);
        disturbance.setTextColor(getResources().getColor(R.color.mtr_vinrod));
        dist.addView(disturbance);
    }
    
    /**
     * VehicleIcon chooses the drawable for the transport type; the padding sets the icon apart
     * from the text beside it.
     */
    public ImageView getVehicleIcon(String s) {
        VehicleIcon vh = new VehicleIcon(s, mContext);
        ImageView iv = new ImageView(this);
        iv.setPadding(dpToPixels(20), dpToPixels(10), dpToPixels(10),
                dpToPixels(10));
        iv.setImageResource(vh.getIcon());
        return iv;
    }
    
    /**
     * Multiplies by screen density and adds 0.5 to round to the nearest pixel. For example, 15 dp
     * at density 1.5 gives 22.5 + 0.5 = 23, and at density 2.0 gives 30.5, truncated to 30.
     */
    public int dpToPixels(int num) {
        float scale = getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (num * scale + 0.5f);
        return dpAsPixels;
    }
    
    private void setListeners() {
        fav = (LinearLayout) findViewById(R.id.fav);
        sok = (LinearLayout) findViewById(R.id.sok);
        real = (LinearLayout) findViewById(R.id.real);
        storn = (LinearLayout) findViewById(R.id.storn);
        mer = (LinearLayout) findViewById(R.id.mer);
        
        // Each tab starts its screen and finishes this one, so this activity does not stay on the
        // back stack.
        fav.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, Favoriter.class);
                
                startActivity(intent);
                finish();
            }
        });
        
        sok.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                Intent intent = new Intent(mContext, SokResa.class);
                
                startActivity(intent);
                finish();
            }
        });
        
        real.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                Intent intent = new Intent(mContext, Realtid.class);
                
                startActivity(intent);
                finish();
            }
        });
        
        storn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                Intent intent = new Intent(mContext, Storningar.class);
                
                startActivity(intent);
                finish();
            }
        });
        
        mer.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                Intent intent = new Intent(mContext, Mer.class);
                startActivity(intent);
                finish();
                
            }
        });
        
        notification.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The departure timestamp is in seconds and is scaled to milliseconds to match
                // currentTimeMillis.
                long depart = trip.getDeparture().getTimestamp() * 1000L;
                long current = System.currentTimeMillis();
                
                TimeCalculator tc = new TimeCalculator(current, depart);
                
                int difference = tc.getTimeDifference();
                
                // A TimeCalculator difference below 6 only shows a toast; otherwise the choice
                // dialog opens.
                if (difference < 6) {
                    Toast.makeText(mContext,
                            mContext.getString(R.string.less_than_five),
                            Toast.LENGTH_SHORT).show();
                } else {
                    showNotificationDialog(difference);
                }
            }
        });
    }
    
    public void showNotificationDialog(int t) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(mContext, R.style.full_screen_dialog));
        
        // The dialog view is inflated without a parent because the builder attaches it.
        View convertView = getLayoutInflater().inflate(
                R.layout.push_notification_dialog, null);
        builder.setView(convertView);
        
        ListView lv = (ListView) convertView
                .findViewById(R.id.push_notification_list);
        PushNotificationAdapter adapter = new PushNotificationAdapter(mContext,
                R.layout.push_notification_dialog_item, pushTimes);
        lv.setAdapter(adapter);
        
        builder.setNegativeButton(mContext.getString(R.string.mail_sent_button),
                new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        
        AlertDialog alert = builder.create();
        // The animation style is set on the window attributes before show(), so it applies when
        // the dialog first appears.
        alert.getWindow().getAttributes().windowAnimations = R.style.DialogUpDownAnimation;
        alert.show();
        
        // AlertDialog creates its buttons only when shown, so getButton is called after show() to
        // recolour the negative button.
        Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(mContext.getResources().getColor(R.color.mtr_vinrod));
    }
    
    public void overrideScrollView(LinearLayout layout,
            final LinearLayout expandable) {
        // Returning false lets the click listener below still fire, while the ScrollView is kept
        // from intercepting the tap.
        layout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The scroll view is only known once the map has loaded
                if (mainScrollView != null) {
                    mainScrollView.requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });
        
        layout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Each tap flips the stop list between GONE and VISIBLE; GONE also frees the space
                // the list took up.
                if (expandable.getVisibility() == View.GONE) {
                    expandable.setVisibility(View.VISIBLE);
                } else {
                    expandable.setVisibility(View.GONE);
                }
                
            }
        });
    }
    
}
