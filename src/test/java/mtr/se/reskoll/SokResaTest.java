/*
 * Drives the SokResa trip-search screen under Robolectric as a user would, and checks the Intent
 * extras it hands to TripsScreen. The helpers chain together: open taps a field and returns the
 * station dialog it shows, tap waits until a list has enough rows before clicking one, type
 * combines the two to pick the first match, and search presses the search button and returns the
 * extras of the activity it started. Favourite stations, recent stations and stored trips persist
 * in SharedPreferences, so later steps in a test read what earlier steps wrote.
 */
package mtr.se.reskoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import mtr.se.reskoll.utils.HelperMethods;
import mtr.se.reskoll.view.models.Station;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class SokResaTest extends AppTest {

    /**
     * The field tap must be what showed the latest dialog, because the cast to SearchCustomDialog
     * throws ClassCastException for any other dialog type.
     */
    private static SearchCustomDialog open(SokResa a, int field) {
        click(a.findViewById(field));
        return (SearchCustomDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a row of a list (or, with child, a view inside the row). */
    private static void tap(ListView list, int row, int child) {
        // Matches can be filled in after the text changes, so this waits until the adapter exists
        // and holds more than row entries; for row 1 the count must reach at least 2, or getView
        // would be asked for a missing row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > row);
        // The row is a fresh view from the adapter rather than one attached to the list, so a
        // child click reaches only the listeners that the adapter sets in getView.
        View v = list.getAdapter().getView(row, null, list);
        // A child of 0 means the row itself, clicked with its index as both position and id.
        if (child == 0) {
            list.performItemClick(v, row, row);
        } else {
            click(v.findViewById(child));
        }
    }

    /** Opens the field's station dialog, types and picks the first match. */
    private static void type(SokResa a, int field, String typed) {
        SearchCustomDialog d = open(a, field);
        ((EditText) d.findViewById(R.id.searchText)).setText(typed);
        // Picks row 0, the first match for the typed text.
        tap(d.findViewById(R.id.searchList), 0, 0);
        // A pick must also close the dialog, which this checks before the caller goes on.
        assertFalse(d.isShowing());
    }

    /**
     * Fails on the getComponent call when no activity was started, for example while the search
     * button is still disabled.
     */
    private static Bundle search(SokResa a) {
        click(a.findViewById(R.id.startSearch));
        Intent i = nextStarted(a);
        assertEquals(TripsScreen.class.getName(), i.getComponent().getClassName());
        return i.getExtras();
    }

    /**
     * Stations travel as Serializable extras; this returns null for a missing key.
     */
    private static Station station(Bundle b, String key) {
        return (Station) b.getSerializable(key);
    }

    @Test
    public void typedStationsAreSearched() {
        SokResa a = start(SokResa.class, null);
        // The search matches partial text without regard to case, as "cent" picks Centralen and
        // "hamn" picks Hamnen.
        type(a, R.id.from_field, "cent");
        type(a, R.id.to_field, "Stort");
        // The via field is used only after checkbox_via is ticked.
        click(a.findViewById(R.id.checkbox_via));
        type(a, R.id.via_field, "hamn");

        assertEquals("Centralen", text(a, R.id.from_input));
        assertEquals("Hamnen", text(a, R.id.via_input));
        Bundle b = search(a);
        assertEquals(1, station(b, "fromStation").getId());
        assertEquals("Stortorget", station(b, "toStation").getName());
        assertEquals("Hamnen", station(b, "viaStation").getName());
        // With no options touched, arrival and alternative are false and no transport filter is
        // sent.
        assertFalse(b.getBoolean("arrival") || b.getBoolean("alternative") || b.containsKey("fardmedel"));
        // The date-time extra has the form yyyy-MM-dd HH:mm, for example "2027-01-05 07:05".
        assertTrue(b.getString("dateTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // typed picks are kept as recent stations
        assertEquals(3, HelperMethods.getStations(a, "history", null).size());
    }

    @Test
    public void favouriteAndRecentStationsAndTheSearchButton() {
        SokResa a = start(SokResa.class, null);
        View button = a.findViewById(R.id.startSearch);
        // With no stations chosen, the search button starts disabled.
        assertFalse(button.isEnabled());

        // star a typed match; the next dialog lists it among the favourites
        SearchCustomDialog d = open(a, R.id.from_field);
        // The bold star placeholder is shown while there are no favourite stations, and hidden
        // once one exists.
        assertEquals(View.VISIBLE, d.findViewById(R.id.favoriter_icon_star).getVisibility());
        ((EditText) d.findViewById(R.id.searchText)).setText("Ham");
        // Clicking fav_icon inside row 0 stars that match without picking it, so the dialog stays
        // open and has to be cancelled.
        tap(d.findViewById(R.id.searchList), 0, R.id.fav_icon);
        d.cancel();
        d = open(a, R.id.from_field);
        // Reopening the dialog shows the starred station in place of the placeholder.
        assertEquals(View.GONE, d.findViewById(R.id.favoriter_icon_star).getVisibility());
        tap(d.findViewById(R.id.favorites_stations_only_list), 0, 0);
        assertEquals("Hamnen", text(a, R.id.from_input));
        // A from-station alone is not enough to enable searching.
        assertFalse(button.isEnabled());

        // the favourite pick is now a recent station; the same station on both sides keeps the button off
        tap(open(a, R.id.to_field).findViewById(R.id.history_stations_only_list), 0, 0);
        assertEquals("Hamnen", text(a, R.id.to_input));
        assertFalse(button.isEnabled());

        // A different to-station is the first state that enables the button.
        type(a, R.id.to_field, "Östra");
        assertTrue(button.isEnabled());
    }

    @Test
    public void ownPositionAndNearbyStationsByGps() {
        // With GPS off when the dialog opens, the GPS placeholder text is shown.
        gpsOff();
        SokResa a = start(SokResa.class, null);
        SearchCustomDialog d = open(a, R.id.from_field);
        assertEquals(View.VISIBLE, d.findViewById(R.id.favoriter_placeholder_text_bold_gps).getVisibility());

        // A fix close to Centralen fills gps_list with one's own position in row 0 and nearby
        // stations below it, so row 1 is Centralen.
        gpsFix(59.3301, 18.0601);
        tap(d.findViewById(R.id.gps_list), 1, 0);
        assertEquals(View.GONE, d.findViewById(R.id.favoriter_placeholder_text_bold_gps).getVisibility());
        assertEquals("Centralen", text(a, R.id.from_input));

        // far from every station only one's own position is offered
        d = open(a, R.id.to_field);
        gpsFix(0, 0);
        ListView gps = d.findViewById(R.id.gps_list);
        tap(gps, 0, 0);
        // Only the own-position row remains, so the count is 1.
        assertEquals(1, gps.getAdapter().getCount());
        assertEquals("Min Position", text(a, R.id.to_input));

        Station own = station(search(a), "toStation");
        // One's own position is a Station with id -1 whose latLng is the fix written as "lat,lng";
        // 0 becomes "0.0".
        assertEquals(-1, own.getId());
        assertEquals("0.0,0.0", own.getLatLng());
        // a trip to one's own position is not kept as a recent trip
        assertTrue(a.getSharedPreferences("reskoll_storage", 0).getAll().isEmpty());
    }

    @Test
    public void aClosedStationDialogAsksForNoMoreGps() {
        // An ActivityController is needed so that this one activity can be paused and resumed.
        ActivityController<SokResa> c = Robolectric.buildActivity(SokResa.class).setup();
        type(c.get(), R.id.from_field, "cent");
        // The listener of the station dialog that the pick just closed.
        LocationListener l = c.get().dialog.locationListener;
        LocationManager lm = app.getSystemService(LocationManager.class);
        // Closing the dialog unregisters the listener, and the check after pause and resume shows
        // the activity lifecycle does not register it again.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(l));
        c.pause().resume();
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(l));
    }

    @Test
    public void clearingTheSearchEmptiesTheMatchesWhileOnline() {
        SokResa a = start(SokResa.class, null);
        SearchCustomDialog d = open(a, R.id.from_field);
        EditText box = d.findViewById(R.id.searchText);
        ListView list = d.findViewById(R.id.searchList);
        // "S" matches at least two stations, and the wait ensures they are listed before going
        // offline.
        box.setText("S");
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);

        networkOff();
        // Offline, clearing the text only shows the no_connection toast and leaves the earlier
        // matches in place.
        box.setText("");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(list.getAdapter().getCount() > 1);

        // Restores a connected Wi-Fi network for the ConnectivityManager shadow.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // Setting the same empty text again triggers the text handling once more, and now that the
        // device is online the list empties.
        box.setText("");
        waitFor(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void swapReversesTheTrip() {
        SokResa a = start(SokResa.class, null);
        type(a, R.id.from_field, "Centralen");
        type(a, R.id.to_field, "Hamnen");
        // Ticking swap exchanges the two fields, and the search sends the swapped pair.
        click(a.findViewById(R.id.checkbox_swap));
        assertEquals("Hamnen", text(a, R.id.from_input));
        assertEquals("Centralen", text(a, R.id.to_input));
        assertEquals("Hamnen", station(search(a), "fromStation").getName());

        // Unticking swap exchanges them back, so Centralen is once again the from-station.
        click(a.findViewById(R.id.checkbox_swap));
        assertEquals("Centralen", station(search(a), "fromStation").getName());
    }

    @Test
    public void arrivalDateAndTimeAreSetAndJustNowResetsThem() {
        SokResa a = start(SokResa.class, null);
        type(a, R.id.from_field, "Centralen");
        type(a, R.id.to_field, "Hamnen");
        // Arrival and departure exclude each other, so ticking arrival clears departure.
        click(a.findViewById(R.id.arrivalCheck));
        assertFalse(((CheckBox) a.findViewById(R.id.departureCheck)).isChecked());

        // a tap on the time opens the date picker above the time picker, and turns "just now" off
        click(a.findViewById(R.id.date_time));
        Switch justNow = a.findViewById(R.id.switchJustNu);
        assertFalse(justNow.isChecked());
        // The date picker and time picker are DialogFragments, found by their tags.
        DatePickerDialog date = (DatePickerDialog) dialog(a, "datePicker");
        // The month is zero-based, so (2027, 0, 5) is 5 January, shown as "2027-01-05".
        date.updateDate(2027, 0, 5);
        click(date.getButton(DialogInterface.BUTTON_POSITIVE));
        TimePickerDialog time = (TimePickerDialog) dialog(a, "timePicker");
        // Hour and minute are zero-padded, so (7, 5) reads "07:05".
        time.updateTime(7, 5);
        click(time.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("2027-01-05 07:05", text(a, R.id.date_time));

        Bundle b = search(a);
        assertTrue(b.getBoolean("arrival"));
        assertEquals("2027-01-05 07:05", b.getString("dateTime"));

        // Switching "just now" back on replaces the chosen time with the current one.
        click(justNow);
        assertEquals(HelperMethods.getCurrentDateTime(), text(a, R.id.date_time));
    }

    /**
     * Throws NullPointerException if no fragment has that tag.
     */
    private static Dialog dialog(SokResa a, String tag) {
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void transportFilterAndAlternativesComeWithTheExtraOptions() {
        SokResa a = start(SokResa.class, null);
        type(a, R.id.from_field, "Centralen");
        type(a, R.id.to_field, "Hamnen");
        // Ticking checkbox_via also shows the extra options box, which holds the transport filter
        // and the alternatives switch.
        click(a.findViewById(R.id.checkbox_via));
        assertEquals(View.VISIBLE, a.findViewById(R.id.extra_functions_box).getVisibility());

        click(a.findViewById(R.id.fard_box));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        ListView types = alert.getListView();
        // Rows 1, 2 and 3 of the multi-choice list are toggled on, and the positive button
        // confirms them, which the field sums up as "3 valda".
        for (int i : new int[] {1, 2, 3}) {
            types.performItemClick(types.getAdapter().getView(i, null, types), i, i);
        }
        click(alert.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("3 valda", text(a, R.id.fard_input));
        click(a.findViewById(R.id.switchAlternative));

        Bundle b = search(a);
        // The codes of the chosen rows are sent comma-joined in row order.
        assertEquals("MET,SHP,LOC", b.getString("fardmedel"));
        assertTrue(b.getBoolean("alternative"));

        // turning the extra options off brings back every type and no alternatives
        click(a.findViewById(R.id.checkbox_via));
        // The filter field goes back to its standard text and the filter is dropped from the
        // search.
        assertEquals(a.getString(R.string.standard), text(a, R.id.fard_input));
        b = search(a);
        assertFalse(b.containsKey("fardmedel") || b.getBoolean("alternative"));
    }

    @Test
    public void recentTripsListTheLastFiveAndReopenThem() {
        // Seven names give six consecutive pairs, because each to-station is the next name along.
        String[] names = {"Centralen", "Stortorget", "Hamnen", "Lövsta", "Granby", "Sjövik", "Ekbacken"};
        for (int i = 0; i < 6; i++) {
            Intent in = new Intent(app, SokResa.class);
            in.putExtra("fromStation", st(i + 1, names[i]));
            in.putExtra("toStation", st(i + 2, names[i + 1]));
            // Only the last and newest trip, Sjövik to Ekbacken, has a via station.
            if (i == 5) {
                in.putExtra("viaStation", st(6, "Hamnen"));
            }
            // Each search with preset stations is stored as a recent trip.
            search(start(SokResa.class, in));
        }

        SokResa a = start(SokResa.class, null);
        ListView list = a.findViewById(R.id.history_list);
        assertEquals(View.VISIBLE, a.findViewById(R.id.history_sok_header).getVisibility());
        // Six trips were stored, but only the latest five are listed, newest first.
        assertEquals(5, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Sjövik", ((TextView) newest.findViewById(R.id.departStation)).getText().toString());

        // Tapping a recent trip searches again straight away, keeping its via station.
        tap(list, 0, 0);
        Intent i = nextStarted(a);
        assertEquals(TripsScreen.class.getName(), i.getComponent().getClassName());
        assertEquals("Ekbacken", station(i.getExtras(), "toStation").getName());
        assertEquals("Hamnen", station(i.getExtras(), "viaStation").getName());
    }

    @Test
    public void tabsHandOnTheChosenStations() {
        Class<?>[] tabs = {Favoriter.class, Realtid.class, Storningar.class, Mer.class};
        int[] ids = {R.id.fav, R.id.real, R.id.storn, R.id.mer};
        for (int i = 0; i < ids.length; i++) {
            SokResa a = start(SokResa.class, null);
            type(a, R.id.from_field, "Centralen");
            // Each tab button opens its screen, passes on the chosen from-station, omits the
            // to-station that was never picked, and finishes SokResa.
            click(a.findViewById(ids[i]));
            Intent next = nextStarted(a);
            assertEquals(tabs[i].getName(), next.getComponent().getClassName());
            assertEquals("Centralen", station(next.getExtras(), "fromStation").getName());
            assertFalse(next.hasExtra("toStation"));
            assertTrue(a.isFinishing());
        }
    }

    /**
     * Only id and name vary, while area and coordinates stay fixed.
     */
    private static Station st(int id, String name) {
        return station(id, name, "Söderås", "59.3,18.0");
    }
}
