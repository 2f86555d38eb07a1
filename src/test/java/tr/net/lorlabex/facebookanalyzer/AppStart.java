/*
 * Boots the app once under Robolectric with native graphics on a 360 by 640 dp xhdpi screen, then
 * renders the window's decor view into a bitmap and saves it as a PNG. The FacebookStandIn server
 * is started with the app's API key and secret before the activity is built and stopped in
 * finally, so it never outlives the run.
 */
package tr.net.lorlabex.facebookanalyzer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import standin.facebook.FacebookStandIn;
import tr.net.lorlabex.facebookanalyzer.activity.MainAuthenticatorActivity;
import tr.net.lorlabex.facebookanalyzer.util.ApiKeys;

/**
 * Starts the app under Robolectric, its host here, with the Facebook stand-in running, and writes
 * the screen to target/app-start.png. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        FacebookStandIn facebook = FacebookStandIn.start(ApiKeys.API_KEY, ApiKeys.APP_SECRET);
        try {
            MainAuthenticatorActivity activity = Robolectric.buildActivity(MainAuthenticatorActivity.class).setup().get();
            // Runs pending main-looper tasks so posted startup and layout work finish before the
            // capture.
            ShadowLooper.idleMainLooper();
            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; at xhdpi each dp becomes two
            // pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/app-start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // The quality value of 100 does not matter for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.getAbsolutePath());
        } finally {
            facebook.stop();
        }
    }
}
