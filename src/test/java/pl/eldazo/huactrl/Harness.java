package pl.eldazo.huactrl;

import android.Manifest;
import android.os.Looper;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import router.HuaweiRouter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Joins the app as a user would: launched with its permissions, settings typed and saved. */
class Harness {
    /** The router stand-in on a free port, its state file with these "key=value" lines on top. */
    static HuaweiRouter router(String... overrides) throws Exception {
        File state = File.createTempFile("router", ".properties");
        state.deleteOnExit();
        String text = new String(Files.readAllBytes(new File("stubs/router/router.properties").toPath()), "UTF-8");
        Files.write(state.toPath(), (text + "\n" + String.join("\n", overrides) + "\n").getBytes("UTF-8"));
        return new HuaweiRouter(0, state);
    }

    /** MainActivity started as the platform does after an install, which grants normal permissions. */
    static ActivityController<MainActivity> launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Launches the app, waits for its "BAD IP!" of a first start, saves the stand-in's address, admin and
     *  secret on the settings page and goes back to the status page, as a user sets it up. */
    static ActivityController<MainActivity> start(HuaweiRouter router) throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.sv);
        waitFor(() -> pager.getCurrentItem() == 1, 3000);
        saveSettings(activity, "127.0.0.1:" + router.port(), "admin", "secret");
        pager.setCurrentItem(0);
        idle();
        return controller;
    }

    /** Ends what start began, so no timer of this test reaches the next. */
    static void stop(ActivityController<MainActivity> controller, HuaweiRouter router) {
        if (controller != null) controller.pause().stop().destroy();
        if (router != null) router.stop();
    }

    static long count(HuaweiRouter router, String request) {
        synchronized (router) {
            return router.requests.stream().filter(r -> r.startsWith(request)).count();
        }
    }

    /** After settle ms for what is already under way, asserts that no more such requests come in ms;
     *  gives their count. */
    static long quiet(HuaweiRouter router, String request, long settle, long ms) throws InterruptedException {
        waitFor(() -> false, settle);
        long asked = count(router, request);
        waitFor(() -> false, ms);
        assertEquals(asked, count(router, request));
        return asked;
    }

    /**
     * Types the user, password and address on the settings page and presses Save. The address
     * goes last: with it the status page's polling may log in at once, and a person types slower
     * than that polling starts.
     */
    static void saveSettings(MainActivity activity, String ip, String user, String pass) {
        type(activity, R.id.etUser, user);
        type(activity, R.id.etPass, pass);
        type(activity, R.id.etIP, ip);
        activity.findViewById(R.id.btnSave).performClick();
        idle();
    }

    private static void type(MainActivity activity, int id, String text) {
        EditText et = activity.findViewById(id);
        et.requestFocus();
        et.setText(text);
    }

    /** A router reply handed to DoResponse, as the request's onPostExecute hands it. */
    static void reply(MainActivity activity, String path, String xml, String error, boolean isSecond) throws Exception {
        MyApp app = (MyApp) activity.getApplication();
        String url = "http://" + app.getIP() + path;
        activity.DoResponse(new AsyncTask(activity, app.getIP(), url, "", "", app.getCookie(), app.getToken(), isSecond, false), new URL(url), xml, error, isSecond, false);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's timers and requests run, idling the main looper, until cond holds or ms pass. */
    static boolean waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            if (cond.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        idle();
        return cond.getAsBoolean();
    }
}
