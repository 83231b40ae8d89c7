package mtr.se.reskoll;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): launches the app's launcher activity as
 * an install would, against the gateway stand-in, until SokResa is on screen, and saves a
 * screenshot of each screen it reaches.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(Splash.class, launcher).setup().get();
        System.out.println("Screen: " + screenshot(splash.getWindow().getDecorView(), "1-Splash"));
        waitFor(splash::isFinishing);

        Intent next = nextStarted(splash);
        assertEquals(SokResa.class.getName(), next.getComponent().getClassName());
        Activity sokResa = Robolectric.buildActivity(SokResa.class, next).setup().get();
        waitFor(() -> true);
        System.out.println("Screen: " + screenshot(sokResa.getWindow().getDecorView(), "2-SokResa"));
    }
}
