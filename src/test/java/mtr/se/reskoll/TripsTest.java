/*
 * Checks trip results, trip options and the favourites tab by seeding SharedPreferences with trip
 * strings built like the app's, and by reading the intents the screens start. For replies that are
 * empty, odd or missing, answer uses reflection to swap MTRClient's static client for one that
 * sends chosen calls to a local HttpServer or to a refused port, and gatewayBack restores the
 * client after each test. loaded waits until the loading view is gone and every leg has its
 * intermediate stops, which come from a separate call.
 */
package mtr.se.reskoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mtr.se.reskoll.adapters.TripsAdapter;
import mtr.se.reskoll.rest.MTRClient;
import mtr.se.reskoll.utils.GsonSingleton;
import mtr.se.reskoll.utils.Token;
import mtr.se.reskoll.view.models.IntermediateStops;
import mtr.se.reskoll.view.models.Station;
import mtr.se.reskoll.view.models.SubTrips;
import mtr.se.reskoll.view.models.Trips;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Trip results (TripsScreen), trip options (HistoryItemScreen) and the favourites tab (Favoriter). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripsTest extends AppTest {

    /**
     * Fixed stations reused across tests, with ids 1, 14 and 6.
     */
    static final Station CENTRALEN = station(1, "Centralen", "Innerstaden", "59.3300,18.0600");
    static final Station FURUDAL = station(14, "Furudal", "Norrmark", "59.3546,18.1036");
    static final Station HAMNEN = station(6, "Hamnen", "Hamnstaden", "59.3230,18.0960");

    /** A trip as SokResa, HistoryItemScreen and Favoriter store it after their prefix. */
    static String trip(Station from, Station to) {
        // Callers add "#via" plus JSON for a via station, and favourites put a "#n" key in front.
        return "#from" + GsonSingleton.getInstance().toJson(from) + "#to" + GsonSingleton.getInstance().toJson(to);
    }

    /**
     * The extras TripsScreen reads: a fixed date-time, departure rather than arrival, and no
     * alternatives.
     */
    static Intent search(Station from, Station to) {
        Intent i = new Intent().putExtra("fromStation", from).putExtra("toStation", to)
                .putExtra("dateTime", "2026-12-17 08:00").putExtra("arrival", false).putExtra("alternative", false);
        return i;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static TripsScreen loaded(TripsScreen t) {
        // tripObj must already be set, or stream() throws; a leg whose stops call failed must
        // still get a non-null list for the wait to end.
        waitFor(() -> t.findViewById(R.id.dummyview).getVisibility() == View.GONE && t.tripObj.stream()
                .allMatch(x -> x.subTrips.stream().allMatch(s -> s.intermediateStation != null)));
        return t;
    }

    static ListView trips(TripsScreen t) {
        return t.findViewById(R.id.trips_list);
    }

    /** Replies of the test's own to these calls: an HTTP 200 body, or (null) a refused connection. */
    final Map<String, String> replies = new HashMap<>();
    /**
     * The original client, kept so it can be restored and so its thread pool can be shared.
     */
    AsyncHttpClient gateway;
    /**
     * Created on the first answer and reused by later ones.
     */
    HttpServer server;

    void answer(String call, String body) throws Exception {
        // The reply is stored before the early return, so later answers change what a running
        // server sends, because the map is read on each request.
        replies.put(call, body);
        if (server != null) {
            return;
        }
        // Port 0 lets the system pick a free loopback port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The path without its leading slash is the call name, as "/trips/get" gives
            // "trips/get"; only calls with a non-null reply are sent here.
            byte[] b = replies.get(ex.getRequestURI().getPath().substring(1)).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        // "client" is a private static field, so it is read and written with a null instance.
        Field f = MTRClient.class.getDeclaredField("client");
        f.setAccessible(true);
        gateway = (AsyncHttpClient) f.get(null);
        AsyncHttpClient c = new AsyncHttpClient() {
            @Override
            public RequestHandle post(String url, RequestParams p, ResponseHandlerInterface h) {
                // The call name is the part after "/latest/", whose 8 characters are skipped, so
                // ".../latest/trips/get" gives "trips/get".
                String call = url.substring(url.indexOf("/latest/") + 8);
                // An unmapped call keeps its URL, a call mapped to null goes to port 1 and is
                // refused, and any other call goes to the local server under the same path.
                return super.post(!replies.containsKey(call) ? url : replies.get(call) == null
                        ? "http://127.0.0.1:1/" : "http://127.0.0.1:" + server.getAddress().getPort() + "/" + call, p, h);
            }
        };
        // No retries, so a refused call fails on its first attempt.
        c.setMaxRetriesAndTimeout(0, 0);
        c.setThreadPool(gateway.getThreadPool());
        f.set(null, c);
    }

    @After
    public void gatewayBack() throws Exception {
        // Restores the client only if answer replaced it.
        if (server != null) {
            Field f = MTRClient.class.getDeclaredField("client");
            f.setAccessible(true);
            f.set(null, gateway);
            server.stop(0);
        }
    }

    /** Runs the main looper long enough for the replies to what was sent to be handled. */
    static void settle() {
        // Keeps the looper running for 1.5 s of wall-clock time.
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void tripsShowLegsAndStopsPageEarlierAndLaterAndOpenOne() throws Exception {
        // One's own position has id -1 and is searched by coordinates.
        Station me = station(-1, "Min position", null, "59.3310,18.0610");
        TripsScreen t = loaded(start(TripsScreen.class, search(me, FURUDAL)));
        // The same search posted directly gives the summary that the first row should show.
        JSONObject reply = new JSONObject(post("trips/get", "fromStationCoords=59.3310,18.0610&toStationId=14"
                + "&canUseAltPickupPoint=0&travelDate=2026-12-17&travelTime=08:00&sig=s&token=" + Token.getInstance().TOKEN));
        JSONObject summary = reply.getJSONObject("data").getJSONArray("trips").getJSONObject(0).getJSONObject("summary");
        ListView list = trips(t);
        ListAdapter a = list.getAdapter();
        assertEquals(3 + 2, a.getCount());  // header, three trips, footer
        View row = a.getView(1, null, list);
        assertEquals(summary.getJSONObject("departure").getString("time"), text(row, R.id.departTime));
        assertEquals(summary.getJSONObject("arrival").getString("time"), text(row, R.id.arriveTime));
        // Only the minutes are used, which matches formatRestid's output only when the hour part
        // is 0.
        String[] d = summary.getString("duration").split(":");
        assertEquals("Restid " + Integer.parseInt(d[1]) + "min", text(row, R.id.tripDuration));
        // legs: a walk to Centralen, then metro 13 in its red circle
        ViewGroup legs = (ViewGroup) ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1);
        assertEquals(t.getDrawable(R.drawable.icon_vehicle_wlk2x).getConstantState(),
                ((ImageView) legs.getChildAt(0)).getDrawable().getConstantState());
        ViewGroup box = (ViewGroup) legs.getChildAt(2);
        assertEquals(t.getDrawable(R.drawable.icon_vehicle_met2x).getConstantState(),
                ((ImageView) box.getChildAt(0)).getDrawable().getConstantState());
        TextView line = (TextView) box.getChildAt(1);
        assertEquals("13", line.getText().toString());
        assertEquals(t.getDrawable(R.drawable.met_red_circle).getConstantState(), line.getBackground().getConstantState());
        screenshot(t.getWindow().getDecorView(), "trips");

        // later and earlier pages
        String first = ((Trips) a.getItem(1)).getDeparture().getTime();
        // The footer is the last item and loads later trips.
        click(a.getView(a.getCount() - 1, null, list));
        loaded(t);
        String later = ((Trips) a.getItem(1)).getDeparture().getTime();
        assertTrue(later.compareTo(first) > 0);
        click(a.getView(0, null, list));
        loaded(t);
        // The header is tapped twice, and only after both taps are departures earlier than the
        // first page's; comparing the times as strings works because they are zero-padded.
        click(a.getView(0, null, list));
        loaded(t);
        assertTrue(((Trips) a.getItem(1)).getDeparture().getTime().compareTo(first) < 0);

        // a trip opens TripsMap with its legs and their intermediate stops
        list.performItemClick(a.getView(2, null, list), 2, 0);
        Intent next = nextStarted(t);
        assertEquals(TripsMap.class.getName(), next.getComponent().getClassName());
        Trips opened = (Trips) next.getSerializableExtra("tripInfo");
        SubTrips metro = opened.getSubTrips().get(1);
        List<String> stops = new ArrayList<>();
        for (IntermediateStops s : metro.intermediateStation) {
            stops.add(s.stationName);
        }
        assertEquals(List.of("Östra station", "Lärkängen"), stops);
        assertEquals("Furudal", ((Station) next.getSerializableExtra("toStation")).getName());
    }

    /** HistoryItemScreen as the options icon of SokResa's recent trip opens it. */
    HistoryItemScreen options(SokResa s) {
        ListView recent = s.findViewById(R.id.history_list);
        // The options icon of row 0 of the recent trips.
        click(recent.getAdapter().getView(0, null, recent).findViewById(R.id.optionsIcon));
        return start(HistoryItemScreen.class, nextStarted(s));
    }

    @Test
    public void recentTripOptionsAddAndRemoveFavouriteSearchFillAndBack() throws Exception {
        // A recent trip stored under key "1", with a via station.
        app.getSharedPreferences("reskoll_storage", 0).edit()
                .putString("1", trip(CENTRALEN, FURUDAL) + "#via" + GsonSingleton.getInstance().toJson(HAMNEN)).commit();
        HistoryItemScreen h = options(start(SokResa.class, null));
        assertEquals("Centralen", text(h, R.id.departStat));
        // The delete icon is hidden because this trip is not yet a favourite.
        assertEquals(View.GONE, h.findViewById(R.id.favourite_delete_icon).getVisibility());
        screenshot(h.getWindow().getDecorView(), "history_item");
        // The third button adds the trip to the favourites and goes back to SokResa.
        click(h.findViewById(R.id.third_button));
        assertEquals(1, app.getSharedPreferences("reskoll_favorites", 0).getAll().size());
        assertEquals(SokResa.class.getName(), nextStarted(h).getComponent().getClassName());

        h = options(start(SokResa.class, null));
        // Now that the trip is a favourite, the same button removes it.
        assertEquals("Ta bort från favorite", text(h, R.id.third_button));
        assertEquals(View.GONE, h.findViewById(R.id.historyAddFavouriteIcon).getVisibility());
        click(h.findViewById(R.id.third_button));
        assertTrue(app.getSharedPreferences("reskoll_favorites", 0).getAll().isEmpty());
        assertEquals(SokResa.class.getName(), nextStarted(h).getComponent().getClassName());

        h = options(start(SokResa.class, null));
        click(h.findViewById(R.id.historySearch));
        Intent search = nextStarted(h);
        assertEquals(TripsScreen.class.getName(), search.getComponent().getClassName());
        assertEquals(14, ((Station) search.getSerializableExtra("toStation")).getId());
        TripsScreen t = loaded(start(TripsScreen.class, search));
        assertFalse(t.tripObj.isEmpty());
        // The via station makes every returned trip have a leg starting at Hamnen.
        assertTrue(t.tripObj.stream().allMatch(x -> x.subTrips.stream().anyMatch(l -> l.origin.equals("Hamnen"))));

        // h is still the options screen that started the search.
        click(h.findViewById(R.id.historyFillInputs));
        Intent fill = nextStarted(h);
        assertEquals(SokResa.class.getName(), fill.getComponent().getClassName());
        SokResa filled = start(SokResa.class, fill);
        // Filling the inputs sets both station objects on the new SokResa.
        assertEquals(1, filled.fromStationObj.getId());
        assertEquals(14, filled.toStationObj.getId());

        h = options(start(SokResa.class, null));
        click(h.findViewById(R.id.back_button_history_item));
        assertEquals(SokResa.class.getName(), nextStarted(h).getComponent().getClassName());
        assertTrue(h.isFinishing());
    }

    @Test
    public void favouritesListTripsAndStationsAndShowTheEmptyState() throws Exception {
        Favoriter f = start(Favoriter.class, null);
        assertEquals(View.VISIBLE, f.findViewById(R.id.fav_link).getVisibility());
        // With nothing saved, the link to search is shown and the trip header is hidden.
        assertEquals(View.GONE, f.findViewById(R.id.trip_header).getVisibility());
        screenshot(f.getWindow().getDecorView(), "favoriter_empty");
        click(f.findViewById(R.id.fav_link));
        assertEquals(SokResa.class.getName(), nextStarted(f).getComponent().getClassName());

        // The favourite's key is "#5" and its value repeats that prefix in front of the trip.
        app.getSharedPreferences("reskoll_favorites", 0).edit().putString("#5", "#5" + trip(CENTRALEN, FURUDAL)).commit();
        app.getSharedPreferences("favorites_stations", 0).edit()
                .putString("6", GsonSingleton.getInstance().toJson(HAMNEN)).commit();
        f = start(Favoriter.class, null);
        assertEquals(View.GONE, f.findViewById(R.id.fav_link).getVisibility());
        ListView trips = f.findViewById(R.id.favorites_list);
        View row = trips.getAdapter().getView(0, null, trips);
        assertEquals("Centralen", text(row, R.id.departStation));
        assertEquals("Furudal", text(row, R.id.arrivalStation));
        screenshot(f.getWindow().getDecorView(), "favoriter");
        trips.performItemClick(row, 0, 0);
        Intent search = nextStarted(f);
        assertEquals(TripsScreen.class.getName(), search.getComponent().getClassName());
        assertEquals(1, ((Station) search.getSerializableExtra("fromStation")).getId());

        ListView stations = f.findViewById(R.id.favorites_stations_only_list);
        // With no GPS fix, a favourite station opens SokResa as the to-station and sets no
        // from-station.
        stations.performItemClick(stations.getAdapter().getView(0, null, stations), 0, 0);
        Intent sok = nextStarted(f);
        assertEquals(SokResa.class.getName(), sok.getComponent().getClassName());
        assertEquals("Hamnen", ((Station) sok.getSerializableExtra("toStation")).getName());
        assertEquals(null, sok.getSerializableExtra("fromStation"));

        f = start(Favoriter.class, null);
        // With a fix, the from-station becomes one's own position, id -1, at the fix's
        // coordinates.
        gpsFix(59.331, 18.061);
        stations = f.findViewById(R.id.favorites_stations_only_list);
        stations.performItemClick(stations.getAdapter().getView(0, null, stations), 0, 0);
        Station from = (Station) nextStarted(f).getSerializableExtra("fromStation");
        assertEquals(-1, from.getId());
        assertEquals("59.331,18.061", from.getLatLng());

        // the favourite trip's options remove it, and the tab shows its empty state again
        trips = f.findViewById(R.id.favorites_list);
        click(trips.getAdapter().getView(0, null, trips).findViewById(R.id.optionsIcon));
        HistoryItemScreen h = start(HistoryItemScreen.class, nextStarted(f));
        assertEquals("Ta bort från favorite", text(h, R.id.third_button));
        click(h.findViewById(R.id.third_button));
        // The favourite stations are cleared too, so both lists are empty and paragraph1 can show.
        app.getSharedPreferences("favorites_stations", 0).edit().clear().commit();
        f = start(Favoriter.class, nextStarted(h));
        assertEquals(View.VISIBLE, f.findViewById(R.id.paragraph1).getVisibility());
    }

    @Test
    public void durationTextAndFavouriteCheckBeyondFive() {
        // The empty adapter exists only to call formatRestid.
        TripsAdapter a = new TripsAdapter(app, R.layout.trip_list_item, new ArrayList<>());
        // Hours are dropped when they are 0 and have no leading zero otherwise, and minutes keep
        // no padding: "1:05" gives "1h 5min".
        assertEquals("7min", a.formatRestid("0:07"));
        assertEquals("1h 5min", a.formatRestid("1:05"));
        assertEquals("10h 5min", a.formatRestid("10:05"));

        // a trip is known as a favourite however many favourites there are
        Station[] s = {CENTRALEN, FURUDAL, HAMNEN, station(2, "Stortorget", "Innerstaden", "59.3255,18.0720")};
        List<String> saved = new ArrayList<>();
        for (int i = 0; i < s.length; i++) {
            for (int j = 0; j < s.length; j++) {
                // Of the 12 ordered pairs of four stations, the first 7 are saved under keys "#1"
                // to "#7", which is more than five.
                if (i != j && saved.size() < 7) {
                    saved.add(trip(s[i], s[j]));
                    app.getSharedPreferences("reskoll_favorites", 0).edit()
                            .putString("#" + saved.size(), "#" + saved.size() + trip(s[i], s[j])).commit();
                }
            }
        }
        for (String trip : saved) {
            // Only tripString differs between these intents, so the remove text depends on
            // matching it against the saved favourites.
            Intent i = new Intent().putExtra("history_favourites", "history").putExtra("tripString", trip)
                    .putExtra("key", "").putExtra("fromStation", CENTRALEN).putExtra("toStation", FURUDAL)
                    .putExtra("class_name", "SokResa");
            assertEquals(trip, "Ta bort från favorite", text(start(HistoryItemScreen.class, i), R.id.third_button));
        }
    }

    @Test
    public void favouriteTripSearchesThroughItsVia() {
        // A favourite trip with a via station.
        app.getSharedPreferences("reskoll_favorites", 0).edit().putString("#5",
                "#5" + trip(CENTRALEN, FURUDAL) + "#via" + GsonSingleton.getInstance().toJson(HAMNEN)).commit();
        Favoriter f = start(Favoriter.class, null);
        ListView trips = f.findViewById(R.id.favorites_list);
        trips.performItemClick(trips.getAdapter().getView(0, null, trips), 0, 0);
        Intent search = nextStarted(f);
        assertEquals(14, ((Station) search.getSerializableExtra("toStation")).getId());
        // The tap sends the via station on with the search.
        assertEquals(6, ((Station) search.getSerializableExtra("viaStation")).getId());
    }

    @Test
    public void tripsScreenBearsRepliesWithoutTripsStopsOrBody() throws Exception {
        // no trips: an empty list
        answer("trips/get", "{\"status\":0}");
        TripsScreen t = loaded(start(TripsScreen.class, search(CENTRALEN, FURUDAL)));
        // A count of 2 means only the header and footer are listed.
        assertEquals(2, trips(t).getAdapter().getCount());
        // no reply: the screen stays and says so
        answer("trips/get", null);
        t = start(TripsScreen.class, search(CENTRALEN, FURUDAL));
        settle();
        assertFalse(t.isFinishing());
        assertEquals(t.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        // Later starts use the real trip search again.
        replies.remove("trips/get");

        // a page without trips empties the list
        answer("trips/paginated/get", "{\"status\":1,\"data\":{\"totalTrips\":0,"
                + "\"pagination\":{\"next\":\"n\",\"prev\":\"p\"},\"trips\":[]}}");
        t = loaded(start(TripsScreen.class, search(CENTRALEN, FURUDAL)));
        ListView list = trips(t);
        click(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list));
        loaded(t);
        assertEquals(2, list.getAdapter().getCount());

        // stops that come with status 0 or not at all: trips without stops, which open
        answer("trips/intermediate/get", "{\"status\":0}");
        t = loaded(start(TripsScreen.class, search(CENTRALEN, FURUDAL)));
        assertTrue(t.tripObj.get(0).subTrips.get(0).intermediateStation.isEmpty());
        // With a refused stops call the screen still loads, and a trip still opens TripsMap.
        answer("trips/intermediate/get", null);
        t = loaded(start(TripsScreen.class, search(CENTRALEN, FURUDAL)));
        list = trips(t);
        list.performItemClick(null, 1, 0);
        assertEquals(TripsMap.class.getName(), nextStarted(t).getComponent().getClassName());

        // a via station without an id closes the screen and sends no search
        Station own = station(-1, "Min Position", null, "59.33,18.06");
        // One's own position, id -1, given as the via station.
        t = start(TripsScreen.class, search(CENTRALEN, FURUDAL).putExtra("viaStation", own));
        settle();
        assertTrue(t.isFinishing());
        // No search was made, so tripObj was never set.
        assertNull(t.tripObj);
    }
}
