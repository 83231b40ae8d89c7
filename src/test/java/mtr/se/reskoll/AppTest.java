package mtr.se.reskoll;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import com.loopj.android.http.AsyncHttpClient;

import gateway.GatewayServer;
import mtr.se.reskoll.rest.MTRClient;
import mtr.se.reskoll.utils.Token;
import mtr.se.reskoll.view.models.Station;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests: the gateway stand-in runs on a free loopback port (the system property
 * reskoll.gateway points MTRClient and Splash at it), the permissions an install grants are granted,
 * and Token holds a token that the gateway issued.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @BeforeClass
    public static void startGateway() throws IOException {
        if (System.getProperty("reskoll.gateway") == null) {
            GatewayServer gateway = GatewayServer.start(0);
            System.setProperty("reskoll.gateway", "http://127.0.0.1:" + gateway.port() + "/latest/");
        }
    }

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Token.getInstance().setToken(new JSONObject(post("auth/token/get", "udid=test&sig=test")).getString("data"));
    }

    /** Lets the requests that a test started end within it, so that no reply reaches the next test. */
    @After
    public void finishRequests() throws Exception {
        Field client = MTRClient.class.getDeclaredField("client");
        client.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ((AsyncHttpClient) client.get(null)).getThreadPool();
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /** A station as the app stores it. */
    protected static Station station(int id, String name, String area, String latLng) {
        Station s = new Station();
        s.setId(id);
        s.setName(name);
        s.setArea(area);
        s.setLatLng(latLng);
        return s;
    }

    /** Posts form data to the gateway and returns the reply's body. */
    protected static String post(String call, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("reskoll.gateway") + call).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Creates, starts, resumes and shows an activity. */
    protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** The next activity that this one started, or null. */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The text of an activity's TextView. */
    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks a view and runs what the click posted. */
    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** GPS on with a fix at this point; listeners already registered get it. */
    protected void gpsFix(double lat, double lng) {
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void gpsOff() {
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    /** No active network, as ConnectivityManager reports it. */
    protected void networkOff() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /**
     * Draws a view (an activity's decor view, or a dialog's) into target/screenshots/NAME.png and
     * returns the file. Pictures show real drawing only under @GraphicsMode(NATIVE).
     */
    protected static File screenshot(View root, String name) throws IOException {
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screenshots", "target/screenshots"), name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }

    /**
     * false: MTRClient's requests get no reply, as when the gateway times out (they go through a
     * closed loopback port, with no retry); true: as before.
     */
    protected static void gatewayReplies(boolean on) throws Exception {
        Field f = MTRClient.class.getDeclaredField("client");
        f.setAccessible(true);
        AsyncHttpClient client = (AsyncHttpClient) f.get(null);
        if (on) {
            client.getHttpClient().getParams().removeParameter("http.route.default-proxy");
            client.setMaxRetriesAndTimeout(AsyncHttpClient.DEFAULT_MAX_RETRIES, AsyncHttpClient.DEFAULT_RETRY_SLEEP_TIME_MILLIS);
        } else {
            client.setProxy("127.0.0.1", 1);
            client.setMaxRetriesAndTimeout(0, 0);
        }
    }
}
