/*
 * Robolectric tests drive the More-tab screens through their own widgets, looked up by id, and
 * through the dialogs those widgets open, then check visibility, text, toasts and the next started
 * intent. Static helpers at the top fill and read the lost-property form, build swipe and pinch
 * gestures by hand, and read the scale of an image matrix. The map tests build their expected
 * station names from a direct post to the stations/map/get endpoint. Tests that switch gateway
 * replies off turn them back on in a finally block, so later tests still get replies.
 */
package mtr.se.reskoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mtr.se.reskoll.utils.Token;
import mtr.se.reskoll.utils.TouchImageView;
import mtr.se.reskoll.view.models.Station;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The More tab's jobs: Mer, LostAndFound, Maps, StationMapScreen, AboutMtr and Trygg. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MerTest extends AppTest {

    /**
     * The view is cast to TextView, so callers may pass an EditText or Button as well; any other
     * view type fails the test with a ClassCastException.
     */
    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static void type(LostAndFound l, int id, String s) {
        ((EditText) l.findViewById(id)).setText(s);
    }

    /**
     * Readiness to send is read from isClickable, not isEnabled, so the form counts as ready
     * exactly when the send button accepts clicks.
     */
    static boolean sendOn(LostAndFound l) {
        return l.findViewById(R.id.send_mail).isClickable();
    }

    /**
     * The transport box opens an AlertDialog, and the latest dialog is taken to be that one. This
     * must run right after the click, with no other dialog shown in between, or the wrong list
     * gets the click on item index which.
     */
    static void chooseTransport(LostAndFound l, int which) {
        click(l.findViewById(R.id.transportBox));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
    }

    /** Everything but the transport filled in. */
    static void fill(LostAndFound l) {
        // Dates are typed with a trailing space, the same text the date picker writes (see
        // datesComeFromTheDatePicker), so typed and picked dates match.
        type(l, R.id.date_time, "2026-12-01 ");
        type(l, R.id.date_time_till, "2026-12-03 ");
        type(l, R.id.message, "Svart paraply");
        type(l, R.id.name, "Anna Berg");
        type(l, R.id.email, "anna@example.se");
        type(l, R.id.phoneNumber, "0701234567");
    }

    /**
     * Builds a right-to-left fling: one down and one up event 100 ms apart, 5 px below the page's
     * top. It runs from 10 px inside the right edge to 10 px inside the left edge, with no move
     * events between. For a page at window x 0 that is 1080 px wide, it goes from x 1070 to x 10.
     */
    static void swipe(View page) {
        int[] at = new int[2];
        page.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        float y = at[1] + 5, from = at[0] + page.getWidth() - 10, to = at[0] + 10;
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0);
        // Both events go to the root view, not the page, so they are routed through the window's
        // hierarchy to whichever view handles them, as a real touch would be.
        page.getRootView().dispatchTouchEvent(down);
        page.getRootView().dispatchTouchEvent(up);
        waitFor(() -> true);
    }

    @Test
    public void merOpensEachOfItsEntries() throws Exception {
        // These two arrays run in parallel, by position in the list: row i must show names[i] and
        // open targets[i]. The loop bound of 4 matches their length.
        Class<?>[] targets = {LostAndFound.class, Maps.class, AboutMtr.class, Trygg.class};
        String[] names = {"Hittegods", "Kartor", "Om MTR", "Trygghetscentralen"};
        for (int i = 0; i < 4; i++) {
            // A new Mer is started on each pass, because clicking a row finishes the activity, as
            // the last assertion checks.
            Mer m = start(Mer.class, null);
            ListView lv = (ListView) m.findViewById(R.id.merlist);
            // The row is built straight from the adapter rather than taken from the laid-out list,
            // so no layout wait is needed; the same view then goes to performItemClick with
            // position and id both i.
            View row = lv.getAdapter().getView(i, null, lv);
            assertEquals(names[i], text(row.findViewById(R.id.mer_item_name)));
            assertNotNull(((ImageView) row.findViewById(R.id.mer_item_image)).getDrawable());
            if (i == 0) {
                screenshot(m.getWindow().getDecorView(), "mer");
            }
            lv.performItemClick(row, i, i);
            assertEquals(targets[i].getName(), nextStarted(m).getComponent().getClassName());
            assertTrue(m.isFinishing());
        }
    }

    @Test
    public void sendTurnsOnOnlyWithEveryFieldAValidEmailAndATransport() {
        LostAndFound l = start(LostAndFound.class, null);
        assertFalse(sendOn(l));
        fill(l);
        assertFalse("no transport chosen yet", sendOn(l));
        // Item index 2 of the transport dialog must put Pendeltåg into the transport field, and
        // only then may send turn on.
        chooseTransport(l, 2);
        assertEquals("Pendeltåg", text(l.findViewById(R.id.transport_type)));
        assertTrue(sendOn(l));

        // The address is checked wherever it was typed in the order of the fields
        type(l, R.id.email, "anna@");
        assertFalse("invalid email after a valid one", sendOn(l));
        // Editing another field checks the whole form again, so the invalid email still keeps send
        // off; the last field edited does not decide on its own.
        type(l, R.id.message, "Svart paraply med trähandtag");
        assertFalse("invalid email, other field edited last", sendOn(l));
        type(l, R.id.email, "anna@example.se");
        assertTrue(sendOn(l));
        // Clearing any one required field, here the phone number, must turn send off again.
        type(l, R.id.phoneNumber, "");
        assertFalse(sendOn(l));
    }

    @Test
    public void pagesChangeWithASwipe() throws Exception {
        LostAndFound l = start(LostAndFound.class, null);
        View page1 = l.findViewById(R.id.page1), page2 = l.findViewById(R.id.page2);
        screenshot(l.getWindow().getDecorView(), "lost_page1");
        // The same right-to-left swipe toggles the pages: on the first page it shows the second,
        // and on the second it brings the first back.
        swipe(page1);
        assertEquals(View.GONE, page1.getVisibility());
        assertEquals(View.VISIBLE, page2.getVisibility());
        screenshot(l.getWindow().getDecorView(), "lost_page2");
        swipe(page2);
        assertEquals(View.VISIBLE, page1.getVisibility());
        assertEquals(View.GONE, page2.getVisibility());
    }

    @Test
    public void datesComeFromTheDatePicker() {
        LostAndFound l = start(LostAndFound.class, null);
        for (int id : new int[] {R.id.date_time, R.id.date_time_till}) {
            click(l.findViewById(id));
            DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePicker months count from zero, so month 11 is the twelfth month. The first field
            // gets day 1 and the second gets day 3, and the expected text shows the month counted
            // from one, with a trailing space.
            d.updateDate(2026, 11, id == R.id.date_time ? 1 : 3);
            click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        }
        assertEquals("2026-12-01 ", text(l.findViewById(R.id.date_time)));
        assertEquals("2026-12-03 ", text(l.findViewById(R.id.date_time_till)));
    }

    @Test
    public void sendReachesTheGatewayAndClearsTheForm() {
        LostAndFound l = start(LostAndFound.class, null);
        fill(l);
        chooseTransport(l, 0);
        click(l.findViewById(R.id.send_mail));
        String sent = l.getString(R.string.mail_sent_text);
        // The toast is waited for rather than checked at once, since it comes only after the
        // request completes. After a successful send, every field is empty, the transport field
        // shows its hint again and send is off.
        waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        for (int id : new int[] {R.id.date_time, R.id.date_time_till, R.id.message, R.id.name, R.id.email, R.id.phoneNumber}) {
            assertEquals("", text(l.findViewById(id)));
        }
        assertEquals(l.getString(R.string.transport_hint), text(l.findViewById(R.id.transport_type)));
        assertFalse(sendOn(l));
    }

    @Test
    public void sendWithoutANetworkSaysNoConnection() {
        LostAndFound l = start(LostAndFound.class, null);
        fill(l);
        chooseTransport(l, 1);
        networkOff();
        // The request fails, as it does with no network (the stand-in is still reachable)
        Token.getInstance().setToken("offline");
        click(l.findViewById(R.id.send_mail));
        String none = l.getString(R.string.no_connection);
        waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()));
        // Unlike a successful send, a failed one leaves the typed form as it was.
        assertEquals("Anna Berg", text(l.findViewById(R.id.name)));
    }

    @Test
    public void sendWithoutAGatewayReplySaysNoConnection() throws Exception {
        LostAndFound l = start(LostAndFound.class, null);
        fill(l);
        chooseTransport(l, 1);
        // The gateway now sends no reply at all. The finally block switches replies back on even
        // if the wait times out, so the rest of the suite still gets replies.
        gatewayReplies(false);
        try {
            click(l.findViewById(R.id.send_mail));
            // The wait is for exactly one toast; its text is checked after the finally block has
            // restored the gateway.
            waitFor(() -> ShadowToast.shownToastCount() == 1);
        } finally {
            gatewayReplies(true);
        }
        assertEquals(l.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        assertEquals("Anna Berg", text(l.findViewById(R.id.name)));
    }

    static Maps maps() {
        Maps m = start(Maps.class, null);
        ListView lv = (ListView) m.findViewById(R.id.maps_list);
        // A non-null adapter marks that the station list has arrived; callers read its rows
        // straight away.
        waitFor(() -> lv.getAdapter() != null);
        return m;
    }

    /**
     * Each item is cast to Station, so this fits only adapters that hold Station objects.
     */
    static List<String> names(ListAdapter a) {
        List<String> n = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            n.add(((Station) a.getItem(i)).getName());
        }
        return n;
    }

    @Test
    public void mapsListsEveryStationByNameAndFiltersByPrefix() throws Exception {
        // The expected names come from the endpoint itself, posted with the current token and
        // sig=x, so the test follows whatever stations the gateway serves.
        JSONArray all = new JSONObject(post("stations/map/get", "token=" + Token.getInstance().TOKEN + "&sig=x"))
                .getJSONArray("data");
        List<String> want = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            want.add(all.getJSONObject(i).getString("stationName"));
        }
        // A null comparator sorts in natural, case-sensitive String order, so the screen must list
        // stations in that same order.
        want.sort(null);
        Maps m = maps();
        ListView lv = (ListView) m.findViewById(R.id.maps_list);
        assertEquals(want, names(lv.getAdapter()));
        screenshot(m.getWindow().getDecorView(), "maps");

        // The prefix is the first two characters of the middle name; with ten stations that is
        // index 5. It is typed in lower case, while the expected list matches the original case
        // with startsWith, so the screen's filter must ignore case. Every name needs at least two
        // characters.
        String prefix = want.get(want.size() / 2).substring(0, 2);
        ((EditText) m.findViewById(R.id.filterMaps)).setText(prefix.toLowerCase());
        List<String> filtered = new ArrayList<>();
        for (String n : want) {
            if (n.startsWith(prefix)) {
                filtered.add(n);
            }
        }
        waitFor(() -> names(lv.getAdapter()).equals(filtered));
        // A row opens the station's map screen
        lv.performItemClick(null, 0, 0);
        // The Station passed under the "station" extra must be the first row of the filtered list.
        Station s = (Station) nextStarted(m).getSerializableExtra("station");
        assertEquals(filtered.get(0), s.getName());
    }

    /** StationMapScreen as Maps opens it for the first station with (or without) an evacuation map. */
    static StationMapScreen mapScreen(boolean evac) {
        Maps m = maps();
        ListView lv = (ListView) m.findViewById(R.id.maps_list);
        int i = 0;
        // A station counts as having no evacuation map when its URL text contains "null". The loop
        // skips stations until the wanted case turns up, so at least one matching station must
        // exist, or getItem runs past the end of the list.
        while (((Station) lv.getAdapter().getItem(i)).getEvacMapUrl().contains("null") == evac) {
            i++;
        }
        lv.performItemClick(null, i, i);
        // The intent Maps started is handed to a new StationMapScreen, so the screen gets exactly
        // the extras Maps sends.
        return start(StationMapScreen.class, nextStarted(m));
    }

    static boolean loaded(StationMapScreen s, int id) {
        ImageView v = (ImageView) s.findViewById(id);
        // True only once the view holds a BitmapDrawable with a bitmap set; a placeholder or
        // missing drawable counts as not loaded.
        return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap() != null;
    }

    @Test
    public void stationMapShowsOverviewAndEvacuationMaps() throws Exception {
        StationMapScreen s = mapScreen(true);
        waitFor(() -> loaded(s, R.id.map_image_overview) && loaded(s, R.id.map_image_evac));
        View overview = s.findViewById(R.id.map_image_overview), evac = s.findViewById(R.id.map_image_evac);
        // The overview shows first and the evacuation map is hidden; the two buttons swap which
        // one is visible.
        assertEquals(View.VISIBLE, overview.getVisibility());
        assertEquals(View.GONE, evac.getVisibility());
        screenshot(s.getWindow().getDecorView(), "station_map_overview");

        click(s.findViewById(R.id.evac_button));
        assertEquals(View.GONE, overview.getVisibility());
        assertEquals(View.VISIBLE, evac.getVisibility());
        screenshot(s.getWindow().getDecorView(), "station_map_evac");
        click(s.findViewById(R.id.overview_button));
        assertEquals(View.VISIBLE, overview.getVisibility());

        StationMapScreen none = mapScreen(false);
        waitFor(() -> loaded(none, R.id.map_image_overview));
        // For a station without an evacuation map, the evacuation button itself is hidden.
        assertEquals(View.GONE, none.findViewById(R.id.evac_button).getVisibility());
    }

    static float scale(ImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        // Only the X scale entry of the image matrix is read; its growth is taken as the zoom.
        return m[Matrix.MSCALE_X];
    }

    @Test
    public void mapZoomsWithAPinch() {
        StationMapScreen s = mapScreen(false);
        waitFor(() -> loaded(s, R.id.map_image_overview));
        TouchImageView map = (TouchImageView) s.findViewById(R.id.map_image_overview);
        float before = scale(map);
        float cx = map.getWidth() / 2f, cy = map.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        p[1].id = 1;
        // Eleven steps move two fingers apart on either side of the centre. The half-gap d runs
        // from 40 to 140 px, so the gap grows from 80 to 280 px, 3.5 times. The assertion asks
        // only for more than 1.5 times the starting scale.
        for (int step = 0; step <= 10; step++) {
            float d = 40 + step * 10;
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            a.x = cx - d;
            a.y = cy;
            b.x = cx + d;
            b.y = cy;
            // On the first step, the action is ACTION_POINTER_DOWN with pointer index 1 packed
            // into the action's index bits; later steps are moves 20 ms apart.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            if (step == 0) {
                // A plain ACTION_DOWN for the first finger goes ahead of the second finger's down,
                // because a touch gesture must begin with one.
                map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a.x, a.y, 0));
            }
            // Pointer 0 keeps the default id 0 and pointer 1 has id 1, so the two fingers stay
            // separate across the moves.
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, action, 2, p,
                    new MotionEvent.PointerCoords[] {a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        assertTrue("zoomed in: " + before + " -> " + scale(map), scale(map) > before * 1.5f);
    }

    @Test
    public void aboutShowsItsPage() throws Exception {
        AboutMtr a = start(AboutMtr.class, null);
        assertEquals("Om MTR", text(a.findViewById(R.id.page_title)));
        ArrayList<View> found = new ArrayList<>();
        // Looks through the window for views that show the about text; the first must be on
        // screen, and finding none throws.
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(R.string.mer_about_text), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.get(0).isShown());
        screenshot(a.getWindow().getDecorView(), "about");
    }

    @Test
    public void tryggShowsItsTextAndItsNumberOpensTheDialer() throws Exception {
        Trygg t = start(Trygg.class, null);
        TextView text = (TextView) t.findViewById(R.id.trygg_final);
        assertTrue(text.getText().toString().startsWith("Trygghetscentralen"));
        assertFalse(text.getText().toString().contains("<b>"));
        // The text has no literal <b> but does carry StyleSpans, so its markup is drawn as bold
        // rather than shown as characters.
        assertNotEquals(0, ((Spanned) text.getText()).getSpans(0, text.length(), StyleSpan.class).length);
        screenshot(t.getWindow().getDecorView(), "trygg");

        TextView phone = (TextView) t.findViewById(R.id.mtr_phone);
        click(phone);
        Intent dial = nextStarted(t);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent's data must be tel: followed by the number exactly as it is shown.
        assertEquals("tel:" + text(phone), dial.getData().toString());
    }
}
