package com.belrivia.chromecast.locator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric: the Wi-Fi address is this machine's, the locator
 * service runs for real, and StatusActivity opens as the launcher opens it. Then it adds each host
 * of -Dhosts (comma-separated) through the add dialog, prints the rows and the toasts, and saves a
 * picture of the screen to target/status-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static void waitForToasts(int count) throws InterruptedException {
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() < count; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChromecastLocatorServiceTest.onWifi(app);
        ChromecastLocatorService service = Robolectric.buildService(ChromecastLocatorService.class)
                .create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ChromecastLocatorService.class), service.onBind(null));
        StatusActivity activity = Robolectric.buildActivity(StatusActivity.class).setup().get();

        String[] hosts = System.getProperty("hosts", "").split(",");
        for (int i = 0; i < hosts.length; i++) {
            StatusActivityTest.add(activity, hosts[i]);
            waitForToasts(i + 1);
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (String row : StatusActivityTest.rows(activity)) {
            System.out.println("Row: " + row);
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/status-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        service.onDestroy();
    }
}
