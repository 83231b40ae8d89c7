/*
 * Robolectric tests of the realtime screens: station search, the favourite and history lists, the
 * nearby-by-GPS list, the favourite options screen, the departure pages and the search dialog.
 * Before an activity starts, store writes stations as JSON into the favorites_stations and
 * history_stations preference files. The tests then read the lists back through adapters and
 * through the rows laid out on screen. The unreachable helper switches gateway replies off around
 * one step and always switches them back on, so requests fail with no reply. The departure tests
 * rebuild the activity, once by recreate and once from a parcelled saved state, and check that
 * every page fills again.
 */
package mtr.se.reskoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mtr.se.reskoll.utils.EntryItem;
import mtr.se.reskoll.utils.GsonSingleton;
import mtr.se.reskoll.utils.SectionItem;
import mtr.se.reskoll.view.models.Station;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The realtime jobs: Realtid, StationFavouriteScreen, RealtidTabScreen and RealtidSearchDialog. */
public class RealtidTest extends AppTest {

    /**
     * Fills in a fixed area and coordinate text, so tests name only the id and the station name.
     */
    static Station station(int id, String name) {
        return station(id, name, "Innerstaden", "59.33,18.06");
    }

    void store(String file, String key, Station s) {
        // Serialises with the shared Gson instance under the given key. commit writes
        // synchronously, so the entry is in place before the next activity start reads the file.
        app.getSharedPreferences(file, 0).edit().putString(key, GsonSingleton.getInstance().toJson(s)).commit();
    }

    static List<String> names(ListView list) {
        List<String> n = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // A list with no adapter yet gives an empty list, so empty states compare equal to
        // List.of().
        for (int i = 0; a != null && i < a.getCount(); i++) {
            n.add(((Station) a.getItem(i)).getName());
        }
        return n;
    }

    /** The row on screen, once the list has laid it out. */
    static View row(ListView list, int i) {
        // getChildAt counts only laid-out children, so index i matches adapter position i only
        // while the list is scrolled to its top.
        waitFor(() -> list.getChildCount() > i);
        return list.getChildAt(i);
    }

    static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** Runs a step whose requests go to a closed loopback port (no reply at all), and lets them fail. */
    void unreachable(Runnable step) throws Exception {
        gatewayReplies(false);
        try {
            step.run();
            // Finishing the requests and idling the main looper lets their failure callbacks run
            // while replies are still off; the finally block restores replies even if the step
            // throws.
            finishRequests();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            gatewayReplies(true);
        }
    }

    @Test
    public void typingListsMatchingStationsAndAPickOpensDeparturesAndHistory() {
        Realtid r = start(Realtid.class, null);
        ((EditText) r.findViewById(R.id.searchText)).setText("st");
        ListView list = r.findViewById(R.id.searchList);
        waitFor(() -> list.getAdapter() != null);
        assertTrue(names(list).contains("Stortorget"));
        for (String n : names(list)) {
            assertTrue(n, n.toLowerCase().startsWith("st"));
        }
        int pick = names(list).indexOf("Stortorget");
        // Picking Stortorget must open departures for station id 2 and put the station into the
        // recent list.
        list.performItemClick(row(list, pick), pick, 0);
        Intent next = nextStarted(r);
        assertEquals(RealtidTabScreen.class.getName(), next.getComponent().getClassName());
        assertEquals(2, ((Station) next.getSerializableExtra("station")).getId());
        ListView history = r.findViewById(R.id.history_stations_only_list);
        assertEquals(List.of("Stortorget"), names(history));
        // The history was empty at start: its rows still open departures, and a second pick gets a row too.
        history.performItemClick(row(history, 0), 0, 0);
        assertEquals(2, ((Station) nextStarted(r).getSerializableExtra("station")).getId());
        ((EditText) r.findViewById(R.id.searchText)).setText("hamn");
        waitFor(() -> names(list).equals(List.of("Hamnen")));
        list.performItemClick(row(list, 0), 0, 0);
        // The later pick comes first. Row 1's own name view must show Stortorget, so each row is
        // bound to its own station.
        assertEquals(List.of("Hamnen", "Stortorget"), names(history));
        assertEquals("Stortorget", ((TextView) row(history, 1).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void searchAndNearbyRequestsThatGetNoReplyWithTheNetworkUpLeaveTheScreenAsItWas() throws Exception {
        Realtid r = start(Realtid.class, null);
        EditText search = r.findViewById(R.id.searchText);
        // The search text is set and then cleared, and a GPS fix arrives, all while the gateway
        // never replies. Afterwards there is still no search adapter, the GPS loading text stays
        // visible and no toast has been shown.
        unreachable(() -> {
            search.setText("st");
            search.setText("");
            gpsFix(59.3301, 18.0601);
        });
        assertNull(((ListView) r.findViewById(R.id.searchList)).getAdapter());
        assertEquals(View.VISIBLE, shown(r, R.id.gps_loading_text));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouriteAndRecentStationsShowEachWithItsEmptyState() {
        Realtid r = start(Realtid.class, null);
        assertEquals(View.VISIBLE, shown(r, R.id.favoriter_placeholder_text_bold));
        assertEquals(View.VISIBLE, shown(r, R.id.favoriter_icon_star));
        assertEquals(List.of(), names(r.findViewById(R.id.favorites_stations_only_list)));
        assertEquals(List.of(), names(r.findViewById(R.id.history_stations_only_list)));

        // Favourites and history are keyed by plain strings; the screen is started again after
        // these writes so it reads them.
        store("favorites_stations", "1", station(1, "Centralen"));
        store("history_stations", "1", station(2, "Stortorget"));
        store("history_stations", "2", station(6, "Hamnen"));
        // Entries that are no station (id 0, a picked address) stay out of both lists.
        store("favorites_stations", "0", station(0, "Adress"));
        store("history_stations", "3", station(0, "Adress"));
        r = start(Realtid.class, null);
        assertEquals(View.GONE, shown(r, R.id.favoriter_placeholder_text_bold));
        assertEquals(View.GONE, shown(r, R.id.favoriter_icon_star));
        assertEquals(List.of("Centralen"), names(r.findViewById(R.id.favorites_stations_only_list)));
        assertEquals(List.of("Hamnen", "Stortorget"), names(r.findViewById(R.id.history_stations_only_list)));
    }

    @Test
    public void aGpsFixListsNearbyStations() {
        Realtid r = start(Realtid.class, null);
        // The fix lies next to Centralen, which must top the nearby list; the loading text and the
        // GPS placeholder then hide.
        gpsFix(59.3301, 18.0601);
        ListView gps = r.findViewById(R.id.gps_list);
        waitFor(() -> gps.getAdapter() != null && gps.getAdapter().getCount() > 0);
        assertEquals("Centralen", names(gps).get(0));
        assertEquals(View.GONE, shown(r, R.id.gps_loading_text));
        assertEquals(View.GONE, shown(r, R.id.favoriter_placeholder_text_bold_gps));
    }

    @Test
    public void withGpsOffThePlaceholderLeadsToTheLocationSettings() {
        // Location is switched off before start, so the screen sees it off as it is created. Each
        // of the three placeholder views must open the location settings.
        gpsOff();
        Realtid r = start(Realtid.class, null);
        assertEquals(View.GONE, shown(r, R.id.gps_loading_text));
        for (int id : new int[] {R.id.favoriter_icon_location, R.id.favoriter_placeholder_text_bold_gps,
                R.id.favoriter_placeholder_text2}) {
            assertEquals(View.VISIBLE, shown(r, id));
            click(r.findViewById(id));
            assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", nextStarted(r).getAction());
        }
    }

    @Test
    public void theStarAddsAndRemovesAFavouriteAndBothListsFollow() {
        store("history_stations", "1", station(1, "Centralen"));
        Realtid r = start(Realtid.class, null);
        ListView favs = r.findViewById(R.id.favorites_stations_only_list);
        ListView history = r.findViewById(R.id.history_stations_only_list);

        // Starring the history row adds it to the favourites list, hides the empty state and
        // stores key 1, the station's id.
        click(row(history, 0).findViewById(R.id.fav_icon));
        assertEquals(List.of("Centralen"), names(favs));
        assertEquals(View.GONE, shown(r, R.id.favoriter_placeholder_text_bold));
        assertTrue(app.getSharedPreferences("favorites_stations", 0).contains("1"));

        // Unstarring from the favourites list removes the entry and brings the empty state back;
        // the history row stays.
        click(row(favs, 0).findViewById(R.id.fav_icon));
        assertEquals(List.of(), names(favs));
        assertEquals(View.VISIBLE, shown(r, R.id.favoriter_placeholder_text_bold));
        assertFalse(app.getSharedPreferences("favorites_stations", 0).contains("1"));
        assertEquals(List.of("Centralen"), names(history));
    }

    @Test
    public void afterAnUnstarTheRowThatMovesUpShowsItsOwnStar() {
        store("favorites_stations", "1", station(1, "Centralen"));
        store("favorites_stations", "2", station(2, "Stortorget"));
        Realtid r = start(Realtid.class, null);
        ListView favs = r.findViewById(R.id.favorites_stations_only_list);
        // Row 0 holds Stortorget, since Centralen is the one left. The row that moves up to
        // position 0 must then show the active star for its own station.
        click(row(favs, 0).findViewById(R.id.fav_icon));
        waitFor(() -> favs.getChildCount() == 1);
        assertEquals(List.of("Centralen"), names(favs));
        ImageView star = row(favs, 0).findViewById(R.id.fav_icon);
        assertEquals(R.drawable.icon_popup_star_active3x, shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theOptionsIconOpensStationFavouriteScreenWhichTogglesTheFavouriteAndOpensDepartures() {
        store("history_stations", "1", station(1, "Centralen"));
        Realtid r = start(Realtid.class, null);
        // The options icon on a history row opens StationFavouriteScreen and finishes Realtid.
        click(row(r.findViewById(R.id.history_stations_only_list), 0).findViewById(R.id.optionsIconStation));
        Intent options = nextStarted(r);
        assertEquals(StationFavouriteScreen.class.getName(), options.getComponent().getClassName());
        assertTrue(r.isFinishing());

        StationFavouriteScreen s = start(StationFavouriteScreen.class, options);
        assertEquals("Centralen", ((TextView) s.findViewById(R.id.favorite_station)).getText().toString());
        // The label reads as an add action while the station is not a favourite. Adding stores it,
        // finishes the screen and starts Realtid again.
        assertEquals("Lägg till i favoriter", ((TextView) s.findViewById(R.id.favourite_add_favourite)).getText().toString());
        click(s.findViewById(R.id.favourite_add_favourite));
        assertTrue(app.getSharedPreferences("favorites_stations", 0).contains("1"));
        assertTrue(s.isFinishing());
        assertEquals(Realtid.class.getName(), nextStarted(s).getComponent().getClassName());

        // The screen is started again with the same intent, so it reads the favourite state
        // afresh; the label now reads Ta bort.
        s = start(StationFavouriteScreen.class, options);
        assertEquals("Ta bort", ((TextView) s.findViewById(R.id.favourite_add_favourite)).getText().toString());
        click(s.findViewById(R.id.real_tid_button));
        Intent departures = nextStarted(s);
        assertEquals(RealtidTabScreen.class.getName(), departures.getComponent().getClassName());
        assertEquals(1, ((Station) departures.getSerializableExtra("station")).getId());
        click(s.findViewById(R.id.favourite_add_favourite));
        assertFalse(app.getSharedPreferences("favorites_stations", 0).contains("1"));
    }

    ViewPager departures(Station s) {
        RealtidTabScreen t = start(RealtidTabScreen.class, new Intent().putExtra("station", s));
        ViewPager pager = t.findViewById(R.id.pager);
        // A set adapter marks that the departures have loaded.
        waitFor(() -> pager.getAdapter() != null);
        return pager;
    }

    static List<String> titles(ViewPager pager) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            t.add(pager.getAdapter().getPageTitle(i).toString());
        }
        return t;
    }

    @Test
    public void aStationOpensAPagePerTransportTypeWithMetroGroupedByLineGroupAndPlatform() throws Exception {
        ViewPager pager = departures(station(1, "Centralen"));
        // Station 1 must have four pages, in this order: train, tram, metro and bus.
        assertEquals(List.of(app.getString(R.string.train), app.getString(R.string.tram), app.getString(R.string.metro),
                app.getString(R.string.bus)), titles(pager));
        pager.setCurrentItem(2);
        ListView metro = pager.getRootView().findViewById(R.id.metroList);
        waitFor(() -> metro.getChildCount() > 1);
        ListAdapter a = metro.getAdapter();
        String colour = null;
        List<String> sections = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) instanceof SectionItem) {
                String title = ((SectionItem) a.getItem(i)).title;
                sections.add(title);
                // Each section title sets the colour its entries must have, by the start of the
                // line name: Röda gives red, Gröna gives green, and anything else gives blue. That
                // colour holds until the next section.
                colour = title.startsWith("Röda") ? "red" : title.startsWith("Gröna") ? "green" : "blue";
            } else {
                assertEquals(colour, ((EntryItem) a.getItem(i)).circleColor);
            }
        }
        assertTrue(sections.toString(), sections.containsAll(List.of("Röda linjen, plattform 1",
                "Röda linjen, plattform 2", "Gröna linjen, plattform 1", "Blå linjen, plattform 2")));
        // Child 1 is the first entry under the opening section header, taking adapter item 0 as a
        // section. Its row views must show that EntryItem's fields.
        View first = metro.getChildAt(1);
        EntryItem e = (EntryItem) a.getItem(1);
        assertEquals(e.circleText, ((TextView) first.findViewById(R.id.circle)).getText().toString());
        assertEquals(e.lineText, ((TextView) first.findViewById(R.id.line_text)).getText().toString());
        assertEquals(e.restid, ((TextView) first.findViewById(R.id.restid)).getText().toString());

        // Only pendeltåg and buss stop at station 56.
        assertEquals(List.of(app.getString(R.string.train), app.getString(R.string.bus)),
                titles(departures(station(56, "Sandvik"))));

        // A station the gateway does not know: its error is shown and no pages.
        RealtidTabScreen t = start(RealtidTabScreen.class, new Intent().putExtra("station", station(999, "Okänd")));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // For an unknown station, the toast must begin with "0 -- " and the pager gets no adapter.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("0 -- "));
        assertNull(((ViewPager) t.findViewById(R.id.pager)).getAdapter());

        // No reply at all (a timeout, no network): the no-connection text and no pages.
        RealtidTabScreen[] u = new RealtidTabScreen[1];
        // An array cell holds the activity, since the lambda cannot assign a local variable.
        unreachable(() -> u[0] = start(RealtidTabScreen.class, new Intent().putExtra("station", station(1, "Centralen"))));
        assertEquals(app.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        assertNull(((ViewPager) u[0].findViewById(R.id.pager)).getAdapter());
    }

    /** Waits for Centralen's four departures pages and shows each, which must list departures. */
    static void everyPageFilled(RealtidTabScreen t) {
        ViewPager pager = t.findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter() != null);
        // Shows pages 3 down to 0 without animation. Each fragment is found by the tag
        // FragmentPagerAdapter gives it, android:switcher:<pager id>:<position>. Page 2 uses
        // metroList, and the others use vehicleList.
        for (int i = 3; i >= 0; i--) {
            pager.setCurrentItem(i, false);
            Fragment f = t.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
            ListView list = f.getView().findViewById(i == 2 ? R.id.metroList : R.id.vehicleList);
            assertTrue(titles(pager).get(i), list.getAdapter().getCount() > 0);
        }
    }

    @Test
    public void everyDeparturesPageKeepsItsDeparturesAfterARotationAndAProcessRestore() {
        Intent intent = new Intent().putExtra("station", station(1, "Centralen"));
        ActivityController<RealtidTabScreen> c = Robolectric.buildActivity(RealtidTabScreen.class, intent).setup();
        everyPageFilled(c.get());
        // recreate rebuilds the activity as a configuration change does; every page must list
        // departures again.
        c.recreate();
        everyPageFilled(c.get());
        Bundle state = new Bundle();
        c.saveInstanceState(state).pause().stop().destroy();
        // The saved bundle goes into a Parcel and is read back, as after the process dies, so
        // every saved value must survive parcelling. The class loader lets a Station in the bundle
        // be read back.
        Parcel p = Parcel.obtain();
        p.writeBundle(state);
        p.setDataPosition(0);
        everyPageFilled(Robolectric.buildActivity(RealtidTabScreen.class, intent)
                .setup(p.readBundle(getClass().getClassLoader())).get());
    }

    @Test
    public void realtidSearchDialogListsTypedMatchesAndAPickReachesItsListenerAndTheHistory() {
        store("history_stations", "1", station(2, "Stortorget"));
        Realtid r = start(Realtid.class, null);
        Station[] picked = new Station[1];
        // The listener records the pick in an array cell. The 0 and the screen's favourites
        // adapter are passed on unchanged.
        RealtidSearchDialog d = new RealtidSearchDialog(r, s -> picked[0] = s, 0, r.adapter_favorites);
        d.show();
        ((EditText) d.findViewById(R.id.searchText)).setText("cent");
        ListView list = d.findViewById(R.id.searchList);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(List.of("Centralen"), names(list));
        list.performItemClick(row(list, 0), 0, 0);
        assertEquals("Centralen", picked[0].getName());
        // A pick reaches the listener and closes the dialog.
        assertFalse(d.isShowing());
        // Centralen's id is the key of the older entry, which stays.
        assertEquals(List.of("Centralen", "Stortorget"), names(r.findViewById(R.id.history_stations_only_list)));
    }
}
