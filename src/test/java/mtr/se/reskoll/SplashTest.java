/*
 * Checks Splash start-up: with a network it fetches a token and opens SokResa, while with no
 * network or no reply from the gateway it shows the no_connection toast and stays. getAuth is also
 * called directly with chosen RequestParams; its toast starts with "1 -- " when it succeeds and
 * moves on, and with "0 -- " when it fails and stays. The last test checks the title that
 * AppHeader builds for FAVORITER and SOKRESA, both with an inflated app_header child and without
 * one.
 */
package mtr.se.reskoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import mtr.se.reskoll.utils.Token;
import mtr.se.reskoll.utils.screenName;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SplashTest extends AppTest {

    @Test
    public void startFetchesTokenThenOpensSokResa() throws Exception {
        Splash splash = start(Splash.class, null);
        // Splash finishes itself once the token arrives.
        waitFor(splash::isFinishing);

        assertEquals(SokResa.class.getName(), nextStarted(splash).getComponent().getClassName());
        // The gateway takes only a token that it issued itself.
        String reply = post("stations/get", "stationName=a&sig=x&token=" + Token.getInstance().TOKEN);
        // The reply is passed as the assertion message, so a failure shows the gateway's answer.
        assertTrue(reply, reply.contains("\"status\":1"));
    }

    @Test
    public void withoutNetworkSplashSaysSoAndStays() {
        networkOff();
        Splash splash = start(Splash.class, null);
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals(splash.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        // Gives pending main-looper work a turn before checking that Splash did not move on.
        waitFor(() -> true);
        assertFalse(splash.isFinishing());
        // No next activity was started.
        assertNull(nextStarted(splash));
    }

    @Test
    public void getAuthPostsThroughMTRClientAndMovesOn() throws Exception {
        // With no network, start-up fetches no token itself, so only the direct getAuth call below
        // reaches the gateway.
        networkOff();
        Splash splash = start(Splash.class, null);
        RequestParams params = new RequestParams();
        // With a udid the gateway replies with status 1.
        params.put("udid", "device-1");
        splash.getAuth(params);
        waitFor(splash::isFinishing);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("1 -- "));
        assertEquals(SokResa.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void getAuthFailureShowsGatewayErrorAndStays() throws Exception {
        networkOff();
        Splash splash = start(Splash.class, null);
        // Empty params give a status 0 reply.
        splash.getAuth(new RequestParams());
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("0 -- "));

        assertFalse(splash.isFinishing());
    }

    @Test
    public void withoutAGatewayReplySplashSaysSoAndStays() throws Exception {
        // The gateway property is saved here so it can be restored.
        String none = app.getString(R.string.no_connection), gateway = System.getProperty("reskoll.gateway");
        // The token request goes to a closed port and gets no reply
        System.setProperty("reskoll.gateway", "http://127.0.0.1:1/latest/");
        Splash splash;
        try {
            splash = start(Splash.class, null);
        } finally {
            System.setProperty("reskoll.gateway", gateway);
        }
        // Exactly one toast, from the failed start-up request.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(none, ShadowToast.getTextOfLatestToast());

        // With the gateway set to give no reply, the direct getAuth must produce a second
        // no_connection toast; the finally block turns replies back on.
        gatewayReplies(false);
        try {
            splash.getAuth(new RequestParams());
            waitFor(() -> ShadowToast.shownToastCount() == 2);
        } finally {
            gatewayReplies(true);
        }
        assertEquals(none, ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void appHeaderShowsTitleOfFavoriterAndSokResa() {
        String[] titles = {app.getString(R.string.favourite), app.getString(R.string.search)};
        screenName[] screens = {screenName.FAVORITER, screenName.SOKRESA};
        for (int i = 0; i < screens.length; i++) {
            // Set up as its comment says: the two-argument constructor, a child with the app_header id, init.
            AppHeader header = new AppHeader(app, screens[i]);
            LayoutInflater.from(app).inflate(R.layout.app_header_mer, header);
            header.init();
            header.setLayout();

            // Measuring at an exact width of 480 and an unspecified height, then laying out, gives
            // the title a real size to check.
            header.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            header.layout(0, 0, 480, header.getMeasuredHeight());

            RelativeLayout parent = header.findViewById(R.id.app_header);
            // The title is the last child added to the app_header layout.
            TextView title = (TextView) parent.getChildAt(parent.getChildCount() - 1);
            assertEquals(titles[i], title.getText());
            // shown on screen, at the size of the screens' own header titles
            assertTrue(title.getWidth() > 0 && title.getHeight() > 0);
            assertEquals(((TextView) header.findViewById(R.id.page_title)).getTextSize(), title.getTextSize(), 0.01f);

            // Built with its screen name alone, the header holds the title itself
            AppHeader bare = new AppHeader(app, screens[i]);
            bare.setLayout();
            // Without an app_header child, the title is the header's first child.
            assertEquals(titles[i], ((TextView) bare.getChildAt(0)).getText());
        }
    }
}
