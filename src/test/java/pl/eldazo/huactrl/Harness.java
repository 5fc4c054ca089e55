package pl.eldazo.huactrl;

import android.Manifest;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import router.HuaweiRouter;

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

    /** Types the address, user and password on the settings page and presses Save. */
    static void saveSettings(MainActivity activity, String ip, String user, String pass) {
        type(activity, R.id.etIP, ip);
        type(activity, R.id.etUser, user);
        type(activity, R.id.etPass, pass);
        activity.findViewById(R.id.btnSave).performClick();
        idle();
    }

    private static void type(MainActivity activity, int id, String text) {
        EditText et = activity.findViewById(id);
        et.requestFocus();
        et.setText(text);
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
