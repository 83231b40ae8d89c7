/*
 * Drives the app end to end against the gateway: TripsScreen searches a trip between two stations
 * and a picked row opens TripsMap, whose legs, stops, map lines, tabs and notification dialog are
 * checked; then MapPicker is opened from SokResa, tapped, and followed back into SokResa or on
 * into TripsScreen and TripsMap. Each test starts activities itself and reads the intents they
 * send through nextStarted, so no screen is reached by real navigation.
 */
package mtr.se.reskoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mtr.se.reskoll.utils.Token;
import mtr.se.reskoll.view.models.IntermediateStops;
import mtr.se.reskoll.view.models.Station;
import mtr.se.reskoll.view.models.SubTrips;
import mtr.se.reskoll.view.models.Trips;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** One trip (TripsMap) with its map and notification dialog, and the map picker (MapPicker). */
public class MapsTripTest extends AppTest {

    /** The device's geocoder, answering every point with one two-line address; it keeps the thread it ran on. */
    @Implements(Geocoder.class)
    public static class AddressGeocoder {
        /**
         * Static so the test can read it after the geocoder ran on another thread; each call
         * overwrites it.
         */
        static Thread ranOn;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Records the calling thread so the test can check the lookup ran off the main thread.
            ranOn = Thread.currentThread();
            Address a = new Address(Locale.getDefault());
            a.setAddressLine(0, "Hamngatan 4");
            a.setAddressLine(1, "111 47 Stockholm");
            List<Address> list = new ArrayList<>();
            list.add(a);
            return list;
        }
    }

    Station station(String name) throws Exception {
        // Asks the gateway directly for stations by name with the current token and builds a
        // Station from the first match.
        String reply = post("stations/get", "stationName=" + name + "&token=" + Token.getInstance().TOKEN + "&sig=x");
        return Station.fromJson(new JSONObject(reply).getJSONArray("data").getJSONObject(0));
    }

    /** Searches in TripsScreen and picks the first trip: the intent it sends to TripsMap. */
    Intent pickTrip(String dateTime) throws Exception {
        Intent search = new Intent(app, TripsScreen.class).putExtra("fromStation", station("Ekbacken"))
                .putExtra("toStation", station("Hamnen")).putExtra("dateTime", dateTime);
        TripsScreen screen = start(TripsScreen.class, search);
        TripsTest.loaded(screen);
        ListView list = screen.findViewById(R.id.trips_list);
        // Clicks the list row at position 1; the started intent is the one TripsMap gets.
        list.performItemClick(null, 1, 0);
        Intent picked = nextStarted(screen);
        assertEquals(TripsMap.class.getName(), picked.getComponent().getClassName());
        return picked;
    }

    static List<View> views(View v, List<View> out) {
        // Depth-first, each parent before its children, appending to out and returning it.
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                views(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The texts shown under a view (hidden ones left out). */
    static List<String> texts(View root) {
        List<String> t = new ArrayList<>();
        for (View v : views(root, new ArrayList<>())) {
            // isShown is false when the view or any ancestor is not visible, so collapsed stop
            // rows drop out.
            if (v instanceof TextView && v.isShown()) {
                t.add(((TextView) v).getText().toString());
            }
        }
        return t;
    }

    static GoogleMap map(Activity a) {
        return ((MapFragment) a.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down then an up at the same point 50 ms later: one short tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void assertAt(String coords, LatLng p) {
        // coords is latitude and longitude split by a comma; both must match the point to within
        // 1e-9.
        String[] c = coords.split(",");
        assertEquals(Double.parseDouble(c[0]), p.latitude, 1e-9);
        assertEquals(Double.parseDouble(c[1]), p.longitude, 1e-9);
    }

    @Test
    public void pickedTripShowsLegsStopsDisturbancesAndMap() throws Exception {
        // 86400000 ms is one day, so the search is for tomorrow at 08:00.
        Date day = new Date(System.currentTimeMillis() + 86400000L);
        Intent picked = pickTrip(new SimpleDateFormat("yyyy-MM-dd").format(day) + " 08:00");
        Trips trip = (Trips) picked.getSerializableExtra("tripInfo");
        TripsMap screen = start(TripsMap.class, picked);

        assertEquals(new SimpleDateFormat("EEE dd MMMM yyyy").format(day), text(screen, R.id.tripDate));
        assertEquals(trip.getDeparture().getTime() + " Ekbacken", text(screen, R.id.tripFrom));
        assertEquals(trip.getArrival().getTime() + " Hamnen", text(screen, R.id.tripTo));

        ViewGroup parent = screen.findViewById(R.id.tripsInfoParent);
        List<String> shown = texts(parent);
        List<SubTrips> legs = trip.getSubTrips();
        // More than one leg, so the checks below cover several legs and the map several lines.
        assertTrue(legs.size() > 1);
        for (SubTrips leg : legs) {
            for (String s : new String[] {leg.departure.getTime(), leg.origin, leg.arrival.getTime(), leg.destination,
                    leg.transport.name + "\n" + leg.transport.towards, leg.transport.line}) {
                assertTrue(s + " in " + shown, shown.contains(s));
            }
        }
        // The first leg is line 13, whose disturbance shows below it, with the metro icon.
        assertEquals("MET", legs.get(0).transport.type);
        assertTrue(shown.contains(legs.get(0).disturbanceMessage));
        assertTrue(legs.get(0).disturbanceMessage.startsWith("Förseningar"));
        // Child 2 of the trip info parent is the first leg's row; its first child is the vehicle
        // icon.
        View row = parent.getChildAt(2);
        assertEquals(R.drawable.icon_vehicle_met2x,
                shadowOf(((ImageView) ((ViewGroup) row).getChildAt(0)).getDrawable()).getCreatedFromResId());

        // A tap on the leg shows its stops, a second one hides them.
        List<IntermediateStops> stops = legs.get(0).intermediateStation;
        assertFalse(stops.isEmpty());
        // Stops start hidden, so texts does not list them until the row is clicked.
        assertFalse(texts(parent).contains(stops.get(0).stationName));
        click(row);
        assertTrue(texts(parent).contains(stops.get(0).stationName));
        assertTrue(texts(parent).contains(stops.get(stops.size() - 1).arrive));
        click(row);
        assertFalse(texts(parent).contains(stops.get(0).stationName));

        // Each leg is a line on the map in its colour, from its origin through its stops, with a marker at each end.
        GoogleMap map = map(screen);
        assertEquals(legs.size(), map.getPolylines().size());
        assertEquals(2 * legs.size(), map.getMarkers().size());
        for (int i = 0; i < legs.size(); i++) {
            List<LatLng> points = map.getPolylines().get(i).getPoints();
            // Origin, each intermediate stop, then the destination: three stops give five points.
            assertEquals(legs.get(i).intermediateStation.size() + 2, points.size());
            assertAt(legs.get(i).originCoords, points.get(0));
            assertAt(legs.get(i).destCoords, points.get(points.size() - 1));
        }
        assertEquals(app.getColor(R.color.met_red), map.getPolylines().get(0).getColor());

        // Each tab leaves the trip for its screen.
        Class<?>[] tabs = {Favoriter.class, SokResa.class, Realtid.class, Storningar.class, Mer.class};
        int[] ids = {R.id.fav, R.id.sok, R.id.real, R.id.storn, R.id.mer};
        for (int i = 0; i < ids.length; i++) {
            // nextStarted consumes the intent, so each check sees the activity this click started.
            click(screen.findViewById(ids[i]));
            assertEquals(tabs[i].getName(), nextStarted(screen).getComponent().getClassName());
        }
        // Leaving by a tab finishes the trip screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void notificationDialogListsPushTimesOrSaysLessThanFive() throws Exception {
        Date day = new Date(System.currentTimeMillis() + 86400000L);
        Intent picked = pickTrip(new SimpleDateFormat("yyyy-MM-dd").format(day) + " 08:00");
        TripsMap screen = start(TripsMap.class, picked);
        // The info image opens the push notification dialog.
        click(screen.findViewById(R.id.info_image));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.findViewById(R.id.push_notification_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, with no view to reuse, and its dev_text
            // read.
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.dev_text)).getText().toString());
        }
        String till = " " + app.getString(R.string.minutes_till);
        // Five choices, each a minute count followed by a space and the minutes_till string.
        assertEquals(List.of("5" + till, "10" + till, "15" + till, "30" + till, "60" + till), rows);

        // A trip that leaves within five minutes gets the message instead.
        Trips trip = (Trips) picked.getSerializableExtra("tripInfo");
        // Timestamps are in seconds: now plus 150 is two and a half minutes away, under the
        // five-minute limit.
        trip.getDeparture().setTimestamp((int) (System.currentTimeMillis() / 1000) + 150);
        // putExtras copies the first intent's extras and the later putExtra replaces only
        // tripInfo.
        screen = start(TripsMap.class, new Intent(app, TripsMap.class).putExtras(picked).putExtra("tripInfo", trip));
        click(screen.findViewById(R.id.info_image));
        assertEquals(app.getString(R.string.less_than_five), ShadowToast.getTextOfLatestToast());
        // No new dialog was shown, so the latest is still the one from the first screen.
        assertSame(dialog, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    @Config(shadows = AddressGeocoder.class)
    public void mapTapShowsAddressAndTakesMeThere() throws Exception {
        SokResa sok = start(SokResa.class, null);
        // The map picker field starts MapPicker; this intent is reused for each MapPicker below.
        click(sok.findViewById(R.id.map_picker_field));
        Intent open = nextStarted(sok);
        assertEquals(MapPicker.class.getName(), open.getComponent().getClassName());

        // Without a GPS fix: the tapped point becomes SokResa's destination.
        MapPicker picker = start(MapPicker.class, open);
        ViewGroup mapView = (ViewGroup) picker.getFragmentManager().findFragmentById(R.id.map).getView();
        // The map view must be laid out, or the taps below would hit a zero-size view.
        assertTrue(mapView.getWidth() > 0);
        // The map opens at 59.3294,18.0686, zoom 8; Hamnen (59.3230,18.0960) is 5 dp right and 1 dp down.
        float dp = app.getResources().getDisplayMetrics().density;
        // A second tap moves the one marker and its window there.
        tap(mapView, 10, 10);
        tap(mapView, mapView.getWidth() / 2f + 5 * dp, mapView.getHeight() / 2f + dp);
        // Two taps still leave one child on the map view, the one clicked below.
        assertEquals(1, mapView.getChildCount());
        // A copy of picker for the lambda: picker is reassigned later, and Java lambdas may only
        // capture effectively final locals.
        MapPicker first = picker;
        // The two address lines joined, each followed by a space: Hamngatan 4, space, 111 47
        // Stockholm, space. waitFor idles the looper while the lookup finishes elsewhere.
        waitFor(() -> text(first, R.id.infoWindowAddress).equals("Hamngatan 4 111 47 Stockholm "));
        assertNotSame(Looper.getMainLooper().getThread(), AddressGeocoder.ranOn);
        assertTrue(picker.findViewById(R.id.infoWindowAddress).isShown());
        click(mapView.getChildAt(0));
        Intent next = nextStarted(picker);
        assertEquals(SokResa.class.getName(), next.getComponent().getClassName());
        Station to = (Station) next.getSerializableExtra("toStation");
        // A point from the map comes back as a Station with id -1.
        assertEquals(-1, to.getId());
        String[] at = to.getLatLng().split(",");
        // The tapped point must land within 0.003 degrees of the expected spot.
        assertEquals(59.3239, Double.parseDouble(at[0]), 0.003);
        assertEquals(18.0960, Double.parseDouble(at[1]), 0.003);
        // Choosing the point finishes the picker.
        assertTrue(picker.isFinishing());
        SokResa back = start(SokResa.class, next);
        assertEquals("Map Position", text(back, R.id.to_input));

        // With a fix: TripsScreen plans from the own position to the tapped point.
        picker = start(MapPicker.class, open);
        // The fix arrives after the picker started, so its already registered listener receives
        // it.
        gpsFix(59.3090, 18.0570);
        mapView = (ViewGroup) picker.getFragmentManager().findFragmentById(R.id.map).getView();
        tap(mapView, mapView.getWidth() / 2f + 5 * dp, mapView.getHeight() / 2f + dp);
        click(mapView.getChildAt(0));
        next = nextStarted(picker);
        assertEquals(TripsScreen.class.getName(), next.getComponent().getClassName());
        // The fix 59.3090,18.0570 shows up here as 59.309,18.057.
        assertEquals("59.309,18.057", ((Station) next.getSerializableExtra("fromStation")).getLatLng());
        // The destination matches the point picked on the first run.
        assertEquals(to.getLatLng(), ((Station) next.getSerializableExtra("toStation")).getLatLng());
        TripsScreen trips = start(TripsScreen.class, next);
        TripsTest.loaded(trips);

        // Its trip walks from and to the points, which TripsMap names as MapPicker named them.
        ((ListView) trips.findViewById(R.id.trips_list)).performItemClick(null, 1, 0);
        TripsMap trip = start(TripsMap.class, nextStarted(trips));
        List<String> shown = texts(trip.findViewById(R.id.tripsInfoParent));
        assertTrue(shown.toString(), shown.contains("My Position") && shown.contains("Map Position"));
        assertTrue(text(trip, R.id.tripFrom).endsWith(" My Position"));
        // The first leg's line is drawn in morkgra rather than a transit colour.
        assertEquals(app.getColor(R.color.morkgra), map(trip).getPolylines().get(0).getColor());

        // Back leaves the picker for SokResa, and its GPS updates end with it.
        ActivityController<MapPicker> c = Robolectric.buildActivity(MapPicker.class, open).setup();
        c.get().onBackPressed();
        assertEquals(SokResa.class.getName(), nextStarted(c.get()).getComponent().getClassName());
        c.pause().stop().destroy();
        // Destroying the picker must remove its listener from the location manager.
        assertFalse(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners()
                .contains(c.get().locationListener));
    }
}
