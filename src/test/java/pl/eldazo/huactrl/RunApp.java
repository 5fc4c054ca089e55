/*
 * Runs one JUnit test that uses the Harness helpers to start the app, save connection settings and
 * then wait for a fixed time. It then prints the text of a fixed list of TextViews and renders the
 * window's decor view into a PNG. Four system properties set it up: router (host:port, empty by
 * default), user (admin), pass (secret) and seconds (8). A local router is built only when router
 * is empty, and only that one is stopped at the end.
 */
package pl.eldazo.huactrl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import router.HuaweiRouter;

/**
 * The start: launches the app on Robolectric, types the router address, user and password on the
 * settings page, lets it run, prints what the header and the status page show and writes
 * target/screen.png. Without -Drouter it starts the router stand-in in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        String address = System.getProperty("router", "");
        HuaweiRouter router = null;
        if (address.isEmpty()) {
            router = Harness.router();
            address = "127.0.0.1:" + router.port();
        }
        MainActivity activity = Harness.launch().get();
        Harness.saveSettings(activity, address, System.getProperty("user", "admin"), System.getProperty("pass", "secret"));
        ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.sv)).setCurrentItem(0);
        // The condition never holds, so the call lasts until its timeout of seconds * 1000 ms
        // (8000 by default) while the app polls the router; the boolean it returns is ignored.
        Harness.waitFor(() -> false, Long.getLong("seconds", 8) * 1000);

        System.out.println("router: " + address);
        int[] ids = {R.id.tvDevName, R.id.tvNet, R.id.tvRSSI, R.id.tvRSRP, R.id.tvRSRQ, R.id.tvSINR, R.id.tvISP,
                R.id.tvBand, R.id.tvFDD, R.id.tvEnbidLbl, R.id.tvEnbid, R.id.tvCell, R.id.tvBandwidth,
                R.id.tvDownLbl, R.id.tvDown, R.id.tvDownUnit, R.id.tvUpLbl, R.id.tvUp, R.id.tvUpUnit,
                R.id.tvDownSession, R.id.tvDownSessionUnit, R.id.tvUpSession, R.id.tvUpSessionUnit,
                R.id.tvA1, R.id.tvA1Unit, R.id.tvA2, R.id.tvA2Unit, R.id.tvA3, R.id.tvA3Unit, R.id.tvA4, R.id.tvA4Unit};
        // Each line is the id's resource entry name followed by the shown text, such as "tvRSSI: "
        // plus its value; every id in the list must be a TextView or the cast fails.
        for (int id : ids) {
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + ((TextView) activity.findViewById(id)).getText());
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either dimension
        // is zero, and drawing relies on the native graphics mode chosen by @GraphicsMode.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream does not create a
        // missing target folder.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
        // Only a router started by this test is stopped; one given through -Drouter is left
        // running.
        if (router != null) router.stop();
    }
}
